/*
 * Provides the history page fragments of a tabbed pager from a list set by setTabs. getItem
 * returns null when the list is unset or the position is past its end. getCount reads the list
 * directly, so setTabs must run before the pager asks for the count.
 */
package com.solsalor.android.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solsalor.android.fragments.history.HistoryPageFragment;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    private List<HistoryPageFragment> tabs;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTabs(ArrayList<HistoryPageFragment> tabs) {
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        if(tabs!=null && position < tabs.size()) {
            return tabs.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return this.tabs.size();
    }
}
