/*
 * Exports an empty 320×240 template of 50 frames at 25 fps while the H.264 encoder registered by
 * failH264Encoder throws on configure. The listener counts one latch down on either completion or
 * error, so the test waits for whichever comes first. It then demands an error naming the encoder,
 * and requires that no thread is left waiting on the renderer's barrier.
 */
package com.belribex.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.belribex.templateparser.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TemplateExportTest {

    @Test
    public void exportWhoseEncoderFailsReportsTheErrorAndLetsTheSoundThreadGo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Template template = new Template();
        template.setFrameRate(25f);
        template.setEndFrame(50f);
        template.setWidth(320);
        template.setHeight(240);
        template.setLayers(new ArrayList<>());
        TemplateRenderer.RenderData data = new TemplateRenderer.RenderData(null, null, null, null, 2);

        final CountDownLatch reported = new CountDownLatch(1);
        final AtomicReference<String> error = new AtomicReference<>();
        // Written by the anonymous listener, which can only capture final locals; the latch tells
        // the test when to read it.
        final boolean[] completed = {false};
        // As the bind screen's "next" does: mode 0, sound encoded alongside.
        TemplateRenderer renderer = new TemplateRenderer(context, data, template, 0, new TemplateRenderer.RenderListener() {
            @Override
            public void onComplete() {
                completed[0] = true;
                reported.countDown();
            }

            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onError(int errorCode, String message) {
                error.set(message);
                reported.countDown();
            }
        }, false, false, null, null, 320, 240);

        // The failing codec has to be registered before startRender begins the export.
        failH264Encoder();
        renderer.startRender(null, true);

        assertTrue("no report within 10 s", reported.await(10, TimeUnit.SECONDS));
        assertFalse(completed[0]);
        assertTrue(error.get(), error.get().contains("encoder unavailable"));
        // The sound thread waiting for the video is let go instead of waiting for ever.
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s, since the waiting thread may be released on another thread after
        // the error is reported.
        while (renderer.barrier.getNumberWaiting() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(0, renderer.barrier.getNumberWaiting());
    }

    /** The H.264 encoder fails as it is configured. */
    public static void failH264Encoder() {
        // Input and output buffers of 1024 bytes; process is empty because configure already
        // fails.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // This message is what the test expects to reach onError.
                throw new IllegalStateException("encoder unavailable");
            }
        }));
    }
}
