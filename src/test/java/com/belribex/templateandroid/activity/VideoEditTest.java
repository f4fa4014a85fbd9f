/*
 * Tests the bind screen's media picker and video trimming, using TemplateBindTest's helpers to
 * write a template container, open TemplateBindActivity and read its pages. openPickerWithVideo
 * registers a media provider and inserts one 5 s video row. It then opens a template with a single
 * 3 s video layer and its picker, and waits until the grid lists that one video. The tests check
 * the length label shown for the item. They also check that picking it goes through
 * VideoEditActivity and returns a clip trimmed to 3 s, which then fills every layer.
 */
package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belribex.template.ChunkContainerBuilder;
import com.belribex.template.MediaPickFragment;
import com.belribex.templateandroid.entity.BindFrameData;
import com.belribex.templateandroid.entity.BindLayerData;
import com.belribex.templateandroid.entity.media.MediaInfo;
import com.videoapp.kuaidou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class VideoEditTest {
    // One video slot, 75 frames at 25 fps: 3 s.
    private static final String DATA_JSON = "{\"v\":\"5.5.2\",\"fr\":25,\"ip\":0,\"op\":75,\"w\":720,\"h\":1280,\"nm\":\"clip\",\"ddd\":0,"
            + "\"assets\":[{\"id\":\"video_0\",\"w\":720,\"h\":1280,\"u\":\"\",\"p\":\"\"}],"
            + "\"layers\":[{\"ddd\":0,\"ind\":1,\"ty\":2,\"nm\":\"clip_video\",\"refId\":\"video_0\",\"ip\":0,\"op\":75,"
            + "\"ks\":{\"o\":{\"k\":100},\"r\":{\"k\":0},\"p\":{\"k\":[360,640,0]},\"s\":{\"k\":[100,100,100]}}}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both are set by openPickerWithVideo so the test methods can use them after it returns.
     */
    private TemplateBindActivity activity;
    private MediaPickFragment picker;

    /** Puts a 5 s video in the media store, opens the template and its picker; returns the grid. */
    private RecyclerView openPickerWithVideo(File video) throws Exception {
        // Registers TemplateBindTest's provider under the "media" authority so that MediaStore
        // URIs resolve to it.
        Robolectric.setupContentProvider(TemplateBindTest.MediaProvider.class, "media");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        video.getParentFile().mkdirs();
        // The file only has to exist; its 64 zero bytes are not a real video, and the picker gets
        // the 5000 ms length from the row's DURATION column.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.BUCKET_ID, "b2");
        row.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());
        row.put(MediaStore.Video.Media.DATE_ADDED, 1000L);
        row.put(MediaStore.Video.Media.DURATION, 5000L);
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);

        // Packs DATA_JSON into a template container that writeTemplate saves and templateIntent
        // hands to the activity.
        byte[] container = new ChunkContainerBuilder().add(5, 1, DATA_JSON.getBytes(StandardCharsets.UTF_8)).build();
        activity = TemplateBindTest.open(
                TemplateBindTest.templateIntent(app, TemplateBindTest.writeTemplate(app, container)));

        // the ratio badge opens the picker with the template's whole cart
        activity.findViewById(R.id.ie).performClick();
        picker = (MediaPickFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MediaPickFragment.class.getName());
        final RecyclerView grid = picker.getView().findViewById(R.id.fc);
        TemplateBindTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the grid holds exactly the one inserted video.
                return grid.getChildCount() == 1;
            }
        });
        return grid;
    }

    @Test
    public void videoLengthReadsInMinutesAndSecondsInAHalfHourTimeZone() throws Exception {
        // The old default zone is saved and restored in finally, so later tests keep their zone
        // even if an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            RecyclerView grid = openPickerWithVideo(new File(app.getExternalFilesDir(null), "VID_1.mp4"));
            // Kolkata is UTC+5:30. A formatter that read 5000 ms as a clock time in this zone
            // would show 30:05 in mm:ss; the label must read 00:05.
            assertEquals("00:05", ((TextView) grid.getChildAt(0).findViewById(R.id.ib)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pickedVideoIsTrimmedToTheLayerAndComesBackToThePicker() throws Exception {
        File video = new File(app.getExternalFilesDir(null), "VID_1.mp4");
        // Selects the only grid item, then clicks i1 in the picker.
        openPickerWithVideo(video).getChildAt(0).performClick();
        picker.getView().findViewById(R.id.i1).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoEditActivity.class.getName(), started.intent.getComponent().getClassName());

        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking dc must finish the editor with RESULT_OK and return one clip.
        editor.findViewById(R.id.dc).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        ArrayList<MediaInfo> clips = result.getParcelableArrayListExtra("intentExtraMedia");
        assertEquals(1, clips.size());
        // The 5 s video is cut to start at 0 and last 3 000 000 µs, the layer's 3 s.
        assertEquals(0L, clips.get(0).getClipStartUsec());
        assertEquals(3000000L, clips.get(0).getClipDurationUsec());

        // the picker receives it under its request code and hands the trimmed clip to the layers
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // Every layer on every page must take the video's path and the 3 s length. Counting them
        // keeps the test from passing when there are no pages or layers at all.
        int filled = 0;
        for (BindFrameData page : TemplateBindTest.pages(activity)) {
            for (BindLayerData layer : page.getLayerList()) {
                assertEquals(video.getAbsolutePath(), layer.getResPath());
                assertEquals(3000000L, layer.getClipDurationUsec());
                filled++;
            }
        }
        assertTrue(filled > 0);
    }
}
