package com.belribex.template;

import android.content.Context;

/**
 * Supplies a CategoryNavigator with its tab count, one title view per tab and the indicator.
 */
public abstract class NavigatorAdapter {
    public abstract int getCount();

    public abstract TabTitleView getTitleView(Context context, int index);

    public abstract TabIndicator getIndicator(Context context);
}
