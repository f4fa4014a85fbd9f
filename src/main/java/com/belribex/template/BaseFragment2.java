/*
 * Maps the framework's three-argument onCreateView to a two-argument hook, caches the arguments in
 * onCreate, and calls initListeners once the view exists. refreshData runs at most once per
 * instance, the first time the fragment is both resumed and not hidden. Either onResume or
 * onHiddenChanged can start that run, whichever first sees both conditions.
 */
package com.belribex.template;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment base: a two-argument onCreateView, the arguments kept in a field, and refreshData run
 * once when the fragment is first shown.
 */
public abstract class BaseFragment2 extends BaseFragment3 {
    /**
     * This field and mArguments hold the same bundle, both set in onCreate.
     */
    protected Bundle arguments;
    protected Bundle mArguments;
    /**
     * Set once and never cleared, so a later hide and show, or another resume, does not call
     * refreshData again.
     */
    private boolean firstShown;

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    protected void initViews(View view) {
    }

    protected void initListeners() {
    }

    /** Runs once, the first time the fragment is resumed while visible. */
    protected void refreshData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        mArguments = arguments;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment added hidden is resumed but not visible, so its first refresh waits for
        // onHiddenChanged(false).
        if (!isHidden()) {
            showFirstTime();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a fragment that is not yet resumed does nothing here; onResume covers that case.
        if (!hidden && isResumed()) {
            showFirstTime();
        }
    }

    private void showFirstTime() {
        if (!firstShown) {
            firstShown = true;
            refreshData();
        }
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public Context getAppContext() {
        return getContext().getApplicationContext();
    }

    public FragmentManager getChildManager() {
        return getChildFragmentManager();
    }

    public void showMessage(int resId) {
        showToast(resId);
    }

    public void showMessage(String s) {
        showToast(s);
    }

    public void closeFragment() {
        hideFragment(this);
    }

    /** Shows a child fragment that was added hidden or hidden later. */
    public void showFragment(Fragment fragment) {
        if (fragment.isAdded() && fragment.isHidden()) {
            getChildFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
        }
    }
}
