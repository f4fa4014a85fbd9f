/*
 * Binds media folders into a single-type recycler list. Each row shows the folder's cover image
 * from a local path, its name shortened to ten characters, and its item count.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.media.MediaDirectory;

/**
 * 媒体文件夹列表适配器代理
 */
public final class MediaDirectoryDelegate extends BaseRecyclerAdapter<MediaDirectory> {
  private Context context;

  public MediaDirectoryDelegate(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public final ItemViewType[] createViewTypes() {
    return new ItemViewType[] { new ItemViewType(0, R.layout.bi) };
  }

  @Override
  public final void bindItem(int position, View itemView, int viewType, MediaDirectory data) {
    MediaDirectory item = data;
    bindDirectory(itemView, viewType, item);
  }

  private static void bindDirectory(View itemView, int viewType, MediaDirectory data) {
    if (viewType == 0) {
      SimpleDraweeView dvCover = ViewHolderHelper.get(itemView, R.id.cv);
      // The cover is requested at full size, with no decode size or rotation options set.
      dvCover.setImageURI(Uri.parse("file://" + data.getCoverPath()));

      TextView tvName = ViewHolderHelper.get(itemView, R.id.ik);
      String name = data.getName();
      // Names longer than 10 characters are cut and marked, e.g. "CameraUploads" becomes
      // "CameraUplo..."; a name of exactly 10 characters is kept whole.
      if (name.length() > 10) {
        name = name.substring(0, 10) + "...";
      }
      tvName.setText(name);

      TextView tvNum = ViewHolderHelper.get(itemView, R.id.i3);
      // The count is the size of the folder's list, shown as a bare number.
      tvNum.setText(String.valueOf(data.getListSize()));
    }
  }

  @Override
  public final int getItemViewType(int position) {
    return 0;
  }
}
