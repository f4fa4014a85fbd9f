/*
 * Reports the playback position to progressListener about every 110 ms while playing, using a
 * self-rescheduling message on a main-looper Handler. start begins the loop, and pause, stop and
 * release remove the pending message. The loop also ends by itself once the player is not playing
 * or reports no duration.
 */
package com.belribex.template;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * 可以回调视频播放进度的MediaPlayer
 *
 */

public class ProgressMediaPlayer extends MediaPlayer {
    private static final String TAG = "baq";
    private Handler progressHandler;
    /**
     * Called on the main thread with the position in milliseconds, capped at the duration.
     */
    public ProgressListener progressListener;

    public interface ProgressListener {
        void onProgress(int position);
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        startProgressUpdates();
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        stopProgressUpdates();
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        stopProgressUpdates();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        super.seekTo(msec);
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
    }

    @Override
    public void release() {
        // Messages are removed first, so no queued tick queries a released player.
        stopProgressUpdates();
        super.release();
    }

    private void startProgressUpdates() {
        if (progressHandler == null) {
            // Created on the first start and bound to the main looper, so ticks run on the UI
            // thread whichever thread calls start.
            progressHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 100) {
                        // Returning here, or on a zero duration below, without rescheduling ends
                        // the loop until the next start.
                        if (!ProgressMediaPlayer.this.isPlaying()) {
                            return;
                        }
                        try {
                            int duration = ProgressMediaPlayer.this.getDuration();
                            if (duration <= 0) {
                                return;
                            }
                            int position = ProgressMediaPlayer.this.getCurrentPosition();
                            if (position >= duration) {
                                position = duration;
                            }
                            if (ProgressMediaPlayer.this.progressListener != null) {
                                ProgressMediaPlayer.this.progressListener.onProgress(position);
                            }
                        } catch (Exception e) {
                            Log.e("ExpandMediaPlayer", " update progress failed.", e);
                        }
                        // Rescheduled after every tick, including one whose query threw.
                        ProgressMediaPlayer.this.progressHandler.sendEmptyMessageDelayed(100, 110L);
                    }
                }
            };
        }

        // Prevents a second concurrent loop when start is called while a tick is already queued.
        if (!progressHandler.hasMessages(100)) {
            progressHandler.sendEmptyMessage(100);
        }
    }

    private void stopProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeMessages(100);
        }
    }
}
