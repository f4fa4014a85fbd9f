/*
 * Tests saving from the template edit screen and sharing from the save screen. It relies on the
 * base class for the edit screen, the test video file, the context and the idle and await helpers.
 * An unedited save is expected to copy the video unchanged into the output directory and open the
 * save screen. An edited save goes through TemplateSaveService, whose failure must come back to
 * the edit screen. The share test starts the save screen directly on a copied file, follows the
 * shared link and fetches the page's video and cover to compare them with the local file.
 */
package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.view.View;

import com.belribex.template.PathUtils;
import com.belribex.template.SaveProgressDialog;
import com.belribex.template.TemplateUtils;
import com.belribex.templateandroid.service.TemplateSaveService;
import com.videoapp.kuaidou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Saving from the edit screen and sharing from the save screen. */
@RunWith(RobolectricTestRunner.class)
public class SaveVideoTest extends EditScreenTestBase {

    @Test
    public void uneditedSaveCopiesFileAndOpensSaveScreen() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        // Clicking iv saves; with nothing edited, no export service is involved and idling is
        // enough to reach the next screen.
        activity.findViewById(R.id.iv).performClick();
        idle();

        // The save screen receives the saved file's path in the KEY_SAVE_VIDEO_PATH extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        File saved = new File(next.getStringExtra("KEY_SAVE_VIDEO_PATH"));
        assertEquals(new File(PathUtils.getOutputDir(context)), saved.getParentFile());
        // Byte-for-byte equality shows the unedited save is a plain copy and not a re-encode.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));
        // The profile's own-videos tab lists the recorded paths.
        assertTrue(TemplateUtils.getLocalVideoPaths(context).contains(saved.getAbsolutePath()));
    }

    @Test
    public void failingExportReportsFailureToEditScreen() throws Exception {
        // The video's own sound keeps its volume, which counts as an edit: the save is exported.
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setLong(MediaFormat.KEY_DURATION, VIDEO_DURATION_US);
        // Registers an audio track of 16 zero bytes for the video's path so the extractor reports
        // the video as having sound and the save goes through an export.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), audio, new byte[16]);
        TemplateEditActivity activity = openEditScreen();
        // The inherited helper taps save and returns the intent meant for TemplateSaveService;
        // while it waits, a SaveProgressDialog must be showing.
        Intent save = saveAndGetServiceIntent(activity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SaveProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The stand-in file is no video, so the export fails.
        Robolectric.buildService(TemplateSaveService.class, save).create().startCommand(0, 1);
        final View saveButton = activity.findViewById(R.id.iv);
        // Save is re-enabled only when the service's result has reached the edit screen, so
        // waiting on it covers the asynchronous failure report.
        await(saveButton::isEnabled);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed export closes the progress dialog, shows the toast with string ap and starts no
        // save screen.
        assertEquals(context.getString(R.string.ap), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Reads a URL's whole body into memory in 8192-byte chunks; the loop ends when read returns -1
     * at end of stream.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void momentsShareUploadsVideoAndCoverAndSharesLink() throws Exception {
        // The file is placed straight into the output directory, so the save screen starts without
        // any edit-screen step.
        File saved = new File(PathUtils.getOutputDir(context), "saved.mp4");
        Files.copy(video.toPath(), saved.toPath());
        // Registers a 72 by 108 frame at time 0 for the file, giving the save screen a cover image
        // to extract and upload.
        ShadowMediaMetadataRetriever.addFrame(saved.getAbsolutePath(), 0,
                Bitmap.createBitmap(72, 108, Bitmap.Config.ARGB_8888));
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class,
                new Intent(context, SaveActivity.class).putExtra("KEY_SAVE_VIDEO_PATH", saved.getAbsolutePath()))
                .setup().get();

        // Clicking dj starts the share, which uploads both files before starting a chooser.
        activity.findViewById(R.id.dj).performClick();
        // A one-element array lets the lambda hand the shared text back out.
        final String[] text = new String[1];
        await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Each poll takes the next started activity; anything that is not a chooser is
            // consumed and ignored, and the text comes from the wrapped EXTRA_INTENT.
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
                text[0] = ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            }
            return text[0] != null;
        });

        // The link shows the uploaded video with the uploaded cover.
        Matcher link = Pattern.compile("http://\\S+/share/\\d+").matcher(text[0]);
        assertTrue(text[0], link.find());
        String page = new String(fetch(link.group()), "UTF-8");
        // Captures the src and poster attribute values, in that order, from the fetched share
        // page.
        Matcher media = Pattern.compile("src=\"([^\"]+)\" poster=\"([^\"]+)\"").matcher(page);
        assertTrue(page, media.find());
        // The uploaded video must come back with exactly the saved file's bytes.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), fetch(media.group(1)));
        byte[] cover = fetch(media.group(2));
        // The cover only has to decode as a bitmap; its size is not checked.
        assertNotNull(BitmapFactory.decodeByteArray(cover, 0, cover.length));
    }
}
