/*
 * Binds text style entries into a single-type recycler list. Each row shows a preview image from
 * the entry's URI, dimmed to 40% until the style is downloaded, with a loading view shown while it
 * downloads.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.TextStyleBean;

/**
 * 文字样式Adapter代理类
 */

public final class TextStyleDelegate extends BaseRecyclerAdapter<TextStyleBean> {

  public TextStyleDelegate(Context context) {
    super(context);
  }

  @Override
  public final ItemViewType[] createViewTypes() {
    return new ItemViewType[] { new ItemViewType(0, R.layout.bh) };
  }

  @Override
  public final void bindItem(int position, View itemView, int viewType, TextStyleBean item) {
    bindTextStyle(itemView, viewType, item);
  }

  private static void bindTextStyle(View itemView, int viewType, TextStyleBean data) {
    if (viewType == 0) {
      SimpleDraweeView sdvItem = ViewHolderHelper.get(itemView, R.id.db);

      // Alpha is set in both branches because rows are reused between entries with different
      // download states.
      if (data.isDownloaded()) {
        sdvItem.setAlpha(1f);
      } else {
        sdvItem.setAlpha(0.4f);
      }

      // Loaded through setImageURI, so animated previews are not set to auto-play as they are in
      // the sticker list.
      sdvItem.setImageURI(Uri.parse(data.getPreview()));

      View vLoading = ViewHolderHelper.get(itemView, R.id.ev);
      if (data.isDownloading()) {
        vLoading.setVisibility(View.VISIBLE);
      } else {
        vLoading.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public final int getItemViewType(int position) {
    return 0;
  }
}
