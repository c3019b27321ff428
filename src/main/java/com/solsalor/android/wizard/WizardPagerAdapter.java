/*
 * Feeds a ViewPager from a caller-supplied list of wizard step fragments, where page position
 * equals list index.
 */
package com.solsalor.android.wizard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WizardPagerAdapter extends FragmentPagerAdapter {

    private List<WizardStepFragment> fragments;

    public WizardPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The list is stored by reference and must be set before the pager reads getCount; later
     * changes to it need notifyDataSetChanged.
     */
    public void setFragments(ArrayList<WizardStepFragment> fragments) {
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
