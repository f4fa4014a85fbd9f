/*
 * Binds filter entries into a single-type recycler list. Each row shows the filter name, a preview
 * image and a loading view, with a rounded highlight behind the entry whose id equals
 * selectedFilterId. The entry whose name matches the localized string cached by getNoneName shows
 * a bundled drawable instead of a remote preview and never shows loading. Selection is held in
 * public fields that callers update before re-binding.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.custom.CustomDraweeView;
import com.belribex.templateandroid.entity.FilterBean;

/**
 * 滤镜列表适配器代理
 */
public final class FilterItemDelegate extends BaseRecyclerAdapter<FilterBean> {
  /**
   * Selection is matched by filter id rather than by position, and the initial value marks the
   * entry whose id is "origin".
   */
  public String selectedFilterId = "origin";
  public int selectedPosition = 0;
  private Context context;
  /**
   * Localized name, filled lazily by getNoneName on the first bind.
   */
  private String noneName;

  public FilterItemDelegate(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public final ItemViewType[] createViewTypes() {
    return new ItemViewType[] { new ItemViewType(0, R.layout.be) };
  }

  @Override
  public final void bindItem(int position, View itemView, int viewType, FilterBean filter) {
    bindFilter(itemView, viewType, filter);
  }

  private void bindFilter(View itemView, int viewType, FilterBean data) {
    if (viewType == 0) {
      TextView tvName = ViewHolderHelper.get(itemView, R.id.ik);
      CustomDraweeView dvItem = ViewHolderHelper.get(itemView, R.id.db);
      View vLoading = ViewHolderHelper.get(itemView, R.id.ev);

      String filterName = data.getFilterName();
      tvName.setText(data.getFilterName());
      View view = ViewHolderHelper.get(itemView, R.id.jo);
      if (selectedFilterId.equals(data.getFilterId())) {
        // The highlight background is rebuilt on every bind with a 28 dp corner radius, converted
        // to pixels for the current device.
        RecyclerDecorationBuilder.Builder builder = RecyclerDecorationBuilder.builder().solidColor(0x667052FF);
        builder.cornerRadius = DensityUtils.dp2px(context, 28.0F);
        builder.applyTo(view);
        view.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is
        // selected.
        view.setVisibility(View.INVISIBLE);
      }

      // 名称与本地化的“无”一致时显示内置图标
      if (getNoneName().equals(filterName)) {
        dvItem.setDownloaded(true);
        dvItem.setActualImageResource(R.drawable.ek);
        vLoading.setVisibility(View.INVISIBLE);
      } else {
        // The download state is handed to the view together with the preview URI parsed from the
        // entry's string.
        dvItem.setDownloaded(data.isDownloaded());
        dvItem.setImageURI(Uri.parse(data.getPreview()));
        if (data.isDownloading()) {
          vLoading.setVisibility(View.VISIBLE);
        } else {
          // Hidden explicitly because a recycled row may still show the indicator from an earlier
          // entry.
          vLoading.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  /**
   * Reads the string resource once and returns the cached value on later calls. It relies on the
   * context kept at construction.
   */
  private String getNoneName() {
    if (noneName == null) {
      noneName = context.getString(R.string.bz);
    }
    return noneName;
  }

  @Override
  public final int getItemViewType(int position) {
    return 0;
  }
}
