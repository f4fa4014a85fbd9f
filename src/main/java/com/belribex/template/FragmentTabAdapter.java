/*
 * Serves pages straight from the caller's list; count and positions follow it, and a fragment the
 * manager already holds for a position is reused instead of calling getItem again.
 */
package com.belribex.template;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager over a list of fragments.
 */
public class FragmentTabAdapter extends FragmentPagerAdapter {
    private final List<? extends Fragment> fragments;

    public FragmentTabAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
