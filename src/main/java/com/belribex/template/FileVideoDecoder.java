/*
 * Decodes the video track of a file and renders its frames to a Surface. prepare() opens a
 * MediaExtractor, picks the video track, creates a decoder (hardware first unless software is
 * set), and then runs the decode loop on the calling thread until end of stream or stop(). The
 * listener can end input early, skip frames, and is told of each rendered frame and each loop
 * restart. prepare() always releases the codec and extractor, clears stopped, sets prepared and
 * notifies lock, even on failure.
 */
package com.belribex.template;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * 视频解码接口
 * <p/>
 * 该类从视频中解码拿到视频帧，并输出到设置的 Surface。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class FileVideoDecoder implements MediaProbe {

    /**
     * prepare() notifies waiters on this monitor when decoding returns or throws.
     */
    private final Object lock = new Object();
    private boolean prepared = false;
    /**
     * When true, findDecoder is asked for a decoder without hardware acceleration.
     */
    public boolean software = false;

    private Object mSource;
    private boolean looping;
    /**
     * Written by stop() from another thread, and read by the decode loop at its top and before
     * each input dequeue.
     */
    private volatile boolean stopped;

    private DecodeCallback listener;
    private Surface surface;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    /**
     * Cached track info. It is filled either by getVideoInfo() through a separate extractor, or by
     * prepareDecoder().
     */
    private Info videoInfo;
    private int trackIndex;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	public FileVideoDecoder() {
	}

    public FileVideoDecoder(File source) {
        mSource = source;
        listener = null;
        surface = null;
    }

    /**
     * 创建视频解码器
     *
     * @param surface 解码输出的 Surface
     */
    public FileVideoDecoder(Surface surface) {
        listener = null;
        this.surface = surface;
    }

    @Override
    public final void setSource(File source) {
        mSource = source;
    }

    @Override
    public final void setListener(DecodeCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * 获取视频信息
     */
    @Override
    public final Info getVideoInfo() throws IOException {
        // Reads the file only the first time; later calls return the cached info.
        if (null == videoInfo) {
            readTrackInfo();
        }
        return videoInfo;
    }

    /**
     * 从视频文件中，读取视频信息，包括宽、高、时长
     */
    private void readTrackInfo() throws IOException {
        // Uses its own extractor, released in finally, so info can be read without starting a
        // decode.
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            if (mSource instanceof FileDescriptor) {
                extractor.setDataSource((FileDescriptor) mSource);
            } else if (mSource instanceof File) {
                extractor.setDataSource(mSource.toString());
            } else {
                throw new IOException("文件错误");
            }


            int videoTrackIndex = MediaCodecUtils.selectVideoTrack(extractor);
            if (videoTrackIndex < 0) {
                throw new IOException("无法从文件中找到视频轨：" + mSource.toString());
            }
            extractor.selectTrack(videoTrackIndex);
            parseFormat(extractor.getTrackFormat(videoTrackIndex));


        } finally {
            if (null != extractor) {
                extractor.release();
            }
        }
    }

    private void parseFormat(MediaFormat format) {
        // An existing Info is reused, so a rotation read earlier stays unless the new format has
        // the key.
        if (null == videoInfo) {
            videoInfo = new Info();
        }
        videoInfo.mimeType = format.getString(MediaFormat.KEY_MIME);
        videoInfo.width = format.getInteger(MediaFormat.KEY_WIDTH);
        videoInfo.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (format.containsKey("rotation-degrees")) {
            videoInfo.rotation = format.getInteger("rotation-degrees");
        }
        videoInfo.duration = format.getLong(MediaFormat.KEY_DURATION);
    }

    @Override
    public final void prepare() throws Exception {
        try {
            prepareDecoder();
        } finally {
            synchronized (lock) {
                prepared = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * 视频解码准备
     */
    private void prepareDecoder() throws Exception {
        // Rejects a second prepare while the decoder or extractor of a running decode is still
        // held.
        if (decoder != null || extractor != null) {
            throw new IOException("正在解码视频");
        }

        if (mSource == null) {
            throw new FileNotFoundException("源文件为null");
        }

        if (mSource instanceof File && !((File) mSource).canRead()) {
            throw new FileNotFoundException("无法读取文件：" + mSource.toString());
        }

        boolean codecStarted = false;
        prepared = false;
        try {
            extractor = new MediaExtractor();
            if (mSource instanceof FileDescriptor) {
                extractor.setDataSource((FileDescriptor) mSource);
            } else if (mSource instanceof File) {
                new StringBuilder("mSource: ").append(mSource);
                extractor.setDataSource(mSource.toString());
            } else {
                throw new IOException("文件错误");
            }

            trackIndex = MediaCodecUtils.selectVideoTrack(extractor);
            if (trackIndex < 0) {
                throw new RuntimeException("无法从文件中找到视频轨：" + mSource.toString());
            }
            extractor.selectTrack(trackIndex);

            MediaFormat format = extractor.getTrackFormat(trackIndex);
            parseFormat(format);

            new StringBuilder("format: ").append(format);

            final String mime = format.getString(MediaFormat.KEY_MIME);

            long tsCreateDecoder = System.currentTimeMillis();
            // hwAccel is the inverse of the software field.
            MediaCodecInfo info = MediaCodecUtils.findDecoder(mime, !software /* hwAccel */);
            if (null != info) {
                decoder = MediaCodec.createByCodecName(info.getName());
            }

            if (null == decoder) {
                decoder = MediaCodec.createDecoderByType(mime);
            }

            // Below Android 6.0, a non-hardware decoder rejects heights above 720 with code 1, and
            // rotated video with code 0. getVideoInfo() returns the info that was just parsed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !MediaCodecUtils.isHardwareCodec(decoder.getName())) {
                if (getVideoInfo().height > 720) {
                    throw new MediaException(1, String.format(Locale.getDefault(), "max supported resolution exceeded: {%d*%d}", getVideoInfo().width, getVideoInfo().height));
                } else if (getVideoInfo().rotation != 0) {
                    throw new MediaException(0, String.format(Locale.getDefault(), "不支持带角度的视频:{%d}", getVideoInfo().rotation));
                }
            }
            new StringBuilder("mime=").append(mime).append(", DecoderName=").append(decoder.getName())
                    .append(", createDecoder 耗时: ").append(System.currentTimeMillis() - tsCreateDecoder)
                    .append(" ms");

            // A stop() that arrives before configure ends the run. finally then releases the
            // unstarted decoder without calling stop.
            if (stopped) {
                return;
            }
            // Output goes to the surface, and flags 0 configure a decoder.
            decoder.configure(format, surface, null, 0);
            decoder.start();

            // Tells finally that decoder.stop() is needed before release.
            codecStarted = true;

            // Blocks here until output ends or stop() is called.
            decodeLoop();
        } finally {
            try {
                if (decoder != null) {
                    if (codecStarted) {
                        decoder.stop();
                    }
                    decoder.release();
                    decoder = null;
                }
            } finally {
                // The nested finally releases the extractor even if stopping or releasing the
                // decoder throws.
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
                // A stop() ends the run that it meets, or cancels the next one; the prepare()
                // after that decodes afresh.
                stopped = false;
            }
        }
    }

    @Override
    public final void seekTo(long positionUs, int mode, boolean flush) throws IllegalStateException {
        if (null == decoder || null == extractor) {
            throw new IllegalStateException("当前不在播放状态");
        }
        extractor.seekTo(positionUs, mode);
        if (flush) {
            decoder.flush();
        }
    }

    @Override
    public final void stop() {
        stopped = true;
    }

    /**
     * 使用解码API进行解码
     */
    private void decodeLoop() {
        // Array of input buffers, indexed by the index dequeueInputBuffer returns.
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();

        // startWhen is -1 until the first input buffer, holds that time until the first output,
        // and is then 0.
        long startWhen = -1;
        // Makes the listener's onInputSample run once per sample. When dequeueInputBuffer times
        // out, the earlier answer is kept rather than asked for again.
        boolean firstInputFlag = true;
        boolean outputDone = false;
        boolean inputDone = false;
        boolean eof = false;
        while (!outputDone) {
            if (stopped) {
                return;
            }

            // 将数据送入到解码器
            if (!inputDone) {
                if (null != listener && firstInputFlag) {
                    // 回调可要求结束输入
                    eof = listener.onInputSample(extractor);
                    firstInputFlag = false;
                }
                if (stopped) {
                    return;
                }

                int inputBufIndex = decoder.dequeueInputBuffer(10000);
                if (inputBufIndex >= 0) {
                    if (startWhen == -1) {
                        startWhen = System.nanoTime();
                    }

                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    // 从数据源中读取一个样本
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // A true from the listener sends end of stream even when a sample was read.
                    // That sample is queued with size 0 and dropped.
                    if (chunkSize < 0 || eof) {
                        // End of stream -- send empty frame with EOS flag set.
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        eof = false;
                        // Re-arms the listener query for the next run of input after a loop
                        // restart.
                        firstInputFlag = true;
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            new StringBuilder("WEIRD: got sample from track ").append(extractor.getSampleTrackIndex())
                                    .append(", expected ").append(trackIndex);
                        }
                        // the presentation time for the current sample.
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0 /*flags*/);
                        // Moves the extractor to the next sample only after the current one is
                        // queued.
                        extractor.advance();
                        firstInputFlag = true;
                    }
                }
            }

            if (!outputDone) {
                // 从解码器拿到一帧数据， decoderStatus 用于表示该帧的状态
                int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not important for us, since we're using Surface
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = decoder.getOutputFormat();
                } else if (decoderStatus < 0) {
                    // Other negative statuses end the decode with an exception.
                    throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                } else { // decoderStatus >= 0
                    if (startWhen != 0) {
                        long delay = System.nanoTime() - startWhen;
                        new StringBuilder("startup lag ").append(delay / 1E06).append(" ms");
                        startWhen = 0;
                    }

                    boolean doLoop = false;
                    // At end of stream, looping restarts the input instead of finishing output.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (looping) {
                            doLoop = true;
                        } else {
                            outputDone = true;
                        }
                    }

                    // Empty buffers, such as a zero-size end-of-stream buffer, are released
                    // without rendering.
                    boolean doRender = (bufferInfo.size != 0);
                    // 由回调决定是否跳过该帧，不跳过则送显到 Surface
                    if (doRender && null != listener) {
                        doRender = !listener.shouldSkipFrame(bufferInfo.presentationTimeUs);
                    }
                    // Passing true renders the frame to the configured surface.
                    decoder.releaseOutputBuffer(decoderStatus, doRender);
                    if (doRender && null != listener) {
                        // 通知调用者，已经将画面送显Surface啦
                        listener.onFrameReleased(bufferInfo.presentationTimeUs);
                    }
                    if (doLoop) {
                        // 到结尾了，重新再来
                        seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC, true);
                        if (null != listener) {
                            listener.onEndOfStream();
                        }
                        inputDone = false;
                    }
                }
            }
        }
    }

}
