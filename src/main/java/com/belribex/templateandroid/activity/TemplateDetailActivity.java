/*
 * Shows one template's details: its cover, name and description, a looping preview video with a
 * seek bar and time labels, and buttons to collect, share and open the editor. The edit button
 * checks the template's four kinds of files against MD5-named copies on disk. When any are
 * missing, it fetches them in a fixed order: template file, bind file, music, then each font. Each
 * success callback starts the next step and adds its share to the percentage shown on the button.
 * The shared fields downloading and requestTime let callbacks from cancelled or replaced requests
 * drop out. Collecting needs a login, made through a social sign-in dialog whose result arrives
 * via onActivityResult and then completes the collect.
 */
package com.belribex.templateandroid.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.videoapp.kuaidou.R;
import com.belribex.template.AppInitializer;
import com.belribex.template.FileCallback;
import com.belribex.template.FileVerifier;
import com.belribex.template.FilterStatistics;
import com.belribex.template.HttpResponse;
import com.belribex.template.HttpManager;
import com.belribex.template.LoadingHost;
import com.belribex.template.LoginDialog;
import com.belribex.template.MediaPlayerWrapper;
import com.belribex.template.MessageDialog;
import com.belribex.template.BaseDialog;
import com.belribex.template.NetBeanCallback;
import com.belribex.template.PathUtils;
import com.belribex.template.Progress;
import com.belribex.template.RequestParams;
import com.belribex.template.SharePlatform;
import com.belribex.template.ShareHelper;
import com.belribex.template.AnalyticsHelper;
import com.belribex.template.UserSession;
import com.belribex.template.BelribexApi;
import com.belribex.templateandroid.BelribexApplication;
import com.belribex.templateandroid.custom.ProgressWheel;
import com.belribex.templateandroid.entity.FontBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.SocialTokenBean;
import com.belribex.templateandroid.entity.TemplateBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Its views, listeners and template are all set up from onCreate through bindViews; only
 * toggleCollect changes the template afterwards.
 */
public class TemplateDetailActivity extends LoadingHost {
    private ImageView collectButton;
    private ImageView playButton;
    private TextureView videoView;
    private FrameLayout videoContainer;
    private SimpleDraweeView coverImage;
    private ProgressWheel loadingWheel;
    private TextView downloadButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private Dialog shareDialog;
    private MessageDialog retryDialog;
    private MessageDialog cancelDialog;
    private Dialog loginDialog;

    private TemplateBean template;
    private MediaPlayerWrapper videoPlayer;
    private boolean resumed;
    /**
     * The template's collect flag as it was when the screen opened; finish compares it with the
     * current flag to decide whether to return a result.
     */
    private int collectState;
    /**
     * Preview length in milliseconds, 0 until the background metadata read sets it; while it is 0,
     * seek bar moves are ignored and each playPreview tries the read again.
     */
    private long videoDuration = 0;
    /**
     * Formats millisecond counts as minutes and seconds; the UTC zone keeps 75000 as "01:15"
     * instead of shifting it by the device's offset.
     */
    private SimpleDateFormat timeFormat;
    /**
     * True from the start of a download chain until it finishes, fails or is cancelled;
     * isCurrentRequest and onDownloadFailed both read it.
     */
    private boolean downloading;
    /**
     * Percent already earned by finished download steps, added to the running step's share when
     * the button text is updated.
     */
    private float progressBase;
    /**
     * Start time of the latest request in the chain; each step overwrites it, so only callbacks
     * holding the same value still count.
     */
    private long requestTime;
    /**
     * How many of the four file kinds were missing when the download began, at least 1 whenever a
     * chain starts; each missing kind is worth 100 / stepCount percent.
     */
    private int stepCount;

    /**
     * Receives the result of the social login started from the login dialog, once onActivityResult
     * has handed it to UMShareAPI.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public final void onStart(SharePlatform platform) {
        }

        @Override
        public final void onComplete(SharePlatform platform, int action, Map<String, String> data) {
            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "account_login_result", "成功");
            // Platform code sent with the token request: "2" for QQ, "3" for WeChat, empty for any
            // other platform.
            String type = "";
            if (platform.equals(SharePlatform.QQ)) {
                type = "2";
            } else if (platform.equals(SharePlatform.WEIXIN)) {
                type = "3";
            }
            String uid = data.get("uid");
            String name = data.get("name");
            String iconUrl = data.get("iconurl");

            uploadSocialToken(type, uid, name, iconUrl);
        }

        @Override
        public final void onError(SharePlatform platform, int action, Throwable t) {
            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "account_login_result", "失败");

            // A failed login clears the stored authorization for both platforms, not only the one
            // that failed.
            UMShareAPI.get(TemplateDetailActivity.this).deleteOauth(TemplateDetailActivity.this, SharePlatform.WEIXIN, null);
            UMShareAPI.get(TemplateDetailActivity.this).deleteOauth(TemplateDetailActivity.this, SharePlatform.QQ, null);
        }

        @Override
        public final void onCancel(SharePlatform platform, int action) {
            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "account_login_result", "取消");
        }
    };
    /**
     * Reports the outcome of a share started from the share dialog with a toast; only success is
     * also logged for analytics.
     */
    private ShareHelper.ShareListener shareListener = new ShareHelper.ShareListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onResult(ShareHelper.SharePlatform platform) {
            showToast(R.string.e6);

            // Only the five named platforms get a label; a share to MORE shows the success toast
            // but logs no event.
            String label = null;
            switch (platform) {
                case WECHAT:
                    label = "微信";
                    break;
                case PYQ:
                    label = "朋友圈";
                    break;
                case WEIBO:
                    label = "微博";
                    break;
                case QQ:
                    label = "QQ";
                    break;
                case QZONE:
                    label = "QQ空间";
                    break;
            }
            if (label != null) {
                AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "share_demo_success", label);
            }
        }

        @Override
        public void onFailure() {
            showToast(R.string.e5);
        }

        @Override
        public void onNetworkError() {
            showToast(R.string.e5);
        }

        @Override
        public void onCancel(ShareHelper.SharePlatform platform) {
            showToast(R.string.dz);
        }
    };

    /**
     * Opens the screen with request code 100 and turns on the caller's loading state; finish later
     * calls setLoading with false.
     */
    public static void launch(Activity activity, TemplateBean template) {
        Intent intent = new Intent(activity, TemplateDetailActivity.class);
        intent.putExtra("bundleKeyTemplate", (Parcelable) template);
        activity.startActivityForResult(intent, 100);
        setLoading(activity, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_);
        // setNavigationBarColor exists only from API 21, so older devices keep the default bar
        // color.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ct));
        }
        bindViews();
    }

    @Override
    protected final void bindViews() {
        collectButton = findViewById(R.id.ct);
        videoContainer = findViewById(R.id.js);
        coverImage = findViewById(R.id.cv);
        videoView = findViewById(R.id.hg);
        playButton = findViewById(R.id.da);
        downloadButton = findViewById(R.id.jc);
        currentTimeText = findViewById(R.id.jf);
        totalTimeText = findViewById(R.id.je);
        seekBar = findViewById(R.id.fm);
        loadingWheel = findViewById(R.id.ey);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.d4:
                        onBackPressed();
                        break;
                    case R.id.dc:
                        AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "share_demo_show", "从模板详情页");
                        showShareDialog();
                        break;
                    case R.id.ct:
                        // Guards against a click arriving after a missing template has already
                        // made the activity finish.
                        if (template == null) {
                            return;
                        }
                        toggleCollect(template);
                        break;
                    case R.id.da:
                        // Preview playback needs a network; on mobile data the user must confirm
                        // in the retry dialog, whose negative button starts the preview.
                        if (!AppInitializer.isConnected()) {
                            // No network connection.
                            showToast(R.string.cn);
                        } else if (AppInitializer.isMobileConnected()) {
                            // On a mobile network.
                            showRetryDialog();
                        } else {
                            playPreview();
                        }
                        break;
                    // Tapping the playing video pauses it through stopPreview; the state callback
                    // then shows the play button again.
                    case R.id.hg:
                        stopPreview();
                        break;
                    case R.id.jc:
                        // The button is disabled for the click; every path through startDownload
                        // enables it again before returning.
                        downloadButton.setEnabled(false);
                        startDownload(template);
                        break;
                }
            }
        };

        ImageView backButton = findViewById(R.id.d4);
        backButton.setImageResource(R.drawable.ge);
        backButton.setOnClickListener(listener);

        ImageView shareButton = findViewById(R.id.dc);
        shareButton.setImageResource(R.drawable.gl);
        shareButton.setOnClickListener(listener);

        collectButton.setOnClickListener(listener);
        playButton.setOnClickListener(listener);
        videoView.setOnClickListener(listener);
        downloadButton.setOnClickListener(listener);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Until the duration is known there is no millisecond position to map the bar
                // onto.
                if (videoDuration == 0) {
                    return;
                }
                // Only user drags seek; progress set from the player's callback arrives with
                // fromUser false and must not seek back onto itself.
                if (fromUser) {
                    // The bar runs 0 to 100: progress 50 on a 30000 ms video seeks to 15000 ms.
                    float percent = progress / 100.0f;
                    int position = (int) (percent * videoDuration);
                    videoPlayer.seekTo(position);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The template arrives as the Parcelable extra written by launch under the same key.
        template = getIntent().getParcelableExtra("bundleKeyTemplate");
        if (template == null) {
            finish();
            return;
        }

        findViewById(R.id.c8).setBackgroundColor(0xFFFFFFFF);
        ((TextView) findViewById(R.id.j_)).setText(template.getName());
        ((TextView) findViewById(R.id.j_)).setTextColor(0xFF37373B);
        ((TextView) findViewById(R.id.i7)).setText(template.getDesc());
        coverImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        coverImage.setImageURI(Uri.parse(template.getCover()));

        // The starting flag chooses the filled or empty collect icon; toggleCollect switches
        // between the same two drawables.
        collectState = template.getIsCollect();
        if (collectState == 1) {
            collectButton.setImageResource(R.drawable.gh);
        } else {
            collectButton.setImageResource(R.drawable.gg);
        }

        // The container's size is known only after layout, so sizing and autoplay wait for the
        // first global layout pass.
        videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        // Removed at once so the resize and autoplay run a single time, not again
                        // on the layout that requestLayout below causes.
                        videoContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // Both getters give floats, so the ratio keeps its fraction: 720x1280
                        // gives 0.5625.
                        float aspectRatio = template.getPreviewVideoWidth() / template.getPreviewVideoHeight();
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoContainer.getLayoutParams();
                        // A video wider than the container's own ratio fills the container width,
                        // any other fills its height. For example, a 1.0 ratio in a 720x898
                        // container gives 720x720, and 0.5625 gives 505x898.
                        if (aspectRatio > (float) videoContainer.getWidth() / videoContainer.getHeight()) {
                            layoutParams.width = videoContainer.getWidth();
                            // The int cast truncates, so a computed height of 720.9 becomes 720.
                            layoutParams.height = (int) (layoutParams.width / aspectRatio);
                        } else {
                            layoutParams.height = videoContainer.getHeight();
                            layoutParams.width = (int) (layoutParams.height * aspectRatio);
                        }
                        videoContainer.requestLayout();

                        // Autoplay only on Wi-Fi; on other networks the user starts the preview
                        // with the play button.
                        if (AppInitializer.isWifiConnected()) {
                            playPreview();
                        }
                    }
                }
        );
    }

    @Override
    protected final void onLoadingDismissed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player's prepared callback reads resumed to choose between starting and pausing.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here ends playback while the screen is hidden; the player object is kept and
        // reused by the next playVideo.
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player exists only if a preview was ever played, since initPlayer runs lazily from
        // playVideo.
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.release();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // A result goes back only when the collect flag changed while open; toggling twice
        // restores the original flag and sends none.
        if (template != null && collectState != template.getIsCollect()) {
            intent.putExtra("bundleKeyTemplate", (Parcelable) template);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
        // Matches the setLoading(activity, true) made in launch.
        setLoading(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is needed for the social login to deliver its result to authListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created on the first playVideo call; ALL_REPEAT loops the single preview, and the video
     * ratio is taken from the container's size at that moment.
     */
    private void initPlayer() {
        videoPlayer = new MediaPlayerWrapper(this);
        videoPlayer.setPlayMode(MediaPlayerWrapper.PlayMode.ALL_REPEAT);
        videoPlayer.onBackground();
        videoPlayer.releaseWakeLocks();
        videoPlayer.setVideoModeRatio(videoContainer.getWidth(), videoContainer.getHeight());
    }

    /**
     * Each call replaces the playlist with the single url, reassigns every callback and plays
     * entry 0; the loading wheel is shown until rendering or a state change hides it.
     */
    private void playVideo(final TextureView textureView, final View playView, final String url) {
        if (videoPlayer == null) {
            initPlayer();
        }

        videoPlayer.setTextureView(textureView);
        videoPlayer.setPlaylist(new MediaPlayerWrapper.DataSource[]{MediaPlayerWrapper.DataSource.url(url)});
        videoPlayer.renderingCallback = new MediaPlayerWrapper.RenderingCallback() {
            @Override
            public final void onPlaybackStartRendering() {
                // The cover stays over the video surface until the first frame renders.
                if (loadingWheel != null) {
                    loadingWheel.setVisibility(View.INVISIBLE);
                }
                if (coverImage != null) {
                    coverImage.setVisibility(View.INVISIBLE);
                }
            }
        };
        videoPlayer.preparedCallback = new MediaPlayerWrapper.PreparedCallback() {
            @Override
            public final void onPrepared() {
                // If preparing finishes while the screen is paused, the video is paused instead of
                // started.
                if (resumed) {
                    videoPlayer.start();
                } else {
                    stopPreview();
                }
            }
        };
        // Keeps the play button, loading wheel, cover and video surface in step with the player's
        // state.
        videoPlayer.stateCallback = new MediaPlayerWrapper.StateCallback() {
            @Override
            public final void onStart() {
                if (loadingWheel != null) {
                    loadingWheel.setVisibility(View.INVISIBLE);
                }
                if (playView != null) {
                    playView.setVisibility(View.INVISIBLE);
                }
                if (videoView != null) {
                    videoView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onPause() {
                if (loadingWheel != null) {
                    loadingWheel.setVisibility(View.INVISIBLE);
                }
                if (playView != null) {
                    playView.setVisibility(View.VISIBLE);
                }
            }

            // Stop brings back the cover and play button and hides the video surface.
            @Override
            public final void onStop() {
                if (loadingWheel != null) {
                    loadingWheel.setVisibility(View.INVISIBLE);
                }
                if (playView != null) {
                    playView.setVisibility(View.VISIBLE);
                }
                if (coverImage != null) {
                    coverImage.setVisibility(View.VISIBLE);
                }
                if (videoView != null) {
                    videoView.setVisibility(View.INVISIBLE);
                }
            }
        };
        videoPlayer.setProgressCallback(new MediaPlayerWrapper.ProgressCallback() {
            @Override
            public final void onProgress(int position, int total) {
                // Maps the position to 0–100: 15000 of 60000 ms gives 25.
                seekBar.setProgress((int) (position / (float) total * 100.0f));
                // Created here too, because this callback may run before the background duration
                // read has made the formatter.
                if (timeFormat == null) {
                    timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
                    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                currentTimeText.setText(timeFormat.format(position));
            }
        });

        if (loadingWheel != null) {
            loadingWheel.setVisibility(View.VISIBLE);
        }
        // The loading wheel shown just above stays visible until a render or state callback hides
        // it.
        videoPlayer.play(0);
    }

    private void playPreview() {
        if (playButton != null) {
            playButton.setVisibility(View.INVISIBLE);
        }
        final String previewVideo = template.getPreviewVideo();

        // Get video duration.
        if (videoDuration == 0) {
            // The duration read runs on its own thread because MediaMetadataRetriever reads from
            // the remote URL; playback starts below without waiting for it.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // The header map selects the overload that accepts a network URL.
                        retriever.setDataSource(previewVideo, new HashMap<String, String>());
                        String timeLength = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A missing value makes parseLong throw; the empty catch then leaves
                        // videoDuration at 0, so the read runs again on the next preview.
                        videoDuration = Long.parseLong(timeLength);

                        if (timeFormat == null) {
                            timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
                            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        }

                        // The time labels may only be changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                totalTimeText.setText(timeFormat.format(videoDuration));
                                currentTimeText.setText(timeFormat.format(0));
                            }
                        });
                    } catch (Exception e) {
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                        }
                    }
                }
            }).start();
        }

        playVideo(videoView, playButton, previewVideo);
    }

    /**
     * Pauses rather than stops, so the preview resumes from the same position; it also hides a
     * loading wheel left visible.
     */
    private void stopPreview() {
        if (loadingWheel != null) {
            loadingWheel.setVisibility(View.INVISIBLE);
        }

        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    /**
     * A second press while a chain is running offers cancellation instead of starting another
     * chain.
     */
    private void startDownload(TemplateBean template) {
        if (downloading) {
            showCancelDialog();
            downloadButton.setEnabled(true);
            return;
        }

        // Use is reported on every press outside a running download, whether files are then
        // fetched or not.
        FilterStatistics.reportUse(this, template);

        boolean wfReady = isWfReady(template);
        boolean bindWfReady = isBindWfReady(template);
        boolean musicReady = isMusicReady(template);
        boolean fontsReady = areFontsReady(template);
        if (wfReady && bindWfReady && musicReady && fontsReady) {
            openEditor(template);
        } else {
            // Number of parts that still have to be downloaded.
            stepCount = 4;
            // Example: template file and music missing, bind file and fonts present, gives
            // stepCount 2, so each missing step is worth 50 percent.
            if (wfReady) {
                stepCount--;
            }
            if (bindWfReady) {
                stepCount--;
            }
            if (musicReady) {
                stepCount--;
            }
            if (fontsReady) {
                stepCount--;
            }
            // The chain always starts at downloadWf, which skips steps whose files are already
            // ready.
            downloadWf(template);
            downloadButton.setEnabled(true);
        }
    }

    /**
     * Also pauses the preview, so it does not keep playing behind the editor.
     */
    private void openEditor(TemplateBean template) {
        downloadButton.setEnabled(true);
        AnalyticsHelper.onEventWithLabel(this, "edit_import_material", "从模板详情");
        TemplateBindActivity.startWithTemplate(this, template);
        stopPreview();
    }

    /**
     * An empty URL means the template has no such file and counts as ready; otherwise the file
     * named by its MD5 in the template directory must pass FileVerifier against that same MD5.
     */
    private boolean isWfReady(TemplateBean template) {
        if (TextUtils.isEmpty(template.getWfUrl())) {
            return true;
        }
        String currentMd5 = template.getWfMd5();
        String path = PathUtils.getTemplateDir(this) + File.separator + currentMd5;
        return FileVerifier.verifyFile(path, currentMd5);
    }

    /**
     * Same check as isWfReady, for the bind file in the same template directory.
     */
    private boolean isBindWfReady(TemplateBean template) {
        if (TextUtils.isEmpty(template.getBindWfUrl())) {
            return true;
        }
        String currentMd5 = template.getBindWfMd5();
        String path = PathUtils.getTemplateDir(this) + File.separator + currentMd5;
        return FileVerifier.verifyFile(path, currentMd5);
    }

    /**
     * Same check as isWfReady, for the music file in the music directory.
     */
    private boolean isMusicReady(TemplateBean template) {
        if (TextUtils.isEmpty(template.getMusicUrl())) {
            return true;
        }
        String currentMd5 = template.getMusicMd5();
        String path = PathUtils.getMusicDir(this) + File.separator + currentMd5;
        return FileVerifier.verifyFile(path, currentMd5);
    }

    /**
     * A null or empty list counts as ready; the first font that fails stops the loop with false.
     */
    private boolean areFontsReady(TemplateBean template) {
        List<FontBean> fontList = template.getFontList();
        if (fontList == null || fontList.size() <= 0) {
            return true;
        }
        for (FontBean font : fontList) {
            if (!isFontReady(font)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null entries and fonts without a URL count as ready, so downloadFonts never picks them for
     * download.
     */
    private boolean isFontReady(FontBean font) {
        if (font == null) {
            return true;
        }
        if (TextUtils.isEmpty(font.getFontUrl())) {
            return true;
        }
        String currentMd5 = font.getFontMd5();
        String path = PathUtils.getFontDir(this) + File.separator + currentMd5;
        return FileVerifier.verifyFile(path, currentMd5);
    }

    /**
     * Each step either passes straight on when its file is ready or downloads it and moves on from
     * its success callback, keeping the order template, bind file, music, fonts.
     */
    private void downloadWf(final TemplateBean template) {
        // Set before any request so the first isCurrentRequest checks in the chain pass.
        downloading = true;
        // progressBase is reset at the start of every run, because it carries over from earlier
        // runs and from partial chains. stepCount counts only the missing parts, so a present
        // template part adds no share.
        progressBase = 0.0f;
        setProgressText(0.0f);
        if (isWfReady(template)) {
            downloadBindWf(template);
        } else {

            // The callback keeps its own startTime, so its events can be matched against
            // requestTime.
            final long startTime = System.currentTimeMillis();
            requestTime = startTime;

            String url = template.getWfUrl();
            String tag = getClass().getSimpleName();
            String name = template.getWfMd5();
            String dir = PathUtils.getTemplateDir(this);
            // The class's simple name tags every request of the chain, so showCancelDialog can
            // cancel them all at once; the file is saved under its MD5 so the ready check can find
            // it.
            HttpManager.get(url).tag(tag).execute(new FileCallback(dir, name) {
                @Override
                public final void onSuccess(HttpResponse<File> response) {
                    if (!isCurrentRequest(startTime)) {
                        return;
                    }

                    // Test result file.
                    if (!isWfReady(template)) {
                        // A downloaded file that fails its MD5 check is handled like a failed
                        // request.
                        onDownloadFailed(response);
                        return;
                    }

                    // Success.
                    progressBase += 100.0f / stepCount;
                    downloadBindWf(template);
                }

                @Override
                public final void onError(HttpResponse<File> response) {
                    // No isCurrentRequest check here; onDownloadFailed itself returns when
                    // downloading is false.
                    super.onError(response);
                    onDownloadFailed(response);
                }

                @Override
                public final void onProgress(Progress progress) {
                    super.onProgress(progress);
                    if (!isCurrentRequest(startTime)) {
                        return;
                    }
                    // percent is used as a fraction: with stepCount 2, a file half done shows
                    // "25%"; progressBase is still 0 at this first step.
                    setProgressText(progress.percent * 100.0f / stepCount);
                }
            });
        }
    }

    /**
     * Passing requestTime itself always compares equal, so at entry this only stops a chain that
     * was cancelled or failed.
     */
    private void downloadBindWf(final TemplateBean template) {
        if (!isCurrentRequest(requestTime)) {
            return;
        }

        if (isBindWfReady(template)) {
            downloadMusic(template);
        } else {
            final long startTime = System.currentTimeMillis();
            requestTime = startTime;

            String url = template.getBindWfUrl();
            String tag = getClass().getSimpleName();
            String name = template.getBindWfMd5();
            String dir = PathUtils.getTemplateDir(this);
            HttpManager.get(url).tag(tag).execute(new FileCallback(dir, name) {
                @Override
                public final void onSuccess(HttpResponse<File> response) {
                    if (!isCurrentRequest(startTime)) {
                        return;
                    }

                    // Test result file.
                    if (!isBindWfReady(template)) {
                        onDownloadFailed(response);
                        return;
                    }

                    // success.
                    progressBase += 100.0f / stepCount;
                    downloadMusic(template);
                }

                @Override
                public final void onError(HttpResponse<File> response) {
                    super.onError(response);
                    onDownloadFailed(response);
                }

                @Override
                public final void onProgress(Progress progress) {
                    super.onProgress(progress);
                    if (!isCurrentRequest(startTime)) {
                        return;
                    }
                    // Example: stepCount 2 with the template file already fetched gives
                    // progressBase 50, and half of this file shows "75%".
                    setProgressText(progress.percent * 100.0f / stepCount + progressBase);
                }
            });
        }
    }

    /**
     * Same pattern as downloadBindWf for the music file, moving on to fonts.
     */
    private void downloadMusic(final TemplateBean template) {
        if (!isCurrentRequest(requestTime)) {
            return;
        }

        if (isMusicReady(template)) {
            downloadFonts(template);
        } else {
            final long startTime = System.currentTimeMillis();
            requestTime = startTime;

            String url = template.getMusicUrl();
            String tag = getClass().getSimpleName();
            String name = template.getMusicMd5();
            String dir = PathUtils.getMusicDir(this);
            HttpManager.get(url).tag(tag).execute(new FileCallback(dir, name) {
                @Override
                public final void onSuccess(HttpResponse<File> response) {
                    if (!isCurrentRequest(startTime)) {
                        return;
                    }

                    // Test music file.
                    if (!isMusicReady(template)) {
                        onDownloadFailed(response);
                        return;
                    }

                    // success.
                    progressBase += 100.0f / stepCount;
                    downloadFonts(template);
                }

                @Override
                public final void onError(HttpResponse<File> response) {
                    super.onError(response);
                    onDownloadFailed(response);
                }

                @Override
                public final void onProgress(Progress progress) {
                    super.onProgress(progress);
                    if (!isCurrentRequest(startTime)) {
                        return;
                    }
                    setProgressText(progress.percent * 100.0f / stepCount + progressBase);
                }
            });
        }
    }

    /**
     * Downloads the first missing font; downloadFont's success calls back here, so fonts are
     * fetched one at a time until none is missing and onDownloadFinished runs.
     */
    private void downloadFonts(final TemplateBean template) {
        if (!isCurrentRequest(requestTime)) {
            return;
        }

        if (!areFontsReady(template)) {
            List<FontBean> fontList = template.getFontList();
            // Recounted on each pass, so it grows by one after each fetched font and moves the
            // progress offset forward.
            int readyCount = 0;
            for (FontBean font : fontList) {
                if (isFontReady(font)) {
                    readyCount++;
                }
            }
            for (FontBean font : fontList) {
                if (!isFontReady(font)) {
                    // The return leaves the rest of the list to the next pass.
                    downloadFont(template, font, readyCount);
                    return;
                }
            }
        }
        onDownloadFinished(template);
    }

    /**
     * Fetches one font; success re-enters downloadFonts rather than adding to progressBase, since
     * readyCount carries the fonts' progress.
     */
    private void downloadFont(final TemplateBean template, final FontBean font, final int readyCount) {
        if (!isCurrentRequest(requestTime)) {
            return;
        }

        final long startTime = System.currentTimeMillis();
        requestTime = startTime;

        String url = font.getFontUrl();
        String tag = getClass().getSimpleName();
        String name = font.getFontMd5();
        String dir = PathUtils.getFontDir(this);
        HttpManager.get(url).tag(tag).execute(new FileCallback(dir, name) {
            @Override
            public final void onSuccess(HttpResponse<File> response) {
                if (!isCurrentRequest(startTime)) {
                    return;
                }

                // Test font file.
                if (!isFontReady(font)) {
                    onDownloadFailed(response);
                    return;
                }

                // Success.
                downloadFonts(template);
            }

            @Override
            public final void onError(HttpResponse<File> response) {
                super.onError(response);
                onDownloadFailed(response);
            }

            @Override
            public final void onProgress(Progress progress) {
                super.onProgress(progress);
                if (!isCurrentRequest(startTime)) {
                    return;
                }
                // The fonts' share is split evenly over every list entry, null ones included;
                // stepCount 1, four fonts, one ready and half of the next gives 12.5 + 25 + 0 =
                // 37.5, shown "37%".
                float subStepCount = template.getFontList().size();
                setProgressText(progress.percent * (100.0f / stepCount / subStepCount) +
                        readyCount * (100.0f / stepCount / subStepCount) +
                        progressBase);
            }
        });
    }

    /**
     * Reached only from downloadFonts once nothing is missing; closes a cancel dialog left open,
     * restores the label and opens the editor.
     */
    private void onDownloadFinished(TemplateBean template) {
        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }

        downloading = false;
        downloadButton.setText(getString(R.string.er));
        openEditor(template);
    }

    /**
     * Ends the chain on any request error or failed file check: re-enables the button, closes the
     * cancel dialog and resets progress.
     */
    private void onDownloadFailed(HttpResponse<File> response) {
        // A run cancelled by the user ends in an error from the cancelled call: nothing to report.
        if (!downloading) {
            return;
        }
        downloadButton.setEnabled(true);
        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }

        downloading = false;
        progressBase = 0.0f;
        downloadButton.setText(getString(R.string.er));
        // A 404 gets its own message; any other failure, including a null response or a file that
        // failed its check, shows the general network message.
        if (response != null && response.getCode() == 404) {
            showToast(R.string.da);
        } else {
            showToast(R.string.cn);
        }
    }

    /**
     * The cast truncates: 62.9 becomes "62%".
     */
    private void setProgressText(float progress) {
        String text = String.valueOf((int) progress) + "%";
        downloadButton.setText(text);
    }

    /**
     * Requires a login; without one the login dialog opens, and a successful login calls this
     * method again through uploadSocialToken.
     */
    private void toggleCollect(TemplateBean template) {
        if (!UserSession.isLoggedIn()) {
            showLoginDialog();
            return;
        }

        int intent;
        // Any flag other than 0 counts as collected and flips to 0.
        if (template.getIsCollect() == 0) {
            intent = 1;
        } else {
            intent = 0;
        }

        // optype "1" collects and is reported to FilterStatistics; "2" uncollects.
        String optype;
        if (intent != 0) {
            optype = "1";
            FilterStatistics.reportCollect(this, template);
            collectButton.setImageResource(R.drawable.gh);
        } else {
            optype = "2";
            collectButton.setImageResource(R.drawable.gg);
        }
        // The flag and icon change before the request is sent; finish compares this flag with
        // collectState.
        template.setIsCollect(intent);

        RequestParams params = new RequestParams();
        params.put("templateId", template.getTemplateId(), new boolean[0]);
        params.put("optype", optype, new boolean[0]);
        // The simple class name is passed as the second argument, the same string the downloads
        // use as their tag.
        String url = getClass().getSimpleName();
        BelribexApi.collectTemplate(this, url, params, new NetBeanCallback());
    }

    /**
     * Built once and reused; any click dismisses it, and the chosen platform's result comes back
     * through onActivityResult to authListener.
     */
    private void showLoginDialog() {
        if (loginDialog == null) {
            // create view
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.d7:
                            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "account_login_select", "微信");
                            UMShareAPI.get(BelribexApplication.instance).
                                    getPlatformInfo(TemplateDetailActivity.this, SharePlatform.WEIXIN, authListener);
                            break;
                        case R.id.d6:
                            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "account_login_select", "QQ");
                            UMShareAPI.get(BelribexApplication.instance).
                                    getPlatformInfo(TemplateDetailActivity.this, SharePlatform.QQ, authListener);
                            break;
                    }
                    loginDialog.dismiss();
                }
            };
            loginDialog = new LoginDialog(this);
            loginDialog.findViewById(R.id.d7).setOnClickListener(listener);
            loginDialog.findViewById(R.id.d6).setOnClickListener(listener);
        }
        loginDialog.show();
    }

    /**
     * Exchanges the social uid for a token, stores the login, then finishes the collect that asked
     * for it and broadcasts the login change.
     */
    private void uploadSocialToken(final String type, final String uid, final String name, final String iconUrl) {
        String url = getClass().getSimpleName();
        BelribexApi.getSocialToken(this, url, type, uid, new NetBeanCallback<NetBean<SocialTokenBean>>() {
            @Override
            public void onData(NetBean<SocialTokenBean> bean) {
                super.onData(bean);
                String token = bean.getData().getToken();
                UserSession.saveLogin(type, uid, name, iconUrl, token);
                // Without a template there is no pending collect; the broadcast below is skipped
                // in that case too.
                if (template == null) {
                    return;
                }
                // The login was started from the collect button, so the pending collect runs now.
                toggleCollect(template);
                // Logged in.
                LocalBroadcastManager.getInstance(TemplateDetailActivity.this)
                        .sendBroadcast(new Intent("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED"));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onError(HttpResponse<NetBean<SocialTokenBean>> response) {
                super.onError(response);
            }
        });
    }

    /**
     * Does nothing when there is no template or share URL.
     */
    private void showShareDialog() {
        if (template == null) {
            return;
        }

        final String shareUrl = template.getShareUrl();
        if (shareUrl == null) {
            return;
        }
        // Built once; the listener keeps the share URL read on this first call.
        if (shareDialog == null) {
            // create view
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.dm:
                            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "share_demo_click", "微信");
                            shareTo(shareUrl, ShareHelper.SharePlatform.WECHAT);
                            break;
                        case R.id.dj:
                            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "share_demo_click", "朋友圈");
                            shareTo(shareUrl, ShareHelper.SharePlatform.PYQ);
                            break;
                        case R.id.dn:
                            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "share_demo_click", "微博");
                            shareTo(shareUrl, ShareHelper.SharePlatform.WEIBO);
                            break;
                        case R.id.dk:
                            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "share_demo_click", "QQ");
                            shareTo(shareUrl, ShareHelper.SharePlatform.QQ);
                            break;
                        case R.id.dl:
                            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "share_demo_click", "QQ空间");
                            shareTo(shareUrl, ShareHelper.SharePlatform.QZONE);
                            break;
                        case R.id.di:
                            AnalyticsHelper.onEventWithLabel(TemplateDetailActivity.this, "share_demo_click", "其他");
                            shareTo(shareUrl, ShareHelper.SharePlatform.MORE);
                            break;
                    }
                    // Every click closes the dialog, whether or not a platform matched.
                    shareDialog.dismiss();
                }
            };
            shareDialog = new BaseDialog(this, R.layout.av);
            shareDialog.findViewById(R.id.dm).setOnClickListener(listener);
            shareDialog.findViewById(R.id.dj).setOnClickListener(listener);
            shareDialog.findViewById(R.id.dk).setOnClickListener(listener);
            shareDialog.findViewById(R.id.dn).setOnClickListener(listener);
            shareDialog.findViewById(R.id.dl).setOnClickListener(listener);
            shareDialog.findViewById(R.id.di).setOnClickListener(listener);
        }
        shareDialog.show();
    }

    private void shareTo(String url, ShareHelper.SharePlatform platform) {
        ShareHelper.shareMedia(this, url, platform, shareListener);
    }

    /**
     * Built once; the negative button starts the preview anyway on mobile data, and the positive
     * button only closes.
     */
    private void showRetryDialog() {
        if (retryDialog == null) {
            retryDialog = new MessageDialog(this, false, true);
            retryDialog.applyLightTheme()
                    .setMessage(R.string.et)
                    .setNegativeButton(R.string.eu, new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            retryDialog.dismiss();
                            playPreview();
                        }
                    })
                    .setPositiveButton(R.string.es, new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            retryDialog.dismiss();
                        }
                    });
        }
        retryDialog.show();
    }

    /**
     * Shown when the edit button is pressed during a download; its negative button cancels the
     * whole chain.
     */
    private void showCancelDialog() {
        if (cancelDialog == null) {
            cancelDialog = new MessageDialog(this);
            cancelDialog.setTitleRes(R.string.eq)
                    .applyLightTheme()
                    .setMessage(R.string.eo)
                    .setNegativeButton(R.string.ep, new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Dismiss self.
                            cancelDialog.dismiss();

                            // Cancel download all.
                            downloading = false;
                            // Clearing downloading first makes isCurrentRequest and
                            // onDownloadFailed ignore the errors raised by the cancelled requests.
                            String tag = TemplateDetailActivity.this.getClass().getSimpleName();
                            HttpManager.getInstance().cancel(tag);

                            // Change button text.
                            downloadButton.setText(getString(R.string.er));
                            // Resetting progress here keeps a cancelled run's share from carrying
                            // over; downloadWf resets it again anyway.
                            progressBase = 0;
                        }
                    })
                    .setPositiveButton(R.string.en, new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            cancelDialog.dismiss();
                        }
                    });
        }
        cancelDialog.show();
    }

    /**
     * True only while downloading and when startTime is the latest stamp; a late callback from a
     * replaced or cancelled request gets false and does nothing.
     */
    private boolean isCurrentRequest(long startTime) {
        if (!downloading) {
            // Downloading?
            return false;
        }

        // Compare the time.
        return (requestTime == startTime);
    }
}
