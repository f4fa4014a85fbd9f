/*
 * Lays out one template frame per recycler row: a cover container sized to fit the screen area at
 * aspectRatio, the frame's bitmap, and one touchable LayerStickerView per layer on top of it.
 * Layers that return the same key from TemplateUtils.getBindKey are linked. A drag, pinch,
 * applyScale step or sound toggle on one layer is copied into every matching BindLayerData in all
 * items. It is also copied into every live view registered under that key in viewsByKey.
 * keepInBounds clamps a proposed translation so the drawn content keeps covering the layer's
 * initial outline. contentWidth, contentHeight and aspectRatio should be set before rows are
 * bound.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.custom.RoundImageView;
import com.belribex.templateandroid.entity.BindFrameData;
import com.belribex.templateandroid.entity.BindLayerData;
import com.belribex.templateandroid.entity.Transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BindFrameAdapter extends BaseRecyclerAdapter<BindFrameData> {

	/**
	 * Only view type; getItemViewType returns it for every position, so every row uses the single
	 * layout registered in createViewTypes.
	 */
	private static final int TYPE_COVER = 0;

	/**
	 * Callbacks to the host: onLayerReleased on a tap, onLayerTransformed after each gesture
	 * update has been synced, onBlankTouched when a touch misses the layer outline.
	 */
	public interface BindFrameListener {
		void onLayerReleased(BindLayerData dataLayer, LayerStickerView targetView, int selectPos);

		void onLayerTransformed(BindLayerData bindLayerData, int selectPos);

		void onBlankTouched();
	}

	@Override
	public final int getItemViewType(int position) {
		return TYPE_COVER;
	}

	@Override
	public final void bindItem(int position, View convertView, int viewType, BindFrameData item) {
		bindFrame(position, convertView, viewType, item);
	}

	@Override
	public final ItemViewType[] createViewTypes() {
		return new ItemViewType[]{
				new ItemViewType(TYPE_COVER, R.layout.bp),
		};
	}

	/**
	 * May be null; every call through it is guarded.
	 */
	public BindFrameListener listener;

	private Context context;

	/**
	 * Live layer views grouped by bind key, used to mirror sound and transform changes onto every
	 * on-screen copy; stale entries are pruned lazily in bindFrame.
	 */
	private Map<String /* key */, List<View>> viewsByKey;

	/**
	 * Width over height of the frame; contentWidth and contentHeight only decide which side limits
	 * the fit, and default to 1 so the divisions in bindFrame never divide by zero.
	 */
	public float aspectRatio = 1;
	public float contentWidth = 1;
	public float contentHeight = 1;

	/**
	 * Pixel area a frame may fill: screen width minus 20dp and screen height minus 160dp.
	 */
	public int availableWidth;
	public int availableHeight;

	public BindFrameAdapter(Context context) {
		super(context);
		this.context = context;
		this.viewsByKey = new HashMap<>();
		this.availableWidth = AppUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 20f);
		this.availableHeight = AppUtils.getScreenHeight(context) - DensityUtils.dip2px(context, 160f);
	}

	//绑定图层
	private void bindFrame(final int position, View convertView, int viewType, final BindFrameData frameData) {
		if (viewType == TYPE_COVER) {
			FrameLayout coverParent = (FrameLayout) ViewHolderHelper.get(convertView, R.id.bd);

			ViewGroup.LayoutParams parentParams = coverParent.getLayoutParams();
			// The smaller ratio picks the limiting side. Example: available 1000x1600, content
			// 1080x1920 gives ratioW 0.93 and ratioH 0.83, so height becomes 1600 and width
			// 1600*aspectRatio (900 at 0.5625).
			float ratioW = availableWidth / contentWidth;
			float ratioH = availableHeight / contentHeight;
			if (ratioW < ratioH) {
				parentParams.width = availableWidth;
				parentParams.height = (int) (availableWidth / aspectRatio);
			} else {
				parentParams.height = availableHeight;
				parentParams.width = (int) (availableHeight * aspectRatio);
			}
			coverParent.requestLayout();

			// A recycled row still holds the previous frame's layers, so they are dropped before
			// the new ones are added.
			coverParent.removeAllViews();

			//拿到每一个图层
			List<BindLayerData> layerList = frameData.getLayerList();
			if (layerList != null) {
				//遍历每一个图层
				for (final BindLayerData layerData : layerList) {
					//加一个图层
					final LayerStickerView layerView = new LayerStickerView(context);
					// Each layer fills the whole container; its placement comes from the matrices
					// set below, not from layout params.
					coverParent.addView(layerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

					String key = TemplateUtils.getBindKey(layerData);
					List<View> list = viewsByKey.get(key);
					if (list == null) {
						list = new ArrayList<>();
						viewsByKey.put(key, list);
					}
					// Views removed from a container by an earlier rebind have no parent, so they
					// are dropped here; otherwise transform syncing would keep updating views that
					// are no longer shown.
					for (Iterator<View> iterator = list.iterator(); iterator.hasNext(); ) {
						View view = iterator.next();
						//没有父布局
						if (view.getParent() == null) {
							iterator.remove();
						}
					}
					if (!list.contains(layerView)) {
						list.add(layerView);
					}

					//视频图层显示扬声器，否则不显示
					if (layerData.getResPath() != null
							&& MediaTypeUtils.isVideo(layerData.getResPath())) {
						// Sound button status: 0 hides the button (not a video), 1 shows sound
						// off, 2 shows sound on.
						if (layerData.isVideoSoundEnable()) {
							layerView.setSoundBtnStatus(2);
						} else {
							layerView.setSoundBtnStatus(1);
						}
					} else {
						layerView.setSoundBtnStatus(0);
					}

					layerView.setBaseSize(layerData.getLayerWidth(), layerData.getLayerHeight());
					layerView.setContentSize(layerData.getResWidth(), layerData.getResHeight());
					layerView.setLayerOpacity(layerData.getBindFrameOpacity());
					layerView.setLayerScale(layerData.getBindFrameScale());
					layerView.setVideoRotation(layerData.getVideoRotation());
					// Text layers are detected by name suffix; canScale uses the same test to
					// block pinch scaling for them.
					layerView.setTextLayer(layerData.getLayerName().contains(TemplateUtils.TEXT_SUFFIX));
					layerView.setTag(layerData);
					layerView.setOnTouchListener(new TransformTouchListener(context, layerData.getInitTransform(), layerData.getUserTransform(), new TransformTouchListener.TransformCallback() {
						@Override
						public boolean contains(float x, float y) {
							// A touch on the sound handle toggles sound for all linked layers and
							// returns false so no drag starts. Status 1 (off) means the tap turns
							// sound on.
							boolean contains = layerView.containsPoint(x, y);
							if (contains) {
								int buttonStatus = layerView.getSoundBtnStatus();
								if (buttonStatus != 0 && layerView.isInHandle(x, y)) {
									boolean soundOpen = buttonStatus == 1;
									setLayerSoundEnabled(layerData, soundOpen);
									return false;
								}
							}
							if (!contains && listener != null) {
								listener.onBlankTouched();
							}
							return contains;
						}

						@Override
						public void moveTo(PointF context) {
							layerView.setDrawTranslate(context.x, context.y);
							keepInBounds(layerView, context);
						}

						@Override
						public void scaleAt(float scaleX, float scaleY, PointF pivot) {
							// Scale first so keepInBounds measures the new drawn size, then clamp
							// the pivot through moveTo.
							layerView.setDrawScale(scaleX, scaleY);
							moveTo(pivot);
						}

						@Override
						public void updateTransform(float transX, float transY, float scaleX, float scaleY, float rotation) {
							// The listener reports absolute values; they are turned into deltas
							// against this layer's stored user transform so linked layers of other
							// sizes can apply them. Example: stored scale 1.5, new 1.8 gives a
							// delta of 1.2. Deltas are computed before either update runs, because
							// updateUserTransforms also rewrites this layer's own transform.
							float prevTransX = layerData.getUserTransform().getTransX();
							float prevTransY = layerData.getUserTransform().getTransY();
							float prevScaleX = layerData.getUserTransform().getScaleX();
							float prevScaleY = layerData.getUserTransform().getScaleY();
							updateUserTransforms(layerData, scaleX / prevScaleX, scaleY / prevScaleY, rotation, transX - prevTransX, transY - prevTransY);
							updateViewTransforms(layerData, scaleX / prevScaleX, scaleY / prevScaleY, rotation, transX - prevTransX, transY - prevTransY);
							if (listener != null) {
								listener.onLayerTransformed(layerData, position);
							}
						}

						@Override
						public boolean isEnabled() {
							// Invisible (opacity 0) or zero-scale layers ignore touches.
							return layerData.getBindFrameOpacity() > 0
									&& layerData.getBindFrameScale() != 0;
						}

						@Override
						public boolean canScale() {
							return !layerData.getLayerName().contains(TemplateUtils.TEXT_SUFFIX);
						}

						@Override
						public void onTap() {
							if (listener != null) {
								listener.onLayerReleased(layerData, layerView, position);
							}
						}
					}));
					// The touch matrix from the initial transform defines the bounds keepInBounds
					// enforces; the draw matrix from the user transform places the content.
					layerView.setTouchMatrixFromTransform(layerData.getInitTransform());
					layerView.setDrawMatrixFromTransform(layerData.getUserTransform());
					layerView.invalidate();
				}
			}

			// Sized with the same ratioW/ratioH branch as the layer container so the bitmap lines
			// up under the layers.
			final RoundImageView contentView = (RoundImageView) ViewHolderHelper.get(convertView, R.id.cz);
			ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
			if (ratioW < ratioH) {
				layoutParams.width = availableWidth;
				layoutParams.height = (int) (availableWidth / aspectRatio);
			} else {
				layoutParams.height = availableHeight;
				layoutParams.width = (int) (availableHeight * aspectRatio);
			}
			contentView.requestLayout();
			contentView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Bitmap coverBitmap = frameData.getBitmap();
			if (coverBitmap != null) {
				contentView.setImageBitmap(coverBitmap);
			} else {
				// Clears a bitmap left on a recycled view when this frame has none.
				contentView.setImageResource(0);
			}
		}
	}

	/**
	 * 用矩阵拉伸.
	 */
	public final void applyScale(BindLayerData layerData, LayerStickerView targetView, float fraction) {
		Transform drawTransform = layerData.getUserTransform();
		float oldScaleX = drawTransform.getScaleX();
		float oldScaleY = drawTransform.getScaleY();
		// baseScaleX baseScaleY rotation 不变
		// scaleX scaleY width height translation
		Transform touchTransform = layerData.getInitTransform();
		// Rotation comes from the initial transform and is passed unchanged; scaling never
		// rotates.
		float rotation = touchTransform.getRotation();

		// fraction is relative: 0.1 grows by 10 percent, -0.1 shrinks by 10 percent.
		float dstScaleX = oldScaleX * (1 + fraction);
		float dstScaleY = (1 + fraction) * oldScaleY;
		TransformTouchListener touchListener = ((TransformTouchListener) targetView.getOnTouchListener());
		// Clamp to between 1x and 3x the listener's base scale, resetting both axes together so
		// the aspect stays fixed. Example: base 1, old 2.9, fraction 0.1 gives 3.19, clamped to 3.
		if (dstScaleX < touchListener.baseScaleX || dstScaleY < touchListener.baseScaleY) {
			dstScaleX = touchListener.baseScaleX;
			dstScaleY = touchListener.baseScaleY;
		}
		if (dstScaleX > 3 * touchListener.baseScaleX || dstScaleY > 3 * touchListener.baseScaleY) {
			dstScaleX = 3 * touchListener.baseScaleX;
			dstScaleY = 3 * touchListener.baseScaleY;
		}

		// Deltas against the old user scale, e.g. 3 / 2.9 = 1.034, in the ratio form
		// updateUserTransforms expects.
		float deltaScaleX = dstScaleX / oldScaleX;
		float deltaScaleY = dstScaleY / oldScaleY;
		float oldTransX = touchListener.translation.x;
		float oldTransY = touchListener.translation.y;
		targetView.setDrawScale(dstScaleX, dstScaleY);
		// Shrinking can expose the bounds, so keepInBounds may shift currentPoint; that shift
		// becomes the translation delta synced to linked layers.
		keepInBounds(targetView, touchListener.currentPoint);
		float deltaTransX = touchListener.currentPoint.x - oldTransX;
		float deltaTransY = touchListener.currentPoint.y - oldTransY;
		updateUserTransforms(layerData, deltaScaleX, deltaScaleY, rotation, deltaTransX, deltaTransY);
		updateViewTransforms(layerData, deltaScaleX, deltaScaleY, rotation, deltaTransX, deltaTransY);
	}


	/**
	 * Scratch objects created on first use and reused by every keepInBounds call, so no allocation
	 * happens per touch event.
	 */
	private Matrix tempMatrix;

	private float[] pointBuffer;

	private float[] matrixValues;

	/**
	 * Takes a proposed translation (offset of the content centre from the container centre),
	 * un-rotates both the bound outline and the drawn outline around the bound centre, pushes the
	 * drawn rectangle until it covers the bounds on each axis, rotates it back and writes its
	 * centre into the point.
	 */
	final void keepInBounds(LayerStickerView layerView, PointF context) {
		if (matrixValues == null) {
			matrixValues = new float[9];
		}
		if (tempMatrix == null) {
			tempMatrix = new Matrix();
		}
		if (pointBuffer == null) {
			pointBuffer = new float[8];
		}

		//容器的宽高
		float containerWidth = layerView.getWidth();
		float containerHeight = layerView.getHeight();

		//初始态的矩阵
		Matrix initTransform = layerView.getTouchMatrix();
		float[] matrixValues = this.matrixValues;
		initTransform.getValues(matrixValues);
		//初始旋转角度
		float rotateDegrees = (float) Math.toDegrees(-Math.atan2(matrixValues[1], matrixValues[0]));

		// outline of the touch matrix gives the allowed bounds
		layerView.updateOutline(layerView.getTouchMatrix(), false);
		// Copied because updateOutline refills the same points array for the draw outline next.
		System.arraycopy(layerView.getPoints(), 0, pointBuffer, 0, layerView.getPoints().length);

		//绕中心点旋转
		float cx = (pointBuffer[0] + pointBuffer[4]) / 2;
		float cy = (pointBuffer[1] + pointBuffer[5]) / 2;

		// convert rect to un-rotated state
		Matrix tempMatrix = this.tempMatrix;
		tempMatrix.reset();
		tempMatrix.postRotate(-rotateDegrees, cx, cy);
		tempMatrix.mapPoints(pointBuffer);

		// After un-rotating, the outline is axis-aligned, so edges can be read straight from
		// corner coordinates.
		float currentLeft = pointBuffer[0];
		float currentRight = pointBuffer[2];
		float currentTop = pointBuffer[1];
		float currentBottom = pointBuffer[5];

		// outline of the draw matrix, un-rotated, gives the drawn size
		layerView.updateOutline(layerView.getDrawMatrix(), true);
		System.arraycopy(layerView.getPoints(), 0, pointBuffer, 0, layerView.getPoints().length);
		tempMatrix.reset();
		tempMatrix.postRotate(-rotateDegrees, cx, cy);
		tempMatrix.mapPoints(pointBuffer);

		float drawWidth = pointBuffer[2] - pointBuffer[0];
		float drawHeight = pointBuffer[5] - pointBuffer[1];

		float halfContainerWidth = containerWidth / 2f;
		float halfDrawWidth = drawWidth / 2f;
		// Example: container 1000, drawWidth 1200, x 150 gives drawLeft 150 + 500 - 600 = 50. With
		// a bound left of 0, the first check sets x to 0 + 600 - 500 = 100 and drawLeft to 0.
		float drawLeft = context.x + halfContainerWidth - halfDrawWidth;
		float halfContainerHeight = containerHeight / 2f;
		float halfDrawHeight = drawHeight / 2f;
		float drawTop = context.y + halfContainerHeight - halfDrawHeight;

		// keep the drawn rect covering the bounds
		if (drawLeft > currentLeft) {
			context.x = currentLeft + halfDrawWidth - halfContainerWidth;
			drawLeft = currentLeft;
		}
		if (drawLeft + drawWidth < currentRight) {
			drawLeft = currentRight - drawWidth;
			context.x = drawLeft + halfDrawWidth - halfContainerWidth;
		}
		if (drawTop > currentTop) {
			context.y = currentTop + halfDrawHeight - halfContainerHeight;
			drawTop = currentTop;
		}
		if (drawTop + drawHeight < currentBottom) {
			drawTop = currentBottom - drawHeight;
			context.y = drawTop + halfDrawHeight - halfContainerHeight;
		}

		float[] buffer = this.pointBuffer;
		// top-left
		buffer[0] = drawLeft;
		buffer[1] = drawTop;
		// top-right
		buffer[2] = drawWidth + drawLeft;
		buffer[3] = drawTop;
		// bottom-right
		buffer[4] = drawWidth + drawLeft;
		buffer[5] = drawTop + drawHeight;
		// bottom-left
		buffer[6] = drawLeft;
		buffer[7] = drawTop + drawHeight;

		// Rotate the clamped rectangle back around the same centre; its centre minus the container
		// half size is the new translation.
		tempMatrix.reset();
		tempMatrix.postRotate(rotateDegrees, cx, cy);
		tempMatrix.mapPoints(buffer);
		float centerX = (buffer[4] + buffer[0]) / 2f - halfContainerWidth;
		float centerY = (buffer[5] + buffer[1]) / 2f - halfContainerHeight;
		context.set(centerX, centerY);
	}


	/**
	 * Sets the flag on every layer sharing the key in all items, then flips the button on each
	 * live view with that key. The views are flipped rather than set, so they depend on already
	 * matching one another.
	 */
	final void setLayerSoundEnabled(BindLayerData targetLayer, boolean soundOpen) {
		String key = TemplateUtils.getBindKey(targetLayer);
		for (BindFrameData frame : items) {
			List<BindLayerData> bindLayerDataList = frame.getLayerList();
			for (BindLayerData layer : bindLayerDataList) {
				if (key.equals(TemplateUtils.getBindKey(layer))) {
					layer.setVideoSoundEnable(soundOpen);
				}
			}
		}

		List<View> viewList = viewsByKey.get(key);
		if (viewList != null) {
			for (View view : viewList) {
				LayerStickerView layer = (LayerStickerView) view;
				layer.toggleSoundBtnStatus();
				layer.invalidate();
			}
		}
	}

	/**
	 * Applies the scale ratios, the absolute rotation and a size-adjusted translation to the user
	 * transform of every layer sharing the key, including the source. Translation is multiplied by
	 * the ratio of reference sizes: source 500, linked 1000 gives ratio 2, so a move of 10 becomes
	 * 20.
	 */
	private void updateUserTransforms(BindLayerData layerData,
			float deltaScaleX, float deltaScaleY, float rotation,
			float deltaTransX, float deltaTransY) {
		String key = TemplateUtils.getBindKey(layerData);
		float layerWH = layerData.getRefSize();
		for (BindFrameData coverData : items) {
			List<BindLayerData> bindLayerDataList = coverData.getLayerList();
			for (BindLayerData bindLayerData : bindLayerDataList) {
				if (key.equals(TemplateUtils.getBindKey(bindLayerData))) {
					float prevTransX = bindLayerData.getUserTransform().getTransX();
					float prevTransY = bindLayerData.getUserTransform().getTransY();
					float prevScaleX = bindLayerData.getUserTransform().getScaleX();
					float prevScaleY = bindLayerData.getUserTransform().getScaleY();
					float bindLayerWH = bindLayerData.getRefSize();
					float resLayerRatio = bindLayerWH / layerWH;
					bindLayerData.getUserTransform().setScaleX(prevScaleX * deltaScaleX);
					bindLayerData.getUserTransform().setScaleY(prevScaleY * deltaScaleY);
					bindLayerData.getUserTransform().setRotation(rotation);
					bindLayerData.getUserTransform().setTransX(prevTransX + deltaTransX * resLayerRatio);
					bindLayerData.getUserTransform().setTransY(prevTransY + deltaTransY * resLayerRatio);
				}
			}
		}
	}

	/**
	 * Mirrors updateUserTransforms on live views: updates each view's touch listener state and
	 * draw matrix using the listener's own scale and translation. Views without a layer tag are
	 * skipped.
	 */
	private void updateViewTransforms(BindLayerData layerData, float deltaScaleX, float deltaScaleY, float rotation, float deltaTransX, float deltaTransY) {
		String key = TemplateUtils.getBindKey(layerData);
		float layerWH = layerData.getRefSize();
		List<View> viewList = viewsByKey.get(key);
		if (viewList != null) {
			for (View view : viewList) {
				LayerStickerView layerView = (LayerStickerView) view;
				BindLayerData bindLayerData = (BindLayerData) layerView.getTag();
				if (bindLayerData == null) {
					continue;
				}
				TransformTouchListener touchListener = ((TransformTouchListener) layerView.getOnTouchListener());
				float prevTransX = touchListener.translation.x;
				float prevTransY = touchListener.translation.y;
				float prevScaleX = touchListener.scaleX;
				float prevScaleY = touchListener.scaleY;
				float bindLayerWH = bindLayerData.getRefSize();
				float resLayerRatio = bindLayerWH / layerWH;
				float newScaleX = prevScaleX * deltaScaleX;
				float newScaleY = prevScaleY * deltaScaleY;
				touchListener.setScale(newScaleX, newScaleY);
				float newTransX = prevTransX + deltaTransX * resLayerRatio;
				float newTransY = prevTransY + resLayerRatio * deltaTransY;
				touchListener.setTranslation(newTransX, newTransY);
				layerView.setDrawScale(newScaleX, newScaleY);
				layerView.setAngle(rotation);
				layerView.setDrawTranslate(newTransX, newTransY);
				layerView.invalidate();
			}
		}
	}

}
