/*
 * Base class that holds the task id and texture id shared by render tasks. Layer adds a source
 * path, and its copy constructor copies every field, which lets VideoDecodeTask wrap a caller's
 * layer.
 */
package com.belribex.template;

/**
 * 混合渲染的任务基类，可以用它继承出自己的任务处理类来完成工作
 */
public abstract class LayerCompositor {

	String taskId;
	int textureId;

	LayerCompositor(String taskId, int texId) {
		this.taskId = taskId;
		this.textureId = texId;
	}

	/**
	 * 可渲染层的数据类定义
	 */
	public static class Layer extends LayerCompositor {
		/**
		 * 资源路径
		 */
		String sourcePath;
		private int width;
		private int height;

		public Layer(String taskId, String sourcePath, int textureId) {
			super(taskId, textureId);
			this.sourcePath = sourcePath;
		}

		public Layer(Layer layer) {
			super(layer.taskId, layer.textureId);
			this.sourcePath = layer.sourcePath;
			this.width = layer.width;
			this.height = layer.height;
		}
	}
}
