/*
 * Runs the video editing screen. It plays the source video on a GL texture next to an optional
 * looping music track, and overlays image and text stickers that can be moved; each sticker has a
 * visibility window on a timeline widget. Bottom-bar panels, built as fragments only when first
 * needed, change the filter, music track, music clip range and volumes. Every edit goes into one
 * WorkSpace, and currentPosition (in microseconds) keeps the video, the music (shifted by the clip
 * start) and the sticker visibility in step. Saving copies the source file when nothing was
 * edited. Otherwise it gathers sticker geometry, stores a draft and hands the WorkSpace to
 * TemplateSaveService, whose progress comes back through the Messenger to SaveHandler.
 */
package com.belribex.templateandroid.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.UMShareAPI;
import com.videoapp.kuaidou.R;
import com.belribex.entity.FilterData;
import com.belribex.template.AdjustValuesFragment;
import com.belribex.template.AnimatedStickerDrawable;
import com.belribex.template.AudioProbe;
import com.belribex.template.ClickUtils;
import com.belribex.template.DeleteIconEvent;
import com.belribex.template.DensityUtils;
import com.belribex.template.DraftManager;
import com.belribex.template.DrawableSticker;
import com.belribex.template.EditableSticker;
import com.belribex.template.FileUtil;
import com.belribex.template.FilterFragment;
import com.belribex.template.FlipIconEvent;
import com.belribex.template.InputDialog;
import com.belribex.template.LoadingHost;
import com.belribex.template.MediaPlayerWrapper;
import com.belribex.template.MediaProbe;
import com.belribex.template.MediaScanner;
import com.belribex.template.MessageDialog;
import com.belribex.template.MusicClipFragment;
import com.belribex.template.MusicListFragment;
import com.belribex.template.PathUtils;
import com.belribex.template.PermissionUtils;
import com.belribex.template.ProgressMediaPlayer;
import com.belribex.template.SaveProgressDialog;
import com.belribex.template.SavedVideoRecorder;
import com.belribex.template.SettingsUtils;
import com.belribex.template.StatisticsUtils;
import com.belribex.template.Sticker;
import com.belribex.template.StickerBitmapUtils;
import com.belribex.template.StickerListFragment;
import com.belribex.template.StickerIcon;
import com.belribex.template.TextStyleFragment;
import com.belribex.template.VideoProbe;
import com.belribex.template.VideoTextureController;
import com.belribex.template.ZoomIconEvent;
import com.belribex.templateandroid.custom.videoFrame.VideoWidgetView;
import com.belribex.templateandroid.entity.EditMusicInfo;
import com.belribex.templateandroid.entity.FilterBean;
import com.belribex.templateandroid.entity.MusicBean;
import com.belribex.templateandroid.entity.StickerBean;
import com.belribex.templateandroid.entity.StickerData;
import com.belribex.templateandroid.entity.WorkSpace;
import com.belribex.templateandroid.gl.BlockingGLTextureView;
import com.belribex.templateandroid.service.TemplateSaveService;
import com.belribex.templateandroid.sticker.StickerControlView;
import com.belribex.templateandroid.sticker.StickerView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 编辑
 */
public class TemplateEditActivity extends LoadingHost implements PermissionUtils.PermissionCallback {
    private TextView filterButton;
    private TextView volumeButton;
    private TextView musicButton;
    private View previewContainer;
    private TextView clipButton;
    /**
     * Animates the preview's bottom margin from the open-panel height back to zero; it is paired
     * with showAnimator, and both are built in initPanelAnimators.
     */
    private ValueAnimator hideAnimator;
    private ImageView playButton;
    /**
     * The single holder of edit state (filter, music info, volumes, stickers, template id). Drafts
     * and the save service read it, so every setting must be written here as well as to the
     * players.
     */
    private WorkSpace workSpace;
    /**
     * Stays null until playMusic first runs, then is reused for later tracks. Null checks guard
     * most uses.
     */
    private MediaPlayerWrapper musicPlayer;
    public StickerView stickerView;
    /**
     * Decides the starting video volume (0.5 with audio, 0 without) and whether the volume button
     * starts selected.
     */
    private boolean videoHasAudio;
    public VideoWidgetView timelineView;
    /**
     * Set by initData. Its duration is the timeline length, the clamp for new sticker windows and
     * the default music clip duration.
     */
    private MediaProbe.Info videoInfo;
    private int videoWidth;
    private StickerListFragment stickerFragment;
    /**
     * Timeline cursor in microseconds. It is written by video progress, user scrubbing and range
     * edits, and read when placing new stickers and when deciding which stickers show.
     */
    private long currentPosition;
    private TextStyleFragment textStickerFragment;
    private ValueAnimator showAnimator;
    private FilterFragment filterFragment;
    private MusicListFragment musicFragment;
    private TextView stickerButton;
    private MusicClipFragment clipFragment;
    private TextView fontButton;
    private AdjustValuesFragment volumeFragment;
    private BlockingGLTextureView glTextureView;
    private int videoHeight;
    /**
     * Owns the preview MediaPlayer (reached through its player field) and renders frames plus the
     * LUT filter into glTextureView.
     */
    private VideoTextureController videoPlayer;
    private StickerControlView stickerControlView;
    private SimpleDraweeView musicCover;
    /**
     * Created on first save and reused. It is non-cancelable, so only a SaveHandler finish or
     * failure message dismisses it.
     */
    private SaveProgressDialog progressDialog;
    private TextView timeText;
    private View saveButton;
    private View backButton;
    /**
     * Given to the save service so it can post progress messages back. The Handler is built while
     * the activity is constructed, so those messages are handled on the main thread.
     */
    private final Messenger messenger = new Messenger(new TemplateEditActivity.SaveHandler(this));
    /**
     * The callbacks do nothing. The object exists so that binding in saveVideo and unbinding in
     * onDestroy use the same connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {}

        @Override
        public final void onServiceDisconnected(ComponentName name) {}
    };
    /**
     * Filled by the thumbnail worker thread as frames arrive; onStart empties it before each
     * extraction run, and the UI thread hands the whole list to the timeline.
     */
    private List<Bitmap> thumbnails = new ArrayList<>();

    /**
     * Packs all inputs as extras; onCreate reads them back under the same key strings, and
     * showExitDialog reads KEY_DRAFTS. The transition set here is reversed in finish().
     */
    public static void start(Activity activity, String videoPath, int width, int height, float frameRate,
            String musicPath, String musicId, String templateId, String drafts) {
        Intent intent = new Intent(activity, TemplateEditActivity.class);
        intent.putExtra("KEY_VIDEO_PATH", videoPath);
        intent.putExtra("KEY_VIDEO_WIDTH", width);
        intent.putExtra("KEY_VIDEO_HEIGHT", height);
        intent.putExtra("KEY_MUSIC_PATH", musicPath);
        intent.putExtra("KEY_MUSIC_ID", musicId);
        intent.putExtra("KEY_VIDEO_FRAME", frameRate);
        intent.putExtra("KEY_TEMPLATE_ID", templateId);
        intent.putExtra("KEY_DRAFTS", drafts);
        activity.startActivity(intent);
        overrideTransition(activity, true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.aa);
        Intent intent = getIntent();
        String videoPath = intent.getStringExtra("KEY_VIDEO_PATH");
        // Every later step needs the video path, so without it the screen closes before any views
        // are set up.
        if (TextUtils.isEmpty(videoPath)) {
            finish();
            return;
        }
        // When extras are missing, the defaults are a portrait 720x1080 frame at 15 fps.
        videoHeight = intent.getIntExtra("KEY_VIDEO_HEIGHT", 1080);
        videoWidth = intent.getIntExtra("KEY_VIDEO_WIDTH", 720);
        float frameRate = intent.getFloatExtra("KEY_VIDEO_FRAME", 15.0F);
        String templateId = intent.getStringExtra("KEY_TEMPLATE_ID");
        workSpace = new WorkSpace();
        workSpace.setTemplateId(templateId);
        workSpace.setVideoPath(videoPath);
        workSpace.setFrameRate(frameRate);
        // Probing for an audio track sets the default mix. Any non-zero video volume counts as an
        // edit in hasEdits, so a video with audio always goes through the render path when saving.
        videoHasAudio = AudioProbe.hasAudio(workSpace.getVideoPath());
        workSpace.setVideoVolume(videoHasAudio ? 0.5F : 0.0F);
        // The order matters. initView creates the players and timeline that initData fills, and
        // setVideoVolume needs videoPlayer to exist.
        initView();
        initData();
        setVideoVolume(workSpace.getVideoVolume());
    }

    @Override
    protected final void initView() {
        previewContainer = findViewById(R.id.h2);
        timelineView = (VideoWidgetView) findViewById(R.id.jw);
        playButton = (ImageView) findViewById(R.id.cu);
        timeText = (TextView) findViewById(R.id.iz);
        initStickerView();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // One button serves as both play and pause, based on the live state of the video
                // player.
                if (TemplateEditActivity.this.videoPlayer.mediaPlayer.isPlaying()) {
                    TemplateEditActivity.this.pausePlayback();
                    return;
                }
                TemplateEditActivity.this.resumePlayback();
            }
        });
        backButton = findViewById(R.id.cs);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TemplateEditActivity.this.onBackPressed();
            }
        });
        saveButton = findViewById(R.id.iv);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Disabled at once so repeated taps cannot start a second save. It is re-enabled
                // when permission is denied, on the plain-copy path, or by SaveHandler on finish
                // or failure.
                TemplateEditActivity.this.saveButton.setEnabled(false);
                TemplateEditActivity.this.requestSaveVideo();
            }
        });
        glTextureView = (BlockingGLTextureView) findViewById(R.id.c6);
        // The callback answers whether playback may start on its own. An open music panel always
        // blocks it; the two sticker panels block it only when the controller passes true.
        videoPlayer = new VideoTextureController(this, glTextureView, workSpace.getVideoPath(), videoWidth, videoHeight,
                new VideoTextureController.PlaybackCallback() {
            @Override
            public final boolean canStart(boolean checkStickerPanels) {
                if (checkStickerPanels) {
                    return !TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.musicFragment)
                            && !TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.stickerFragment)
                            && !TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.textStickerFragment);
                }
                return !TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.musicFragment);
            }
        });
        // Posted so that it runs after layout, when the view has real sizes. Example: a 1080x1500
        // view with 720x1080 video gives 1.5 > 1.389, so the height limits the fit and the width
        // becomes 720*1500/1080 = 1000. displayScale is updated only in that branch, as the
        // current height over the height left with the 205dp panel open.
        glTextureView.post(new Runnable() {
            @Override
            public final void run() {
                // Fit the preview into the available area while keeping the video's aspect ratio.
                ConstraintLayout.LayoutParams layoutParams =
                        (ConstraintLayout.LayoutParams) TemplateEditActivity.this.glTextureView.getLayoutParams();
                int width = TemplateEditActivity.this.glTextureView.getWidth();
                int height = TemplateEditActivity.this.glTextureView.getHeight();
                if ((float) width / TemplateEditActivity.this.videoWidth
                        > (float) height / TemplateEditActivity.this.videoHeight) {
                    layoutParams.width = (int) ((float) (TemplateEditActivity.this.videoWidth * height)
                            / TemplateEditActivity.this.videoHeight);
                    layoutParams.height = height;
                    View parent = (View) TemplateEditActivity.this.stickerView.getParent();
                    float panelHeight = DensityUtils.dip2px(TemplateEditActivity.this, 205.0F);
                    TemplateEditActivity.this.stickerView.displayScale =
                            layoutParams.height / (parent.getHeight() - panelHeight);
                } else {
                    layoutParams.height = (int) ((float) (TemplateEditActivity.this.videoHeight * width)
                            / TemplateEditActivity.this.videoWidth);
                    layoutParams.width = width;
                }
                TemplateEditActivity.this.glTextureView.setLayoutParams(layoutParams);
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        videoPlayer.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer player, int what, int extra) {
                return true;
            }
        });
        videoPlayer.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer player) {
                // Restarts the video from the beginning and moves the music back to its clip
                // start, so both loop together. The clip start is stored in microseconds, for
                // example 3,500,000 becomes seekTo(3500).
                player.start();
                player.seekTo(0);
                EditMusicInfo editMusicInfo = TemplateEditActivity.this.workSpace.getEditMusicInfo();
                if (editMusicInfo != null && TemplateEditActivity.this.musicPlayer != null) {
                    int startMs = (int) (editMusicInfo.getStartClipTime() / 1000L);
                    TemplateEditActivity.this.musicPlayer.seekTo(startMs);
                    TemplateEditActivity.this.musicPlayer.start();
                }
            }
        });
        videoPlayer.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer player) {
                // Once the video is prepared, the music is lined up with its clip start. It starts
                // only when no music or sticker panel is open, the same rule that pauses playback
                // elsewhere.
                EditMusicInfo editMusicInfo = TemplateEditActivity.this.workSpace.getEditMusicInfo();
                if (editMusicInfo != null && TemplateEditActivity.this.musicPlayer != null) {
                    int startMs = (int) (editMusicInfo.getStartClipTime() / 1000L);
                    TemplateEditActivity.this.musicPlayer.seekTo(startMs);
                    if (!TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.musicFragment)
                            && !TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.stickerFragment)
                            && !TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.textStickerFragment)) {
                        TemplateEditActivity.this.musicPlayer.start();
                    }
                }
            }
        });
        videoPlayer.mediaPlayer.progressListener = new ProgressMediaPlayer.ProgressListener() {
            @Override
            public final void onProgress(int position) {
                // Progress comes in milliseconds while the timeline uses microseconds, so 1234 ms
                // becomes 1,234,000 before the cursor moves.
                TemplateEditActivity.this.currentPosition = position * 1000L;
                if (TemplateEditActivity.this.timelineView != null) {
                    TemplateEditActivity.this.timelineView.seekTo(TemplateEditActivity.this.currentPosition, 0, false);
                }
            }
        };
        // These need the views and players created above: the buttons, timelineView, and the
        // stickerView used by the animator listeners.
        initBottomButtons();
        initPanelAnimators();
        initTimelineListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts video, music and animated stickers only when no panel that keeps playback
        // paused is open. Otherwise the paused state set in onPause remains.
        if (!isFragmentVisible(musicFragment) && !isFragmentVisible(stickerFragment)
                && !isFragmentVisible(textStickerFragment)) {
            videoPlayer.start();
            resumeMusic();
            playAnimatedStickers();
            timelineView.setEnableAllWidget(false);
            playButton.setImageResource(R.drawable.ev);
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops video, music and animated stickers and shows the play icon, so the button reflects
        // the paused state on return.
        if (videoPlayer.mediaPlayer.isPlaying()) {
            videoPlayer.mediaPlayer.pause();
        }
        pauseMusic();
        stopAnimatedStickers();
        playButton.setImageResource(R.drawable.ew);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.mediaPlayer.progressListener = null;
            videoPlayer.release();
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
        }
        // unbindService throws IllegalArgumentException when the service was never bound, for
        // example when no render-path save happened, so the failure is ignored.
        try {
            unbindService(serviceConnection);
            return;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes results on to the share SDK so that share flows started with this activity can
        // complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtils turns the raw result into a call to onGrantedSdcardPermission or
        // onDeniedSdcardPermission.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onGrantedSdcardPermission() {
        saveVideo();
    }

    @Override
    public final void onDeniedSdcardPermission(List<String> deniedPermissions) {
        // The save was dropped, so the button works again. A dialog pointing to the app settings
        // appears only when a permission was permanently denied; a plain denial shows nothing.
        saveButton.setEnabled(true);
        if (PermissionUtils.somePermissionPermanentlyDenied(this, deniedPermissions)) {
            final MessageDialog dialog = new MessageDialog(this, (byte) 0);
            dialog.setTitleRes(R.string.cs).setMessage(R.string.cq).setPositiveButton(R.string.cr, new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dialog.dismiss();
                    SettingsUtils.openAppSettings(TemplateEditActivity.this);
                }
            }).show();
        }
    }

    /**
     * Links the sticker view and its control overlay both ways, installs the gesture listener and
     * corner icons, then reattaches listeners to any panel fragments that already exist. The init
     * methods return early when a fragment has not been added.
     */
    private void initStickerView() {
        stickerView = (StickerView) findViewById(R.id.gx);
        stickerControlView = (StickerControlView) findViewById(R.id.gw);
        stickerView.setStickerControlView(stickerControlView);
        stickerControlView.setStickerView(stickerView);
        StickerView.OnStickerOperationListener listener = new StickerView.OnStickerOperationListener() {
            @Override
            public final void onTouchDown() {
                // Any touch on a sticker pauses playback, so the sticker is edited on a still
                // frame.
                TemplateEditActivity.this.pausePlayback();
            }

            @Override
            public final void onStickerSelected(StickerView view, Sticker sticker, boolean selected) {
                // The string form of a sticker's added time is the shared id across the timeline
                // widgets, the stickerView map and the saved StickerData. Selecting a sticker
                // enables its widget; deselecting disables all widgets.
                view.setActive(selected);
                view.showControls(selected, selected);
                if (sticker != null && selected) {
                    TemplateEditActivity.this.selectWidget(String.valueOf(sticker.getAddedTime()));
                    TemplateEditActivity.this.pausePlayback();
                    return;
                }
                if (TemplateEditActivity.this.timelineView != null) {
                    TemplateEditActivity.this.timelineView.setEnableAllWidget(false);
                }
            }

            @Override
            public final void onStickerDeleted(StickerView view, Sticker sticker) {
                view.showControls(false, false);
                view.setEnableAssistantLine(false);
                // Removes the same id from both the timeline and the stickerView map, so neither
                // updateStickerVisibility nor collectStickerData sees it again. The label then
                // goes back to the open panel's prompt.
                TemplateEditActivity.this.timelineView.removeEntry(String.valueOf(sticker.getAddedTime()));
                view.getStickerMap().remove(String.valueOf(sticker.getAddedTime()));
                if (TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.stickerFragment)) {
                    TemplateEditActivity.this.timeText.setText(R.string.b_);
                    return;
                }
                if (TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.textStickerFragment)) {
                    TemplateEditActivity.this.timeText.setText(R.string.ba);
                }
            }

            @Override
            public final void onStickerDeleteRequested(Sticker sticker, DeleteIconEvent.Callback callback) {
                // The delete icon asks first. A null sticker is ignored, and the actual removal is
                // done by the callback, which in turn leads to onStickerDeleted.
                if (sticker == null) {
                    return;
                }
                if (callback != null) {
                    callback.delete(sticker);
                }
            }

            @Override
            public final void onStickerDragFinished(StickerView view) {
                // Alignment guides are shown only while a drag or zoom gesture is in progress.
                view.setEnableAssistantLine(false);
            }

            @Override
            public final void onStickerDragStarted(StickerView view) {
                view.setEnableAssistantLine(true);
            }

            @Override
            public final void onStickerZoomFinished(StickerView view) {
                view.setEnableAssistantLine(false);
            }

            @Override
            public final void onStickerZoomStarted(StickerView view) {
                view.setEnableAssistantLine(true);
            }

            @Override
            public final void onStickerOperationFinished(StickerView view) {
                view.setEnableAssistantLine(false);
            }

            @Override
            public final void onStickerDoubleTapped(final Sticker sticker) {
                // Only text stickers are editable by double tap, and isFastDoubleClick drops taps
                // that come too quickly. The dialog is filled from the sticker's text and
                // typeface.
                if (sticker instanceof EditableSticker && !ClickUtils.isFastDoubleClick()) {
                    InputDialog inputDialog = new InputDialog(TemplateEditActivity.this, sticker);
                    inputDialog.setInitialText(((EditableSticker) sticker).text);
                    inputDialog.typeface = ((EditableSticker) sticker).getTextPaint().getTypeface();
                    inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialogInterface) {
                            // The sticker's text is re-rendered only when the dialog was
                            // confirmed. Cancelling leaves the sticker as it was.
                            if (((InputDialog) dialogInterface).confirmed) {
                                ((EditableSticker) sticker).updateText();
                                TemplateEditActivity.this.stickerView.postInvalidate();
                            }
                        }
                    });
                    inputDialog.show();
                }
            }
        };
        // Four corner icons. Two of them share ZoomIconEvent, so either can scale the sticker.
        List<StickerIcon> icons = new ArrayList<>();
        StickerIcon deleteIcon = new StickerIcon(this, getResources().getDrawable(R.drawable.ed), 0);
        deleteIcon.iconEvent = new DeleteIconEvent();
        StickerIcon zoomIcon = new StickerIcon(this, getResources().getDrawable(R.drawable.ef), 2);
        zoomIcon.iconEvent = new ZoomIconEvent();
        StickerIcon flipIcon = new StickerIcon(this, getResources().getDrawable(R.drawable.ej), 1);
        flipIcon.iconEvent = new FlipIconEvent();
        StickerIcon secondZoomIcon = new StickerIcon(this, getResources().getDrawable(R.drawable.fh), 3);
        secondZoomIcon.iconEvent = new ZoomIconEvent();
        icons.add(deleteIcon);
        icons.add(zoomIcon);
        icons.add(flipIcon);
        icons.add(secondZoomIcon);
        // Old icons are cleared before the new set is installed, so calling this more than once
        // does not stack icons.
        stickerView.clearIcons();
        stickerView.setIcons(icons);
        stickerView.setLocked(false);
        stickerView.setEnableTwoFinger(true);
        stickerView.operationListener = listener;
        stickerView.setMinPadding(deleteIcon.drawable.getIntrinsicWidth());
        initStickerFragment();
        initTextStickerFragment();
        initFilterFragment();
        initMusicFragment();
        initClipFragment();
        initVolumeFragment();
    }

    @Override
    protected final void initData() {
        try {
            // Probing runs synchronously on the UI thread. An IOException skips everything below:
            // timeline duration, thumbnails and the initial music.
            final VideoProbe videoProbe = new VideoProbe(workSpace.getVideoPath());
            videoInfo = videoProbe.probe();
            if (timelineView != null) {
                timelineView.setTimeRange(videoInfo.duration, videoInfo.duration);
            }
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    int thumbHeight = DensityUtils.dip2px(TemplateEditActivity.this, 30.0F);
                    // A rotation of 90 or 270 degrees gives 1 here, which swaps width and height
                    // for the thumbnail aspect. Example: 1920x1080 with rotation 90 and a 90px
                    // strip gives width 1080/1920*90 = 50; with rotation 0 it gives 1920/1080*90 =
                    // 160.
                    int quarterTurns = TemplateEditActivity.this.videoInfo.rotation / 90 % 2;
                    int rotated = 1;
                    if (quarterTurns != 1) {
                        rotated = 0;
                    }
                    int thumbWidth = (int) ((float) (rotated == 0 ? TemplateEditActivity.this.videoInfo.width
                            : TemplateEditActivity.this.videoInfo.height)
                            / (rotated != 0 ? TemplateEditActivity.this.videoInfo.width
                            : TemplateEditActivity.this.videoInfo.height) * thumbHeight);
                    // Frames arrive on the worker thread. Each one is added to the shared list and
                    // the whole list is posted to the UI thread, so the strip fills in as
                    // extraction runs.
                    VideoProbe.FrameCallback callback = new VideoProbe.FrameCallback() {
                        @Override
                        public final void onStart() {
                            TemplateEditActivity.this.thumbnails.clear();
                        }

                        @Override
                        public final void onFrame(Bitmap bitmap) {
                            TemplateEditActivity.this.thumbnails.add(bitmap);
                            TemplateEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    TemplateEditActivity.this.updateThumbnails(TemplateEditActivity.this.thumbnails);
                                }
                            });
                        }

                        @Override
                        public final void onComplete() {}
                    };
                    try {
                        // Extraction errors are only printed, and the timeline keeps whatever
                        // thumbnails arrived.
                        videoProbe.extractFrames(thumbWidth, thumbHeight, callback);
                        return;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return;
                    } finally {
                        videoProbe.release();
                    }
                }
            }).start();
            // Music passed in by the caller is applied with its music id and starts playing at
            // once. An empty path leaves the video without music.
            String musicPath = getIntent().getStringExtra("KEY_MUSIC_PATH");
            String musicId = getIntent().getStringExtra("KEY_MUSIC_ID");
            if (!TextUtils.isEmpty(musicPath)) {
                setMusic(musicPath, musicId);
                playMusic(musicPath);
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void finish() {
        // Applies the closing transition that matches the opening one set in start().
        super.finish();
        overrideTransition(this, false);
    }

    @Override
    public void onBackPressed() {
        // Back closes open panels in this fixed order, one per press. The exit dialog appears only
        // when no panel is open.
        if (isFragmentVisible(musicFragment)) {
            toggleMusicPanel(false);
            return;
        }
        if (isFragmentVisible(clipFragment)) {
            toggleClipPanel(false);
            return;
        }
        if (isFragmentVisible(volumeFragment)) {
            toggleVolumePanel(false);
            return;
        }
        if (isFragmentVisible(stickerFragment)) {
            toggleStickerPanel(false);
            return;
        }
        if (isFragmentVisible(textStickerFragment)) {
            toggleTextStickerPanel(false);
            return;
        }
        if (isFragmentVisible(filterFragment)) {
            toggleFilterPanel(false);
            return;
        }
        showExitDialog();
    }

    private void initBottomButtons() {
        // All buttons are disabled while a tap is handled, so a second tap cannot open another
        // panel at the same time, and are re-enabled at the end.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TemplateEditActivity.this.setButtonsEnabled(false);
                switch (view.getId()) {
                    case R.id.j2:
                        StatisticsUtils.onEvent(TemplateEditActivity.this, "edit_modify_clip_music");
                        TemplateEditActivity.this.toggleClipPanel(true);
                        break;
                    case R.id.j3:
                        StatisticsUtils.onEvent(TemplateEditActivity.this, "edit_modify_filter_click");
                        TemplateEditActivity.this.toggleFilterPanel(true);
                        break;
                    case R.id.j4:
                        StatisticsUtils.onEvent(TemplateEditActivity.this, "edit_modify_music_list");
                        TemplateEditActivity.this.toggleMusicPanel(true);
                        break;
                    case R.id.j5:
                        StatisticsUtils.onEvent(TemplateEditActivity.this, "edit_modify_sticker_click");
                        // Switches the sticker view between image-sticker and text-sticker editing
                        // before the matching panel opens.
                        TemplateEditActivity.this.stickerView.setTextMode(false);
                        TemplateEditActivity.this.toggleStickerPanel(true);
                        break;
                    case R.id.j6:
                        StatisticsUtils.onEvent(TemplateEditActivity.this, "edit_modify_font_click");
                        TemplateEditActivity.this.stickerView.setTextMode(true);
                        TemplateEditActivity.this.toggleTextStickerPanel(true);
                        break;
                    case R.id.j7:
                        // The volume button's selected state marks whether any audio exists. When
                        // it is unselected the tap only re-enables the buttons and opens nothing.
                        if (!TemplateEditActivity.this.volumeButton.isSelected()) {
                            TemplateEditActivity.this.setButtonsEnabled(true);
                            return;
                        }
                        StatisticsUtils.onEvent(TemplateEditActivity.this, "edit_modify_volume_click");
                        TemplateEditActivity.this.toggleVolumePanel(true);
                        break;
                    default:
                        break;
                }
                TemplateEditActivity.this.setButtonsEnabled(true);
            }
        };
        stickerButton = (TextView) findViewById(R.id.j5);
        fontButton = (TextView) findViewById(R.id.j6);
        filterButton = (TextView) findViewById(R.id.j3);
        musicButton = (TextView) findViewById(R.id.j4);
        volumeButton = (TextView) findViewById(R.id.j7);
        clipButton = (TextView) findViewById(R.id.j2);
        musicCover = (SimpleDraweeView) findViewById(R.id.d_);
        stickerButton.setOnClickListener(listener);
        fontButton.setOnClickListener(listener);
        filterButton.setOnClickListener(listener);
        musicButton.setOnClickListener(listener);
        volumeButton.setOnClickListener(listener);
        clipButton.setOnClickListener(listener);
        // Starts selected only if the video has its own audio. setMusic selects it once a music
        // track is added.
        if (videoHasAudio) {
            volumeButton.setSelected(true);
            return;
        }
        volumeButton.setSelected(false);
    }

    private void setButtonsEnabled(boolean enabled) {
        stickerButton.setEnabled(enabled);
        fontButton.setEnabled(enabled);
        filterButton.setEnabled(enabled);
        musicButton.setEnabled(enabled);
        volumeButton.setEnabled(enabled);
        clipButton.setEnabled(enabled);
        backButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }

    /**
     * 0 and 4 are View.VISIBLE and View.INVISIBLE. INVISIBLE keeps each view's layout space, so
     * the bar does not shift the layout while a panel covers it.
     */
    private void setButtonsVisible(boolean visible) {
        int visibility;
        if (visible) {
            visibility = 0;
        } else {
            visibility = 4;
        }
        stickerButton.setVisibility(visibility);
        fontButton.setVisibility(visibility);
        filterButton.setVisibility(visibility);
        musicButton.setVisibility(visibility);
        volumeButton.setVisibility(visibility);
        clipButton.setVisibility(visibility);
        backButton.setVisibility(visibility);
        saveButton.setVisibility(visibility);
        musicCover.setVisibility(visibility);
    }

    private void updateThumbnails(List<Bitmap> bitmaps) {
        if (timelineView == null) {
            return;
        }
        timelineView.setBitmapList(bitmaps);
    }

    /**
     * Reuses a fragment already registered under its class name, such as one restored by the
     * system, and otherwise adds a new one to the sticker container. The listener is then attached
     * and the fragment hidden.
     */
    private void addStickerFragment() {
        String name = StickerListFragment.class.getName();
        stickerFragment = (StickerListFragment) findFragment(name);
        if (stickerFragment == null) {
            stickerFragment = StickerListFragment.newInstance();
            addFragment(stickerFragment, R.id.c4, name);
        }
        initStickerFragment();
    }

    private void initStickerFragment() {
        // Also called from initStickerView before any fragment exists, so a missing fragment just
        // returns. A found fragment gets a fresh listener and starts hidden.
        stickerFragment = (StickerListFragment) findFragment(StickerListFragment.class.getName());
        if (stickerFragment == null) {
            return;
        }
        stickerFragment.stickerCallback = new StickerListFragment.StickerCallback() {
            @Override
            public final void onStickersChanged() {
                TemplateEditActivity.this.toggleStickerPanel(false);
            }

            @Override
            public final void onStickerAdded(Sticker sticker, long duration) {
                long widgetDuration;
                // A duration of 0 means a 2,000,000 us (2 s) default window, capped only by the
                // video length. A non-zero duration is the fixed length and also the widget's
                // maximum.
                if (duration != 0L) {
                    widgetDuration = duration;
                } else {
                    widgetDuration = 2000000L;
                }
                String id = String.valueOf(sticker.getAddedTime());
                long start = TemplateEditActivity.this.currentPosition;
                long end = TemplateEditActivity.this.currentPosition + widgetDuration;
                // Windows that would pass the end of the video are moved back. Example: a
                // 10,000,000 us video with the cursor at 9,000,000 and a 2 s window gives end
                // 10,000,000 and start 8,000,000.
                if (end > TemplateEditActivity.this.videoInfo.duration) {
                    end = TemplateEditActivity.this.videoInfo.duration;
                    start = end - widgetDuration;
                }
                long maxDuration = duration == 0L ? TemplateEditActivity.this.videoInfo.duration : duration;
                TemplateEditActivity.this.timelineView.addClipEntry(id, "Sticker", start, end, maxDuration);
                TemplateEditActivity.this.selectWidget(id);
            }
        };
        setFragmentVisible(stickerFragment, 0, 0, false);
    }

    private void toggleStickerPanel(boolean show) {
        // Opening the panel creates the fragment if needed, hides the text panel, and enables only
        // image-sticker widgets. The preview shrink animates only when this panel was not already
        // showing; otherwise just the buttons are hidden.
        if (stickerFragment == null) {
            addStickerFragment();
        }
        if (show) {
            if (isFragmentVisible(textStickerFragment)) {
                setFragmentVisible(textStickerFragment, 0, 0, false);
            }
            if (!isFragmentVisible(stickerFragment)) {
                timelineView.setEntryVisible("Sticker", true);
                timelineView.setEntryVisible("TextSticker", false);
                openPanel(false);
                // The fragment gets the current stickers and widget map so its list matches what
                // is on screen.
                stickerFragment.setStickerData(stickerView.getStickers(), timelineView.getWidgetEntryMap());
                setFragmentVisible(stickerFragment, 0, 0, true);
            } else {
                openPanel(true);
            }
            updateStickerVisibility(currentPosition);
            return;
        }
        // Closing restores the buttons and grows the preview back; hideAnimator's end listener
        // resumes playback.
        closePanel();
        setFragmentVisible(stickerFragment, 0, 0, false);
    }

    private void addTextStickerFragment() {
        String name = TextStyleFragment.class.getName();
        textStickerFragment = (TextStyleFragment) findFragment(name);
        if (textStickerFragment == null) {
            textStickerFragment = TextStyleFragment.newInstance();
            addFragment(textStickerFragment, R.id.c4, name);
        }
        initTextStickerFragment();
    }

    /**
     * Works like initStickerFragment. Added text stickers always get a 2 s window, with the whole
     * video as the limit.
     */
    private void initTextStickerFragment() {
        textStickerFragment = (TextStyleFragment) findFragment(TextStyleFragment.class.getName());
        if (textStickerFragment == null) {
            return;
        }
        textStickerFragment.listener = new TextStyleFragment.OnStickerListener() {
            @Override
            public final void onStickersChanged() {
                TemplateEditActivity.this.toggleTextStickerPanel(false);
            }

            @Override
            public final void onStickerCreated(Sticker sticker) {
                if (sticker != null) {
                    String id = String.valueOf(sticker.getAddedTime());
                    long start = TemplateEditActivity.this.currentPosition;
                    // Same clamp as image stickers. Example: on an 8,000,000 us video with the
                    // cursor at 7,500,000, the window becomes 6,000,000 to 8,000,000.
                    long end = TemplateEditActivity.this.currentPosition + 2000000L;
                    if (end > TemplateEditActivity.this.videoInfo.duration) {
                        end = TemplateEditActivity.this.videoInfo.duration;
                        start = end - 2000000L;
                    }
                    TemplateEditActivity.this.timelineView.addClipEntry(id, "TextSticker", start, end,
                            TemplateEditActivity.this.videoInfo.duration);
                    TemplateEditActivity.this.selectWidget(id);
                }
            }
        };
        setFragmentVisible(textStickerFragment, 0, 0, false);
    }

    private void toggleTextStickerPanel(boolean show) {
        // Mirrors toggleStickerPanel for text, but also clears the current sticker selection, and
        // refreshes visibility only on the path that opens the panel.
        if (textStickerFragment == null) {
            addTextStickerFragment();
        }
        if (show) {
            if (isFragmentVisible(stickerFragment)) {
                setFragmentVisible(stickerFragment, 0, 0, false);
            }
            if (!isFragmentVisible(textStickerFragment)) {
                timelineView.setEntryVisible("Sticker", false);
                timelineView.setEntryVisible("TextSticker", true);
                openPanel(false);
                textStickerFragment.setStickerState(stickerView.getStickers(), timelineView.getWidgetEntryMap());
                stickerView.setCurrentSticker(null);
                setFragmentVisible(textStickerFragment, 0, 0, true);
                updateStickerVisibility(currentPosition);
                return;
            }
            openPanel(true);
            return;
        }
        closePanel();
        setFragmentVisible(textStickerFragment, 0, 0, false);
    }

    private void addFilterFragment() {
        String name = FilterFragment.class.getName();
        filterFragment = (FilterFragment) findFragment(name);
        if (filterFragment == null) {
            filterFragment = FilterFragment.newInstance();
            // Added with the panel's slide-in: it opens shown, so no later show animates it.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.u, 0)
                    .add(R.id.c3, filterFragment, name).commitNow();
        }
        initFilterFragment();
    }

    private void initFilterFragment() {
        filterFragment = (FilterFragment) findFragment(FilterFragment.class.getName());
        if (filterFragment == null) {
            return;
        }
        filterFragment.listener = new FilterFragment.FilterListener() {
            @Override
            public final void onClose() {
                TemplateEditActivity.this.toggleFilterPanel(false);
            }

            @Override
            public final void onFilterApplied(FilterBean bean, FilterData data) {
                TemplateEditActivity.this.onFilterSelected(bean, data);
            }

            @Override
            public final void onIntensityChanged(FilterBean bean) {
                TemplateEditActivity.this.onFilterIntensityChanged(bean);
            }
        };
    }

    /**
     * Filter, music, clip and volume panels slide in over the hidden bar without resizing the
     * preview, unlike the sticker panels.
     */
    private void toggleFilterPanel(boolean show) {
        if (filterFragment == null) {
            addFilterFragment();
        }
        if (show) {
            setButtonsVisible(false);
            setFragmentVisible(filterFragment, R.anim.u, 0, true);
            return;
        }
        setButtonsVisible(true);
        setFragmentVisible(filterFragment, 0, R.anim.a1, false);
    }

    private void onFilterSelected(FilterBean bean, FilterData data) {
        // The selection is stored before the preview changes, so drafts and saves follow the
        // choice, at the intensity the preview uses. A LUT is decoded and applied only when one
        // exists and the filter name is not the R.string.bz text; any other choice clears the LUT.
        if (data != null) {
            data.setIntensity(bean.getIntensity());
        }
        workSpace.setFilterData(data);
        workSpace.setFilterId(bean.getFilterId());
        if (data != null && data.getLutImage() != null && !data.getName().equals(getString(R.string.bz))) {
            byte[] lutImage = data.getLutImage();
            Bitmap bitmap = BitmapFactory.decodeByteArray(lutImage, 0, lutImage.length);
            videoPlayer.setBitmap(bitmap);
            videoPlayer.setAlpha(bean.getIntensity());
            return;
        }
        videoPlayer.setBitmap(null);
    }

    private void onFilterIntensityChanged(FilterBean bean) {
        // The intensity goes to the preview at once and is copied into the stored filter data so
        // the render uses the same value. With no filter stored, only the preview changes.
        float intensity = bean.getIntensity();
        videoPlayer.setAlpha(intensity);
        FilterData filterData = workSpace.getFilterData();
        if (filterData != null) {
            filterData.setIntensity(intensity);
        }
    }

    private void addMusicFragment() {
        String name = MusicListFragment.class.getName();
        musicFragment = (MusicListFragment) findFragment(name);
        if (musicFragment == null) {
            musicFragment = MusicListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.u, 0)
                    .add(R.id.c3, musicFragment, name).commitNow();
        }
        initMusicFragment();
    }

    private void initMusicFragment() {
        musicFragment = (MusicListFragment) findFragment(MusicListFragment.class.getName());
        if (musicFragment == null) {
            return;
        }
        musicFragment.listener = new MusicListFragment.MusicListener() {
            @Override
            public final void onClose() {
                TemplateEditActivity.this.toggleMusicPanel(false);
            }

            // The track file is read from the music directory under the bean's md5 name. setMusic
            // resets the clip to start at 0, playMusic restarts the track, and the video rewinds
            // so both begin together.
            @Override
            public final void onSelect(MusicBean bean) {
                TemplateEditActivity.this.musicCover.setImageURI(Uri.parse(bean.getPreview()));
                TemplateEditActivity.this.toggleMusicPanel(false);
                String musicPath = PathUtils.getMusicDir(TemplateEditActivity.this) + File.separator + bean.md5;
                TemplateEditActivity.this.setMusic(musicPath, bean.getMusicId());
                TemplateEditActivity.this.playMusic(musicPath);
                TemplateEditActivity.this.videoPlayer.mediaPlayer.seekTo(0);
            }
        };
    }

    /**
     * The music panel pauses playback while it is open. On close the fragment is hidden before
     * resumePlayback, whose guard returns early while this panel is visible.
     */
    private void toggleMusicPanel(boolean show) {
        if (musicFragment == null) {
            addMusicFragment();
        }
        if (show) {
            setButtonsVisible(false);
            setFragmentVisible(musicFragment, R.anim.u, 0, true);
            pausePlayback();
            return;
        }
        setButtonsVisible(true);
        setFragmentVisible(musicFragment, 0, R.anim.a1, false);
        resumePlayback();
    }

    private void addClipFragment() {
        String name = MusicClipFragment.class.getName();
        clipFragment = (MusicClipFragment) findFragment(name);
        if (clipFragment == null) {
            clipFragment = MusicClipFragment.newInstance();
            addFragment(clipFragment, R.id.c3, name);
        }
        initClipFragment();
    }

    private void initClipFragment() {
        clipFragment = (MusicClipFragment) findFragment(MusicClipFragment.class.getName());
        if (clipFragment == null) {
            return;
        }
        clipFragment.listener = new MusicClipFragment.ClipListener() {
            @Override
            public final void onClipChanged(long start, long duration) {
                applyClip(start, duration);
            }

            @Override
            public final void onConfirm() {
                TemplateEditActivity.this.toggleClipPanel(false);
            }

            // Stores the new clip range, rewinds the video, and moves the music to the clip start
            // (microseconds to ms) so the loop restarts in step. A player that is neither playing
            // nor paused is left alone.
            private void applyClip(long start, long duration) {
                EditMusicInfo editMusicInfo = TemplateEditActivity.this.workSpace.getEditMusicInfo();
                if (editMusicInfo != null) {
                    editMusicInfo.setStartClipTime(start);
                    editMusicInfo.setClipDuration(duration);
                    TemplateEditActivity.this.videoPlayer.mediaPlayer.seekTo(0);
                    if (TemplateEditActivity.this.musicPlayer != null
                            && (TemplateEditActivity.this.musicPlayer.isPlaying()
                            || TemplateEditActivity.this.musicPlayer.isPaused())) {
                        TemplateEditActivity.this.musicPlayer.seekTo((int) (start / 1000));
                        TemplateEditActivity.this.musicPlayer.start();
                    }
                }
            }
        };
        setFragmentVisible(clipFragment, 0, R.anim.a1, false);
    }

    private void toggleClipPanel(boolean show) {
        if (clipFragment == null) {
            addClipFragment();
        }
        // Without music there is nothing to clip, so opening is ignored. The fragment receives the
        // full track duration, the clip start and the clip length.
        if (show) {
            EditMusicInfo editMusicInfo = workSpace.getEditMusicInfo();
            if (editMusicInfo == null) {
                return;
            }
            setButtonsVisible(false);
            setFragmentVisible(clipFragment, R.anim.u, 0, true);
            clipFragment.setClipData(editMusicInfo.getMusicDuration(), editMusicInfo.getStartClipTime(),
                    editMusicInfo.getClipDuration());
            return;
        }
        setButtonsVisible(true);
        setFragmentVisible(clipFragment, 0, R.anim.a1, false);
    }

    private void addVolumeFragment() {
        String name = AdjustValuesFragment.class.getName();
        volumeFragment = (AdjustValuesFragment) findFragment(name);
        if (volumeFragment == null) {
            volumeFragment = AdjustValuesFragment.newInstance();
            addFragment(volumeFragment, R.id.c3, name);
        }
        initVolumeFragment();
    }

    private void initVolumeFragment() {
        volumeFragment = (AdjustValuesFragment) findFragment(AdjustValuesFragment.class.getName());
        if (volumeFragment == null) {
            return;
        }
        volumeFragment.listener = new AdjustValuesFragment.AdjustListener() {
            @Override
            public final void onValuesChanged(float videoVolume, float musicVolume) {
                applyVolumes(videoVolume, musicVolume);
            }

            @Override
            public final void onValuesConfirmed(float videoVolume, float musicVolume) {
                applyVolumes(videoVolume, musicVolume);
                TemplateEditActivity.this.toggleVolumePanel(false);
            }

            // With music, both volumes are applied when either one changed. Example: video 0.5
            // unchanged and music 0.5 to 0.8 calls both setters. Without music only the video
            // volume can change.
            private void applyVolumes(float videoVolume, float musicVolume) {
                EditMusicInfo editMusicInfo = TemplateEditActivity.this.workSpace.getEditMusicInfo();
                if (editMusicInfo != null
                        && (videoVolume != TemplateEditActivity.this.workSpace.getVideoVolume()
                        || musicVolume != editMusicInfo.getVolume())) {
                    TemplateEditActivity.this.setVideoVolume(videoVolume);
                    TemplateEditActivity.this.setMusicVolume(musicVolume);
                    return;
                }
                if (videoVolume != TemplateEditActivity.this.workSpace.getVideoVolume()) {
                    TemplateEditActivity.this.setVideoVolume(videoVolume);
                }
            }
        };
        setFragmentVisible(volumeFragment, 0, R.anim.a1, false);
    }

    private void toggleVolumePanel(boolean show) {
        if (volumeFragment == null) {
            addVolumeFragment();
        }
        // The fragment learns whether the video has audio. When there is no music its slider shows
        // 0 and is disabled.
        if (show) {
            setButtonsVisible(false);
            setFragmentVisible(volumeFragment, R.anim.u, 0, true);
            EditMusicInfo editMusicInfo = workSpace.getEditMusicInfo();
            volumeFragment.setPrimaryEnabled(videoHasAudio);
            if (editMusicInfo == null) {
                volumeFragment.setValues(workSpace.getVideoVolume(), 0.0F);
                volumeFragment.setSecondaryEnabled(false);
                return;
            }
            volumeFragment.setValues(workSpace.getVideoVolume(), editMusicInfo.getVolume());
            volumeFragment.setSecondaryEnabled(true);
            return;
        }
        setButtonsVisible(true);
        setFragmentVisible(volumeFragment, 0, R.anim.a1, false);
    }

    /**
     * Attaches or replaces the music track. The first track creates EditMusicInfo and gives it a
     * default volume of 0.5. setMusicVolume runs after setEditMusicInfo, so it finds the new
     * object.
     */
    private void setMusic(String musicPath, String musicId) {
        try {
            AudioProbe audioProbe = new AudioProbe(musicPath);
            EditMusicInfo editMusicInfo = workSpace.getEditMusicInfo();
            if (editMusicInfo == null) {
                editMusicInfo = new EditMusicInfo();
                workSpace.setEditMusicInfo(editMusicInfo);
                setMusicVolume(0.5F);
            }
            // Every call resets the clip to start at 0 and run for the video's length, which
            // discards any earlier clip choice.
            editMusicInfo.setMusicId(musicId);
            editMusicInfo.setMusicPath(musicPath);
            editMusicInfo.setMusicDuration(audioProbe.probe().duration);
            editMusicInfo.setStartClipTime(0L);
            editMusicInfo.setClipDuration(videoInfo.duration);
            if (workSpace.getEditMusicInfo() != null) {
                clipButton.setSelected(true);
                volumeButton.setSelected(true);
            } else {
                clipButton.setSelected(false);
                if (videoHasAudio) {
                    volumeButton.setSelected(true);
                } else {
                    volumeButton.setSelected(false);
                }
            }
            // Keeps an open clip panel in sync with the newly attached track.
            if (isFragmentVisible(clipFragment)) {
                clipFragment.setClipData(editMusicInfo.getMusicDuration(), editMusicInfo.getStartClipTime(),
                        editMusicInfo.getClipDuration());
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    private void setMusicVolume(float volume) {
        // Does nothing until music is attached. Otherwise it updates both the stored volume and
        // the live player.
        EditMusicInfo editMusicInfo = workSpace.getEditMusicInfo();
        if (editMusicInfo != null) {
            editMusicInfo.setVolume(volume);
            if (musicPlayer != null) {
                musicPlayer.setVolume(volume, volume, false);
            }
        }
    }

    private void setVideoVolume(float volume) {
        workSpace.setVideoVolume(volume);
        videoPlayer.setVolume(volume);
    }

    private void createMusicPlayer() {
        musicPlayer = new MediaPlayerWrapper(this);
        // ALL_REPEAT lets the track loop by itself; the progress listener in playMusic pauses it
        // at the clip end.
        musicPlayer.setPlayMode(MediaPlayerWrapper.PlayMode.ALL_REPEAT);
        // 3 == AudioManager.STREAM_MUSIC
        musicPlayer.player.setAudioStreamType(3);
    }

    private void playMusic(String musicPath) {
        // A playing track is paused and stopped before the new source is set.
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
            musicPlayer.stop();
        }
        if (musicPlayer == null) {
            createMusicPlayer();
        }
        EditMusicInfo editMusicInfo = workSpace.getEditMusicInfo();
        // The stored volume is applied before preparing, so the new track starts at the chosen
        // level.
        if (editMusicInfo != null) {
            MediaPlayerWrapper player = musicPlayer;
            float volume = editMusicInfo.getVolume();
            player.setVolume(volume, volume, false);
        }
        musicPlayer.setPlaylist(MediaPlayerWrapper.DataSource.path(musicPath));
        musicPlayer.preparedCallback = new MediaPlayerWrapper.PreparedCallback() {
            @Override
            public final void onPrepared() {
                // After preparation the track jumps to the clip start, microseconds divided by
                // 1000, and starts.
                TemplateEditActivity.this.musicPlayer.seekTo((int) (TemplateEditActivity.this.workSpace.getEditMusicInfo()
                        .getStartClipTime() / 1000));
                TemplateEditActivity.this.musicPlayer.start();
            }
        };
        musicPlayer.setProgressCallback(new MediaPlayerWrapper.ProgressCallback() {
            @Override
            public final void onProgress(int position, int duration) {
                // Stop the music once the end of the clipped range is reached.
                EditMusicInfo editMusicInfo = TemplateEditActivity.this.workSpace.getEditMusicInfo();
                // Example: a clip start of 5,000,000 us with a 15,000,000 us length pauses the
                // music at position 20,000 ms or later. The video completion listener later moves
                // it back to the clip start.
                if (editMusicInfo != null
                        && position >= (editMusicInfo.getStartClipTime() + editMusicInfo.getClipDuration()) / 1000L) {
                    TemplateEditActivity.this.musicPlayer.pause();
                }
            }
        });
        // Starts preparing the first (and only) source; onPreparedListener does the seek and start
        // once it is ready.
        musicPlayer.play(0);
    }

    private void pauseMusic() {
        // Only a playing track is paused, so isPaused in resumeMusic can tell what to restart.
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    private void resumeMusic() {
        // Music stays silent while the music list is open. Otherwise only a paused player is
        // restarted.
        if (isFragmentVisible(musicFragment)) {
            return;
        }
        if (musicPlayer != null) {
            if (musicPlayer.isPaused()) {
                musicPlayer.start();
            }
        }
    }

    /**
     * Both animators drive updatePreviewLayout over 450 ms between 0 and the 205dp panel height.
     * Showing pauses playback at the start and unlocks sticker editing at the end; hiding locks
     * stickers and hides controls at the start and resumes playback at the end.
     */
    private void initPanelAnimators() {
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                float offset = (Float) animator.getAnimatedValue();
                TemplateEditActivity.this.updatePreviewLayout(offset);
            }
        };
        float panelHeight = DensityUtils.dip2px(this, 205.0F);
        showAnimator = ValueAnimator.ofFloat(0.0F, panelHeight);
        showAnimator.setDuration(450L);
        showAnimator.addUpdateListener(updateListener);
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                TemplateEditActivity.this.stickerView.setLocked(false);
                TemplateEditActivity.this.stickerControlView.setReadyToShow(true);
                TemplateEditActivity.this.stickerControlView.invalidate();
            }

            @Override
            public final void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                TemplateEditActivity.this.pausePlayback();
            }
        });
        hideAnimator = ValueAnimator.ofFloat(panelHeight, 0.0F);
        hideAnimator.setDuration(450L);
        hideAnimator.addUpdateListener(updateListener);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                TemplateEditActivity.this.stickerView.setLocked(true);
                TemplateEditActivity.this.stickerControlView.setReadyToShow(false);
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                TemplateEditActivity.this.resumePlayback();
            }
        });
    }

    /**
     * Raises the preview container by the current offset and refits the texture inside the space
     * left. Example: a 1080x1920 parent, offset 615px and 720x1280 video give 1.5 > 1.02, so the
     * height limits the fit: height 1305, width 734, displayScale 1305/1305 = 1. The control
     * overlay is then offset by (173, 0).
     */
    private void updatePreviewLayout(float offset) {
        float panelHeight = DensityUtils.dip2px(this, 205.0F);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) previewContainer.getLayoutParams();
        layoutParams.bottomMargin = (int) offset;
        View parent = (View) previewContainer.getParent();
        ConstraintLayout.LayoutParams textureParams = (ConstraintLayout.LayoutParams) glTextureView.getLayoutParams();
        float availableWidth = parent.getWidth();
        float availableHeight = parent.getHeight() - offset;
        if (availableWidth / videoWidth > availableHeight / videoHeight) {
            textureParams.width = (int) (videoWidth * availableHeight / videoHeight);
            textureParams.height = (int) availableHeight;
            stickerView.displayScale = textureParams.height / (parent.getHeight() - panelHeight);
        } else {
            textureParams.height = (int) (videoHeight * availableWidth / videoWidth);
            textureParams.width = (int) availableWidth;
        }
        previewContainer.setLayoutParams(layoutParams);
        glTextureView.setLayoutParams(textureParams);
        stickerControlView.setOffset((parent.getWidth() - textureParams.width) / 2,
                (int) ((parent.getHeight() - panelHeight - textureParams.height) / 2.0F));
    }

    /**
     * alreadyOpen skips the animation because the preview has already shrunk.
     */
    private void openPanel(boolean alreadyOpen) {
        setButtonsVisible(false);
        if (!alreadyOpen) {
            showAnimator.start();
        }
    }

    /**
     * Widgets are disabled before the preview grows back, so no range handle stays active after
     * the panel closes.
     */
    private void closePanel() {
        timelineView.setEnableAllWidget(false);
        setButtonsVisible(true);
        hideAnimator.start();
    }

    private void initTimelineListeners() {
        // Scrubbing pauses playback and hides sticker controls. A user drag seeks the video in ms
        // and the music to clip start plus position: a clip start of 3,000,000 us with a scrub to
        // 4,500,000 gives video 4500 ms and music 7500 ms. Any progress refreshes sticker
        // visibility.
        timelineView.setOnProgressChangeListener(new VideoWidgetView.OnProgressChangeListener() {
            @Override
            public final void onProgressStart() {
                TemplateEditActivity.this.pausePlayback();
                TemplateEditActivity.this.timelineView.setEnableAllWidget(false);
                TemplateEditActivity.this.stickerView.showControls(false, false);
            }

            @Override
            public final void onProgressChanged(long position, boolean fromUser) {
                if (fromUser) {
                    TemplateEditActivity.this.currentPosition = position;
                    long positionMs = position / 1000L;
                    TemplateEditActivity.this.videoPlayer.mediaPlayer.seekTo((int) positionMs);
                    EditMusicInfo editMusicInfo = TemplateEditActivity.this.workSpace.getEditMusicInfo();
                    if (editMusicInfo != null) {
                        TemplateEditActivity.this.musicPlayer.seekTo((int) (editMusicInfo.getStartClipTime() / 1000L + positionMs));
                    }
                }
                TemplateEditActivity.this.updateStickerVisibility(position);
                TemplateEditActivity.this.stickerView.showControls(false, false);
            }
        });
        timelineView.setOnRangeChangeListener(new VideoWidgetView.OnRangeChangeListener() {
            @Override
            public final void onRangeChanged() {
                TemplateEditActivity.this.pausePlayback();
            }

            // Range drags on widgets whose panel is closed are ignored. Type 1 or 3 previews the
            // window start and type 2 previews its end; other types seek to 0. The label shows the
            // new duration.
            @Override
            public final void onEntryRangeChanged(String id, long start, long duration, int type) {
                boolean isText = "TextSticker".equals(TemplateEditActivity.this.timelineView.getEntryLabel(id));
                if (isText && !TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.textStickerFragment)) {
                    return;
                }
                if (!isText && !TemplateEditActivity.isFragmentVisible(TemplateEditActivity.this.stickerFragment)) {
                    return;
                }
                String durationText = TemplateEditActivity.this.formatDuration(duration, isText);
                TemplateEditActivity.this.timeText.setText(durationText);
                long seekPosition = 0L;
                switch (type) {
                    case 1:
                    case 3:
                        seekPosition = start;
                        break;
                    case 2:
                        seekPosition = start + duration;
                        break;
                    default:
                        break;
                }
                TemplateEditActivity.this.videoPlayer.mediaPlayer.seekTo((int) (seekPosition / 1000));
                EditMusicInfo editMusicInfo = TemplateEditActivity.this.workSpace.getEditMusicInfo();
                if (editMusicInfo != null) {
                    TemplateEditActivity.this.musicPlayer.seekTo((int) (editMusicInfo.getStartClipTime() / 1000L
                            + seekPosition / 1000L));
                }
            }

            @Override
            public final void onClipRangeChanged(long position, long duration, int type) {
                switch (type) {
                    case 1:
                    case 3:
                        break;
                    case 2:
                        position += duration;
                        break;
                    default:
                        position = 0L;
                        break;
                }
                TemplateEditActivity.this.currentPosition = position;
                TemplateEditActivity.this.timelineView.seekTo(TemplateEditActivity.this.currentPosition, type, false);
                TemplateEditActivity.this.videoPlayer.mediaPlayer.seekTo((int) (position / 1000));
                EditMusicInfo editMusicInfo = TemplateEditActivity.this.workSpace.getEditMusicInfo();
                if (editMusicInfo != null) {
                    TemplateEditActivity.this.musicPlayer.seekTo((int) (editMusicInfo.getStartClipTime() / 1000L
                            + position / 1000L));
                }
            }
        });
    }

    private boolean hasEdits() {
        // && binds tighter than ||, so each clause stands alone. Example: no filter, no stickers,
        // music volume 0 and video volume 0 give false, and saving becomes a plain file copy. The
        // stickers are those on the timeline; the WorkSpace gets them only on the render path.
        return workSpace.getFilterData() != null || !timelineView.getIdSet().isEmpty()
                || workSpace.getEditMusicInfo() != null && workSpace.getEditMusicInfo().getVolume() != 0.0F
                || workSpace.getVideoVolume() != 0.0F;
    }

    // Maps a view coordinate inside the preview to the -1..1 GL range (y axis flipped).
    private float toGlCoordinate(float value, boolean isX) {
        // Uses the preview size with the panel open (parent height minus 205dp), fitted to the
        // video aspect. Example: with a 734x1305 preview, x=367 gives 0 and y=0 gives 1.
        float panelHeight = DensityUtils.dip2px(this, 205.0F);
        View parent = (View) previewContainer.getParent();
        float previewWidth = parent.getWidth();
        float previewHeight = parent.getHeight() - panelHeight;
        if (previewWidth / videoWidth > previewHeight / videoHeight) {
            previewWidth = (int) (videoWidth * previewHeight / videoHeight);
        } else {
            previewHeight = (int) (videoHeight * previewWidth / videoWidth);
        }
        return (isX ? 1 : -1) * (value / (isX ? previewWidth : previewHeight) * 2.0F - 1.0F);
    }

    /**
     * Rebuilds the sticker list from scratch on each save, one entry per timeline id that still
     * has a sticker. Runs on the save worker thread before the draft is written.
     */
    private void collectStickerData() {
        List<StickerData> stickerList = workSpace.getStickerList();
        if (stickerList == null) {
            stickerList = new ArrayList<>();
            workSpace.setStickerList(stickerList);
        } else {
            workSpace.getStickerList().clear();
        }
        for (String id : timelineView.getIdSet()) {
            Sticker sticker = stickerView.findSticker(id);
            if (sticker != null) {
                StickerData data = new StickerData();
                data.setStickerId(sticker.getStickerId());
                data.setTextSticker(sticker instanceof EditableSticker);
                // Animated stickers store the path of their animation file under its md5 name,
                // plus its frame rate. Static stickers are rendered to an image file named by their
                // added time, their id on the timeline; if that fails the entry is still added
                // without a path.
                if (sticker.getDrawable() instanceof AnimatedStickerDrawable) {
                    StickerBean bean = ((DrawableSticker) sticker).stickerBean;
                    if (bean != null) {
                        data.setDynamic(true);
                        data.setDynamicFPS(bean.getFrame());
                        data.setStickerBytes(PathUtils.getDynamicStickerDir(this).concat(File.separator).concat(bean.wfMd5));
                    }
                } else {
                    try {
                        Bitmap bitmap = StickerBitmapUtils.toBitmap(sticker);
                        String imagePath = PathUtils.saveBitmap(PathUtils.getStickerImageDir(this), bitmap,
                                "sticker_" + sticker.getAddedTime());
                        bitmap.recycle();
                        data.setStickerBytes(imagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                data.setAddedTime(sticker.getAddedTime());
                // Only the first eight values, four corner x/y pairs, are converted to the -1..1
                // range before being stored as the sticker matrix.
                float[] points = new float[16];
                stickerView.getWidth();
                stickerView.getHeight();
                stickerView.getStickerPoints(sticker, points);
                points[0] = toGlCoordinate(points[0], true);
                points[1] = toGlCoordinate(points[1], false);
                points[2] = toGlCoordinate(points[2], true);
                points[3] = toGlCoordinate(points[3], false);
                points[4] = toGlCoordinate(points[4], true);
                points[5] = toGlCoordinate(points[5], false);
                points[6] = toGlCoordinate(points[6], true);
                points[7] = toGlCoordinate(points[7], false);
                data.setStickerMatrix(points);
                // Start and end come from the timeline widget in microseconds, the same units the
                // cursor uses.
                long start = timelineView.getStartTime(id);
                long end = start + timelineView.getDuration(id);
                data.setStartProgress(start);
                data.setEndProgress(end);
                data.setFlipImg(sticker.flipped);
                stickerList.add(data);
            }
        }
    }

    private void stopAnimatedStickers() {
        // Covers every sticker on the view. Only animated drawables respond, stopping here and
        // playing in playAnimatedStickers.
        for (Sticker sticker : stickerView.getStickers()) {
            Drawable drawable = sticker.getDrawable();
            if (drawable != null && drawable instanceof AnimatedStickerDrawable) {
                ((AnimatedStickerDrawable) drawable).stop();
            }
        }
    }

    private void playAnimatedStickers() {
        for (Sticker sticker : stickerView.getStickers()) {
            Drawable drawable = sticker.getDrawable();
            if (drawable != null && drawable instanceof AnimatedStickerDrawable) {
                ((AnimatedStickerDrawable) drawable).play();
            }
        }
    }

    /**
     * Pauses every layer together and switches the icon, so the preview freezes as one.
     */
    private void pausePlayback() {
        playButton.setImageResource(R.drawable.ew);
        pauseMusic();
        stopAnimatedStickers();
        videoPlayer.mediaPlayer.pause();
    }

    private void resumePlayback() {
        // Guarded like resumeMusic: while the music list is open, nothing restarts.
        if (isFragmentVisible(musicFragment)) {
            return;
        }
        playButton.setImageResource(R.drawable.ev);
        resumeMusic();
        playAnimatedStickers();
        videoPlayer.start();
    }

    private void selectWidget(String id) {
        // Disables all widgets so that only the chosen sticker's range handles are active, then
        // shows its duration.
        timelineView.setEnableAllWidget(false);
        timelineView.setEnableWidgetById(id);
        long duration = timelineView.getDuration(id);
        String durationText = formatDuration(duration, "TextSticker".equals(timelineView.getEntryLabel(id)));
        timeText.setText(durationText);
    }

    /**
     * A sticker is visible when the position is inside its window, both ends included. Example:
     * start 1,000,000 with duration 2,000,000 shows it at 3,000,000 but not at 3,000,001. The
     * label shows the duration of an enabled widget in the open panel's type, or else that panel's
     * prompt.
     */
    private void updateStickerVisibility(long position) {
        String durationText = null;
        for (String id : timelineView.getIdSet()) {
            long start = timelineView.getStartTime(id);
            long duration = timelineView.getDuration(id);
            boolean visible;
            if (position >= start && position <= start + duration) {
                visible = true;
            } else {
                visible = false;
            }
            Sticker sticker = stickerView.findSticker(id);
            if (sticker != null) {
                sticker.setVisible(visible);
            }
            if (visible) {
                if (timelineView.isEntryEnabled(id)) {
                    boolean isText = "TextSticker".equals(timelineView.getEntryLabel(id));
                    if (isText && !isFragmentVisible(textStickerFragment) || !isText && !isFragmentVisible(stickerFragment)) {
                        continue;
                    }
                    durationText = formatDuration(duration, isText);
                    timeText.setText(durationText);
                    continue;
                }
                timeText.setText(R.string.b_);
            }
        }
        if (durationText == null) {
            if (isFragmentVisible(stickerFragment)) {
                timeText.setText(R.string.b_);
                return;
            }
            if (isFragmentVisible(textStickerFragment)) {
                timeText.setText(R.string.ba);
            }
        }
    }

    /**
     * The duration goes from microseconds to milliseconds and is written as total seconds and
     * hundredths, after a prefix chosen by sticker type. Example: 2,000,000 becomes 2000 ms and the
     * time part reads 2.00.
     */
    private String formatDuration(long duration, boolean isText) {
        long durationMs = duration / 1000L;
        return (isText ? getString(R.string.bo) : getString(R.string.bg)).concat(
                String.format(Locale.ENGLISH, "%d.%02d", durationMs / 1000L, durationMs % 1000L / 10L));
    }

    private void requestSaveVideo() {
        // With permission already granted, saving starts now. Otherwise it resumes in
        // onGrantedSdcardPermission after the dialog.
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (PermissionUtils.hasPermissions(this, permissions)) {
            saveVideo();
            return;
        }
        PermissionUtils.requestPermissions(this, getResources().getString(R.string.d0), permissions);
    }

    private void saveVideo() {
        // Output files are named by the current time in milliseconds, so successive saves do not
        // collide.
        final String outputPath = PathUtils.getOutputDir(this) + "/" + System.currentTimeMillis() + ".mp4";
        // The copy path runs synchronously on the UI thread and goes straight to SaveActivity
        // without a progress dialog.
        if (!hasEdits()) {
            // Nothing to render: copy the source video directly.
            DraftManager.saveDraft(this, workSpace);
            saveButton.setEnabled(true);
            FileUtil.copyFile(workSpace.getVideoPath(), outputPath);
            MediaScanner.scanFile(this, outputPath);
            SavedVideoRecorder.record(this, outputPath);
            SaveActivity.start(this, outputPath);
            return;
        }
        // Render path: the dialog starts at 0, then a worker gathers stickers, writes the draft,
        // binds the service and starts the save. Results return through messenger to SaveHandler.
        showProgressDialog();
        updateSaveProgress(0);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                TemplateEditActivity.this.collectStickerData();
                DraftManager.saveDraft(TemplateEditActivity.this, TemplateEditActivity.this.workSpace);
                TemplateSaveService.bindSaveService(TemplateEditActivity.this, TemplateEditActivity.this.serviceConnection);
                TemplateSaveService.startSave(TemplateEditActivity.this, TemplateEditActivity.this.messenger, outputPath,
                        TemplateEditActivity.this.workSpace);
            }
        }).start();
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new SaveProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void updateSaveProgress(int progress) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progress);
        }
    }

    private void showExitDialog() {
        // Confirming goes back to TemplateBindActivity with the fixed drafts file under the work
        // directory and the caller's KEY_DRAFTS value, then closes this screen. Cancel only closes
        // the dialog.
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleRes(R.string.eh).setMessage(R.string.ef).setPositiveButton(R.string.eg, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dialog.dismiss();
                TemplateBindActivity.startWithDrafts(TemplateEditActivity.this,
                        PathUtils.getWorkDir(TemplateEditActivity.this) + File.separator + "tmp" + File.separator + "drafts.bin",
                        true, TemplateEditActivity.this.getIntent().getStringExtra("KEY_DRAFTS"));
                TemplateEditActivity.this.finish();
            }
        }).setNegativeButton(R.string.ee, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dialog.dismiss();
            }
        }).show();
    }

    // Receives save progress from TemplateSaveService: 0 started, 1 progress, 2 finished, 3 failed.
    static final class SaveHandler extends Handler {
        /**
         * A weak reference keeps queued save messages from holding a destroyed activity in memory.
         */
        private final WeakReference<TemplateEditActivity> activityRef;

        SaveHandler(TemplateEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            TemplateEditActivity activity = activityRef.get();
            // Messages that arrive after the activity has gone or is finishing are dropped.
            if (activity != null && !activity.isFinishing()) {
                switch (message.what) {
                    case 0:
                        activity.updateSaveProgress(0);
                        return;
                    case 1:
                        activity.updateSaveProgress(message.arg1);
                        return;
                    case 2:
                        {
                            // The output path is read from the message bundle. An empty path only
                            // re-enables the button and closes the dialog, with no scan and no
                            // navigation.
                            activity.saveButton.setEnabled(true);
                            activity.onSaveFinished();
                            String outputPath = message.getData().getString("ket_save_output_path");
                            activity.dismissProgressDialog();
                            if (!TextUtils.isEmpty(outputPath)) {
                                MediaScanner.scanFile(activity, outputPath);
                                SavedVideoRecorder.record(activity, outputPath);
                                SaveActivity.start(activity, outputPath);
                                return;
                            }
                            break;
                        }
                    case 3:
                        // On failure the button is re-enabled, the dialog closed and the failure shown.
                        activity.saveButton.setEnabled(true);
                        activity.dismissProgressDialog();
                        activity.showToast(R.string.ap);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }
}
