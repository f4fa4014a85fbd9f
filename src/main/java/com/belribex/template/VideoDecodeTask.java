/*
 * Decodes one layer's video on its own thread into a SurfaceTexture bound to the layer's texture
 * id. The sequencer drives it through seekTo, decodeNext and awaitFrame. onFrameAvailable hands
 * frames to awaitFrame through frameLock. release drops the decoder, so later driving calls do
 * nothing, and awaitThread joins the thread through threadLock.
 */
package com.belribex.template;

import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * 单个视频的解码任务，在独立线程中解码到 SurfaceTexture
 *
 */
final class VideoDecodeTask extends LayerCompositor.Layer implements SurfaceTexture.OnFrameAvailableListener, Runnable {

	private final Object frameLock = new Object();
	private boolean frameAvailable;
	private final Object threadLock = new Object();
	private volatile boolean released = false;
	private Thread thread;
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private SeekableVideoDecoder decoder;
	private MediaProbe frameOutput;
	private MediaProbe.Info videoInfo;

	/**
	 * When either hardwareDone or useSoftDecoder is set, isDone is true. That removes the task
	 * from the sequencer's pending count and makes the next decoder use software.
	 */
	boolean hardwareDone = false;

	/**
	 * 是否使用软解码
	 */
	boolean useSoftDecoder = false;
	private long lastTimestamp = 0;
	TaskListener listener;

	VideoDecodeTask(LayerCompositor.Layer layer) {
		super(layer);
	}

	public final boolean isDone() {
		return hardwareDone || useSoftDecoder;
	}

	/**
	 * 开始为指定的输入做数据解码的准备工作
	 */
	public final void startDecoding() {
		// Does nothing while a decode thread exists. The surfaces and decoder are built fresh on
		// each start, because the thread frees them when it ends.
		if (thread != null) {
			return;
		}

		surfaceTexture = SurfaceTextureFactory.createSurfaceTexture(textureId);
		surfaceTexture.setOnFrameAvailableListener(this);
		surface = new Surface(surfaceTexture);

		try {
			frameOutput = new FileVideoDecoder(surface);
			((FileVideoDecoder) frameOutput).software = isDone();

			decoder = new SyncedVideoSource(frameOutput);

			// 设置输入文件
			if (!TextUtils.isEmpty(sourcePath)) {
				decoder.setSource(new File(sourcePath));
			}
			// Info cached by getVideoInfo is reused, so prepareOutput runs only when none is
			// cached.
			if (videoInfo == null) {
				videoInfo = decoder.getVideoInfo();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			surface.release();
			surface = null;
			surfaceTexture.release();
			surfaceTexture = null;
			if (listener != null) {
				listener.onStatusChanged();
			}
			return;
		}

		released = false;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * 获取视频的基本信息
	 */
	public final MediaProbe.Info getVideoInfo() {
		// The file is probed lazily, and the result is cached. After an IOException the info stays
		// null, the sequencer does not count the task as pending, and the next call retries.
		if (videoInfo == null && !TextUtils.isEmpty(sourcePath)) {
			try {
				VideoFile videoFile = new VideoFile(sourcePath);
				try {
					videoInfo = videoFile.getMetadata();
				} finally {
					videoFile.cancel();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return videoInfo;
	}

	final boolean copyTransformMatrix(float[] values) {
		if (surfaceTexture == null) {
			// 当前的 SurfaceTexture 为 null
			return false;
		}

		surfaceTexture.getTransformMatrix(values);
		return true;
	}

	final long getTimestamp() {
		if (decoder == null) {
			// After release, this returns the position recorded when the decoder was released.
			return lastTimestamp;
		}

		return decoder.getCurrentUs();
	}

	@Override
	public final void run() {
		try {
			decodeFrames();
		} catch (Exception e) {
			e.printStackTrace();

			if (listener != null) {
				listener.onStatusChanged();
			}
		} finally {
			// Runs even when decoding throws. Clearing thread under threadLock and notifying lets
			// awaitThread return.
			synchronized (threadLock) {
				thread = null;
				threadLock.notifyAll();
			}
		}
	}

	private void decodeFrames() throws Exception {
		// 运行解码，结束后释放资源
		try {
			// start runs the decode to completion on this thread. Cleanup then holds the same
			// monitor that awaitFrame uses to latch, so the texture is never released in the
			// middle of updateTexImage.
			decoder.prepare();
		} finally {
			synchronized (this) {
				release();

				if (surface != null) {
					surface.release();
					surface = null;
				}

				if (surfaceTexture != null) {
					surfaceTexture.release();
					surfaceTexture = null;
				}
			}
		}
	}

	public final void release() {
		synchronized (this) {
			if (decoder != null) {
				decoder.stop();
				// The position is read after decoder.release but before the reference is dropped,
				// so getTimestamp keeps working afterwards.
				lastTimestamp = decoder.getCurrentUs();
				decoder = null;
				frameOutput = null;
			}
		}

		// Wake up threads waiting for a frame.
		synchronized (frameLock) {
			// Setting released wakes any awaitFrame caller, so a stop does not leave the sequencer
			// blocked on a frame that will never arrive.
			released = true;
			frameLock.notifyAll();
		}
	}

	final void awaitThread() {
		synchronized (threadLock) {
			while (thread != null) {
				try {
					threadLock.wait();
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		}
	}

	final boolean seekTo(long timestampUs) {
		if (decoder == null) {
			return false;
		}

		return decoder.advanceTo(timestampUs);
	}

	final void decodeNext() {
		if (decoder == null) {
			return;
		}

		decoder.flush();
	}

	final long getPresentationTime() {
		if (decoder == null) {
			return 0;
		}

		return decoder.getDurationUs();
	}

	final void awaitFrame() {
		if (decoder == null) {
			return;
		}

		// Wait for the frame to be available.
		synchronized (frameLock) {
			// Waits in 500 ms slices until onFrameAvailable fires or the task is released.
			while (!frameAvailable && !released) {
				try {
					frameLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Consuming the flag means each later call needs a fresh onFrameAvailable.
			frameAvailable = false;
		}

		synchronized (this) {
			// Latch the frame.
			if (surfaceTexture != null) {
				surfaceTexture.updateTexImage();
			}
		}
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture st) {
		synchronized (frameLock) {
			frameAvailable = true;
			frameLock.notifyAll();
		}
	}

	public interface TaskListener {
		void onStatusChanged();
	}
}
