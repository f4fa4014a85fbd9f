/*
 * Binds sticker entries into a single-type recycler list. Each preview is loaded through a Fresco
 * controller with animation autoplay on, stickers not yet downloaded are dimmed, and a loading
 * view is shown while a sticker downloads.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.StickerBean;

/**
 * 贴纸列表适配器代理
 */
public final class StickerDelegate extends BaseRecyclerAdapter<StickerBean> {

  public StickerDelegate(Context context) {
    super(context);
  }

  @Override
  public final ItemViewType[] createViewTypes() {
    return new ItemViewType[] { new ItemViewType(0, R.layout.bg) };
  }

  @Override
  public final void bindItem(int position, View itemView, int viewType, StickerBean item) {
    bindSticker(itemView, viewType, item);
  }

  private static void bindSticker(View itemView, int viewType, StickerBean data) {
    if (viewType == 0) {
      SimpleDraweeView sdvItem = ViewHolderHelper.get(itemView, R.id.db);

      if (data.isDownloaded()) {
        sdvItem.setAlpha(1f);
      } else {
        // Entries not yet downloaded are drawn at 40% opacity. Downloaded ones are set back to
        // full opacity, which a reused row needs.
        sdvItem.setAlpha(0.4f);
      }

      // A controller is built instead of calling setImageURI so that animated previews start
      // playing once loaded.
      PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(data.getPreview()));
      controller.setAutoPlayAnimations(true);
      sdvItem.setController(controller.build());

      View vLoading = ViewHolderHelper.get(itemView, R.id.ev);
      if (data.isDownloading()) {
        vLoading.setVisibility(View.VISIBLE);
      } else {
        // Hidden explicitly because a recycled row may still show the indicator from an earlier
        // item.
        vLoading.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public final int getItemViewType(int position) {
    return 0;
  }
}
