/*
 * Shows chosen media files as thumbnails in a single-type recycler list and reports taps on each
 * row's delete control to a listener supplied by the caller. Thumbnails are decoded at a quarter
 * of the screen width from a file URI built from the media path. The listener field is read when
 * the click happens, so it can be set or replaced after the rows are bound.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.media.MediaInfo;

/**
 * 媒体浏览适配器代理
 */
public final class MediaClickDelegate extends BaseRecyclerAdapter<MediaInfo> {
  /**
   * May stay null, in which case clicks on the delete control are ignored.
   */
  public OnMediaClickListener listener;
  private Context context;
  private int screenWidth;

  public MediaClickDelegate(Context context) {
    super(context);
    this.context = context;
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    screenWidth = display.getWidth();
  }

  @Override
  public final ItemViewType[] createViewTypes() {
    return new ItemViewType[] { new ItemViewType(0, R.layout.bl) };
  }

  @Override
  public final void bindItem(int position, View itemView, int viewType, MediaInfo data) {
    MediaInfo item = data;
    bindMedia(itemView, viewType, item);
  }

  private void bindMedia(View itemView, int viewType, final MediaInfo data) {
    if (viewType == 0) {
      SimpleDraweeView dvItem = ViewHolderHelper.get(itemView, R.id.dq);
      ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + data.getPath()));
      // A quarter of the width, e.g. a 1080 px screen gives a 270 by 270 decode size.
      builder.setResizeOptions(new ResizeOptions(screenWidth / 4, screenWidth / 4));
      // The postprocessor turns the pixels by the EXIF orientation; Fresco must not turn them again.
      builder.setRotationOptions(RotationOptions.disableRotation());
      builder.setPostprocessor(new ExifRotationProcessor(data.getPath()));
      dvItem.setImageRequest(builder.build());

      View vDelete = ViewHolderHelper.get(itemView, R.id.cw);
      // A new click listener is set on every bind, replacing the one from the row's previous item,
      // so a recycled row reports the MediaInfo it currently shows.
      vDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          if (listener != null) {
            listener.onMediaClick(data);
          }
        }
      });
    }
  }


  @Override
  public final int getItemViewType(int position) {
    return 0;
  }

  /**
   * Called with the MediaInfo captured when the row was last bound.
   */
  public interface OnMediaClickListener {
    /**
     * 当单击媒体文件的事件回调方法
     *
     * @param media 点击的媒体文件
     */
    void onMediaClick(MediaInfo media);
  }
}
