/*
 * Shows two print profiles side by side with the list of parameter changes between them. Both ids
 * come from the intent. If the second id is null, only the first profile is fetched and the diff
 * area shows its empty child; otherwise compareProfiles returns both profiles and their
 * ParamChange list. Tapping a slot records it in selectedPlace, which is kept across recreation,
 * and opens a single-selection search filtered by the first profile's slicer. A logged-in user may
 * also narrow that search to their own profiles. The picked item's label replaces that slot's id,
 * and onRetry reloads.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.adapters.PrintProfileDiffAdapter;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.ParamChange;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrintProfileApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.popup.SelectorPopup;

import java.util.ArrayList;

public class PrintProfileDiffActivity extends ParentActivity {

    /**
     * Set only by showProfiles; profile2 stays null until a second profile has been loaded.
     */
    private Design2 profile1;
    private Design2 profile2;

    /**
     * Start from the intent extras and are later replaced by the label of an item picked in the
     * search.
     */
    private String printProfileId1;
    private String printProfileId2;

    /**
     * The slot a pending pick is for. It is saved in onSaveInstanceState so the choice survives if
     * the activity is recreated while the search is open.
     */
    private Place selectedPlace = null;

    private enum Place {
        PLACE1,
        PLACE2
    }

    private PrintProfileDiffAdapter diffAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 16 and RESULT_OK are handled, and only when their target
        // is PRINT_PROFILE.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                Section.Target target = (Section.Target) data.getSerializableExtra("target");
                if (target == Section.Target.PRINT_PROFILE) {
                    ArrayList<SearchActivity.SelectedItem> selectedItems =
                            (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
                    // Only the first selected item is used, and its label is stored as the profile
                    // id of the slot tapped before the search opened.
                    if (selectedItems != null && selectedItems.size() > 0) {
                        switch (this.selectedPlace) {
                            case PLACE1:
                                printProfileId1 = selectedItems.get(0).label;
                                break;
                            case PLACE2:
                                printProfileId2 = selectedItems.get(0).label;
                                break;
                        }

                        // Reloading with the new ids switches to compareProfiles once both ids are
                        // set.
                        onRetry();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_place", selectedPlace);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores which slot the pending pick belongs to, before any search result is
            // delivered.
            selectedPlace = (Place) savedInstanceState.getSerializable("selected_place");
        }
        addLayout(R.layout.activity_print_profile_diff);

        ImageView backButton = findViewById(R.id.backView);
        backButton.setOnClickListener(view -> finish());

        printProfileId1 = getIntent().getStringExtra("print_profile_id1");
        printProfileId2 = getIntent().getStringExtra("print_profile_id2");

        TextView other1 = findViewById(R.id.other1);
        other1.setOnClickListener(view -> {
            selectedPlace = Place.PLACE1;
            pickPrintProfile();
        });

        TextView other2 = findViewById(R.id.other2);
        other2.setOnClickListener(view -> {
            selectedPlace = Place.PLACE2;
            pickPrintProfile();
        });

        RelativeLayout selectPrintProfileView = findViewById(R.id.selectPrintProfileView);
        selectPrintProfileView.setOnClickListener(view -> {
            // This view picks for the second slot, the same as other2.
            selectedPlace = Place.PLACE2;
            pickPrintProfile();
        });

        ViewFlipper viewFlipper2 = findViewById(R.id.viewFlipper);
        // The diff area starts on child 1, the same child showDiffs uses when there are no changes
        // to list.
        viewFlipper2.setDisplayedChild(1);

        onRetry();
    }

    @Override
    public void onRetry() {
        super.onRetry();

        // With only one id, just that profile is loaded. It is shown with the current profile2,
        // which is null on first load, and null diffs, so the empty view stays. For example, ids
        // "A" and null fetch A; picking B for slot 2 sets printProfileId2, and the next onRetry
        // compares A with B.
        if (printProfileId2 == null) {
            PrintProfileApi api = new PrintProfileApi(this);
            api.fetchPrintProfiles(printProfileId1, null, false, new PrintProfileApi.PrintProfileCallback() {
                @Override
                public void onPrintProfile(Design2 profile) {
                    runOnUiThread(() -> {
                        showProfiles(profile, profile2, null);
                    });
                }

                @Override
                public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                    runOnUiThread(() -> {
                        showErrorView(
                                getString(R.string.unable_to_load_print_profile)
                        );
                    });
                }

                @Override
                public void dismissError() {
                    // dismissError brings back the normal content after an error view.
                    runOnUiThread(() ->  PrintProfileDiffActivity.this.showContent());
                }
            });
        } else {
            PrintProfileApi api = new PrintProfileApi(this);
            // Returns both profiles and their differences in one call, so the two headers and the
            // list are filled together.
            api.compareProfiles(printProfileId1, printProfileId2, new PrintProfileApi.ProfileDiffCallback() {
                @Override
                public void onProfilesCompared(Design2 profile1, Design2 profile2, ArrayList<ParamChange> diffs) {
                    runOnUiThread(() -> {
                        showProfiles(profile1, profile2, diffs);
                    });
                }

                @Override
                public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                    runOnUiThread(() -> {
                        showErrorView(
                                getString(R.string.unable_to_load_print_profile)
                        );
                    });
                }

                @Override
                public void dismissError() {
                    runOnUiThread(() -> PrintProfileDiffActivity.this.showContent());
                }
            });
        }
    }

    public void pickPrintProfile() {
        // A logged-in user chooses between own print profiles and all print profiles of the slicer
        UserProfile userProfile = UserApi.loadSavedUser(this);
        // With no saved user, the choice is skipped and only the slicer-wide search opens.
        if (userProfile != null) {
            SelectorPopup selectorPopup = new SelectorPopup(this, new SelectorPopup.Listener() {
                @Override
                public void onCloudSelected() {
                    launchUserSearch();
                }

                @Override
                public void onExploreSelected() {
                    launchSlicerSearch();
                }
            });

            selectorPopup.showPopup();
        } else {
            launchSlicerSearch();
        }
    }

    /**
     * Opens a search limited to profiles of the first profile's slicer, passing the profile now in
     * the chosen slot as the already selected item. An empty slot passes an empty list.
     */
    public void launchSlicerSearch() {
        Filter2 slicerFilter = new Filter2();
        slicerFilter.type = Filter2.FilterType.SLICER;
        // profile1 must already be loaded, because its slicer key sets the filter.
        slicerFilter.value = profile1.slicer.toSlicerKey();

        ArrayList<Filter2> filters = new ArrayList<>();
        filters.add(slicerFilter);

        ArrayList<SearchActivity.SelectedItem> selectedItems = new ArrayList<>();
        switch (selectedPlace) {
            case PLACE1:
                if (profile1 != null) {
                    // A SelectedItem carries the title, the designId and the profile itself.
                    SearchActivity.SelectedItem printProfile = new SearchActivity.SelectedItem(profile1.title, profile1.designId, profile1);
                    selectedItems.add(printProfile);
                }
                break;
            case PLACE2:
                if (profile2 != null) {
                    SearchActivity.SelectedItem printProfile = new SearchActivity.SelectedItem(profile2.title, profile2.designId, profile2);
                    selectedItems.add(printProfile);
                }
                break;
        }

        SearchActivity.start(this, Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.SINGLE_SELECTION, getString(R.string.print_profiles), selectedItems, filters);
    }


    /**
     * Same as launchSlicerSearch, with a second filter on the saved user's id so only that user's
     * profiles are listed; it is reached only after pickPrintProfile found a saved user.
     */
    public void launchUserSearch() {
        Filter2 slicerFilter = new Filter2();
        slicerFilter.type = Filter2.FilterType.SLICER;
        slicerFilter.value = profile1.slicer.toSlicerKey();

        Filter2 userFilter = new Filter2();
        userFilter.type = Filter2.FilterType.USER_ID;
        userFilter.value = UserApi.loadSavedUser(this).id;

        ArrayList<Filter2> filters = new ArrayList<>();
        filters.add(slicerFilter);
        filters.add(userFilter);

        ArrayList<SearchActivity.SelectedItem> selectedItems = new ArrayList<>();
        switch (selectedPlace) {
            case PLACE1:
                if (profile1 != null) {
                    SearchActivity.SelectedItem printProfile = new SearchActivity.SelectedItem(profile1.title, profile1.designId, profile1);
                    selectedItems.add(printProfile);
                }
                break;
            case PLACE2:
                if (profile2 != null) {
                    SearchActivity.SelectedItem printProfile = new SearchActivity.SelectedItem(profile2.title, profile2.designId, profile2);
                    selectedItems.add(printProfile);
                }
                break;
        }

        SearchActivity.start(this, Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.SINGLE_SELECTION, getString(R.string.print_profiles), selectedItems, filters);
    }

    /**
     * printProfileId2 may be null, which opens the screen with only the first profile loaded.
     */
    public static void start(Activity activity, String printProfileId1, String printProfileId2) {
        Intent intent = new Intent(activity, PrintProfileDiffActivity.class);
        intent.putExtra("print_profile_id1", printProfileId1);
        intent.putExtra("print_profile_id2", printProfileId2);
        activity.startActivity(intent);
    }

    /**
     * Stores both profiles for later searches and fills the header of each non-null one. A null
     * profile leaves its header as it was. Avatar taps open the owner's profile, and title taps
     * open the print profile.
     */
    private void showProfiles(Design2 profile1, Design2 profile2, ArrayList<ParamChange> diffs) {
        this.profile1 = profile1;
        this.profile2 = profile2;

        if (profile1 != null) {
            TextView printProfileView = findViewById(R.id.titleItemView);
            CircularImageView userImageView = findViewById(R.id.userImageViewP);
            TextView userNameView = findViewById(R.id.userNameTextView);

            profile1.user.loadAvatar(getApplicationContext(), userImageView);
            userNameView.setText(profile1.user.nick);

            printProfileView.setText(profile1.title);
            printProfileView.setSelected(true);
            printProfileView.setOnClickListener(view -> PrintProfileActivity.start(this, profile1.designId, PrintProfileActivity.PrintProfilePage.INIT));
            userImageView.setOnClickListener(view -> ProfileActivity.start(this, profile1.user.id));
        }
        if (profile2 != null) {
            ViewFlipper viewFlipper2 = findViewById(R.id.viewFlipperPrintProfile2);
            // Child 1 of the second slot's flipper holds the profile details, so it is shown only
            // once a second profile exists.
            viewFlipper2.setDisplayedChild(1);

            TextView printProfileView = findViewById(R.id.title2ItemView);
            CircularImageView userImageView = findViewById(R.id.userImageView2P);
            TextView userNameView = findViewById(R.id.userName2TextView);

            profile2.user.loadAvatar(getApplicationContext(), userImageView);
            userNameView.setText(profile2.user.nick);

            printProfileView.setText(profile2.title);
            printProfileView.setSelected(true);
            printProfileView.setOnClickListener(view -> PrintProfileActivity.start(this, profile2.designId, PrintProfileActivity.PrintProfilePage.INIT));
            userImageView.setOnClickListener(view -> ProfileActivity.start(this, profile2.user.id));
        }

        showDiffs(diffs);
    }

    /**
     * A new adapter is built on every call. Child 0 shows the list when there is at least one
     * change, and child 1 shows the empty view for null or empty input.
     */
    private void showDiffs(ArrayList<ParamChange> diffs) {
        ViewFlipper viewFlipper = findViewById(R.id.viewFlipper);
        RecyclerView projectList = findViewById(R.id.rv_diffs);
        diffAdapter = new PrintProfileDiffAdapter(this);
        // A staggered grid with one column lays the changes out as a plain vertical list.
        projectList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        projectList.setAdapter(diffAdapter);

        if (diffs != null && diffs.size() > 0) {
            viewFlipper.setDisplayedChild(0);
            diffAdapter.setItems(diffs);
        } else {
            viewFlipper.setDisplayedChild(1);
        }
    }
}
