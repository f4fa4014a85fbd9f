/*
 * Shows local image files, given as plain path strings, as thumbnails in a single-type recycler
 * list. Each path becomes a file URI and is requested through Fresco's image pipeline at a decode
 * size of one third of the screen width, which is measured once in the constructor.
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

/**
 * 本地图片源列表的适配器代理
 */
public final class LocalImageDelegate extends BaseRecyclerAdapter<String> {
  private int screenWidth;

  public LocalImageDelegate(Context context) {
    super(context);
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    screenWidth = display.getWidth();
  }

  @Override
  public final ItemViewType[] createViewTypes() {
    return new ItemViewType[] { new ItemViewType(0, R.layout.bk) };
  }

  @Override
  public final void bindItem(int position, View itemView, int viewType, String data) {
    String path = data;
    bindPath(itemView, viewType, path);
  }

  private void bindPath(View itemView, int viewType, String data) {
    if (viewType == 0) {
      SimpleDraweeView dvItem = ViewHolderHelper.get(itemView, R.id.db);
      ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + data));
      // Decoding at a reduced size bounds the memory used by each tile: on a 1080 px screen each
      // bitmap is requested at about 360 by 360.
      builder.setResizeOptions(new ResizeOptions(screenWidth / 3, screenWidth / 3));
      dvItem.setImageRequest(builder.build());
    }
  }

  @Override
  public final int getItemViewType(int position) {
    return 0;
  }
}
