package com.belribex.template;

/**
 * A tab's title view (a View) that a CategoryNavigator marks selected or not.
 */
public interface TabTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
