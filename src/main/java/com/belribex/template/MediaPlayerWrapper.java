/*
 * Wraps one android.media.MediaPlayer in a state machine that mirrors the platform's player
 * states. Each playback call checks the current state first, and either acts or records the wanted
 * state in pendingState for the asynchronous listeners to honour. A playlist of DataSource items
 * feeds play(int), which resets the player, loads the source and prepares it asynchronously; the
 * prepared listener then starts playback or hands control to preparedCallback, and a normal
 * completion with no completionCallback moves on to the next index according to the PlayMode.
 * Video goes to a SurfaceView or a TextureView, whose size or transform is recomputed from the
 * VideoMode whenever the video size changes. start() turns on a main-thread progress loop, a
 * noisy-audio receiver and the wake locks, and pause, stop, reset, completion and release turn
 * them off again; after release() the next play() builds a fresh player and reattaches the display
 * view.
 */
package com.belribex.template;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@SuppressWarnings({"deprecation", "unused"})
public class MediaPlayerWrapper {

    // tag for debugging
    private static final String TAG = "axj";

    // media source type
    private static final int TYPE_URL = 0;
    // Source kinds stored in DataSource.type; setDataSource() picks its loading call from them,
    // and stayAwake() takes the Wi-Fi lock only for TYPE_URL.
    private static final int TYPE_FILE_PATH = 1;
    private static final int TYPE_RAW_RES_ID = 2;
    private static final int TYPE_RAW_RES_NAME = 3;
    private static final int TYPE_ASSET = 4;

    // player state
    public enum PlayerState {
        /**
         * The wrapper tracks the player's state in this enum and checks it before each platform
         * call. The codes are single distinct bits.
         */
        ERROR(0),
        IDLE(1),
        INITIALIZED(2),
        PREPARING(4),
        PREPARED(8),
        STARTED(16),
        PAUSED(32),
        STOPPED(64),
        PLAYBACK_COMPLETED(128),
        END(256);

        private final int code;

        PlayerState(int code) {
            this.code = code;
        }
    }

    // play mode
    public enum PlayMode {
        /**
         * playNext() reads the mode only after a normal completion with no completionCallback set;
         * an error completion never advances the list.
         */
        ONCE, //               只播放一次当前 index，index 为当前 index。
        ONCE_REPEAT, //        重复单曲播放，index 为当前 index。
        ORDER, //              顺序播放完整个列表，index 变到末尾时，播放结束。
        ALL_REPEAT, //         重复列表播放（list 只有一项时，等同于单曲播放），index 循环递增。
        SHUFFLE //             按随机顺序循环播放整个列表。
    }

    // video mode
    public enum VideoMode {
        /**
         * onVideoSizeChanged() reapplies the current mode on every size report, so a mode chosen
         * before the video size is known takes full effect once the size arrives.
         */
        LAYOUT, //       设置 displayView 的大小为布局的 width 和 height，并设置 transform。
        FIXED, //        设置 displayView 的大小为指定的 width 和 height，并设置 transform。
        VIDEO, //        设置 displayView 的大小为视频的 width 和 height。
        RATIO, //        保留视频的比例后设置 displayView 的大小，使其适应指定的 width 和 height。
    }

    public interface Callback {
    }

    public interface StateCallback {
        void onStart();
        void onPause();
        void onStop();
    }

    // When set, onPrepared() calls this instead of starting playback, so the owner must then call
    // start() or play() itself to begin.
    public interface PreparedCallback {
        void onPrepared();
    }

    // Fired from MEDIA_INFO_VIDEO_RENDERING_START on API 17 and later. Below that level start()
    // calls it itself when leaving PREPARED, and play() also calls it when it restarts a completed
    // item.
    public interface RenderingCallback {
        void onPlaybackStartRendering();
    }

    // failed is true when reached through the error listener. Setting this callback replaces the
    // automatic playNext(), so the owner picks what plays next.
    public interface CompletionCallback {
        void onPlaybackCompleted(boolean failed);
    }

    // Called from the main-thread progress loop about every 100 ms while the state is STARTED, and
    // only once the duration is above zero.
    public interface ProgressCallback {
        /**
         * @param position    current progress position in millisecond.
         * @param duration    duration of the media in millisecond.
         */
        void onProgress(int position, int duration);
    }

    /**
     * Application context used by the media player.
     */
    private Context appContext;

    // Null after release(); play() sees that and builds a new one through setupPlayer().
    public MediaPlayer player;
    // Starts as END and becomes IDLE in setupPlayer(); every change goes through setState(), which
    // also clears pendingState.
    private PlayerState state = PlayerState.END;

    // Built in the constructor and returned by toString(), so log lines such as the ones in
    // pauseOthers() name the instance.
    private String description;

    // Combined with awake in updateKeepScreenOn(); onBackground() clears it.
    private boolean inForeground;

    // for media control

    private float leftVolume = 1.0f; // 0.0 to 1.0
    // The last levels given through setVolume(..., false); unmute() and setupPlayer() reapply
    // them, and mute() leaves them untouched.
    private float rightVolume = 1.0f; // 0.0 to 1.0

    // callback that does nothing
    public static final class NoopCallback implements Callback {
    }

    private Callback noopCallback = new NoopCallback();

    public CompletionCallback completionCallback;

    public PreparedCallback preparedCallback;

    public RenderingCallback renderingCallback;

    // Told only after a successful start(), pause() or stop(); a call that is rejected or throws
    // does not notify it.
    public StateCallback stateCallback;

    // set when the media server died; the player is recreated on the next play()
    private boolean errorUnresettable;

    // Each listener is created on first attach and then reused, so a player recreated by play()
    // gets the same listener objects.
    private MediaPlayer.OnPreparedListener preparedListener;

    private MediaPlayer.OnCompletionListener completionListener;

    private MediaPlayer.OnErrorListener errorListener;

    private MediaPlayer.OnInfoListener infoListener;

    private MediaPlayer.OnSeekCompleteListener seekListener;

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;

    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    // playlist definition

    public static final class DataSource {
        /**
         * value holds an Integer for TYPE_RAW_RES_ID and a String for every other type, which the
         * casts in setDataSource() and toString() depend on.
         */
        int type;
        Object value;

        /**
         * Private, so instances come only from the static factories.
         */
        private DataSource(int type, Object value) {
            this.type = type;
            this.value = value;
        }

        public static DataSource url(String url) {
            return new DataSource(TYPE_URL, url);
        }

        public static DataSource path(String path) {
            return new DataSource(TYPE_FILE_PATH, path);
        }

        @Override
        public final boolean equals(Object other) {
            // play() uses this to tell whether the requested item is the one already loaded, and
            // so whether it may resume instead of reloading.
            if (this == other) return true;
            if (other == null) return false;
            if (other instanceof DataSource) {
                DataSource that = (DataSource) other;
                return this.type == that.type && this.value == that.value;
            }
            return false;
        }

        @Override
        public final String toString() {
            // A raw resource ID prints as its decimal number; every other type stores a String and
            // is returned as is.
            if (this.type==TYPE_RAW_RES_ID)
                return "" + (Integer) value;

            return (String) value;
        }
    }

    // playlist management

    private final List<DataSource> playlist = new ArrayList<>();
    // Cached size of playlist, kept in step by applyPlaylist(); play() and playNext() bound
    // indices with it.
    private int playlistSize = 0;
    private DataSource currentSource = null;
    // -1 until setDataSource() records the index of the item being loaded; playNext() steps from
    // this value.
    private int currentIndex = -1;
    private PlayMode playMode = PlayMode.ORDER;
    // A permutation of playlist indices, rebuilt when SHUFFLE is set or the list changes while in
    // SHUFFLE; null until the first build.
    private List<Integer> shuffleOrder;

    // for video layout
    private int displayWidth = Integer.MIN_VALUE;
    // Integer.MIN_VALUE means not known yet, and resizeDisplayView() refuses to resize while
    // either dimension still holds it.
    private int displayHeight = Integer.MIN_VALUE;
    private int videoWidth = Integer.MIN_VALUE;
    private int videoHeight = Integer.MIN_VALUE;

    // The mode onVideoSizeChanged() reapplies; each setVideoMode...() method records it after
    // applying.
    private VideoMode videoMode = VideoMode.LAYOUT;

    // for VideoMode.FIXED
    private int fixedWidth;
    // Kept so onVideoSizeChanged() can reapply FIXED mode with the last requested size.
    private int fixedHeight;

    // for VideoMode.RATIO
    private int ratioWidth;
    // Kept so onVideoSizeChanged() can recompute the RATIO fit when the video size changes.
    private int ratioHeight;

    private SurfaceView surfaceView;
    private SurfaceHolder.Callback surfaceCallback;

    private TextureView textureView;
    private TextureView.SurfaceTextureListener textureListener;
    // Surface built around the TextureView's SurfaceTexture; it is released when replaced, when
    // the texture is destroyed, or on release().
    private Surface textureSurface;

    // Points at whichever of surfaceView or textureView was set last; updateKeepScreenOn(), play()
    // and the destroy callbacks go by this field, not by which view field is non-null.
    private View displayView;

    // current pending target state, starts as null
    private PlayerState pendingState;

    // for pausing others
    private static List<WeakReference<MediaPlayerWrapper>> INSTANCES = new ArrayList<>();

    // for playing progress

    private ProgressCallback progressCallback;

    // Primary progress is scaled to the bar's max by the progress loop; secondary progress shows
    // the buffering percent.
    private SeekBar seekBar;

    // Updated only while a seek bar is set and not being pressed, and only when the text actually
    // changes.
    private TextView positionView;

    private TextView durationView;

    // for formatting time

    private boolean showHours;

    /**
     * update the progress display. This handler will start after you play a media, and stop if you pause/stop/release a media.
     */
    private Handler progressHandler;

    // for monitoring audio output device

    private Runnable noisyCallback;

    // Created lazily by registerNoisyReceiver() and registered only while playing with a
    // noisyCallback set.
    private BroadcastReceiver noisyReceiver;

    private IntentFilter noisyFilter;

    // for lock the CPU running, work when screen off
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    // The last value given to stayAwake(); true from start() until the next pause, stop, reset,
    // completion or release.
    private boolean awake;

    // keeps the screen on while playing in foreground
    private PowerManager.WakeLock screenWakeLock;
    // Remembered so setupPlayer() can reapply the mute to a recreated player.
    private boolean muted;

    public MediaPlayerWrapper(Context ctx) {
        // Same as the two-argument form with no description.
        this(ctx, null);
    }

    /**
     * @param ctx The Context the media player to work in. Its appContext will be used for the media player.
     * @param desc Description string help for debugging.
     */
    public MediaPlayerWrapper(Context ctx, String desc) {
        // A null context throws right away, before any player is created.
        if (ctx == null) {
            throw new IllegalArgumentException(TAG + " context can not be null.");
        }

        // Only the application context is kept, whose lifetime is the process rather than one
        // Activity.
        appContext = ctx.getApplicationContext();

        // For a desc of "bg" this gives the simple class name, then "[bg]@", then the hash code in
        // hex; getClass() means a subclass shows its own name.
        if (desc == null) desc = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        else desc = getClass().getSimpleName() + "[" + desc + "]" + "@" + Integer.toHexString(hashCode());
        description = desc;
        new StringBuilder().append(TAG).append(" new instance ").append(description);

        // The player exists from construction, so a new instance is already in IDLE.
        setupPlayer();
    }

    /**
     * SetupPlayer() will be called by {@link #play(int)} when we find MediaPlayer is null.
     */
    private void setupPlayer() {
        // Clearing the flag here ends the recovery that play() starts after a media server death.
        errorUnresettable = false;

        player = new MediaPlayer();
        // A new MediaPlayer is in the platform's Idle state, so the state is set to match before
        // any other call.
        setState(PlayerState.IDLE);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Runs after setState(IDLE) because setVolume() refuses to act in END, the state before
        // the first setup and after release().
        if (muted) mute();
        else unmute();
        player.setLooping(false);

        // Every listener is attached to the new player; the listener objects themselves are
        // created only once.
        attachPreparedListener();
        attachCompletionListener();
        attachErrorListener();
        attachInfoListener();
        attachVideoSizeListener();
        attachBufferingListener();
        attachSeekListener();
    }

    // Installs the listener that finishes prepareAsync(). A pending PAUSED or STOPPED keeps the
    // player in PREPARED, no preparedCallback means auto start, and otherwise the callback
    // decides.
    private void attachPreparedListener() {
        if (preparedListener == null) {
            preparedListener = new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // Example: play() then pause() while still PREPARING. pause() rejects the
                    // state and stores PAUSED as pending, so this branch only moves to PREPARED,
                    // and a later play() of the same item starts it.
                    if (pendingState != null
                            && (pendingState == PlayerState.PAUSED || pendingState == PlayerState.STOPPED)) {
                        Log.e(TAG, TAG + " onPrepared() in TARGET state " + pendingState + " : " + currentSource);
                        setState(PlayerState.PREPARED);
                    } else if (preparedCallback == null) {
                        setState(PlayerState.PREPARED);
                        new StringBuilder().append(TAG).append(" onPrepared() auto start : ").append(currentSource);
                        start();
                    } else {
                        // The state is set before the callback runs so the owner can call start()
                        // from inside it.
                        setState(PlayerState.PREPARED);
                        new StringBuilder().append(TAG).append(" onPrepared() : ").append(currentSource);
                        preparedCallback.onPrepared();
                    }
                }
            };
        }
        // Any failure of the setter is logged and the player runs on without that listener.
        try {
            player.setOnPreparedListener(preparedListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnPreparedListener() failed.", e);
        }
    }

    /**
     * When playback completed normally (that is not paused nor stopped), the player goes into the
     * Playback Completed state.
     */
    private void attachCompletionListener() {
        // Completion reported while PAUSED or STOPPED is only logged, so the playlist does not
        // advance after the owner has already paused or stopped.
        if (completionListener == null) {
            completionListener = new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (state != PlayerState.PAUSED && state != PlayerState.STOPPED) {
                        new StringBuilder().append(TAG).append(" onCompletion() in state ").append(state)
                                .append(" : ").append(currentSource);
                        // The state must be PLAYBACK_COMPLETED before onPlaybackCompleted(),
                        // because a playNext() to the same item relies on it to restart without
                        // reloading.
                        setState(PlayerState.PLAYBACK_COMPLETED);
                        onPlaybackCompleted(false);
                    } else {
                        Log.e(TAG, TAG + " onCompletion() in state " + state + " : " + currentSource);
                    }
                }
            };
        }
        try {
            player.setOnCompletionListener(completionListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnCompletionListener() failed.", e);
        }
    }

    /**
     * When an error occurred, the player goes into the Error state.
     */
    private void attachErrorListener() {
        // Every error code ends the same way, in ERROR with a failed completion; only SERVER_DIED
        // also flags the player for recreation on the next play().
        if (errorListener == null) {
            errorListener = new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                            Log.e(TAG, TAG + " onError(), NOT_VALID_FOR_PROGRESSIVE_PLAYBACK : " + what
                                    + ", " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            Log.e(TAG, TAG + " onError(), SERVER_DIED : " + what + ", " + extra);
                            // play() checks this flag, then releases and rebuilds the player
                            // instead of trying to reset it.
                            errorUnresettable = true;
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            Log.e(TAG, TAG + " onError(), UNKNOWN : " + what + ", " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_IO:
                            Log.e(TAG, TAG + " onError(), IO : " + what + ", " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                            Log.e(TAG, TAG + " onError(), MALFORMED : " + what + ", " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            Log.e(TAG, TAG + " onError(), TIMED_OUT : " + what + ", " + extra);
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                            Log.e(TAG, TAG + " onError(), UNSUPPORTED : " + what + ", " + extra);
                            break;
                        default:
                            Log.e(TAG, TAG + " onError(" + what + ", " + extra + ").");
                            break;
                    }

                    setState(PlayerState.ERROR);
                    onPlaybackCompleted(true);
                    // Returning true marks the error as handled, which keeps MediaPlayer from also
                    // calling the completion listener; completion is reported here with failed set
                    // instead.
                    return true;
                }
            };
        }

        try {
            player.setOnErrorListener(errorListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnErrorListener() failed.", e);
        }
    }

    // All info events are only traced except VIDEO_RENDERING_START, which is forwarded to
    // renderingCallback.
    private void attachInfoListener() {
        if (infoListener == null) {
            infoListener = new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer player, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                            new StringBuilder().append(TAG).append(" onInfo(), BAD_INTERLEAVING : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                            new StringBuilder().append(TAG).append(" onInfo(), NOT_SEEKABLE : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_UNKNOWN:
                            new StringBuilder().append(TAG).append(" onInfo(), UNKNOWN : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                            new StringBuilder().append(TAG).append(" onInfo(), VIDEO_TRACK_LAGGING : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            new StringBuilder().append(TAG).append(" onInfo(), VIDEO_RENDERING_START : ").append(what)
                                    .append(", ").append(extra);
                            // This event exists only from API 17 on; start() covers lower levels
                            // by calling the callback itself.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                && renderingCallback != null) {
                                new StringBuilder().append(TAG).append(" onPlaybackStartRendering() in state ")
                                        .append(state);
                                renderingCallback.onPlaybackStartRendering();
                            }
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            new StringBuilder().append(TAG).append(" onInfo(), BUFFERING_START : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            new StringBuilder().append(TAG).append(" onInfo(), BUFFERING_END : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                            new StringBuilder().append(TAG).append(" onInfo(), METADATA_UPDATE : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                            new StringBuilder().append(TAG).append(" onInfo(), UNSUPPORTED_SUBTITLE : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                            new StringBuilder().append(TAG).append(" onInfo(), SUBTITLE_TIMED_OUT : ").append(what)
                                    .append(", ").append(extra);
                            break;
                        default:
                            new StringBuilder().append(TAG).append(" onInfo(").append(what).append(", ")
                                    .append(extra).append(").");
                            break;
                    }
                    // Every info event is reported back to the player as handled.
                    return true;
                }
            };
        }
        try {
            player.setOnInfoListener(infoListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnInfoListener() failed.", e);
        }
    }

    // Stores the reported video size and reapplies the current VideoMode, so the display view
    // follows the video's size changes.
    private void attachVideoSizeListener() {
        if (videoSizeListener == null) {
            videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // MediaPlayer reports 0 x 0 when there is no video or its size is not known
                    // yet, which is only logged as an error here.
                    if (width == 0 && height == 0) {
                        Log.e(TAG, TAG + " onVideoSizeChanged(" + width + ", " + height + ").");
                    } else {
                        new StringBuilder().append(TAG).append(" onVideoSizeChanged(").append(width).append(", ")
                                .append(height).append(").");
                    }

                    videoWidth = width;
                    videoHeight = height;

                    switch (videoMode) {
                        case FIXED:
                            // Resize the displayView object to the fixed size.
                            setVideoModeFixed(fixedWidth, fixedHeight);
                            break;
                        case VIDEO:
                            // Resize the displayView object to video size.
                            if (videoWidth > 0 && videoHeight > 0)
                                setVideoModeVideo();
                            break;
                        case RATIO:
                            // Resize the displayView object to fit the fixed size by keeping the video ratio.
                            if (videoWidth > 0 && videoHeight > 0)
                                setVideoModeRatio(ratioWidth, ratioHeight);
                            break;
                        case LAYOUT:
                            setVideoModeLayout();
                            break;
                    }
                }
            };
        }
        try {
            player.setOnVideoSizeChangedListener(videoSizeListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnVideoSizeChangedListener() failed.", e);
        }
    }

    // Shows buffering on the seek bar when one is set.
    private void attachBufferingListener() {
        if (bufferingListener == null) {
            bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if (seekBar != null) {
                        // The buffering percent (0 to 100) goes in unscaled, whereas the progress
                        // loop scales the position to the bar's max.
                        seekBar.setSecondaryProgress(percent);
                    }
                }
            };
        }
        try {
            player.setOnBufferingUpdateListener(bufferingListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnBufferingUpdateListener() failed.", e);
        }
    }

    // Installs a seek-complete listener that takes no action.
    private void attachSeekListener() {
        if (seekListener == null) {
            seekListener = new MediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(MediaPlayer mp) {
                }
            };
        }
        try {
            player.setOnSeekCompleteListener(seekListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnSeekCompleteListener() failed.", e);
        }
    }

    // Shared end path for normal completion and errors. It fills the seek bar unless the user is
    // dragging it, turns off the running state, then lets completionCallback decide or, without
    // one, advances only after a normal completion.
    private void onPlaybackCompleted(boolean error) {
        if (seekBar != null && !seekBar.isPressed()) {
            seekBar.setProgress(seekBar.getMax());
        }

        // Progress updates, the noisy receiver and the locks stop as soon as playback ends.
        updateRunningState(false);

        if (completionCallback != null) {
            new StringBuilder().append(TAG).append(" OnPlaybackCompletedListener.onPlaybackCompleted() called.");
            completionCallback.onPlaybackCompleted(error);
        } else if (error) {
            Log.e(TAG, TAG + " onPlaybackCompleted() failed, stop auto play next.");
        } else {
            new StringBuilder().append(TAG).append(" onPlaybackCompleted() auto play next.");
            playNext();
        }
    }

    /**
     * Sets the current state and clears the pending target state.
     *
     * @param to the state to transfer to
     */
    private synchronized void setState(PlayerState to) {
        // Reaching any real state drops the pending wish, so a PAUSED recorded during preparation
        // lasts only until the next transition.
        state = to;
        pendingState = null;
    }

    /**
     * The reset() method transfers a MediaPlayer object in any state to the Idle state.
     */
    private void resetPlayer() {
        // In END the player was released or is null, so reset() cannot run; play() sees the state
        // is not IDLE afterwards and gives up.
        if (inState(PlayerState.END)) {
            Log.e(TAG, TAG + " reset() in invalid state " + state);
            pendingState = PlayerState.IDLE; // now is working on it
            return;
        }

        new StringBuilder().append(TAG).append(" reset() in state ").append(state);
        try {
            player.reset();
            setState(PlayerState.IDLE);
        } catch (Exception e) {
            Log.e(TAG, TAG + " reset() failed.", e);
            pendingState = PlayerState.IDLE; // now is working on it
        }

        // A reset ends any playback, so the running state is turned off even when reset() threw.
        updateRunningState(false);
    }

    /**
     * The setDataSource() method transfers a MediaPlayer object in the Idle state to the Initialized state.
     */
    private void setDataSource(int index, DataSource dataSource) {
        // The platform accepts a data source only in Idle; play() always resets just before
        // calling this.
        if (!inState(PlayerState.IDLE)) {
            Log.e(TAG, TAG + " setDataSource() in invalid state " + state);
            pendingState = PlayerState.INITIALIZED; // now is working on it
            return;
        }

        new StringBuilder().append(TAG).append(" setDataSource() in state ").append(state);

        // Fallback used only when appContext is null; if the reflective lookup fails it stays null
        // and the resource and asset cases below will throw.
        if (appContext == null) {
            try {
                Class<?> clazz = Class.forName("android.app.ActivityThread");

                Method m = clazz.getMethod("currentApplication");
                Application application = (Application) m.invoke(null, (Object[]) null);

                appContext = application.getApplicationContext();
            } catch (Exception e) {
                Log.e(TAG, "ActivityThread.currentApplication() failed.", e);
            } catch (Error e) {
                Log.e(TAG, "ActivityThread.currentApplication() error.", e);
            }
        }

        // Index and source are recorded before loading, so even a failed load leaves them naming
        // the attempted item, which play() later compares against.
        currentIndex = index;
        currentSource = dataSource;

        try {
            switch (dataSource.type) {
                case TYPE_URL:
                    String httpUrl = (String) dataSource.value;
                    new StringBuilder().append(TAG).append(" setDataSource(url) : ").append(httpUrl);
                    player.setDataSource(httpUrl);
                    break;
                case TYPE_FILE_PATH:
                    String path = (String) dataSource.value;
                    new StringBuilder().append(TAG).append(" setDataSource(path) : ").append(path);
                    player.setDataSource(path);
                    break;
                case TYPE_RAW_RES_ID:
                    int resId = (Integer) dataSource.value;
                    // The descriptor's offset and length select the resource's bytes inside the
                    // package file, and the descriptor is closed right after handing them to the
                    // player.
                    AssetFileDescriptor resAfd = appContext.getResources().openRawResourceFd(resId);

                    // use the file descriptor of the raw resource, or its Uri if it can not be opened
                    if (resAfd != null) {
                        new StringBuilder().append(TAG).append(" setDataSource(rawResId) : ").append(resId);
                        player.setDataSource(resAfd.getFileDescriptor(), resAfd.getStartOffset(),
                                resAfd.getLength());
                        resAfd.close();
                    } else {
                        Uri uri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + resId);
                        new StringBuilder().append(TAG).append(" setDataSource(rawResIdUri) : ").append(uri);
                        player.setDataSource(appContext, uri);
                    }
                    break;
                case TYPE_RAW_RES_NAME:
                    String resName = (String) dataSource.value;

                    // use the Uri that points to the raw resource
                    Uri uri = Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/" + resName);
                    new StringBuilder().append(TAG).append(" setDataSource(rawResNameUri) : ").append(uri);
                    player.setDataSource(appContext, uri);
                    break;
                case TYPE_ASSET:
                    String assetName = (String) dataSource.value;
                    // Assets are opened the same way as raw resources, by offset and length inside
                    // the package file.
                    AssetFileDescriptor assetAfd = appContext.getAssets().openFd(assetName);
                    if (assetAfd != null) {
                        new StringBuilder().append(TAG).append(" setDataSource(afd) : ").append(assetName);
                        player.setDataSource(assetAfd.getFileDescriptor(), assetAfd.getStartOffset(),
                                assetAfd.getLength());
                        assetAfd.close();
                    } else {
                        Log.e(TAG, TAG + " can not open " + assetName);
                        player.setDataSource("/android_asset/" + assetName);
                    }
                    break;
            }
            // INITIALIZED is set only when no step of the load threw.
            setState(PlayerState.INITIALIZED);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setDataSource() failed", e);
            pendingState = PlayerState.INITIALIZED; // now is working on it
        }
    }

    /**
     * Prepare() method transfers a MediaPlayer object in the Initialized or Stopped state to the Prepared state.
     * We must call either the prepare() method or the prepareAsync() method for the transfer to occur.
     */
    private void prepare() {
        // Allowed from INITIALIZED or STOPPED. prepareAsync() returns at once, so the state
        // becomes PREPARING and the prepared listener completes the move.
        if (!inState(PlayerState.INITIALIZED, PlayerState.STOPPED)) {
            Log.e(TAG, TAG + " prepare() in invalid state " + state);
            pendingState = PlayerState.PREPARING; // now is working on it
            return;
        }

        new StringBuilder().append(TAG).append(" prepare() in state ").append(state);
        try {
            player.prepareAsync();
            setState(PlayerState.PREPARING);
        } catch (Exception e) {
            Log.e(TAG, TAG + " prepare() failed", e);
            // A failed prepare leaves the state unchanged and the pending PREPARING records the
            // attempt.
            pendingState = PlayerState.PREPARING; // now is working on it
        }
    }

    /**
     * call MediaPlayer.setDisplay(), and keep the screen on while playing.
     */
    private void setDisplay(SurfaceHolder sh) {
        // In END the player was released or is null, so nothing is attached.
        if (inState(PlayerState.END)) {
            Log.e(TAG, TAG + " setDisplay() in state " + state);
            return;
        }

        if (sh == null) new StringBuilder().append(TAG).append(" setDisplay(null) in state ").append(state);
        else new StringBuilder().append(TAG).append(" setDisplay() in state ").append(state);

        try {
            // Passing null here to the MediaPlayer object's setDisplay() method
            // will clear any display set previously.
            player.setDisplay(sh);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setDisplay() failed.", e);
        }

        // Screen keeping is re-evaluated because the view holding the flag may have changed.
        updateKeepScreenOn();
    }

    /**
     * Call MediaPlayer.setSurface(), and keep the screen on while playing.
     * The difference between setDisplay(SurfaceHolder sh) and setSurface(Surface surface) is that setDisplay() need a SurfaceHolder,
     * but setSurface() just need a Surface, which can be get by SurfaceTexture.
     */
    private void setSurface(Surface surface) {
        // Same checks as setDisplay(), but for a Surface built from a TextureView's
        // SurfaceTexture.
        if (inState(PlayerState.END)) {
            Log.e(TAG, TAG + " setSurface() in state " + state);
            return;
        }

        if (surface == null) new StringBuilder().append(TAG).append(" setSurface(null) in state ").append(state);
        else new StringBuilder().append(TAG).append(" setSurface() in state ").append(state);

        try {
            // Passing null here to the MediaPlayer object's setSurface() method
            // will clear any display set previously.
            player.setSurface(surface);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setSurface() failed.", e);
        }

        updateKeepScreenOn();
    }

    // Records the size that LAYOUT mode writes back later. Layout params hold a pixel size or a
    // negative MATCH_PARENT / WRAP_CONTENT value, and only 0 is replaced by the measured size.
    private void recordDisplaySize(View v) {
        if (v == null) return;
        displayWidth = v.getLayoutParams().width;
        if (displayWidth == 0) displayWidth = v.getWidth();
        displayHeight = v.getLayoutParams().height;
        if (displayHeight == 0) displayHeight = v.getHeight();
        new StringBuilder().append(TAG).append(" setDisplayViewSize(), width = ").append(displayWidth)
                .append(", height = ").append(displayHeight);
    }

    // Writes the size into the view's layout params and skips setLayoutParams() when nothing
    // changed, so no extra layout pass is requested.
    private static void resizeDisplayView(View v, int width, int height) {
        if (v == null) return;
        // MIN_VALUE in either dimension means the size was never recorded or reported.
        if (width == Integer.MIN_VALUE || height == Integer.MIN_VALUE) {
            Log.e(TAG, TAG + " resizeDisplayView() failed : video size not known.");
        } else {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp.width != width || lp.height != height) {
                lp.width = width;
                lp.height = height;
                new StringBuilder().append(TAG).append(" resizeDisplayView(").append(width).append(", ")
                        .append(height).append(").");
                v.setLayoutParams(lp);
            } else {
                new StringBuilder().append(TAG).append(" no need to resizeDisplayView(").append(width).append(", ")
                        .append(height).append(").");
            }
        }
    }

    // Largest size with the source's aspect ratio inside dst, found by comparing cross products in
    // integers. Example: source 1920x1080 into 1000x1000 gives w 1,920,000 and h 1,080,000; w is
    // larger, so the height becomes 1,080,000 / 1920 = 562 and the result is 1000x562. A portrait
    // 1080x1920 gives width 562 instead. Equal products or a non-positive source return dst
    // unchanged.
    private static int[] computeFitSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int[] wh = new int[] {dstWidth, dstHeight};
        if (srcWidth > 0 && srcHeight > 0) {
            int w = dstHeight * srcWidth;
            int h = dstWidth * srcHeight;
            if (w > h) wh[1] = h / srcWidth;
            else if (w < h) wh[0] = w / srcHeight;
        }
        return wh;
    }

    // True when the current state equals any of the given ones; a null state or an empty list
    // gives false.
    private boolean inState(PlayerState... checkedStates) {
        if (state == null || checkedStates.length == 0) return false;

        boolean valid = false;
        for (PlayerState ps : checkedStates) {
            if (state == ps) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    // Fisher-Yates shuffle: position i swaps with a random position from i to size-1, so every
    // ordering is equally likely. Example for size 3: from [0,1,2], if i=0 draws 2 the list
    // becomes [2,1,0].
    private static List<Integer> shuffleIndices(int size) {
        List<Integer> idxList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            idxList.add(i);
        }
        Random rand = new Random();
        for (int i = 0; i < size; i++) {
            Collections.swap(idxList, i, rand.nextInt(size - i) + i);
        }
        return idxList;
    }

    // Builds an order only in SHUFFLE with a non-empty list; in any other case the old order is
    // left as it was.
    private void createShufflePlaylist() {
        if (playMode == PlayMode.SHUFFLE && playlistSize > 0) {
            new StringBuilder().append(TAG).append(" createShufflePlaylist()");
            shuffleOrder = shuffleIndices(playlist.size());
        }
    }

    /**
     * Start to update the progress of SeekBar and other text display.
     */
    private void startProgressUpdates() {
        // With neither a seek bar nor a callback there is nothing to update, so any running loop
        // is stopped instead.
        if (seekBar == null && progressCallback == null) {
            stopProgressUpdates();
            return;
        }

        if (progressHandler == null) {
            // The handler runs on the main looper, so the view updates happen on the UI thread
            // whichever thread started playback.
            progressHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message 100 drives the loop: each run posts the next one 100 ms later.
                    if (msg.what == 100) {
                        // Leaving STARTED ends the loop, because returning here skips the repost
                        // at the bottom; start() sends a new first message.
                        if (player == null || state != PlayerState.STARTED) {
                            // ProgressBar updating doesn't check pending state
                            return;
                        }

                        try {
                            long duration = getDuration();
                            // An unknown duration also returns before the repost, so the loop
                            // stays stopped until startProgressUpdates() runs again.
                            if (duration <= 0) return;

                            long position = getCurrentPosition();
                            if (position >= duration) position = duration;

                            if (seekBar != null && !seekBar.isPressed()) {
                                // Example: max 1000, position 30,000 ms and duration 120,000 ms
                                // give 1000 * 30000 / 120000 = 250; the product is computed as a
                                // long.
                                int p = (int) (seekBar.getMax() * position / duration);
                                seekBar.setProgress(p);

                                if (positionView != null) {
                                    String s = formatTime(position, showHours);
                                    CharSequence old = positionView.getText();
                                    // setText() is skipped when the text is unchanged, which at
                                    // 100 ms ticks is most of the time.
                                    if (old != null && !old.toString().equals(s)) {
                                        positionView.setText(s);
                                    }
                                }

                                if (durationView != null) {
                                    String s = formatTime(duration, showHours);
                                    CharSequence old = durationView.getText();
                                    if (old != null && !old.toString().equals(s)) {
                                        durationView.setText(s);
                                    }
                                }
                            }

                            if (progressCallback != null) {
                                progressCallback.onProgress((int) position, (int) duration);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, TAG + " update progress failed.", e);
                        }

                        // Reposts itself even after a caught exception, so one failed read does
                        // not end the updates.
                        progressHandler.sendEmptyMessageDelayed(100, 100);
                    }
                }
            };
        }

        // The hasMessages() check keeps a second call from starting a parallel chain of messages.
        if (!progressHandler.hasMessages(100)) {
            progressHandler.sendEmptyMessage(100);
        }
    }

    // Removing the queued message breaks the self-reposting chain.
    private void stopProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeMessages(100);
        }
    }

    /**
     * Register a broadcast receiver for the audio device output change.
     */
    private void registerNoisyReceiver() {
        // Without a callback there is nothing to run on the broadcast, so any earlier registration
        // is dropped instead.
        if (noisyCallback == null) {
            unregisterNoisyReceiver();
            return;
        }

        if (noisyReceiver == null) {
            noisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_AUDIO_BECOMING_NOISY is broadcast when audio output is about to move
                    // back to the built-in speaker, for example when headphones are unplugged.
                    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        new StringBuilder().append(TAG).append(" receives ACTION_AUDIO_BECOMING_NOISY.");
                        if (noisyCallback != null) {
                            noisyCallback.run();
                        }
                    }
                }
            };
        }

        if (noisyFilter == null) {
            noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        }

        // A registration failure is only logged; playback goes on without the receiver.
        try {
            appContext.registerReceiver(noisyReceiver, noisyFilter);
        } catch (Exception e) {
            Log.e(TAG, TAG + " registerReceiver failed : " + e);
        }
    }

    // Called on every pause, stop, reset and completion even when nothing is registered; the
    // exception from unregistering an unknown receiver is swallowed.
    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            try {
                appContext.unregisterReceiver(noisyReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hold or release the CPU and Wi-Fi locks, and update the screen keeping.
     *
     * @param stay true to keep screen on and CPU running, false to allow them off.
     */
    @SuppressLint("Wakelock")
    private void stayAwake(boolean stay) {
        // Each lock is changed only when it exists and is not already in the wanted state.
        new StringBuilder().append(TAG).append(" stayAwake(").append(stay).append(")");
        if (wakeLock != null) {
            if (stay && !wakeLock.isHeld()) wakeLock.acquire();
            else if (!stay && wakeLock.isHeld()) wakeLock.release();
        }
        if (wifiLock != null) {
            if (stay && !wifiLock.isHeld()) {
                // The Wi-Fi lock is acquired only when the current source is a URL.
                if (currentSource != null && currentSource.type == TYPE_URL)
                    wifiLock.acquire();
            } else if (!stay && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // The flag is stored before the screen check, which reads it.
        awake = stay;
        updateKeepScreenOn();
    }

    /**
     * Make screen keep on when player is playing video and in foreground.
     */
    @SuppressLint("Wakelock")
    private void updateKeepScreenOn() {
        // The screen stays on only while playing and in the foreground.
        boolean keep = inForeground && awake;

        if (displayView != null) {
            // A TextureView takes the flag on the view itself, a SurfaceView on its holder.
            if (displayView instanceof TextureView) {
                displayView.setKeepScreenOn(keep);
                new StringBuilder().append(TAG).append(" TextureView.setKeepScreenOn(").append(keep).append(").");
            } else {
                if (surfaceView != null) {
                    SurfaceHolder h = surfaceView.getHolder();
                    if (h != null) {
                        h.setKeepScreenOn(keep);
                        new StringBuilder().append(TAG).append(" SurfaceView.getHolder().setKeepScreenOn(")
                                .append(keep).append(").");
                    }
                }
            }
        }

        // The screen wake lock is created lazily, and only once it is actually needed.
        if (screenWakeLock == null) {
            if (!keep) return;

            // Keep the screen on and CPU running.
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG + "-ScreenLock");
        }

        if (keep && !screenWakeLock.isHeld()) {
            screenWakeLock.acquire();
        } else if (!keep && screenWakeLock.isHeld()) {
            screenWakeLock.release();
            // In the background the lock object is also dropped, so the next time the screen must
            // stay on a new one is built.
            if (!inForeground)
                screenWakeLock = null;
        }
    }

    /**
     * Update the state of progress updating and audio device monitoring (internal)
     */
    private void updateRunningState(boolean active) {
        // Keeps progress updates, the noisy receiver and the locks in step with playback through
        // one switch.
        if (active) {
            startProgressUpdates();
            registerNoisyReceiver();
            stayAwake(true);
        } else {
            stopProgressUpdates();
            unregisterNoisyReceiver();
            stayAwake(false);
        }
    }

    // Switching to SHUFFLE builds a fresh order; switching away leaves the old order unused until
    // SHUFFLE is set again.
    public final synchronized void setPlayMode(PlayMode mode) {
        new StringBuilder().append(TAG).append(" setPlayMode() : ").append(mode);
        playMode = mode;
        createShufflePlaylist();
    }

    /**
     * Assigns the first given item as the playlist.
     */
    public final synchronized void setPlaylist(DataSource... datas) {
        // The previous list is replaced through applyPlaylist(); currentSource and currentIndex
        // keep their old values.
        List<DataSource> list = new ArrayList<>();
        for (int i=0; i<=0; i++) {
            list.add(datas[0]);
        }
        applyPlaylist(list);
    }

    // Replaces the list contents, updates the cached size and reshuffles when in SHUFFLE mode.
    private synchronized void applyPlaylist(List<DataSource> list) {
        new StringBuilder().append(TAG).append(" setPlaylist(), list size is ").append(list.size());
        playlist.clear();
        playlist.addAll(list);
        playlistSize = playlist.size();
        createShufflePlaylist();
    }

    /**
     * Stop current playing one and play the one at index of playlist.
     */
    public final synchronized void play(int index) {
        // An index at or past playlistSize, which includes any index on an empty list, is logged
        // and ignored.
        if (index >= playlistSize) {
            Log.e(TAG, TAG + " play an invalid index " + index + " which out of size " + playlistSize);
            return;
        }

        if (displayView == null) {
            new StringBuilder().append(TAG).append(" play(").append(index).append(") in ").append(state)
                    .append(", ").append(playMode);
        } else {
            new StringBuilder().append(TAG).append(" play(").append(index).append(") in ").append(state)
                    .append(", ").append(playMode).append(", ").append(videoMode);
        }
        // The player is rebuilt when it was released or when the media server died, because
        // neither case can be reset.
        if (player == null || state == PlayerState.END || errorUnresettable) {
            if (errorUnresettable) {
                Log.e(TAG, TAG + " release MediaPlayer because of un-resetable error.");
                // The dead player is released first so its listeners and surface hooks are dropped
                // before a new one replaces it.
                release();
            }
            Log.e(TAG, TAG + " recreate MediaPlayer.");
            setupPlayer();
            // A new player has no output surface, so the current display view is attached again.
            if (displayView != null) {
                // attach the display view to the new player
                if (displayView instanceof SurfaceView) {
                    setSurfaceView(surfaceView);
                } else {
                    setTextureView(textureView);
                }
            }
        }

        DataSource source = playlist.get(index);

        // same source: resume or restart it instead of loading it again
        if (currentSource != null && currentSource.equals(source)) {
            // States of the same item not handled below (IDLE, INITIALIZED, STOPPED, ERROR) fall
            // through and reload it from scratch.
            if (state == PlayerState.STARTED) {
                new StringBuilder().append(TAG).append(" play() does nothing to a playing media.");
                return;
            } else if (state == PlayerState.PAUSED) {
                new StringBuilder().append(TAG).append(" play() start paused media.");
                start();
                return;
            } else if (state == PlayerState.PREPARING) {
                new StringBuilder().append(TAG).append(" play() does nothing to a preparing media.");
                return;
            } else if (state == PlayerState.PREPARED) {
                new StringBuilder().append(TAG).append(" play() start a prepared media.");
                start();
                return;
            } else if (state == PlayerState.PLAYBACK_COMPLETED) {
                // start() on a completed player plays from the beginning, so a position within the
                // first 100 ms confirms the restart; otherwise the code falls through and reloads
                // the source.
                start();
                long duration = getDuration();
                long position = getCurrentPosition();
                if (duration > 0 && position >= 0 && position <= 100 && position < duration) {
                    new StringBuilder().append(TAG).append(" play() restart a completed media : ").append(position)
                            .append(", ").append(duration);
                    // renderingCallback is called directly on this path, as it is for API levels
                    // below 17.
                    if (renderingCallback != null) {
                        Log.e(TAG, TAG + " simulate onPlaybackStartRendering() in state " + state);
                        renderingCallback.onPlaybackStartRendering();
                    }
                    return;
                }
                Log.e(TAG, TAG + " play() restart a completed media not work : " + position + ", " + duration);
            }
        } else if (currentSource != null && state == PlayerState.STARTED) {
            new StringBuilder().append(TAG).append(" stop the current playing one before playing a new one.");
            stop();
        }

        // Reset, load, prepare: each step checks that the previous one reached its state and ends
        // the chain on failure, leaving pendingState to record the step that was attempted.
        resetPlayer();
        if (!inState(PlayerState.IDLE)) return;

        setDataSource(index, source);
        if (!inState(PlayerState.INITIALIZED)) return;

        prepare();
    }

    /**
     * Implement the play next media oder by PlayMode system.
     */
    private void playNext() {
        new StringBuilder().append(TAG).append(" playNext(false)");
        // An empty playlist ends playback.
        if (playlistSize == 0) return;

        switch (playMode) {
            case ONCE:
                new StringBuilder().append(TAG).append(" playNext() finished in mode ").append(playMode);
                break;
            case ONCE_REPEAT:
                // Replays the same index; play() finds the same source in PLAYBACK_COMPLETED and
                // restarts it without reloading when start() rewinds it.
                play(currentIndex);
                break;
            case ORDER:
                // ORDER stops after the last item: with 3 items, completing index 2 plays nothing
                // more.
                if (currentIndex + 1 < playlistSize) play(currentIndex + 1);
                else new StringBuilder().append(TAG).append(" playNext() finished in mode ").append(playMode);
                break;
            case ALL_REPEAT:
                // Wraps around: with 3 items, index 2 is followed by 0.
                play(nextIndex(currentIndex, playlistSize));
                break;
            case SHUFFLE:
                // Finds where currentIndex sits in shuffleOrder and takes the next entry, wrapping
                // at the end. Example: order [2,0,1] with current 0 at position 1 gives position 2
                // and index 1; from index 1 the position wraps to 0 and gives index 2. An index
                // missing from the order yields -1 and so starts at position 0.
                int shuffleIndex = nextIndex(shuffleOrder.indexOf(currentIndex), playlistSize);
                int nextIndex = shuffleOrder.get(shuffleIndex);
                new StringBuilder().append(TAG).append(" playNext() shuffle ").append(shuffleIndex).append(" --> ")
                        .append(nextIndex);
                play(nextIndex);
                break;
        }
    }

    /**
     * Start or resume playback. If playback had previously been paused, playback will continue
     * from where it was.
     */
    public final void start() {
        // Allowed from PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED; from PREPARING the
        // pending STARTED is stored, but the prepared listener does not read it.
        if (!inState(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
                PlayerState.PLAYBACK_COMPLETED)) {
            Log.e(TAG, TAG + " start() in invalid state " + state);
            pendingState = PlayerState.STARTED; // now is working on it
            return;
        }

        new StringBuilder().append(TAG).append(" start() in state ").append(state);
        try {
            player.start();
            // After this instance starts, the other registered instances are paused.
            pauseOthers(this);

            // Only the first start after preparation counts as the start of rendering.
            if (state == PlayerState.PREPARED) {
                if (renderingCallback != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // For API below level 17, we can simulate onPlaybackStartRendering().
                    Log.e(TAG, TAG + " simulate onPlaybackStartRendering() in state " + state);
                    renderingCallback.onPlaybackStartRendering();
                }
            }

            setState(PlayerState.STARTED);
            if (stateCallback != null)
                stateCallback.onStart();
        } catch (Exception e) {
            Log.e(TAG, TAG + " start() failed.", e);
            pendingState = PlayerState.STARTED; // now is working on it
        }

        // Turns on progress updates, the noisy receiver and the locks once a start has been
        // attempted.
        updateRunningState(true);
    }

    /**
     * Pause playback. Call start() to resume playback.
     * Pausing playback does not undo the allocations during initializing, preparing and
     * starting.
     */
    public final void pause() {
        // Allowed from STARTED or PAUSED. From PREPARING the pending PAUSED makes the prepared
        // listener stay in PREPARED instead of auto starting.
        if (!inState(PlayerState.STARTED, PlayerState.PAUSED)) {
            Log.e(TAG, TAG + " pause() in invalid state " + state);
            pendingState = PlayerState.PAUSED; // now is working on it
            return;
        }

        new StringBuilder().append(TAG).append(" pause() in state ").append(state);
        try {
            player.pause();
            setState(PlayerState.PAUSED);
            if (stateCallback != null)
                stateCallback.onPause();
        } catch (Exception e) {
            Log.e(TAG, TAG + " pause() failed.", e);
            pendingState = PlayerState.PAUSED; // now is working on it
        }

        // Pausing releases the progress loop, the receiver and the locks.
        updateRunningState(false);
    }

    /**
     * if the player got a stopped media, call play() to restart it.
     */
    public final void stop() {
        // Allowed from PREPARING, PREPARED, STARTED, PAUSED, STOPPED and PLAYBACK_COMPLETED. From
        // STOPPED only prepare() or a reload brings the player back, and play() does the reload
        // through a reset.
        if (inState(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.ERROR, PlayerState.END)) {
            Log.e(TAG, TAG + " stop() in invalid state " + state);
            pendingState = PlayerState.STOPPED; // now is working on it
            return;
        }

        new StringBuilder().append(TAG).append(" stop() in state ").append(state);
        try {
            player.stop();
            setState(PlayerState.STOPPED);
            if (stateCallback != null)
                stateCallback.onStop();
        } catch (Exception e) {
            Log.e(TAG, TAG + " stop() failed.", e);
            pendingState = PlayerState.STOPPED; // now is working on it
        }

        // Stopping releases the progress loop, the receiver and the locks.
        updateRunningState(false);
    }

    // The running state is turned off first, so no progress message or lock outlives the player
    // even when it is already released.
    public final void release() {
        updateRunningState(false);
        if (inState(PlayerState.END)) {
            Log.e(TAG, TAG + " release() in invalid state " + state);
            pendingState = PlayerState.END; // now is working on it
            return;
        }

        Log.e(TAG, TAG + " release() in state " + state);
        try {
            // Listeners are cleared first so the player being torn down cannot call back into this
            // wrapper.
            player.setOnBufferingUpdateListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnPreparedListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnVideoSizeChangedListener(null);

            player.reset();
            player.release();

            setState(PlayerState.END);

            // The surface hooks are removed so later surface events no longer reach this wrapper.
            if (surfaceView != null) {
                SurfaceHolder h = surfaceView.getHolder();
                if (h != null && surfaceCallback != null) {
                    h.removeCallback(surfaceCallback);
                }
            }

            if (textureView != null) {
                textureView.setSurfaceTextureListener(null);
            }
            if (textureSurface != null) {
                textureSurface.release();
                textureSurface = null;
            }

            // A null player plus END makes the next play() build a new one.
            player = null;
        } catch (Exception e) {
            Log.e(TAG, TAG + " release() failed.", e);
            pendingState = PlayerState.END; // now is working on it
        }
    }

    // Only STARTED counts; a player still preparing with a pending start reports false.
    public final boolean isPlaying() {
        return state != null && state == PlayerState.STARTED;
    }

    public final boolean isPaused() {
        return state != null && state == PlayerState.PAUSED;
    }

    // Allowed from PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED; the seek completes
    // asynchronously and the seek listener takes no action on it.
    public final void seekTo(int msc) {
        if (!inState(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
                PlayerState.PLAYBACK_COMPLETED)) {
            Log.e(TAG, TAG + " seekTo() in invalid state " + state);
            return;
        }

        new StringBuilder().append(TAG).append(" seekTo() in state ").append(state).append(", msec = ").append(msc);
        try {
            // Seeks to specified time position. The optional msec parameter specifies the offset in
            // millisecond from the start of the audio/video to seek to.
            player.seekTo(msc);
        } catch (Exception e) {
            Log.e(TAG, TAG + " seekTo() failed.", e);
        }
    }

    // internal false stores the levels for later unmute(); internal true only applies them.
    // Example: setVolume(0.5f, 0.5f, false), then mute() sets 0 but keeps 0.5 stored, and unmute()
    // restores 0.5.
    public final void setVolume(float left, float right, boolean internal) {
        if (inState(PlayerState.ERROR, PlayerState.END)) {
            Log.e(TAG, TAG + " setVolume() in invalid state " + state);
            return;
        }

        if (!internal) {
            leftVolume = left;
            rightVolume = right;
            new StringBuilder().append(TAG).append(" setVolume(").append(left).append(", ").append(right)
                    .append(") in state ").append(state);
        }

        try {
            player.setVolume(left, right);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setVolume() failed.", e);
        }
    }

    // Uses the internal path so the stored user levels survive for unmute().
    public final void mute() {
        new StringBuilder().append(TAG).append(" mute(0.0, 0.0)");
        setVolume(0.0f, 0.0f, true);
        muted = true;
    }

    // Reapplies the last user levels; setupPlayer() calls this for a player that is not muted.
    public final void unmute() {
        new StringBuilder().append(TAG).append(" unmute(").append(leftVolume).append(", ").append(rightVolume)
                .append(")");
        setVolume(leftVolume, rightVolume, true);
        muted = false;
    }

    // Returns 0 in ERROR and END and whenever the platform call throws, the same value as the very
    // start of the media.
    public final int getCurrentPosition() {
        if (inState(PlayerState.ERROR, PlayerState.END)) {
            Log.e(TAG, TAG + " getCurrentPosition() in invalid state " + state);
            return 0;
        }
        // getCurrentPosition() may throw IllegalStateException if it can not get a valid position,
        // for example when start() is called before it is really ready to play.
        try {
            return player.getCurrentPosition();
        } catch (Exception e) {
            Log.e(TAG, TAG + " getCurrentPosition() failed.", e);
            return 0;
        }
    }

    // Returns -1 in states with no prepared media and on failure; the progress loop and play()
    // treat a non-positive duration as unknown.
    public final int getDuration() {
        if (inState(PlayerState.ERROR, PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.END)) {
            Log.e(TAG, TAG + " getDuration() in invalid state " + state);
            return -1;
        }
        // getDuration() may throw IllegalStateException if it can not get a valid duration,
        // for example when stop() is called before prepare() is done.
        try {
            return player.getDuration();
        } catch (Exception e) {
            Log.e(TAG, TAG + " getDuration() failed.", e);
            return -1;
        }
    }

    /**
     * Call this when the app goes to background.
     */
    public final void onBackground() {
        // Acts only on a change, then lets updateKeepScreenOn() release the screen lock and drop
        // it.
        if (inForeground) {
            inForeground = false;
            updateKeepScreenOn();
        }
    }

    /**
     * Release the CPU and Wi-Fi locks.
     */
    @SuppressLint("Wakelock")
    public final void releaseWakeLocks() {
        // Nulls both locks, so stayAwake() skips them from then on.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            if (wifiLock.isHeld()) wifiLock.release();
            wifiLock = null;
        }
    }

    // A new callback starts the loop at once if playing. Clearing it stops the loop only when no
    // seek bar still needs updates.
    public final void setProgressCallback(ProgressCallback callback) {
        progressCallback = callback;
        if (progressCallback != null) {
            if (isPlaying()) startProgressUpdates();
        } else {
            if (seekBar == null) stopProgressUpdates(); // keep the update for progress bar
        }
    }

    // Sets a TextureView transform so the video keeps its ratio inside width x height, scaling
    // about the centre. Example: video 1920x1080 in 1000x1000 gives fitWidth 0.52 and fitHeight
    // 0.926; fitScale is 0.52, so x scales by 1.0 and y by 0.5625, a centred letterbox. It only
    // affects a TextureView; with a SurfaceView it returns at once.
    private void applyRatio(int width, int height) {
        if (textureView == null) return;
        // Negative sizes, such as a MATCH_PARENT value stored by recordDisplaySize(), skip the
        // transform.
        if (width >= 0 && height >= 0) {
            float fitWidth = (float) width / videoWidth;
            float fitHeight = (float) height / videoHeight;

            float fitScale = Math.min(fitWidth, fitHeight);

            float frontRatioWidth = fitScale / fitWidth;
            float frontRatioHeight = fitScale / fitHeight;

            float scalePx = (float) width / 2.0f;
            float scalePy = (float) height / 2.0f;

            Matrix matrix = new Matrix();
            matrix.setScale(frontRatioWidth, frontRatioHeight, scalePx, scalePy);
            textureView.setTransform(matrix);
        }
    }
    
    // Restores the layout size recorded from the surface callbacks and sets the ratio transform
    // for it; while that size is still MIN_VALUE the resize is skipped and only the mode is
    // recorded.
    public final void setVideoModeLayout() {
        new StringBuilder().append(TAG).append(" setVideoModeLayout from ").append(videoMode).append(" to ")
                .append(VideoMode.LAYOUT);
        resizeDisplayView(displayView, displayWidth, displayHeight);
        applyRatio(displayWidth, displayHeight);
        videoMode = VideoMode.LAYOUT;
    }

    // Stores the size for later reapplication, then resizes the view and sets the ratio transform
    // for that size.
    public final void setVideoModeFixed(int width, int height) {
        new StringBuilder().append(TAG).append(" setVideoModeFixed from ").append(videoMode).append(" to ")
                .append(VideoMode.FIXED);
        fixedWidth = width;
        fixedHeight = height;
        resizeDisplayView(displayView, fixedWidth, fixedHeight);
        applyRatio(fixedWidth, fixedHeight);
        videoMode = VideoMode.FIXED;
    }

    // Sizes the view to the video's own pixel size and sets no transform.
    public final void setVideoModeVideo() {
        new StringBuilder().append(TAG).append(" setVideoModeVideo from ").append(videoMode).append(" to ")
                .append(VideoMode.VIDEO);
        resizeDisplayView(displayView, videoWidth, videoHeight);
        videoMode = VideoMode.VIDEO;
    }

    // Reshapes the view itself to the fitted size from computeFitSize(), so no transform is
    // needed; the requested size is kept for reapplication.
    public final void setVideoModeRatio(int width, int height) {
        new StringBuilder().append(TAG).append(" setVideoModeRatio from ").append(videoMode).append(" to ")
                .append(VideoMode.RATIO);
        ratioWidth = width;
        ratioHeight = height;
        int[] wh = computeFitSize(videoWidth, videoHeight, ratioWidth, ratioHeight);
        resizeDisplayView(displayView, wh[0], wh[1]);
        videoMode = VideoMode.RATIO;
    }

    // Makes the SurfaceView the display view; a null view clears the player's display.
    private synchronized void setSurfaceView(final SurfaceView sv) {
        displayView = sv;
        surfaceView = sv;
        if (surfaceView == null) {
            new StringBuilder().append(TAG).append(" setDisplayView(), SurfaceView is null.");
            setDisplay(null);
            return;
        }

        if (surfaceCallback == null) {
            surfaceCallback = new SurfaceHolder.Callback() {
                // Use setDisplay() to associate the MediaPlayer object with a surface immediately.
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    new StringBuilder().append(TAG).append(" SurfaceView surfaceCreated().");
                    // The player is attached first, then the view's current layout size is
                    // recorded for LAYOUT mode.
                    setDisplay(holder);
                    recordDisplaySize(surfaceView);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    new StringBuilder().append(TAG).append(" SurfaceView surfaceChanged(").append(format)
                            .append(", ").append(width).append(", ").append(height).append(").");
                    recordDisplaySize(surfaceView);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.e(TAG, TAG + " SurfaceView surfaceDestroyed().");
                    // Only clears the display if this view is still the current display view, so
                    // destroying an older view does not detach a newer one.
                    if (displayView == surfaceView) {
                        setDisplay(null);
                    }
                }
            };
        }

        SurfaceHolder h = surfaceView.getHolder();
        if (h == null) {
            Log.e(TAG, TAG + " SurfaceView.getHolder() returns null.");
            return;
        }

        // Read before addCallback(), because a surface created earlier will not trigger
        // surfaceCreated() again.
        final boolean valid = h.getSurface() != null && h.getSurface().isValid();
        new StringBuilder().append(TAG).append(" setDisplayView(), SurfaceView.getHolder().getSurface().isValid() : ")
                .append(valid);

        // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored from API 11 on.
        h.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        h.addCallback(surfaceCallback);

        // Call the surfaceCreate manually when surface is created before addCallback() method.
        if (valid) {
            new StringBuilder().append(TAG).append(" call SurfaceHolder.Callback.surfaceCreated() manually.");
            surfaceCallback.surfaceCreated(h);
        }
    }

    // Makes the TextureView the display view; a null view clears the player's surface.
    public final synchronized void setTextureView(final TextureView tv) {
        displayView = tv;
        textureView = tv;
        if (textureView == null) {
            new StringBuilder().append(TAG).append(" setDisplayView(), TextureView is null.");
            setSurface(null);
            return;
        }

        if (textureListener == null) {
            textureListener = new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                    new StringBuilder().append(TAG).append(" TextureView onSurfaceTextureAvailable().");
                    // The new Surface is handed to the player before the old one is released, so
                    // the player never holds a released surface.
                    Surface oldSurface = textureSurface;
                    textureSurface = new Surface(st);
                    setSurface(textureSurface);
                    if (oldSurface != null) oldSurface.release();
                    recordDisplaySize(textureView);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                    new StringBuilder().append(TAG).append(" TextureView onSurfaceTextureSizeChanged(").append(width)
                            .append(", ").append(height).append(").");
                    recordDisplaySize(textureView);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    Log.e(TAG, TAG + " TextureView onSurfaceTextureDestroyed().");
                    // Only the current display view detaches the player and frees the Surface; an
                    // older TextureView's destruction leaves them alone.
                    if (displayView == textureView) {
                        setSurface(null);
                        if (textureSurface != null) {
                            textureSurface.release();
                            textureSurface = null;
                        }
                    }
                    // Returning true lets the TextureView release the SurfaceTexture. The Surface
                    // built in onSurfaceTextureAvailable is released above.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {
                }
            };
        }

        new StringBuilder().append(TAG).append(" setDisplayView(), TextureView.isAvailable() : ")
                .append(textureView.isAvailable());

        textureView.setSurfaceTextureListener(textureListener);

        // Call the onSurfaceTextureAvailable manually when surface is available before the listener is set.
        if (textureView.isAvailable()) {
            new StringBuilder().append(TAG).append(" call SurfaceTextureListener.onSurfaceTextureAvailable() manually.");
            // The callback is called by hand with the view's current size, because a texture
            // already available when the listener is set produces no callback.
            SurfaceTexture st = textureView.getSurfaceTexture();
            int width = textureView.getWidth();
            int height = textureView.getHeight();
            textureListener.onSurfaceTextureAvailable(st, width, height);
        }
    }

    // Returns the description built in the constructor.
    @Override
    public String toString() {
        return description;
    }

    /**
     * When user plays a media, this method helps to pause others before playing it.
     *
     * @param who current playing object
     */
    private static synchronized void pauseOthers(MediaPlayerWrapper who) {
        // Static and synchronized on the class, so pause passes from different instances do not
        // interleave.
        if (who == null) return;

        long begin = System.currentTimeMillis();
        boolean contains = false;
        for (WeakReference<MediaPlayerWrapper> wr : INSTANCES) {
            MediaPlayerWrapper mpc = wr.get();
            if (mpc == who) {
                contains = true;
                break;
            }
        }

        // Others are paused only when who itself is registered in INSTANCES. Calling pause() on an
        // instance that is still preparing records a pending PAUSED, so it stays in PREPARED
        // instead of auto starting.
        if (contains) {
            for (WeakReference<MediaPlayerWrapper> wr : INSTANCES) {
                MediaPlayerWrapper mpc = wr.get();
                if (mpc != null && mpc != who) {
                    new StringBuilder().append(TAG).append(" pauseOthers() : ").append(mpc);
                    mpc.pause();
                }
            }
        }
        new StringBuilder().append(TAG).append(" pauseOthers() cost ")
                .append(System.currentTimeMillis() - begin).append(" ms.");
    }

    /**
     * Format time in millisecond to time string : HH:MM:SS.
     *
     * @param msec time in milliseconds
     * @param showHours true to show hours (HH:MM:SS), false to hide hours (MM:SS).
     * @return corresponding time string.
     */
    public static String formatTime(long msec, boolean showHours) {
        // Zero or negative times format as all zeros.
        if (msec <= 0) return showHours ? "00:00:00" : "00:00";

        float t = (float) msec / 1000;
        // Rounds to the nearest second: 59,600 ms becomes 60 and prints as 01:00.
        int secs = Math.round(t);
        int s = 0;
        int m, h = 0;

        // Example: 3,725,400 ms rounds to 3725 s, giving 01:02:05 with hours, or 62:05 without,
        // since minutes are not capped without an hours field.
        if (showHours) {
            h = secs / 3600;
            m = (secs % 3600) / 60;
            s = secs % 60;
        } else {
            m = secs / 60;
            s = secs % 60;
        }

        String hs = h < 10 ? "0" + h : String.valueOf(h);
        String ms = m < 10 ? "0" + m : String.valueOf(m);
        String ss = s < 10 ? "0" + s : String.valueOf(s);

        return showHours ? (hs + ":" + ms + ":" + ss) : (ms + ":" + ss);
    }

    /**
     * Helper method to loop an integer.
     * For example, maxVal is 3 then the loop sequence is 0, 1, 2, 0, 1, 2, ...
     * @param current current index
     * @param maximum maximum count
     * @return the next index value
     */
    private static int nextIndex(int current, int maximum) {
        // Any current value below maximum - 1, including -1, steps up by one; maximum - 1 or more
        // wraps to 0.
        if (current + 1 < maximum) current = current + 1;
        else current = 0;
        return current;
    }
}
