/*
 * Adapter for a ViewPager whose pages never change: getItem returns the fragment already held at
 * that position instead of creating one.
 */
package com.oblevel.gifwidget.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages over a fixed set of fragments, each with the title at the same index.
 */
public class FixedFragmentPagerAdapter extends FragmentPagerAdapter {
    private final Fragment[] fragments;
    private final String[] titles;

    public FixedFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titles) {
        super(fm);
        // The arrays are kept, not copied, so later writes to them show through. getCount follows
        // fragments alone, so titles needs at least as many entries or getPageTitle throws.
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
