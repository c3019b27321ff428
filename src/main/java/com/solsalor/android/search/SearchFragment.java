/*
 * Renders a search result header and lets the user suggest a missing material or printer model by
 * email. showSearchResult fills the title and subtitle and hides the search box, shows the back
 * and add buttons only while refreshPending is set, then hands the result to SearchFragment2 to
 * draw. A click on the add button goes through onClick to suggestNewItem, which picks the email
 * texts from the current query's target. When hosted by MainActivity, scrolling the results hides
 * or restores that activity's bottom navigation.
 */
package com.solsalor.android.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solsalor.android.R;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.section.Section;

public class SearchFragment extends SearchFragment2 {

    // Hides the bottom navigation while scrolling down and restores it while scrolling up
    private void setupScrollHiding() {
        AHBottomNavigation bottomNavigation = getActivity().findViewById(R.id.bottom_navigation);

        NestedScrollView scrollViewSearch = rootView.findViewById(R.id.nestedScrollSearch);
        scrollViewSearch.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The sign of the vertical delta picks the action: oldScrollY 120 and scrollY 150 give
            // +30 and hide the bar, while a delta of zero (a horizontal-only change) leaves it as
            // it is.
            if (scrollY - oldScrollY > 0)
                bottomNavigation.hideBottomNavigation(true);
            else if (scrollY - oldScrollY < 0)
                bottomNavigation.restoreBottomNavigation(true);
        });
    }

    @Override
    public void showSearchResult(Section result) {
        // The result is stored before the views are touched so the base class and later clicks see
        // the same section.
        this.result = result;

        final TextView titleView = rootView.findViewById(R.id.titleSearchView);
        final TextView subtitleView = rootView.findViewById(R.id.subtitleSearchView);
        final SearchView searchView = rootView.findViewById(R.id.searchView);
        final ImageView backView = rootView.findViewById(R.id.backView);
        // The back button only makes sense while refreshPending is set, so it is hidden otherwise.
        backView.setVisibility(refreshPending ? View.VISIBLE : View.GONE);
        searchView.setVisibility(View.GONE);

        titleView.setText(result.title);

        if (result.subtitle != null) {
            subtitleView.setText(result.subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else
            subtitleView.setVisibility(View.GONE);

        final ImageView addView = rootView.findViewById(R.id.addView);
        // The add button appears only when refreshPending is set and the result lists materials or
        // printer models, the two targets suggestNewItem can handle.
        if (refreshPending &&
                (result.target == Section.Target.MATERIAL || result.target == Section.Target.MODEL_PRINTER)) {
            addView.setVisibility(View.VISIBLE);
            addView.setOnClickListener(this);
        } else
            addView.setVisibility(View.GONE);

        // The header is set up first and the base class draws the section content afterwards.
        super.showSearchResult(result);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // super.onClick runs first so the base class still handles its own views; only the add
        // button is handled here.
        switch (v.getId()) {
            case R.id.addView:
                suggestNewItem();
                break;
        }
    }

    private void suggestNewItem() {
        // Without a query there is no target to choose the email texts from, so the click is
        // ignored.
        if (query == null)
            return;

        // Targets other than MATERIAL and MODEL_PRINTER send nothing.
        switch (query.target) {
            case MATERIAL:
                TextLinkUtils.sendEmail(getActivity(), getString(R.string.new_material),
                        getString(R.string.please_add_this_material_to_solsalor), "suggestion@company.example");
                break;
            case MODEL_PRINTER:
                TextLinkUtils.sendEmail(getActivity(), getString(R.string.new_model_printer),
                        getString(R.string.please_add_this_model_printer_to_solsalor), "suggestion@company.example");
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must exist before inflateContent, bindBackButton and reload use rootView.
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_search);

        bindBackButton();
        reload();

        // setupScrollHiding looks up the bottom navigation in the host activity, so it is only
        // wired up when the host is MainActivity.
        if (getActivity() instanceof MainActivity)
            setupScrollHiding();

        return rootView;
    }
}
