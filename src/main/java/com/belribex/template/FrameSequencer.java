/*
 * Drives a set of video decode tasks frame by frame and reports each frame through a
 * DecodeCallback. addTask wraps each layer in a VideoDecodeTask keyed by its task id. start then
 * runs the decode loop on the calling thread until stop clears decoding. For each frame the loop
 * asks the callback for per-task timestamps, seeks the tasks that accept them, advances and waits
 * for their textures, then fires the per-frame callbacks; in mode 1 each frame first waits for
 * signalFrame. A task failure reaches the shared listener, which either asks for one rerun with
 * software decoding or reports an error, and in both cases stops the current pass.
 */
package com.belribex.template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 多个视频解码任务的同步器
 * 
 * <p>按帧依次驱动所有已添加的视频解码任务，并通过回调通知每一帧的处理进度。</p>
 * 
 * <p>可以在任何时间调用{@link #stop(boolean)}函数终止解码。</p>
 */
public final class FrameSequencer {

	/**
	 * Handshake for mode 1: signalFrame sets frameReady under this lock and decodeHard consumes it
	 * before each frame. stop also notifies this lock so that a waiting loop can see that decoding
	 * was cleared.
	 */
	private final Object frameLock = new Object();
	private boolean frameReady = false;
	/**
	 * stop(true) waits on this lock until runDecodeLoop sets finished at the very end of start.
	 */
	private final Object stopLock = new Object();
	/**
	 * Both passes check this loop flag between steps. stop clears it, and addTask refuses new
	 * tasks while it is set.
	 */
	volatile boolean decoding = false;
	private volatile boolean finished = true;
	/**
	 * Set by the task listener while hardware decoding is running. After the pass ends,
	 * runDecodeLoop consumes it and runs another pass with useSoftDecoder set.
	 */
	boolean restartRequested = false;
	boolean useSoftDecoder = false; // 使用硬解还是软解
	/**
	 * Set once the error has been sent to onDecodeError and never cleared. The error is therefore
	 * reported at most once, and no later restart is run.
	 */
	boolean decodeFailed = false;

	/**
	 * 回调通知
	 */
	DecodeCallback callback;

	private float frameRate;
	private boolean paced;
	private int decodeMode; // 解码模式
	/**
	 * Keyed by taskId and holding only VideoDecodeTask wrappers, so a second task with the same id
	 * replaces the first.
	 */
	private Map<String, LayerCompositor> tasks;

	/**
	 * A null callback is rejected with IllegalArgumentException. frameRate is not checked here,
	 * yet each pass divides by it to get the frame interval.
	 */
	private FrameSequencer(float frameRate, int decodeMode, DecodeCallback callback, byte unused) {
		if (callback == null) {
			throw new IllegalArgumentException("onMultiDecodeCallback 不能为 null");
		}
		this.callback = callback;
		this.frameRate = frameRate;
		this.paced = false;
		this.decodeMode = decodeMode;
		this.tasks = new HashMap<>();
		this.useSoftDecoder = false;
	}

	/**
	 * 构造方法
	 * 
	 * @param frameRate
	 *            帧率，用于计算帧间隔
	 * @param decodeMode
	 *            解码模式
	 * @param callback
	 *            解码回调
	 */
	public FrameSequencer(float frameRate, int decodeMode, DecodeCallback callback) {
		this(frameRate, decodeMode, callback, (byte) 0);
	}

	/**
	 * 添加一个视频解码任务，必须在{@link #start()}之前调用
	 */
	public final void addTask(LayerCompositor task) throws IllegalStateException {
		if (decoding) {
			throw new IllegalStateException("已经开始解码,不能继续添加 Task 了！");
		}
		// A task that is not a Layer fails this cast with ClassCastException. The stored wrapper
		// is built as a copy, so later changes to the caller's object are not seen.
		LayerCompositor.Layer videoTask = (LayerCompositor.Layer) task;
		VideoDecodeTask decodeTask = new VideoDecodeTask(videoTask);
		decodeTask.hardwareDone = false;
		// Every task shares one listener, so a failure in any task restarts or stops the whole
		// run.
		decodeTask.listener = taskListener;
		tasks.put(decodeTask.taskId, decodeTask);
	}

	/**
	 * 开始这个同步器
	 */
	public final void start() {
		// start returns only after the loop ends, so stopping has to come from another thread or
		// from a callback.
		finished = false;
		decoding = true;
		runDecodeLoop();
	}

	private void runDecodeLoop() {
		try {
			while (true) {
				// Mode 0 runs frames back to back. Mode 1 waits for signalFrame before every frame.
				// Any other mode runs no pass and finishes at once.
				if (decodeMode == 0) {
					decodeSoft();
				} else if (decodeMode == 1) {
					decodeHard();
				}

				// A restart runs the same mode again with useSoftDecoder forced on. The flags are set
				// back because the listener's stop cleared decoding.
				if (!decodeFailed && restartRequested) {
					useSoftDecoder = true;
					restartRequested = false;
					finished = false;
					decoding = true;
					continue;
				}
				break;
			}
		} finally {
			// A pass that ends by throwing still has its tasks released and joined here.
			decoding = false;
			releaseAll();
			joinTasks();

			// Publishing finished under stopLock and notifying releases any caller blocked in
			// stop(true).
			synchronized (stopLock) {
				decoding = false;
				finished = true;
				stopLock.notifyAll();
			}
		}
	}

	/**
	 * 开始解码
	 */
	private void decodeSoft() {

		Map<String, FrameInfo> framesInfo;
		Set<String> tasksToRead = new HashSet<>();

		// 计算帧间隔
		long frameIntervalUs = (long) (1000000f / frameRate);

		// 准备任务，如果硬件不支持时直接提示回调
		prepareTasks();

		// 开始
		callback.onDecodeStart();

		// 计算初始帧位置
		int currentFrameIndex = 0;

		// Pacing base time in microseconds. Zero means it is not yet set, so the first paced frame
		// only records the clock.
		long botestOffset = 0;

		// Latch first frameInfo.
		framesInfo = callback.fetchFrameInfos(frameRate, currentFrameIndex++);
		tasksToRead.clear();
		// Frame 0 is selected before the loop, so each iteration renders the set chosen earlier
		// and then fetches the next index. Because index starts at -1, the first onFrameRendered
		// reports 0 while fetchFrameInfos has already been asked for index 1.
		selectReadyTasks(framesInfo, tasksToRead);

		int index = -1;
		while (decoding) {

			// The seek already happened in selectReadyTasks. Here each selected task runs
			// decodeNext, and renderTasks then waits for and latches its frame.
			advanceTasks(tasksToRead);
			renderTasks(tasksToRead);

			// A stop during rendering ends the pass before another frame is requested.
			if (!decoding) {
				break;
			}

			++index;

			// 从回调中获取所有需要就绪的任务
			framesInfo = callback.fetchFrameInfos(frameRate, currentFrameIndex++);
			tasksToRead.clear();
			selectReadyTasks(framesInfo, tasksToRead);

			/**
			 * 执行延时操作
			 */
			if (paced) {
				// 当前的时间基准
				if (botestOffset == 0) {
					botestOffset = System.nanoTime() / 1000L;
				} else {
					// Each paced frame moves the target forward by one interval; at 25 fps that is
					// 40000 µs. The loop then sleeps until the clock is within 100 µs of the
					// target, in slices of at most 500 ms so that a stop is noticed.
					botestOffset += frameIntervalUs;
					long elapsed = System.nanoTime() / 1000L;
					while (elapsed < botestOffset - 100L && decoding) {
						long remainingUs = botestOffset - elapsed;
						if (remainingUs > 500000L) {
							remainingUs = 500000L;
						}

						try {
							// The remaining microseconds are split into milliseconds and
							// nanoseconds. For example, 12345 µs becomes sleep(12, 345000).
							Thread.sleep(remainingUs / 1000, (int) (remainingUs % 1000L) * 1000);
						} catch (InterruptedException e) {}

						elapsed = System.nanoTime() / 1000L;
					}
				}
			}

			// 通知回调这一帧的所有数据已经准备同步
			callback.onBatchComplete();

			// 通知这一帧渲染(主要是一些时间数据)
			callback.onFrameRendered(frameRate, index);
			callback.onFrameFinished();
		}

		// 释放所有任务
		releaseAll();
		// 等待全部完成
		joinTasks();
	}

	private void decodeHard() {

		Map<String, FrameInfo> framesInfo;
		Set<String> tasksToRead = new HashSet<>();

		// 计算帧间隔
		long frameIntervalUs = (long) (1000000f / frameRate);

		// 准备任务
		prepareTasks();

		// 开始
		callback.onDecodeStart();

		// 计算初始帧位置
		int currentFrameIndex = -1;
		long botestOffset = 0;

		while (decoding) {

			// 等待这一帧收集完所有数据
			synchronized (frameLock) {
				// A frameReady set before this wait is consumed at once, and several signals
				// between two frames collapse into a single frame.
				while (!frameReady && decoding) {
					try {
						frameLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				frameReady = false;
				if (!decoding) {
					break;
				}
			}

			// The index starts at -1, so the first frame is 0. Here fetchFrameInfos and
			// onFrameRendered receive the same index.
			currentFrameIndex++;
			// Set current time to read
			framesInfo = callback.fetchFrameInfos(frameRate, currentFrameIndex);
			// A stop that arrives during fetchFrameInfos skips seeking and rendering for that
			// frame.
			if (!decoding) {
				break;
			}

			tasksToRead.clear();
			selectReadyTasks(framesInfo, tasksToRead);

			advanceTasks(tasksToRead);
			renderTasks(tasksToRead);

			/**
			 * 执行延时操作
			 */
			if (paced) {
				// 当前的时间基准
				if (botestOffset == 0) {
					botestOffset = System.nanoTime() / 1000L;
				} else {
					botestOffset += frameIntervalUs;
					long elapsed = System.nanoTime() / 1000L;
					while (elapsed < botestOffset - 100L && decoding) {
						long remainingUs = botestOffset - elapsed;
						if (remainingUs > 500000L) {
							remainingUs = 500000L;
						}

						try {
							Thread.sleep(remainingUs / 1000, (int) (remainingUs % 1000L) * 1000);
						} catch (InterruptedException e) {}

						elapsed = System.nanoTime() / 1000L;
					}
				}
			}

			// 通知回调这一帧的所有数据已经准备同步
			callback.onBatchComplete();

			// 通知这一帧渲染(主要是一些时间数据)
			callback.onFrameRendered(frameRate, currentFrameIndex);
			callback.onFrameFinished();
		}

		// 释放所有任务
		releaseAll();
		// 等待全部完成
		joinTasks();
	}

	/**
	 * 停止视频解码
	 * 
	 * @param wait
	 *            是否等待结束
	 */
	public final void stop(boolean wait) {
		// 取消这次循环
		decoding = false;

		// 释放这些资源
		releaseAll();

		// 通知一个帧处理结束了，跳过等待
		synchronized (frameLock) {
			// This wakes a mode-1 loop blocked on frameLock so it can leave without waiting for
			// signalFrame.
			frameLock.notifyAll();
		}

		// 等待完成所有的操作
		if (wait) {
			synchronized (stopLock) {
				// The loop guards against spurious wakeups. Interrupts are ignored, so the wait
				// lasts until runDecodeLoop sets finished.
				while (!finished) {
					try {
						stopLock.wait();
					} catch (InterruptedException e) {}
				}
			}
		}
	}

	/**
	 * 在解码模式 1 下，解码循环每一帧都会等待此函数被调用后才继续。
	 */
	public final void signalFrame() {
		synchronized (frameLock) {
			frameReady = true;
			frameLock.notifyAll();
		}
	}

	/**
	 * 传入一个任务标识，返回这个任务的解码进度，找不到时返回 -1
	 */
	public final long getTaskTimestamp(String taskId) {
		// A linear scan over the tasks; -1 means no task has this id.
		for (LayerCompositor task : tasks.values()) {
			if (task instanceof VideoDecodeTask) {
				VideoDecodeTask videoTask = (VideoDecodeTask) task;
				if (videoTask.taskId.equals(taskId)) {
					return videoTask.getTimestamp();
				}
			}
		}
		return -1;
	}

	/**
	 * 获取每个任务的变换矩阵
	 */
	public final boolean getTaskTransformMatrix(String taskId, float[] values) {
		// Returns false when the id is unknown or when the task has no SurfaceTexture, that is,
		// before startDecoding or after its thread has ended.
		for (LayerCompositor task : tasks.values()) {
			if (task instanceof VideoDecodeTask) {
				VideoDecodeTask videoTask = (VideoDecodeTask) task;
				if (videoTask.taskId.equals(taskId)) {
					return videoTask.copyTransformMatrix(values);
				}
			}
		}
		return false;
	}

	private void prepareTasks() {
		// Decoding falls back to software when no task still needs a decoder, or when
		// DecoderLimits reports too few instances for that count. countPendingTasks may open each
		// file to read its metadata.
		if (countPendingTasks() == 0) {
			useSoftDecoder = true;
		} else {
			if (!DecoderLimits.hasEnoughInstances(countPendingTasks())) {
				useSoftDecoder = true;
			}
		}

		// When software is chosen but the device lacks it, the listener runs directly. With
		// useSoftDecoder set, it takes the error branch, reports once and stops, and no task is
		// started.
		if (useSoftDecoder && !DecoderLimits.isDeviceSupported()) {
			new MediaException(2, "soft decoder not available");
			taskListener.onStatusChanged();
			return;
		}

		boolean software = useSoftDecoder;
		for (LayerCompositor task : tasks.values()) {
			if (task instanceof VideoDecodeTask) {
				VideoDecodeTask videoTask = (VideoDecodeTask) task;
				try {
					// Every task gets the same flag before startDecoding, which does nothing for a
					// task whose thread is still running.
					videoTask.useSoftDecoder = software;
					videoTask.startDecoding();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private int countPendingTasks() {
		int count = 0;
		for (LayerCompositor task : tasks.values()) {
			if (task instanceof VideoDecodeTask) {
				VideoDecodeTask videoTask = (VideoDecodeTask) task;
				// A task counts only while isDone is false (neither hardwareDone nor
				// useSoftDecoder) and its video info can be read.
				if (!videoTask.isDone()) {
					if (videoTask.getVideoInfo() != null) {
						count++;
					}
				}
			}
		}
		return count;
	}

	private void releaseAll() {
		for (LayerCompositor task : tasks.values()) {
			if (task instanceof VideoDecodeTask) {
				((VideoDecodeTask) task).release();
			}
		}
	}

	private void joinTasks() {
		for (LayerCompositor task : tasks.values()) {
			if (task instanceof VideoDecodeTask) {
				((VideoDecodeTask) task).awaitThread();
			}
		}
	}

	/**
	 * 从当前需要解码的任务队列中选取指定帧范围内的任务
	 * 
	 * @param framesInfo
	 *            传递进来的解码信息表
	 * @param list
	 *            获取到的帧任务列表
	 */
	private void selectReadyTasks(Map<String, FrameInfo> framesInfo, Set<String> list) {
		// Ids returned by the callback must belong to added tasks and map to non-null info;
		// otherwise IllegalArgumentException propagates out of start. Only tasks whose seekTo
		// succeeds take part in this frame, and a released task returns false.
		for (String id : framesInfo.keySet()) {
			LayerCompositor task = tasks.get(id);
			if (!(task instanceof VideoDecodeTask)) {
				throw new IllegalArgumentException("无法找到需要准备下一帧的任务: " + id);
			}

			FrameInfo frameInfo = framesInfo.get(id);
			if (frameInfo == null) {
				throw new IllegalArgumentException("提供的 id(" + id + ") 对应的 FramesInfo 不能为 null");
			}

			VideoDecodeTask videoTask = (VideoDecodeTask) task;
			if (videoTask.seekTo(frameInfo.timestampUs)) {
				list.add(id);
			}
		}
	}

	/**
	 * 更新这些任务到下一帧
	 */
	private void advanceTasks(Set<String> list) {
		for (String id : list) {
			LayerCompositor task = tasks.get(id);
			if (!(task instanceof VideoDecodeTask)) {
				throw new IllegalArgumentException("无法找到需要准备下一帧的任务: " + id);
			}

			VideoDecodeTask videoTask = (VideoDecodeTask) task;
			videoTask.decodeNext();
		}
	}

	private void renderTasks(Set<String> list) {
		for (String id : list) {
			LayerCompositor task = tasks.get(id);
			if (!(task instanceof VideoDecodeTask)) {
				throw new IllegalArgumentException("无法找到需要准备下一帧的任务: " + id);
			}

			VideoDecodeTask videoTask = (VideoDecodeTask) task;
			videoTask.getPresentationTime();
		}

		// Wait for each frame and render right after as soon as they're ready.
		for (String id : list) {
			LayerCompositor task = tasks.get(id);
			if (!(task instanceof VideoDecodeTask)) {
				throw new IllegalArgumentException("无法找到需要准备下一帧的任务: " + id);
			}

			VideoDecodeTask videoTask = (VideoDecodeTask) task;
			videoTask.awaitFrame();
		}
	}

	/**
	 * 解码过程的回调接口
	 */
	public interface DecodeCallback {

		void onDecodeStart();

		void onDecodeError(MediaException e);

		/**
		 * Returns a map from taskId to FrameInfo for the tasks that should show a frame at this
		 * index. Each frame then calls onBatchComplete, onFrameRendered and onFrameFinished, in
		 * that order.
		 */
		Map<String, FrameInfo> fetchFrameInfos(float frameRate, int frameIndex);

		void onFrameRendered(float frameRate, int frameIndex);

		void onFrameFinished();

		void onBatchComplete();
	}

	/**
	 * 某个任务在一帧中需要同步到的时间信息
	 */
	public static final class FrameInfo {
		/**
		 * 需要同步到的视频时间戳
		 */
		public long timestampUs;
	}

	private VideoDecodeTask.TaskListener taskListener = new VideoDecodeTask.TaskListener() {

		@Override
		public final void onStatusChanged() {
			// Restart is chosen only while still on hardware, still decoding, and with software
			// support on the device. The checks inside synchronized(this) lock this listener, so
			// concurrent task threads set the flag only once.
			if (!useSoftDecoder && decoding && DecoderLimits.isDeviceSupported()) {
				// 如果解码器支持
				if (!restartRequested) {
					synchronized (this) {
						if (!restartRequested) {
							restartRequested = true;
						}
					}
				}
			} else {
				// 如果解码器不支持
				if (!decodeFailed && !restartRequested) {
					synchronized (this) {
						if (!decodeFailed && !restartRequested) {
							decodeFailed = true;
							if (callback != null) {
								MediaException error;
								// Code 2 when the device lacks software support, otherwise code 0.
								if (!DecoderLimits.isDeviceSupported()) {
									error = new MediaException(2, "soft decoder not available");
								} else {
									error = new MediaException(0, "unknown");
								}

								callback.onDecodeError(error);
							}
						}
					}
				}
			}

			// stop(false) does not wait, so a call from a decode thread cannot block on the loop
			// that is joining it.
			if (decoding) {
				synchronized (this) {
					if (decoding) {
						stop(false);
					}
				}
			}
		}
	};

}
