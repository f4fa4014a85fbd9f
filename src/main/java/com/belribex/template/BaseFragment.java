package com.belribex.template;

import android.support.v4.app.FragmentManager;

/**
 * Fragment base for lists from the backend: on first show, and when asked through
 * reloadIfNeeded, loads the data while it is missing, or reports an error when offline.
 */
public abstract class BaseFragment extends BaseFragment2 {
    public boolean destroyed;
    public boolean isLeaving;

    /** Whether the data is missing and has to be loaded. */
    protected boolean needLoadData() {
        return false;
    }

    protected void loadData() {
    }

    protected void onLoadError() {
    }

    protected void initData() {
    }

    protected void onRelease() {
    }

    public boolean canLoad() {
        return AppInitializer.isConnected();
    }

    public boolean canLoadData() {
        return canLoad();
    }

    public boolean canRequest() {
        return canLoad();
    }

    public boolean isNetworkConnected() {
        return canLoad();
    }

    public FragmentManager getPageHost() {
        return getChildFragmentManager();
    }

    @Override
    protected void refreshData() {
        reloadIfNeeded();
    }

    public void reloadIfNeeded() {
        if (!needLoadData()) {
            return;
        }
        if (canLoad()) {
            loadData();
        } else {
            onLoadError();
        }
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        isLeaving = true;
        onRelease();
        super.onDestroyView();
    }
}
