package com.belribex.template;

import android.support.v7.widget.RecyclerView;

/**
 * BaseFragment for a scrolling list: preloadVisibleItems runs whenever the list comes to rest.
 */
public abstract class BaseListFragment extends BaseFragment {
    protected final RecyclerView.OnScrollListener preloadScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                preloadVisibleItems(true, false);
            }
        }
    };

    protected void preloadVisibleItems(boolean normal, boolean big) {
    }
}
