/*
 * Plays a video file in a full-screen dialog, looping it in a box sized to the video's shape.
 * onCreate reads the file's dimensions and rotation to size the container. Playback starts
 * whenever the window gains focus or the closeButton image is tapped, and the player's
 * onBackground runs when focus is lost. startPlayback resets and reconfigures the same
 * MediaPlayerWrapper each time, and onStop releases it.
 */
package com.belribex.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.videoapp.kuaidou.R;

import java.io.IOException;

public final class VideoPreviewDialog extends Dialog {
    private ImageView closeButton;
    private MediaPlayerWrapper player;
    private ImageView playButton;
    private ViewGroup container;
    private TextureView textureView;
    private String videoPath;

    public VideoPreviewDialog(Context context, String videoPath) {
        super(context);
        this.videoPath = videoPath;
        // The player is created with the dialog, before onCreate, so the focus and stop callbacks
        // can use it.
        this.player = new MediaPlayerWrapper(context);
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The no-title feature has to be requested before setContentView adds the content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.at);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.closeButton = (ImageView) findViewById(R.id.dt);
        this.textureView = (TextureView) findViewById(R.id.hg);
        this.container = (ViewGroup) findViewById(R.id.al);
        this.playButton = (ImageView) findViewById(R.id.d9);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                playVideo();
            }
        });
        // An empty listener makes the texture view clickable, so taps on the video are taken by it
        // and do nothing instead of reaching views behind it, such as the dismissing f6 view.
        this.textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            }
        });
        findViewById(R.id.f6).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
        if (this.videoPath != null) {
            try {
                VideoFile videoFile = new VideoFile(this.videoPath);
                float screenWidth = (float) AppUtils.getScreenWidth(getContext());
                AppUtils.getScreenHeight(getContext());
                MediaFile.Info info;
                // The finally releases the file even when getInfo throws; the exception then
                // reaches the catch below, and the container keeps its layout sizes.
                try {
                    info = videoFile.getInfo();
                } finally {
                    videoFile.release();
                }
                // A rotation of 90 or 270 degrees swaps width and height.
                boolean rotated = info.rotation / 90 % 2 == 1;
                // aspectRatio is the displayed width over height after rotation. For 1920×1080 at
                // rotation 90, aspectRatio = 1080/1920 = 0.5625.
                float aspectRatio = ((rotated ? (float) info.height : (float) info.width) / (rotated ? (float) info.width : (float) info.height));
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.container.getLayoutParams();
                // Landscape videos fill the screen width. The return skips only the portrait
                // branch, whose 58dp margin narrows the box. In both cases height = width /
                // aspectRatio keeps the aspect ratio.
                if (aspectRatio > 1.0f) {
                    layoutParams.width = (int) screenWidth;
                    layoutParams.height = (int) (((float) layoutParams.width) / aspectRatio);
                    return;
                }
                // Portrait or square example: on a 1080-pixel screen, if dpToPx gives 174 pixels,
                // the width is 906, and at aspectRatio 0.5625 the height is (int) 1610.67 = 1610.
                layoutParams.width = (int) (screenWidth - DensityUtils.dpToPx(getContext(), 58.0f));
                layoutParams.height = (int) (((float) layoutParams.width) / aspectRatio);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each focus gain runs playVideo again, which resets and reconfigures the player.
            playVideo();
        } else if (this.player != null) {
            this.player.onBackground();
        }
    }

    private void playVideo() {
        // The closeButton image is hidden whenever playback starts, including when tapping it
        // started playback.
        if (this.closeButton != null) {
            this.closeButton.setVisibility(View.INVISIBLE);
        }
        if (this.videoPath != null) {
            startPlayback(this.textureView, this.videoPath);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.player != null) {
            this.player.onBackground();
            this.player.release();
        }
    }

    private void resetPlayer() {
        this.player.setPlayMode(MediaPlayerWrapper.PlayMode.ALL_REPEAT);
        this.player.stop();
        this.player.releaseWakeLocks();
    }

    private void startPlayback(TextureView textureView, String videoPath) {
        // Resetting first sets the repeat mode and stops any current playback and wake locks
        // before the new surface and playlist are attached.
        resetPlayer();
        // Passes the container's current size, which onCreate may have set from the video's aspect
        // ratio.
        this.player.setVideoModeRatio(this.container.getWidth(), this.container.getHeight());
        this.player.setTextureView(textureView);
        this.player.setPlaylist(new MediaPlayerWrapper.DataSource[]{MediaPlayerWrapper.DataSource.path(videoPath)});
        this.player.renderingCallback = new MediaPlayerWrapper.RenderingCallback() {
            @Override
            public final void onPlaybackStartRendering() {
                // Once frames render, the container is resized to the texture view's current size
                // so the box fits the picture.
                ViewGroup.LayoutParams layoutParams = VideoPreviewDialog.this.container.getLayoutParams();
                layoutParams.width = VideoPreviewDialog.this.textureView.getWidth();
                layoutParams.height = VideoPreviewDialog.this.textureView.getHeight();
                VideoPreviewDialog.this.container.requestLayout();
            }
        };
        this.player.play(0);
    }
}
