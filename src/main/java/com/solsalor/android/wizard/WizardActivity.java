/*
 * Hosts a multi-step wizard in a ViewPager and shows one indicator dot per step. onCreate only
 * looks up the pager; setupWizard then attaches an adapter over the given step fragments and
 * builds the dots. As the page changes, onPageSelected repaints the dots so that only the current
 * step's dot is filled.
 */
package com.solsalor.android.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.solsalor.android.R;

import java.util.ArrayList;

public class WizardActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    public WizardPagerAdapter adapter;
    private ViewPager pager;
    private ArrayList<View> indicators;

    public void setupWizard(ArrayList<WizardStepFragment> fragments) {
        adapter = new WizardPagerAdapter(getSupportFragmentManager());
        adapter.setFragments(fragments);
        adapter.notifyDataSetChanged();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        // Keeps up to three pages on each side of the current one alive, so nearby steps keep
        // their views while swiping.
        pager.setOffscreenPageLimit(3);
        int size = adapter.getCount();

        indicators = new ArrayList<>();
        LinearLayout containerIndicator = findViewById(R.id.containerIndicator);
        for (int i = 0; i < size; i++) {
            View v = getLayoutInflater().inflate(R.layout.item_indicator, null);
            ImageView icon = v.findViewById(R.id.iconIndicator);
            containerIndicator.addView(v);
            if (i == 0) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle));
            }
            // The ImageView is stored rather than the inflated row, which is what lets
            // onPageSelected cast each entry to ImageView.
            indicators.add(i, icon);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = findViewById(R.id.viewpager_wizard);
    }


    @Override
    public void onClick(View v) {

    }

    public void onPageScrollStateChanged(int state) {

    }

    public void onPageScrolled(int position,
                               float positionOffset,
                               int positionOffsetPixels) {

    }

    public void onPageSelected(int position) {
        // indicators stays null until setupWizard runs. With four steps and position 2, dot 2 gets
        // the filled circle and dots 0, 1 and 3 get the unselected one.
        if (indicators != null) {
            for (int i = 0; i < indicators.size(); i++) {
                ImageView icon = (ImageView) indicators.get(i);
                if (i == position) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle));
                } else {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle_unselected));
                }
            }
        }

    }
}
