package com.belribex.template;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.custom.videoFrame.VideoWidgetView;
import com.belribex.templateandroid.entity.media.MediaInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClipPreviewFragment extends BaseFragment2 implements View.OnClickListener {
    public static final String TAG = "bbw";
    private static final String ARGUMENT_KEY_MEDIA_INFO = "intentExtraMedia";

    /**
     * Clip editing canvas.
     * 剪辑控制视图
     */
    private VideoWidgetView clipView;

    /**
     * Video texture view to render the player to.
     * 视频显示
     */
    private TextureView textureView;

    /**
     * Cover image view.
     * 封面显示
     */
    private ImageView coverImage;

    /**
     * Play button view.
     * 播放控制按钮
     */
    private ImageView playButton;

    /**
     * Time seconds label view.
     * 分秒显示器
     */
    private TextView timeLabel;

    /**
     * Frame decoder.
     * 视频帧解码器
     */
    private VideoFile frameDecoder;
    private List<Bitmap> thumbnails;



    /**
     * Reference to the media info.
     * 管理视频片段信息
     */
    private MediaInfo mediaInfo = null;

    /**
     * Offset where the clip starts.
     * 截取片段起始
     */
    private long clipStartUsec = 0;

    /**
     * Duration of the clip.
     * 截取片段结束
     */
    private long clipDurationUsec = 0;



    /**
     * Wether we already decoded the video frames.
     * 是否加载帧
     */
    private boolean framesDecoded = false;

    /**
     * Player wrapper to play sound and manage video.
     * 视频播放器
     */
    private MediaPlayerWrapper player = null;
    private long pendingSeekUsec = -1;

    public static ClipPreviewFragment newInstance(MediaInfo mediaInfo) {
        ClipPreviewFragment clipPreviewFragment = new ClipPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARGUMENT_KEY_MEDIA_INFO, mediaInfo);
        clipPreviewFragment.setArguments(bundle);
        return clipPreviewFragment;
    }


    public final MediaInfo getMediaInfo() {
        if (mediaInfo != null) {
            // A zero duration means no range change has arrived yet, so the selection defaults to
            // the shorter of the media duration (converted from milliseconds to microseconds by
            // the factor 1000) and the layer duration.
            if (clipDurationUsec == 0) {
                // Special case: if this function is called the selection has not
                // been modified yet, so we set it here based on the layer's duration.
                clipDurationUsec = Math.min(mediaInfo.getDuration() * 1000L,
                        mediaInfo.getLayerDuration());
            }

            // The current selection is written back on every call, so callers always get the
            // latest start and duration, not the ones set at construction.
            mediaInfo.setClipStartUsec(clipStartUsec);
            mediaInfo.setClipDurationUsec(clipDurationUsec);
        }

        return mediaInfo;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View fragmentView = inflater.inflate(R.layout.bb, container, false);
        onViewCreated(fragmentView);
        loadMedia();
        return fragmentView;
    }

    protected final void onViewCreated(View view) {
        // Set controls.
        clipView = view.findViewById(R.id.jr);
        textureView = view.findViewById(R.id.hg);
        coverImage = view.findViewById(R.id.d9);
        playButton = view.findViewById(R.id.da);
        timeLabel = view.findViewById(R.id.j8);

        // Set events.
        textureView.setOnClickListener(this);
        playButton.setOnClickListener(this);
    }

    protected final void loadMedia() {
        mediaInfo = mArguments.getParcelable(ARGUMENT_KEY_MEDIA_INFO);
        if (mediaInfo == null) {
            showMessage(R.string.bp);
            closeFragment();
            return;
        }

        // Decode and update the view if everything is successful.
        if (frameDecoder == null) {
            frameDecoder = new VideoFile(mediaInfo.getPath());
        }

        // Retrieve info about the video.
        MediaProbe.Info videoInfo = null;
        try {
            videoInfo = frameDecoder.getInfo();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (videoInfo == null
                || videoInfo.duration <= 0
                || videoInfo.width <= 0
                || videoInfo.height <= 0) {
            showMessage(R.string.bp);
            closeFragment();
            return;
        }

        long layerDuration = mediaInfo.getLayerDuration();
        // One thumbnail slot covers a tenth of the layer duration. For example, a 5,000,000 µs
        // layer gives 500,000 µs per slot.
        long oneSecond = layerDuration / 10;
        // The initial clip duration is the shorter of the video and layer durations.
        clipDurationUsec = Math.min(videoInfo.duration, layerDuration);
        showTime(clipDurationUsec);

        // Number of thumbnail images to show.
        int numImages = (videoInfo.duration <= layerDuration) ?
                10 : (int) (videoInfo.duration / oneSecond);

        // The list is only built once. When the view is recreated, the existing bitmaps are kept,
        // and decodeFrames can reuse them instead of decoding again.
        if (thumbnails == null) {
            thumbnails = new ArrayList<>();
            for (int i = 0; i < numImages; i++) {
                // Add an empty entry, frames will get decoded and filled later.
                thumbnails.add(null);
            }
        }

        // Configure the clip view and initial selection.
        long initialRangeEnd = Math.min(layerDuration, videoInfo.duration);
        // The selectable range starts as the whole layer duration, or the whole video if the video
        // is shorter.
        clipView.setTimeRange(videoInfo.duration, initialRangeEnd);
        clipView.addMaskEntry("");
        clipView.setBitmapList(thumbnails);
        clipView.setOnRangeChangeListener(new VideoWidgetView.OnRangeChangeListener() {
            private long lastUpdateTime = 0;

            @Override
            public void onRangeChanged() {
                // Dragging hides the cursor and pauses playback, so the preview does not run while
                // the range is being moved.
                clipView.setCursorEnable(false);
                pausePlayback();
            }

            @Override
            public void onEntryRangeChanged(final String text, long rangeStart,
                                            long rangeDuration, final int editMode) {
                // Show the new duration and seek the player to the range start.
                showTime(rangeDuration);
                // seekTo needs a player. If none exists yet, startPlayback creates it first.
                if (player == null) {
                    startPlayback();
                }
                // The player works in milliseconds, so the microsecond position is divided by
                // 1000.
                player.seekTo((int) (rangeStart / 1000));
            }

            @Override
            public void onClipRangeChanged(long rangeStart,
                                           long rangeDuration, final int editMode) {
                switch (editMode) {
                    case 1:
                    case 2:
                        // Edit modes 1 and 2 show the length-limit message at most once per
                        // second, so repeated drags do not flood the user with toasts.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastUpdateTime >= 1000) {
                            // The message appears only when the range sits exactly at one of the
                            // limits: the layer duration, or the 1,000,000 µs (1 s) minimum.
                            if (rangeDuration == mediaInfo.getLayerDuration() ||
                                rangeDuration == 1000000) {
                                showMessage(String.format(Locale.getDefault(),
                                        getString(R.string.f9),
                                        1L,
                                        mediaInfo.getLayerDuration() / 1000000));
                                lastUpdateTime = currentTime;
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Update the values (for implicit modification).
                clipStartUsec = rangeStart;
                clipDurationUsec = rangeDuration;
                // Only the first range change is remembered as the pending seek. It is applied
                // once, when playback starts.
                if (pendingSeekUsec == -1) {
                    pendingSeekUsec = clipStartUsec;
                }
                showTime(clipDurationUsec);

                // Go back to the beggining of the clip
                rewindToClipStart();

                // A position of -1 is passed here to reset the cursor before it is shown again.
                clipView.seekTo(-1, 0, false);
                clipView.setCursorEnable(true);//显示设为创建区间
            }
        });

        // Decode the frames in the background.
        decodeFrames();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hg:
                // Tapping the video pauses only while the play button is hidden, which is the same
                // as while playing.
                if (playButton == null || playButton.getVisibility() != View.VISIBLE) {
                    pausePlayback();
                }
                break;

            case R.id.da:
                startPlayback();
                break;

            default:
                break;
        }
    }

    /**
     * Format the given timestamp as mm:ss.
     */
    private void showTime(long microSeconds) {
        // The value is rounded to whole seconds before splitting into minutes and seconds. For
        // example, 90,600,000 µs becomes 91 s and is shown as 01:31.
        int sec = (int) Math.round(microSeconds / 1e6);
        timeLabel.setText(String.format(Locale.getDefault(),
                "%02d:%02d", sec / 60, sec % 60));
    }

    /**
     * Move the clip view cursor to the given time offset.
     * This will stay inside the current clip range.
     */
    private void seekTo(long position) {
        // Avoid seeking out of the selected clip.
        position = Math.max(
                clipStartUsec,
                Math.min(clipStartUsec + clipDurationUsec, position));
        // The clamped position keeps the cursor between clipStartUsec and clipStartUsec +
        // clipDurationUsec.
        clipView.seekTo(position, 0, false);
    }


    /**
     * Decodes frames in the background.
     */
    private void decodeFrames() {
        // The slot count is taken on the UI thread before the worker starts. Frames beyond this
        // count are dropped.
        final int numImages = thumbnails.size();
        // Use a thread for background processing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap previewFrame = frameDecoder.getFrame();
                    final MediaProbe.Info info = frameDecoder.getInfo();
                    // Views may only be touched on the UI thread, so the cover bitmap is posted
                    // there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coverImage.setImageBitmap(previewFrame);
                        }
                    });

                    // Limit image quality to what we want to show.
                    int maxWidth = dpToPx(getActivity());
                    int maxHeight = dpToPx(getActivity());

                    int decodeWidth;
                    int decodeHeight;

                    // Take into account any rotation and swap if necessary.
                    boolean transpose = ((info.rotation / 90) % 2 == 1);
                    int width = transpose ? info.height : info.width;
                    int height = transpose ? info.width : info.height;

                    // Scale to fit the rectangle.
                    if (width < height) {
                        decodeWidth = maxWidth;
                        decodeHeight = (int) (maxWidth * ((float) height / width));
                    } else {
                        decodeHeight = maxHeight;
                        decodeWidth = (int) (maxHeight * ((float) width / height));
                    }

                    // Frames are decoded only once. After that, the cached bitmaps are handed to
                    // the view again.
                    if (!framesDecoded) { // 解码帧
                        // Perform the actual decoding and send the bitmaps to the view.
                        frameDecoder.decodeFrames(decodeWidth, decodeHeight, numImages,
                                new VideoFile.FrameCallback() {
                                    private int frameIndex = 0;

                                    @Override
                                    public void onDecodeStart() {
                                    }

                                    @Override
                                    public void onFrame(final Bitmap bitmap) {
                                        if (frameIndex < thumbnails.size()) {
                                            // Replace the current bitmap.
                                            thumbnails.set(frameIndex, bitmap);
                                        }

                                        // The flag is set when the last slot is filled, so later
                                        // calls skip decoding.
                                        if (frameIndex == thumbnails.size() - 1) {
                                            framesDecoded = true;
                                        }

                                        if (clipView != null) {
                                            // The callback runs off the UI thread, so the list
                                            // update is posted to the view.
                                            clipView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    clipView.setBitmapList(thumbnails);
                                                }
                                            });
                                        }

                                        frameIndex++;
                                    }

                                    @Override
                                    public void onDecodeFinish() {
                                        Log.d(TAG, "=======onDecodeFinish " + frameIndex);
                                    }
                                }
                        );
                    } else { // 加载帧
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clipView.setBitmapList(thumbnails);
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Start video preview playback.
     * 开始视频播放
     */
    private void startPlayback() {
        // Hiding the button also marks the state as playing for onClick and rewindToClipStart.
        playButton.setVisibility(View.INVISIBLE);
        setupPlayer(textureView, playButton, mediaInfo.getPath());
    }

    /**
     * Pauses the preview playback.
     * 暂停视频播放
     */
    public final void pausePlayback() {
        if (player != null) {
            // Pause but keep the resources initialized (no release).
            // We can reuse the player in case of needing to start again.
            player.pause();
        }
    }

    /**
     * Rewind playback back to the start time of the clip.
     * 重置视频播放
     */
    private void rewindToClipStart() {
        // A visible play button means no active playback. Starting it first ensures player is
        // non-null before seekTo.
        if (playButton.getVisibility() == View.VISIBLE) {
            startPlayback();
        }

        player.seekTo((int) (clipStartUsec / 1000));
    }

    private void initPlayer() {
        player = new MediaPlayerWrapper(getActivity(), "VideoPlayer");
        player.setPlayMode(MediaPlayerWrapper.PlayMode.ONCE);
        // onBackground and releaseWakeLocks run right after construction, so the preview player
        // does not hold wake locks.
        player.onBackground();
        player.releaseWakeLocks();
    }

    /**
     * Initialize the media preview player and start playback.
     * 启用视频播放
     */
    private void setupPlayer(TextureView destination, View playButton, String filename) {
        if (player == null) {
            initPlayer();
        }
        player.setVideoModeRatio(destination.getWidth(), destination.getHeight());
        player.setTextureView(destination);
        player.setPlaylist(new MediaPlayerWrapper.DataSource[]{MediaPlayerWrapper.DataSource.path(filename)});
        // Set listeners and prepare for playback.
        player.renderingCallback = new MediaPlayerWrapper.RenderingCallback() {
            @Override
            public void onPlaybackStartRendering() {
                if (coverImage != null) {
                    coverImage.setVisibility(View.INVISIBLE);
                }
            }
        };

        player.completionCallback = new MediaPlayerWrapper.CompletionCallback() {
            @Override
            public void onPlaybackCompleted(boolean error) {
                // Completion with an error does not restart, which avoids looping on a broken
                // source.
                if (error) {
                    return;
                }
                // Loop back to the start.
                player.play(0);
                player.seekTo((int) (clipStartUsec / 1000));
            }
        };

        player.stateCallback = new MediaPlayerWrapper.StateCallback() {
            @Override
            public void onStart() {
                if (coverImage != null) {
                    coverImage.setVisibility(View.INVISIBLE);
                }

                Log.d(TAG, "onPlaybackStarted: " + pendingSeekUsec);
                // Apply any pending seeks.
                if (pendingSeekUsec > 0) {
                    player.seekTo((int) (pendingSeekUsec / 1000));
                    pendingSeekUsec = 0;
                }
            }

            @Override
            public void onPause() {
                if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStop() {
                if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        };

        player.setProgressCallback(new MediaPlayerWrapper.ProgressCallback() {
            @Override
            public void onProgress(int milliseconds, int totalDuration) {
                // Update the cursor position.
                long position = milliseconds * 1000L;
                seekTo(position);

                // Loop back to the clip start once the clip end is reached.
                if (position - clipStartUsec >= clipDurationUsec) {
                    player.seekTo((int) (clipStartUsec / 1000));
                }
            }
        });

        player.preparedCallback = new MediaPlayerWrapper.PreparedCallback() {
            @Override
            public void onPrepared() {
                player.start();
                // The player is started first and then moved to the clip start, so the preview
                // begins inside the selection.
                player.seekTo((int) (clipStartUsec / 1000));
            }
        };

        player.play(0);
    }

    @Override
    public final void onPause() {
        super.onPause();
        pausePlayback();
        // The cover is shown again because the paused texture may not keep its last frame.
        if (coverImage != null) {
            coverImage.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
        }

        if (frameDecoder != null) {
            frameDecoder.close();
        }
    }

    public static int dpToPx(Context context) {
        int dp = 40;
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

        // 40 dp converted to pixels and rounded to the nearest integer. For example, at density
        // 2.75 it gives 110 px.
        return (int) (px + 0.5f);
    }
}
