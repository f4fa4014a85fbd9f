/*
 * Binds filter category entries into a single-type recycler list. Each label is sized to a third
 * of the screen width, which is measured once at construction, and is drawn white when its
 * position equals the public selectedPosition field. Callers change selectedPosition and must
 * re-bind the rows themselves, because nothing here triggers a refresh.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.FilterCategoryBean;

/**
 * 滤镜类别适配器代理
 */
public final class FilterCategoryDelegate extends BaseRecyclerAdapter<FilterCategoryBean> {
  /**
   * Position shown as selected, starting at the first item. Changing it has no visible effect
   * until the affected rows are bound again.
   */
  public int selectedPosition = 0;
  private int screenWidth;

  public FilterCategoryDelegate(Context context) {
    super(context);
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    screenWidth = display.getWidth();
  }

  @Override
  public final ItemViewType[] createViewTypes() {
    return new ItemViewType[] { new ItemViewType(0, R.layout.bf) };
  }

  @Override
  public final void bindItem(int position, View itemView, int viewType, FilterCategoryBean category) {
    bindCategory(position, itemView, category);
  }

  private void bindCategory(int position, View itemView, FilterCategoryBean data) {
    TextView tvName = ViewHolderHelper.get(itemView, R.id.ik);
    // Each label gets a third of the display width, e.g. a 1080 px wide screen gives 360 px per
    // label.
    tvName.getLayoutParams().width = screenWidth / 3;
    tvName.setText(data.getCategoryName());
    if (selectedPosition == position) {
      tvName.setTextColor(Color.WHITE);
    } else {
      // Every row that is not selected is reset to this color, which matters when a row is reused
      // after showing the selected item.
      tvName.setTextColor(0xFF68658B);
    }
  }

  @Override
  public final int getItemViewType(int position) {
    return 0;
  }
}
