/*
 * Lists sections scoped to a printer, a material or a user profile, and shows a matching empty
 * state when nothing is found. One of setPrinter, setMaterial or setProfile records the scope in
 * searchType, and showNoResults switches on it to choose the empty-state texts. showSearchResult
 * treats a missing result, an empty group list or a single text-only group as empty. When a
 * profile's file list belongs to the signed-in user, it also fetches cloud usage and inflates a
 * storage header. resultsShown records whether real results or the empty state were last shown.
 */
package com.solsalor.android.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solsalor.android.R;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.StorageUsage;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.model.section.SectionGroup;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.FolderApi;
import com.solsalor.android.network.api.UserApi;

public class SearchListFragment extends SearchFragment2 {
    /**
     * Set only by the three setters below; showNoResults branches on it.
     */
    private SearchType searchType;
    private Publication2 printer;
    private UserProfile profile;
    /**
     * Becomes false whenever the empty state is shown and true again on each call to
     * showSearchResult.
     */
    public boolean resultsShown = true;

    /**
     * Used for the signed-in user's own profile, or when no profile is set; only this variant
     * shows the arrow. Targets other than the three below leave the no_media texts unchanged.
     */
    private void showDefaultEmptyState() {
        final TextView titleView = rootView.findViewById(R.id.noMediaTitleView);
        final TextView subtitleView = rootView.findViewById(R.id.noMediaSubtitleView);
        final ImageView arrowView = rootView.findViewById(R.id.noMediaArrowView);
        arrowView.setVisibility(View.VISIBLE);

        switch (result.target) {
            case PRINT_PROFILE:
                titleView.setText(getString(R.string.your_print_profiles));
                subtitleView.setText(getString(R.string.share_your_print_profiles_with_the_community));
                break;
            case PRINTABLE_ITEM:
                titleView.setText(getString(R.string.your_3d_models));
                subtitleView.setText(getString(R.string.share_your_creatins_with_the_community));
                break;
            case FILE:
                titleView.setText(getString(R.string.solsalor_cloud));
                subtitleView.setText(getString(R.string.store_your_stl_s_and_gcode_s_in_solsalor_cloud));
                break;
        }
    }

    private void showPrinterEmptyState() {
        final TextView titleView = rootView.findViewById(R.id.noMediaTitleView);
        final TextView subtitleView = rootView.findViewById(R.id.noMediaSubtitleView);
        final ImageView arrowView = rootView.findViewById(R.id.noMediaArrowView);
        arrowView.setVisibility(View.GONE);

        switch (result.target) {
            case PRINT_PROFILE:
                titleView.setText(getString(R.string.printer_print_profiles));
                subtitleView.setText(getString(R.string.there_aren_t_print_profiles_for_this_printer));
                break;
            case PRINTABLE_ITEM:
                // The printer's title is put into both strings, so printer must have been set
                // through setPrinter.
                titleView.setText(String.format(getString(R.string._s_accessories), printer.title));
                subtitleView.setText(String.format(getString(R.string.there_aren_t_accessories_for__s), printer.title));
                break;
        }
    }

    private void showMaterialEmptyState() {
        final TextView titleView = rootView.findViewById(R.id.noMediaTitleView);
        final TextView subtitleView = rootView.findViewById(R.id.noMediaSubtitleView);
        final ImageView arrowView = rootView.findViewById(R.id.noMediaArrowView);
        arrowView.setVisibility(View.GONE);

        // Only print profiles have material-specific texts; other targets keep the layout's
        // defaults.
        switch (result.target) {
            case PRINT_PROFILE:
                titleView.setText(getString(R.string.material_print_profiles));
                subtitleView.setText(getString(R.string.there_aren_t_print_profiles_for_this_material));
                break;
        }
    }

    private void showProfileEmptyState() {
        final TextView titleView = rootView.findViewById(R.id.noMediaTitleView);
        final TextView subtitleView = rootView.findViewById(R.id.noMediaSubtitleView);
        final ImageView arrowView = rootView.findViewById(R.id.noMediaArrowView);
        arrowView.setVisibility(View.GONE);

        switch (result.target) {
            case PRINT_PROFILE:
                // Each string is formatted with the viewed user's nick, taken from the profile
                // passed to setProfile.
                titleView.setText(String.format(getString(R.string._s_print_profiles), profile.nick));
                subtitleView.setText(String.format(getString(R.string.s_dont_have_print_profiles), profile.nick));
                break;
            case PRINTABLE_ITEM:
                titleView.setText(String.format(getString(R.string.s_3d_models), profile.nick));
                subtitleView.setText(String.format(getString(R.string.s_dont_have_public_3d_models), profile.nick));
                break;
            case FILE:
                titleView.setText(String.format(getString(R.string._s_files), profile.nick));
                subtitleView.setText(String.format(getString(R.string.s_dont_have_public_files), profile.nick));
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_search_inctrusted);

        // Both flags are set before reload so the first load already uses them.
        setRefreshPending(false);
        setWhiteTheme(false);

        reload();
        return rootView;
    }

    private void loadStorageUsage() {
        new FolderApi(getActivity()).fetchCloudUsage(new FolderApi.UsageCallback() {
            @Override
            public void onUsage(final StorageUsage usage) {
                final Activity activity = getActivity();

                if (activity != null)
                    activity.runOnUiThread(() -> {
                        final LinearLayout headerView = rootView.findViewById(R.id.header);
                        // Clearing the header first keeps repeated loads from stacking several
                        // usage views.
                        headerView.removeAllViewsInLayout();
                        final LayoutInflater inflater = (LayoutInflater) activity.
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View usageView = inflater.inflate(R.layout.cloud_storage_usage, null);

                        headerView.addView(usageView);

                        // Usage is given in hundredths of a percent
                        final TextView percentView = usageView.findViewById(R.id.percentView);
                        final ProgressBar percentProgress = usageView.findViewById(R.id.percentProgress);
                        // With usage 8734, the text shows 87% and the bar is set to 87 after
                        // integer division.
                        percentView.setText(String.format("%d%%", usage.usage / 100));
                        percentProgress.setProgress(usage.usage / 100);
                        // Above 8500, that is beyond 85%, the bar turns red; the black multiplier
                        // zeroes the original colour and the red is added in its place. Exactly
                        // 8500 stays uncoloured.
                        if (usage.usage > 8500)
                            percentProgress.getProgressDrawable().setColorFilter(
                                    new LightingColorFilter(Color.BLACK, activity.getResources().getColor(R.color.colorRed))
                            );

                        headerView.setVisibility(View.VISIBLE);

                        final RelativeLayout goPremiumView = usageView.findViewById(R.id.goPremiumView);
                        final TextView storageTextView = usageView.findViewById(R.id.storageTextView);
                        storageTextView.setText(String.format(activity.getString(R.string.get_up_to_s_of_storage),
                                ConfigApi.loadConfig(activity).formatMaxStorage(true)));
                        final UserProfile profile = UserApi.loadSavedUser(activity);

                        // Subscribers do not see the upgrade panel; for everyone else the click
                        // listener below opens the premium screen.
                        if (profile != null && profile.hasActiveSubscription(activity))
                            goPremiumView.setVisibility(View.GONE);

                        goPremiumView.setOnClickListener(v -> PremiumActivity.startPremium(activity));
                    });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
            }

            @Override
            public void dismissError() {
            }
        });
    }

    @Override
    public void showSearchResult(Section result) {
        // Storage usage is loaded only for a file list on a profile whose id equals the saved
        // user's id, i.e. one's own cloud files.
        if (searchType == SearchType.PROFILE && result != null && result.target == Section.Target.FILE) {
            final UserProfile profile = UserApi.loadSavedUser(getActivity());

            if (profile != null && this.profile != null && this.profile.id.equals(profile.id))
                loadStorageUsage();
        }

        resultsShown = true;
        this.result = result;

        // A null result, null or empty groups, or exactly one group drawn as TEXT count as no
        // results; two groups are always passed on, even if both are text.
        if (result == null || result.groups == null || result.groups.size() <= 0) {
            showNoResults();
        } else if (result.groups.size() == 1 && result.groups.get(0).drawMode == SectionGroup.DrawMode.TEXT)
            showNoResults();
        else
            super.showSearchResult(result);
    }

    public void setPrinter(Publication2 printer) {
        searchType = SearchType.MODEL_PRINTER;
        this.printer = printer;
    }

    /**
     * Only the scope is recorded: the material empty state needs no material data.
     */
    public void setMaterial(Filament material) {
        searchType = SearchType.MATERIAL;
    }

    public void setProfile(UserProfile profile) {
        searchType = SearchType.PROFILE;
        this.profile = profile;
    }

    @Override
    public void showNoResults() {
        resultsShown = false;
        showNoData(R.layout.no_media);

        // SearchType values other than these three leave the no_media layout's texts as they are.
        switch (searchType) {
            case MODEL_PRINTER:
                showPrinterEmptyState();
                break;
            case MATERIAL:
                showMaterialEmptyState();
                break;
            case PROFILE:
                final UserProfile user = UserApi.loadSavedUser(getActivity());

                // A set profile that is not the saved user's (or any profile when nobody is saved)
                // gets the third-person texts; otherwise the owner's default texts appear.
                if (profile != null && (user == null || !user.id.equals(profile.id)))
                    showProfileEmptyState();
                else
                    showDefaultEmptyState();
                break;
        }
    }

    public enum SearchType {
        PROFILE,
        PRINT_PROFILE,
        PRINTABLE_ITEM,
        MODEL_PRINTER,
        MATERIAL
    }
}
