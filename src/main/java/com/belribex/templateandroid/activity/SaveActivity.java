/*
 * Shows a finished video on a save-and-share screen. The video path arrives in the launching
 * intent, and one frame is pulled from it as a cover. The preview container is sized to that
 * frame's aspect ratio, and the video then plays muted in a loop on a TextureView once layout is
 * done. Share buttons call share(), which writes the cover to a JPEG the first time it is needed
 * and then passes the video, or an image path returned by an earlier share, to ShareHelper. The
 * player is created lazily in startVideo and reused; the lifecycle callbacks stop it, release it,
 * or decide through the resumed flag whether a prepared video starts or pauses.
 */
package com.belribex.templateandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.UMShareAPI;
import com.videoapp.kuaidou.R;
import com.belribex.template.AnalyticsHelper;
import com.belribex.template.AppUtils;
import com.belribex.template.DensityUtils;
import com.belribex.template.LoadingHost;
import com.belribex.template.MediaPlayerWrapper;
import com.belribex.template.PathUtils;
import com.belribex.template.ShareHelper;
import com.belribex.template.VideoFile;

import java.io.File;
import java.io.FileOutputStream;

public class SaveActivity extends LoadingHost {
    /**
     * Read from the "KEY_SAVE_VIDEO_PATH" extra in onCreate; every preview, frame extraction and
     * share uses this one path.
     */
    private String videoPath;
    /**
     * Null until the first startVideo call creates it. After that the same instance is reused
     * until onDestroy releases it.
     */
    private MediaPlayerWrapper videoPlayer;
    private FrameLayout videoContainer;
    private ImageView previewImage;
    private ImageView coverImage;
    private TextureView textureView;

    /**
     * True between onResume and onPause. The prepared callback reads it to choose between starting
     * playback and pausing.
     */
    private boolean resumed;
    /**
     * Frame taken in initView. It stays null if extraction failed, and saveCoverToFile then
     * extracts a frame itself.
     */
    private Bitmap coverBitmap;
    /**
     * Set only after saveCoverToFile writes the JPEG. share() checks that the file still exists
     * before reusing it.
     */
    private String savedImagePath;
    /**
     * Filled by the ShareUrlCallback of an earlier shareToPlatform call. Once it is non-empty,
     * later QZONE, PYQ and WEIBO shares send this image through shareMedia.
     */
    private String shareImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a6);
        videoPath = getIntent().getStringExtra("KEY_SAVE_VIDEO_PATH");
        // initView must run after videoPath is read, because it extracts the cover frame from that
        // path.
        initView();
        initData();
    }

    @Override
    protected final void initView() {
        videoContainer = (FrameLayout) findViewById(R.id.js);
        previewImage = (ImageView) findViewById(R.id.cv);
        coverImage = (ImageView) findViewById(R.id.da);
        textureView = (TextureView) findViewById(R.id.hg);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.d4:
                        onBackPressed();
                        break;
                    // The home button deletes the cover and temp directories before opening the
                    // main screen and finishing this one.
                    case R.id.dc:
                        // 首页
                        PathUtils.deleteFile(PathUtils.getCoverDir(SaveActivity.this));
                        PathUtils.deleteFile(PathUtils.getTempDir(SaveActivity.this));
                        MainActivity.start(SaveActivity.this);
                        finish();
                        break;
                    // Tapping the cover or the texture view restarts the preview from the
                    // beginning through showVideoPreview.
                    case R.id.da:
                        showVideoPreview();
                        break;
                    case R.id.dg:
                        // Each share button logs a "share_demo_click" event labelled with the
                        // platform before sharing.
                        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_click", "抖音");
                        share(ShareHelper.SharePlatform.DOUIYIN);
                        break;
                    case R.id.dh:
                        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_click", "快手");
                        share(ShareHelper.SharePlatform.KUAISHOU);
                        break;
                    case R.id.dm:
                        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_click", "微信");
                        share(ShareHelper.SharePlatform.WECHAT);
                        break;
                    case R.id.dj:
                        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_click", "朋友圈");
                        share(ShareHelper.SharePlatform.PYQ);
                        break;
                    case R.id.dk:
                        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_click", "QQ");
                        share(ShareHelper.SharePlatform.QQ);
                        break;
                    case R.id.dn:
                        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_click", "微博");
                        share(ShareHelper.SharePlatform.WEIBO);
                        break;
                    case R.id.dl:
                        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_click", "QQ空间");
                        share(ShareHelper.SharePlatform.QZONE);
                        break;
                    case R.id.di:
                        // more
                        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_click", "其他");
                        share(ShareHelper.SharePlatform.MORE);
                        break;
                }
            }
        };

        coverImage.setOnClickListener(listener);
        textureView.setOnClickListener(listener);

        ((ImageView) findViewById(R.id.d4)).setImageResource(R.drawable.gd);
        ((ImageView) findViewById(R.id.dc)).setImageResource(R.drawable.gj);

        findViewById(R.id.d4).setOnClickListener(listener);
        findViewById(R.id.dc).setOnClickListener(listener);

        findViewById(R.id.dg).setOnClickListener(listener);
        findViewById(R.id.dh).setOnClickListener(listener);
        findViewById(R.id.dm).setOnClickListener(listener);
        findViewById(R.id.dj).setOnClickListener(listener);
        findViewById(R.id.dk).setOnClickListener(listener);
        findViewById(R.id.dn).setOnClickListener(listener);
        findViewById(R.id.dl).setOnClickListener(listener);
        findViewById(R.id.di).setOnClickListener(listener);

        ((TextView) findViewById(R.id.j_)).setText(R.string.db);

        // Declared outside the try so the finally block can release it even when extractFrame
        // throws.
        VideoFile mediaMetadata = null;
        try {
            mediaMetadata = new VideoFile(videoPath);
            this.coverBitmap = mediaMetadata.extractFrame();

            // A ratio above 1 means the frame is wider than tall. For a 1920x1080 frame the ratio
            // is about 1.78; if the screen is 1080 px wide and 108 dp is 324 px, the width is 756
            // and the height is 756 / 1.78 ≈ 425. A null frame throws here and lands in the catch.
            float widthHeightRatio = (float) coverBitmap.getWidth() / coverBitmap.getHeight();
            // 更新播放尺寸
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoContainer.getLayoutParams();
            if (widthHeightRatio > 1) {
                // 横屏
                int screenWidth = AppUtils.getScreenWidth(this);
                layoutParams.width = screenWidth - DensityUtils.dpToPx(this, 108);
                layoutParams.height = (int) (layoutParams.width / widthHeightRatio);
                layoutParams.topMargin = DensityUtils.dpToPx(this, 23);
            } else {
                // 竖屏
                layoutParams.height = DensityUtils.dpToPx(this, 282);
                layoutParams.width = (int) (layoutParams.height * widthHeightRatio);
                layoutParams.topMargin = DensityUtils.dpToPx(this, 13);
            }
            previewImage.setImageBitmap(coverBitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Released on success and on failure alike.
            if (mediaMetadata != null) {
                mediaMetadata.release();
            }
        }

        // The container's real size exists only after layout, and createVideoPlayer passes that
        // size to the player. Removing the listener first makes it fire only once.
        videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                videoContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                showVideoPreview();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results to the share SDK so it can finish shares started from this
        // screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loading stays up until shareCallback.onStart() dismisses it, or until an exception here
     * does.
     */
    private void share(ShareHelper.SharePlatform sharePlatform) {
        // The cover JPEG is rewritten only when no path has been recorded yet or the recorded file
        // has disappeared.
        showLoading(true, true);
        try {
            if (TextUtils.isEmpty(savedImagePath) || !new File(savedImagePath).exists()) {
                saveCoverToFile();
            }

            // Only QZONE, PYQ and WEIBO, and only after an earlier shareToPlatform has supplied
            // shareImagePath, go through shareMedia. Every other case, including the first share
            // to those three, sends the video and the cover path.
            if (!TextUtils.isEmpty(shareImagePath)
                    && (sharePlatform == ShareHelper.SharePlatform.QZONE
                    || sharePlatform == ShareHelper.SharePlatform.PYQ
                    || sharePlatform == ShareHelper.SharePlatform.WEIBO)) {
                ShareHelper.shareMedia(this, shareImagePath, sharePlatform, shareCallback);
            } else {
                ShareHelper.shareToPlatform(this, videoPath, savedImagePath, sharePlatform, shareCallback, new ShareHelper.ShareUrlCallback() {
                    @Override
                    public void onShareUrlReceived(String imagePath) {
                        // Stored only for later shares; the call in progress does not read it.
                        shareImagePath = imagePath;
                    }
                });
            }
        } catch (Exception e) {
            // Covers failures from writing the cover or from the share helper, so the loading
            // indicator does not stay on screen.
            e.printStackTrace();
            dismissLoading();
        }
    }

    @Override
    protected final void initData() {
        AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_show", "从保存页");
    }

    /**
     * Opens this screen for the given video. The extra key must match the one onCreate reads.
     */
    public static void start(Activity context, String videoPath) {
        Intent intent = new Intent(context, SaveActivity.class);
        intent.putExtra("KEY_SAVE_VIDEO_PATH", videoPath);
        context.startActivity(intent);
        overrideTransition(context, true);
    }

    private void saveCoverToFile() throws Exception {
        // Swaps the extension, so "clip.mp4" becomes "clip.jpeg". A name without a dot makes
        // lastIndexOf return -1 and substring throw, and share() catches that.
        String videoFileName = new File(videoPath).getName();
        videoFileName = videoFileName.substring(0, videoFileName.lastIndexOf(".")) + ".jpeg";
        // A file with the same name in the save directory is overwritten.
        String imagePath = PathUtils.getSaveDir(this) + File.separator + videoFileName;
        Bitmap saveCoverBitmap = this.coverBitmap;
        // This is the fallback when initView could not extract a frame. A fresh extraction is used
        // here and released right away.
        if (saveCoverBitmap == null) {
            VideoFile mediaMetadata = new VideoFile(videoPath);
            try {
                saveCoverBitmap = mediaMetadata.extractFrame();
            } finally {
                mediaMetadata.release();
            }
        }
        FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
        try {
            // Full-quality JPEG. The stream is closed in finally even if compress throws.
            saveCoverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
        // Set only after a successful write, so a failed write leaves the previous value.
        savedImagePath = imagePath;
    }

    /**
     * onStart dismisses the loading indicator that share() showed.
     */
    private ShareHelper.ShareListener shareCallback = new ShareHelper.ShareListener() {
        @Override
        public void onStart() {
            dismissLoading();
        }

        @Override
        public void onResult(ShareHelper.SharePlatform platform) {
            showToast(getResources().getString(R.string.e6));
            // Only five platforms get a "share_demo_success" event. DOUIYIN, KUAISHOU and MORE
            // show the toast but log nothing.
            String platformName = null;
            switch (platform) {
                case WECHAT:
                    platformName = "微信";
                    break;
                case PYQ:
                    platformName = "朋友圈";
                    break;
                case QQ:
                    platformName = "QQ";
                    break;
                case WEIBO:
                    platformName = "微博";
                    break;
                case QZONE:
                    platformName = "QQ空间";
                    break;
            }
            if (platformName != null) {
                AnalyticsHelper.onEventWithLabel(SaveActivity.this, "share_demo_success", platformName);
            }
        }

        @Override
        public void onFailure() {
            // Uses the same message as onNetworkError, passed as a resource id instead of a
            // resolved string.
            showToast(R.string.e5);
        }

        @Override
        public void onNetworkError() {
            showToast(getResources().getString(R.string.e5));
        }

        @Override
        public void onCancel(ShareHelper.SharePlatform platform) {
            showToast(getResources().getString(R.string.dz));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStop() {
        // Stopping keeps the player instance so the preview can restart later; only onDestroy
        // releases it.
        super.onStop();
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus gain restarts playback from the start. Losing focus stops the player, and its
        // stop callback shows the still preview again.
        if (hasFocus) {
            showVideoPreview();
        } else {
            if (videoPlayer != null) {
                videoPlayer.stop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.release();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overrideTransition(this, false);
    }

    private void showVideoPreview() {
        // Hides the cover so the texture view underneath can show the video.
        if (this.coverImage != null) {
            this.coverImage.setVisibility(View.INVISIBLE);
        }
        startVideo(textureView, videoPath);
    }

    /**
     * The player gets the container's size at the moment it is created. Later container resizes
     * are not passed to it.
     */
    private void createVideoPlayer() {
        videoPlayer = new MediaPlayerWrapper(this);
        videoPlayer.setPlayMode(MediaPlayerWrapper.PlayMode.ALL_REPEAT);
        videoPlayer.onBackground();
        videoPlayer.releaseWakeLocks();
        videoPlayer.setVideoModeRatio(videoContainer.getWidth(), videoContainer.getHeight());
        videoPlayer.mute();
    }

    private void startVideo(TextureView textureView, String videoPath) {
        if (videoPlayer == null) {
            createVideoPlayer();
        }

        // Every call rebinds the texture, replaces the playlist with this single video, replaces
        // all three callbacks and plays from index 0.
        videoPlayer.setTextureView(textureView);
        videoPlayer.setPlaylist(new MediaPlayerWrapper.DataSource[]{MediaPlayerWrapper.DataSource.path(videoPath)});
        videoPlayer.renderingCallback = new MediaPlayerWrapper.RenderingCallback() {
            @Override
            public void onPlaybackStartRendering() {
                // When rendering starts, the container snaps to the texture view's actual size and
                // the still preview is hidden.
                ViewGroup.LayoutParams layoutParams = videoContainer.getLayoutParams();
                layoutParams.width = SaveActivity.this.textureView.getWidth();
                layoutParams.height = SaveActivity.this.textureView.getHeight();
                videoContainer.requestLayout();
                if (previewImage != null) {
                    previewImage.setVisibility(View.INVISIBLE);
                }
            }
        };
        videoPlayer.preparedCallback = new MediaPlayerWrapper.PreparedCallback() {
            @Override
            public void onPrepared() {
                // A video that becomes prepared while the activity is not resumed is paused
                // instead of started.
                if (resumed) {
                    videoPlayer.start();
                } else {
                    pauseVideo();
                }
            }
        };
        videoPlayer.stateCallback = new MediaPlayerWrapper.StateCallback() {
            @Override
            public void onStart() {
                if (SaveActivity.this.textureView != null) {
                    SaveActivity.this.textureView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
                // When playback stops, the still preview returns and the texture view is hidden.
                if (previewImage != null) {
                    previewImage.setVisibility(View.VISIBLE);
                }
                if (SaveActivity.this.textureView != null) {
                    SaveActivity.this.textureView.setVisibility(View.INVISIBLE);
                }
            }
        };
        // Index 0 is the only entry in the playlist set above.
        videoPlayer.play(0);
    }

    private void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }
}
