/*
 * Runs a three-step wizard (basic info, attachments, privacy) that builds one shared Design2 print
 * profile and then sends it to the server. The Next button first asks the current step's
 * ParentFragment whether it is available, then either pushes the next step or, on the privacy
 * step, sends the profile. An update is sent when the profile already has a designId, and an
 * upload when it does not. While a request runs, a progress popup is shown and back navigation and
 * the Next button are locked. A failure unlocks them, and a saved profile posts an event on
 * EventBus and closes the screen.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Design2;
import com.solsalor.android.helpers.ModelHolder;
import com.solsalor.android.helpers.PrinterWrapper;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrintProfileApi;
import com.solsalor.android.printprofile.PrintProfileAttachmentsFragment;
import com.solsalor.android.printprofile.PrintProfileBasicInfoFragment;
import com.solsalor.android.printprofile.PrintProfilePrivacyFragment;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PrintProfileCreateActivity extends ParentActivity {

    /**
     * Picked in onCreate, and EDIT only when the intent carries a "print_profile" extra; it sets
     * the toolbar title and which event onPrintProfileSaved posts.
     */
    public enum Mode {
        CREATE,
        EDIT
    }

    public Mode mode = Mode.CREATE;

    /**
     * Non-null only while a loading popup opened by showProgress is on screen; showFailure and
     * showSuccess dismiss it and set it back to null.
     */
    private MessagePopup progressPopup = null;
    /**
     * Read from the "file_holders" extra in onCreate, so it stays null when the screen is opened
     * through start or startWithPrintProfile.
     */
    public ArrayList<FilePicker.FileItem> fileHolders = null;

    /**
     * In CREATE mode setMode replaces it with a new empty Design2; in EDIT mode it is the profile
     * deserialized from the intent. Its designId decides between update and upload.
     */
    public Design2 printProfile = null;
    /**
     * Set to false by showProgress; navigateBack returns without doing anything while it is false.
     */
    public boolean navigationEnabled = true;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PrintProfileCreateActivity.class));
    }

    /**
     * The list travels as a Serializable extra, so every FileItem in it must be serializable for
     * the intent to be written.
     */
    public static void startWithFileHolders(Activity activity, ArrayList<FilePicker.FileItem> holders) {
        Intent intent = new Intent(activity, PrintProfileCreateActivity.class);
        intent.putExtra("file_holders", holders);
        activity.startActivity(intent);
    }

    /**
     * Called from the upload progress listener, which may run off the main thread, so the popup is
     * only touched inside runOnUiThread; progress that arrives after the popup is gone is dropped.
     */
    public void updateProgress(final int progress) {
        runOnUiThread(() -> {
            if (progressPopup != null) {
                progressPopup.setProgress(progress);
            }
        });
    }

    /**
     * Unlocks back navigation and the Next button so the user can press Next on the last step
     * again and retry the request.
     */
    public void showFailure(String errorMessage) {
        if (progressPopup != null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        navigationEnabled = true;
        findViewById(R.id.buttonNext).setEnabled(true);
        MessagePopup messagePopup = new MessagePopup(this);
        messagePopup.showError(errorMessage);
    }

    /**
     * Unlike showFailure, this re-enables navigation but leaves the Next button disabled.
     */
    public void showSuccess(String errorMessage) {
        if (progressPopup != null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        navigationEnabled = true;
        MessagePopup messagePopup = new MessagePopup(this);
        messagePopup.showSuccess(errorMessage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the step currently shown, so a result for an activity started
        // from a step reaches that step.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the wizard by way of navigateBack instead of closing the screen at
        // once.
        navigateBack();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.buttonNext:
                // If the current step reports that it is not available, Next does nothing, so the
                // user cannot leave a step that is not ready.
                if (((ParentFragment) currentFragment()).isAvailable()) {
                    // True only when the privacy step is already shown; on earlier steps the next
                    // step is pushed and nothing is sent.
                    boolean stopped = showNextFragment();
                    if (stopped) {
                        // A designId means the profile already exists on the server, which is the
                        // case in EDIT mode, so it is updated; a new profile has none and is
                        // uploaded.
                        if (printProfile.designId != null) {
                            savePrintProfile();
                        } else {
                            uploadPrintProfile();
                        }
                    }
                }
                break;
            case R.id.backView:
                navigateBack();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.acrivity_print_profile_create);

        findViewById(R.id.buttonNext).setOnClickListener(this);
        ((ImageView) findViewById(R.id.backView)).setOnClickListener(this);

        // A present extra means an existing profile is being edited; setMode(…, true) also adds
        // the first step.
        printProfile = (Design2) getIntent().getSerializableExtra("print_profile");
        if (printProfile != null) {
            setMode(Mode.EDIT, true);
        } else {
            setMode(Mode.CREATE, true);
        }

        fileHolders = (ArrayList<FilePicker.FileItem>) getIntent().getSerializableExtra("file_holders");

    }

    public void uploadPrintProfile() {
        // With update false, showProgress always opens a new popup and locks navigation before the
        // request starts.
        showProgress(getString(R.string.uploading_print_profile), false);

        PrintProfileApi api = new PrintProfileApi(this);
        // The upload sends extras but no designId; savePrintProfile sends the designId and no
        // extras.
        api.uploadPrintProfile(
                printProfile.title,
                printProfile.description,
                printProfile.privacy,
                printProfile.attachments,
                printProfile.materialType,
                printProfile.quality,
                printProfile.extras,
                new PrintProfileApi.PrintProfileCallback() {
                    @Override
                    public void onPrintProfile(Design2 printProfile) {
                        // The API callbacks may run off the main thread, so each UI change is
                        // posted back to it.
                        runOnUiThread(() -> {
                            onPrintProfileSaved(printProfile);
                        });
                    }

                    @Override
                    public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                        runOnUiThread(() -> {
                            showFailure(getString(R.string.unable_to_create_print_profile));
                        });
                    }

                    @Override
                    public void dismissError() {
                        // dismissError is answered with the "uploaded" success popup, which
                        // unlocks navigation.
                        runOnUiThread(() -> {
                            showSuccess(getString(R.string.print_profile_uploaded));
                        });
                    }
                }, new ApiClient.ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        updateProgress(progress);
                    }
                });
    }

    public void savePrintProfile() {
        showProgress(getString(R.string.saving_print_profile_), false);

        PrintProfileApi api = new PrintProfileApi(this);
        // Sends the same fields as the upload plus the existing designId, so the server changes
        // that profile in place.
        api.updatePrintProfile(
                printProfile.designId,
                printProfile.title,
                printProfile.description,
                printProfile.privacy,
                printProfile.attachments,
                printProfile.materialType,
                printProfile.quality,
                new PrintProfileApi.PrintProfileCallback() {
                    @Override
                    public void onPrintProfile(Design2 printProfile) {
                        runOnUiThread(() -> {
                            onPrintProfileSaved(printProfile);
                        });
                    }

                    @Override
                    public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                        runOnUiThread(() -> {
                            showFailure(getString(R.string.unable_to_save_print_profile_changes));
                        });
                    }

                    @Override
                    public void dismissError() {
                        runOnUiThread(() -> {
                            showSuccess(getString(R.string.print_profile_edited));
                        });
                    }
                });
    }

    // Returns true once the last step is already shown
    public boolean showNextFragment() {
        // Steps follow a fixed chain: no fragment gives basic info, basic info gives attachments,
        // attachments gives privacy, and privacy returns true. Any other fragment type adds
        // nothing and returns false.
        Fragment currentFragment = currentFragment();

        ParentFragment newInstance = null;

        if (currentFragment == null) {
            newInstance = new PrintProfileBasicInfoFragment();
        } else if (currentFragment instanceof PrintProfileBasicInfoFragment) {
            newInstance = new PrintProfileAttachmentsFragment();
        } else if (currentFragment instanceof PrintProfileAttachmentsFragment) {
            newInstance = new PrintProfilePrivacyFragment();
        } else if (currentFragment instanceof PrintProfilePrivacyFragment) {
            return true;
        }

        if (newInstance != null) {
            // The fragment's class name is used as its tag.
            addFragment(newInstance, newInstance.getClass().getName());
        }

        return false;
    }

    /**
     * Passing a profile here makes onCreate open the screen in EDIT mode.
     */
    public static void startWithPrintProfile(Activity activity, Design2 printProfile) {
        Intent intent = new Intent(activity, PrintProfileCreateActivity.class);
        intent.putExtra("print_profile", printProfile);
        activity.startActivity(intent);
    }

    private void navigateBack() {
        if (!navigationEnabled) {
            return;
        }

        // With a single back-stack entry, back closes the screen instead of popping it; with more
        // entries, the top one is popped at once so the previous step shows.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * CREATE throws away any current printProfile for a new Design2, while EDIT keeps the one from
     * the intent. With loadFragment true, showNextFragment adds the first step when none is shown
     * yet.
     */
    public void setMode(Mode mode, boolean loadFragment) {

        TextView titleText = findViewById(R.id.titleToolBar);

        this.mode = mode;

        switch (mode) {
            case CREATE:
                printProfile = new Design2();
                titleText.setText(getString(R.string.add_print_profile));
                showContent();
                if (loadFragment) {
                    showNextFragment();
                }
                break;
            case EDIT:
                titleText.setText(getString(R.string.edit_print_profile));
                showContent();
                if (loadFragment) {
                    showNextFragment();
                }
                break;
        }
    }

    public void onPrintProfileSaved(Design2 printProfile) {
        // CREATE posts a ModelHolder and opens the new profile's page using the designId returned
        // by the server; EDIT posts a PrinterWrapper with the updated profile. Both cases then
        // close the wizard.
        switch (this.mode) {
            case CREATE:
                EventBus.getDefault().post(new ModelHolder(printProfile));
                PrintProfileActivity.start(this, printProfile.designId, PrintProfileActivity.PrintProfilePage.INIT);
                break;
            case EDIT:
                EventBus.getDefault().post(new PrinterWrapper(printProfile));
                break;
        }
        finish();
    }

    // Updates the open popup only when asked to, otherwise opens a new one and locks navigation
    public void showProgress(String message, boolean update) {
        if (progressPopup != null && update) {
            progressPopup.setMessage(message);
        } else {
            // The lock stays until showFailure (navigation and Next) or showSuccess (navigation
            // only) runs, or the screen finishes.
            navigationEnabled = false;
            findViewById(R.id.buttonNext).setEnabled(false);
            progressPopup = new MessagePopup(this);
            progressPopup.showLoading(message);
            progressPopup.disableTouch();
        }
    }
}
