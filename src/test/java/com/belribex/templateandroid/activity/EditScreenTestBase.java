package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belribex.templateandroid.entity.WorkSpace;
import com.belribex.testing.StubBackend;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The edit screen opened on a small video file (its metadata and frames given to Robolectric's
 * retriever), with the backend stand-in on a free port.
 */
public abstract class EditScreenTestBase {
    static final long VIDEO_DURATION_US = 4_000_000L;

    @Rule
    public final StubBackend backend = new StubBackend();
    Application context;
    File video;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A player used before it is prepared reports an error, as on a device (the preview's
        // player is prepared only once GL is up, which never happens here).
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        video = new File(context.getCacheDir(), "edit.mp4");
        Files.write(video.toPath(), "small video".getBytes(StandardCharsets.UTF_8));
        DataSource dataSource = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(VIDEO_DURATION_US / 1000));
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "72");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "108");
        Bitmap frame = Bitmap.createBitmap(72, 108, Bitmap.Config.ARGB_8888);
        for (long time = 0; time < VIDEO_DURATION_US; time += 1_000_000L) {
            ShadowMediaMetadataRetriever.addFrame(dataSource, time, frame);
        }
    }

    TemplateEditActivity openEditScreen() {
        Intent intent = new Intent(context, TemplateEditActivity.class)
                .putExtra("KEY_VIDEO_PATH", video.getAbsolutePath())
                .putExtra("KEY_VIDEO_WIDTH", 72)
                .putExtra("KEY_VIDEO_HEIGHT", 108);
        TemplateEditActivity activity = Robolectric.buildActivity(TemplateEditActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper (and its clock) until done says so: backend callbacks come there. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Taps the row at position of the list once it has been laid out. */
    static void tapRow(final RecyclerView list, final int position) throws Exception {
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 400);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Saves and returns the WorkSpace that the screen hands to the save service. */
    WorkSpace saveAndGetWorkSpace(TemplateEditActivity activity) throws Exception {
        WorkSpace workSpace = saveAndGetServiceIntent(activity).getParcelableExtra("com.kuaidou.extra.object");
        assertNotNull(workSpace);
        return workSpace;
    }

    /** Saves and returns the intent that starts the save service. */
    Intent saveAndGetServiceIntent(TemplateEditActivity activity) throws Exception {
        activity.findViewById(com.videoapp.kuaidou.R.id.iv).performClick();
        final Intent[] started = new Intent[1];
        await(() -> {
            Intent next = shadowOf(context).getNextStartedService();
            if (next != null && "com.kuaidou.action.save".equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }
}
