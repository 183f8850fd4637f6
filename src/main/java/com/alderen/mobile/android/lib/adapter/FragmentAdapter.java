/*
 * Supplies a FragmentPagerAdapter with its pages. The fragment at list index i is page i, and the
 * page count is the list's size. The list is held, not copied, so the caller must keep it stable
 * while the pager shows it.
 */
package com.alderen.mobile.android.lib.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的Fragment Adapter, one page per fragment in list order.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list itself, so a change to it changes what getItem and getCount report.
     */
    private List<Fragment> fragments;

    public FragmentAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment is attached yet for the position.
        // A position outside the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
