/*
 * Checks that TemplateSaveService reports a failed export through the Messenger given to
 * startSave, before onHandleIntent returns. The test builds a WorkSpace around a four-byte file
 * that is not a video, lets startSave queue the service intent, then creates the service and runs
 * onHandleIntent on the test thread. Replies are posted to a main-looper handler, so idling that
 * looper afterwards delivers them in order.
 */
package com.belribex.templateandroid.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.belribex.templateandroid.entity.WorkSpace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateSaveServiceTest {

    @Test
    public void failingExportIsReportedThroughTheMessengerBeforeTheServiceReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Four bytes that no decoder can open, so the export is expected to fail.
        File video = new File(app.getCacheDir(), "not-a-video.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        WorkSpace workSpace = new WorkSpace();
        workSpace.setVideoPath(video.getPath());
        workSpace.setVideoVolume(0.5f);
        workSpace.setFrameRate(25f);
        String output = new File(app.getCacheDir(), "out.mp4").getPath();

        final List<Message> replies = new ArrayList<>();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Copied because the Handler recycles the Message once handleMessage returns.
                replies.add(Message.obtain(message));
            }
        });
        // The edit screen's call; the service then receives the intent.
        TemplateSaveService.startSave(app, messenger, output, workSpace);
        Intent intent = shadowOf(app).getNextStartedService();
        TemplateSaveService service = Robolectric.buildService(TemplateSaveService.class, intent).create().get();

        // Called directly, so the whole save runs synchronously here rather than on a worker
        // thread.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two replies arrive, with what 0 and then 3, and the second carries the output
        // path under "ket_save_output_path".
        assertEquals(2, replies.size());
        assertEquals(0, replies.get(0).what);
        assertEquals(3, replies.get(1).what);
        assertEquals(output, replies.get(1).getData().getString("ket_save_output_path"));
    }
}
