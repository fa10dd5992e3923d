/*
 * Supplies one PackDetailsFragment per pack to a ViewPager, built from the pack at that index.
 * FragmentStatePagerAdapter may destroy off-screen fragments and recreate them through getItem.
 */
package com.galrivia.ochatbasic.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galrivia.ochatbasic.model.PackModel;

import java.util.List;

public class PackPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * getCount and getItem both read this list, so the page count follows its size.
     */
    private List<PackModel> packs;

    @Override
    public Fragment getItem(int i) {
        return createPackFragment(i);
    }

    public PackPagerAdapter(FragmentManager fm, List<PackModel> packs) {
        super(fm);
        this.packs = packs;
    }

    public PackDetailsFragment createPackFragment(int position) {
        return PackDetailsFragment.newInstance(packs.get(position));
    }

    @Override
    public int getCount() {
        return packs.size();
    }
}
