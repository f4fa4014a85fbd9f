/*
 * Builds an offscreen EGL display, an ES2 context and a pbuffer of the given size at construction.
 * setRenderer makes the context current, initializes the renderer, and wraps its texture in a
 * SurfaceTexture exposed as inputSurface. A producer draws into inputSurface; per frame,
 * awaitFrame waits for onFrameAvailable, drawFrame latches and renders, and captureBitmap reads
 * the pbuffer into a Bitmap. release destroys the EGL objects and clears every reference.
 */
package com.belribex.template;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 离屏 EGL 渲染表面，用于将 OpenGL 渲染结果抓取为 Bitmap
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class EglCaptureSurface implements SurfaceTexture.OnFrameAvailableListener {

	private int width;
	private int height;

	private EGLDisplay display;
	private EGLConfig[] configs;
	private EGLContext context;
	private EGLSurface pbufferSurface;
	private FrameRenderer renderer;
	private SurfaceTexture surfaceTexture;

	private final Object frameLock = new Object();
	private boolean frameAvailable;

	Surface inputSurface;
	private ByteBuffer pixelBuffer;

	/**
	 * 构造方法
	 */
	public EglCaptureSurface(int width, int height) {
		// Non-positive sizes are rejected because both the pbuffer and the pixel buffer are sized
		// from them.
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}

		this.width = width;
		this.height = height;

		// 初始化基本配置
		initEgl();

		// 初始化EGL的Surface
		createPbufferSurface();
	}

	private void initEgl() {
		// 初始化的时候检测当前的设备立即EGL是否支持
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (display == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("unable to get EGL14 display");
		}
		int[] version = new int[2];
		// EGL writes the major and minor version into slots 0 and 1 of the same array.
		if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
			display = null;
			throw new RuntimeException("unable to initialize EGL14");
		}

		// 准备配置 EGL 的上下文
		int[] attribList = {
			EGL14.EGL_RED_SIZE, 8,
			EGL14.EGL_GREEN_SIZE, 8,
			EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			12610, 1, // EGL_RECORDABLE_ANDROID
			EGL14.EGL_NONE
		};

		configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
			throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
		}

		// 配置 EGL 的上下文
		int[] attrib_list = {
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, // OpenGL版本
			EGL14.EGL_NONE
		};

		context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
		EglCaptureSurface.checkEglError("eglCreateContext");
		if (context == null) {
			throw new RuntimeException("null context");
		}
	}

	/**
	 * 设置当前EGL的渲染器
	 */
	public final void setRenderer(FrameRenderer renderer) {
		// The context is made current before initialize so the renderer's GL objects belong to
		// this context.
		makeCurrent();
		this.renderer = renderer;
		this.renderer.initialize();

		// 初始化和当前 EGL Surface 关联的 SurfaceTexture
		surfaceTexture = SurfaceTextureFactory.createSurfaceTexture(renderer.getTextureId());
		surfaceTexture.setOnFrameAvailableListener(this);
		inputSurface = new Surface(surfaceTexture);
	}

	private void createPbufferSurface() {
		// Create a pbuffer surface.
		int[] surfaceAttribs = {
			EGL14.EGL_WIDTH, width,
			EGL14.EGL_HEIGHT, height,
			EGL14.EGL_NONE,
		};

		pbufferSurface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
		EglCaptureSurface.checkEglError("eglCreatePbufferSurface");
		if (pbufferSurface == null) {
			throw new RuntimeException("surface was null");
		}
	}

	/**
	 * Discard all resources held by this class, notably the EGL context. Also
	 * releases the input Surface.
	 */
	public final void release() {
		// The context is detached first if it is current on this thread, because it is destroyed
		// next.
		if (EGL14.eglGetCurrentContext().equals(context)) {
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		}
		if (pbufferSurface != null) {
			EGL14.eglDestroySurface(display, pbufferSurface);
		}
		EGL14.eglDestroyContext(display, context);
		if (inputSurface != null) {
			inputSurface.release();
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}

		display = null;
		context = null;
		pbufferSurface = null;
		renderer = null;
		inputSurface = null;
		surfaceTexture = null;
	}

	/**
	 * Makes our EGL context and surface current.
	 */
	private void makeCurrent() {
		if (!EGL14.eglMakeCurrent(display, pbufferSurface, pbufferSurface, context)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	/**
	 * Waits for a new frame to arrive on the input Surface.
	 * <p>
	 * Throws {@link RuntimeException} if it has been waiting for too long,
	 * which means something went wrong and we intentionally make it crash.
	 */
	public final void awaitFrame() {
		synchronized (frameLock) {
			while (!frameAvailable) {
				try {
					// Surface 一直在线程中等待新的一帧传递进来
					frameLock.wait(500);
					// A single 500 ms wait that ends without a frame throws, so a stalled producer
					// fails fast instead of hanging.
					if (!frameAvailable) {
						throw new RuntimeException("Surface frame wait timed out");
					}
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie);
				}
			}
			frameAvailable = false;
		}
	}

	public final void drawFrame(long presentationTimeUs) {
		surfaceTexture.updateTexImage();
		renderer.renderFrame(surfaceTexture, presentationTimeUs);
	}

	@Override
	public final void onFrameAvailable(SurfaceTexture st) {
		synchronized (frameLock) {
			// Throws if the previous frame was not consumed by awaitFrame before the next one
			// arrived.
			if (frameAvailable) {
				throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
			}
			frameAvailable = true;
			frameLock.notifyAll();
		}
	}

	/**
	 * Drains every pending EGL error, logs each in hex, and throws once if any was found.
	 */
	private static void checkEglError(String msg) {
		boolean failed = false;
		int error;
		while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
			Log.e("CaptureSurfaceHelper", msg + ": EGL error: 0x" + Integer.toHexString(error));
			failed = true;
		}
		if (failed) {
			throw new RuntimeException("EGL error encountered (see log)");
		}
	}

	public final Bitmap captureBitmap() {

		if (pixelBuffer == null) {
			// Four bytes per RGBA pixel; multiplication binds tighter than the shift, so 640x480
			// gives 1228800 bytes. The buffer is allocated once and reused for later captures.
			pixelBuffer = ByteBuffer.allocateDirect(width * height << 2);
			pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}

		System.currentTimeMillis();
		pixelBuffer.rewind();
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The buffer is rewound so that copyPixelsFromBuffer starts at byte 0. Any exception
			// during Bitmap creation or copy is logged and yields null.
			pixelBuffer.rewind();
			bitmap.copyPixelsFromBuffer(pixelBuffer);

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
