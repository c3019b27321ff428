/*
 * Runs a step-by-step form that fills a Thing, then creates it or saves it on the server, then
 * uploads its pending media files one at a time. onCreate picks CREATE or EDIT mode depending on
 * whether a Thing came in the intent. showNextStep pushes the step fragments in a fixed order as
 * the next button is pressed. When the last step is current, onNextClicked sends the item through
 * createModel or saveModel; a success leads into uploadMedia, which calls itself until no media is
 * pending, after which finishWithResult posts an EventBus event and closes the screen.
 * showProgress, showFailure and showSuccess share the progress popup and the backEnabled flag, so
 * back navigation and the next button stay locked while a request runs.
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
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.printable.create.PrintableAlertFragment;
import com.solsalor.android.printable.create.PrintableBasicInfoFragment;
import com.solsalor.android.printable.create.PrintableCategoryFragment;
import com.solsalor.android.printable.create.PrintableItemCreateExtraInfoFragment;
import com.solsalor.android.helpers.PrintProfileHolder;
import com.solsalor.android.helpers.SettingsHolder;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Thing;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrintableItemApi;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

/**
 * Use this for create and edit 3d Model
 */
public class PrintableItemCreateActivity extends ParentActivity {

    /**
     * The item being built or edited. createModel and saveModel send its fields, and whether it
     * has a thingId decides between the two. In CREATE mode setMode replaces it with a new Thing.
     */
    public Thing printableItem;
    /**
     * Cleared by showProgress and set again by showFailure and showSuccess; goBack does nothing
     * while it is false.
     */
    public boolean backEnabled = true;
    public Mode mode = Mode.CREATE;
    /**
     * Item returned by the server on create or save, wrapped in the event that finishWithResult
     * posts.
     */
    private Thing createdItem = null;
    /**
     * The loading popup, or null when none is shown. showProgress reuses it only when fastUpdate
     * is true.
     */
    private MessagePopup progressDialog = null;

    /**
     * Posts to the UI thread, so it can be called from the upload's progress callback. It does
     * nothing when no popup is shown.
     */
    public void updateProgress(int progress) {
        runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
            }
        });

    }

    /**
     * Closes the progress popup and unlocks back and the next button so the user can press next
     * again, then shows the error.
     */
    public void showFailure(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        backEnabled = true;
        findViewById(R.id.buttonNext).setEnabled(true);
        MessagePopup popup = new MessagePopup(this);
        popup.showError(message);
    }

    /**
     * Unlike showFailure, this leaves the next button disabled. After a success either an upload
     * starts or the screen finishes.
     */
    public void showSuccess(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        backEnabled = true;
        MessagePopup popup = new MessagePopup(this);
        popup.showSuccess(message);
    }

    /**
     * Uploads only the first pending media file. The dismissError callback, used here as the
     * success signal, marks that file uploaded and calls this method again, so files go up one by
     * one until none remain. With nothing pending it finishes straight away.
     */
    public void uploadMedia(String thingId) {
        if (printableItem.getPendingMedia() != null && printableItem.getPendingMedia().size() > 0) {
            Media media = printableItem.getPendingMedia().get(0);
            int current = printableItem.getUploadedCount();
            // Worked example: with 1 file already uploaded and 2 pending, current is 1 and sum is
            // 3, so the message is formatted with 2 and 3.
            int sum = printableItem.getPendingCount() + current;
            // fastUpdate is true, so once a popup exists, each later file only changes its text
            // instead of opening a new popup.
            showProgress(String.format(getString(R.string.uploading_media__d__d), current + 1, sum), true);
            new PrintableItemApi(this).uploadPrintableMedia(thingId, media.localPath, new ApiClient.ErrorHandler() {
                @Override
                public void handleError(int code, ErrorMapper.ErrorType type) {
                    runOnUiThread(() -> {
                        // markUploaded is skipped on failure, so this file is not counted as
                        // uploaded.
                        showFailure(getString(R.string.unable_to_upload_media));
                    });
                }

                @Override
                public void dismissError() {

                    runOnUiThread(() -> {
                        // Marked before the pending check below, which decides whether another
                        // upload follows.
                        printableItem.markUploaded(media.localPath);
                        if (printableItem.hasPendingMedia()) {
                            uploadMedia(thingId);
                        } else {
                            showSuccess(getString(R.string.medias_uploaded));
                            finishWithResult();
                        }
                    });
                }
            }, new ApiClient.ProgressRequestBody.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    updateProgress(progress);
                }
            });

        } else {
            finishWithResult();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the step fragment on top, so a step that started another activity
        // gets its result. A step must be shown when this runs.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Routed through goBack so the backEnabled lock also applies to the system back button.
        goBack();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backView:
                goBack();
                break;
            case R.id.buttonNext:
                onNextClicked();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.acrivity_printable_item_create);
        findViewById(R.id.buttonNext).setOnClickListener(this);
        ((ImageView) findViewById(R.id.backView)).setOnClickListener(this);
        // A Thing passed by start(Activity, Thing) means EDIT mode; without one the activity
        // creates a new item.
        printableItem = (Thing) getIntent().getSerializableExtra("printable_item");
        if (printableItem != null) {
            setMode(Mode.EDIT, true);
        } else {
            setMode(Mode.CREATE, true);
        }
    }


    /**
     * Sends the collected fields as a new item. On success the returned thingId is copied onto
     * printableItem before the media upload, which needs it as the target. It also sends any later
     * press of next on the last step to saveModel instead.
     */
    public void createModel() {
        showProgress(getString(R.string.creating_3d_model), false);
      PrintableItemApi api = new  PrintableItemApi(this);
        api.createPrintableItem(printableItem.title, printableItem.description, printableItem.privacy, printableItem.category, printableItem.license, printableItem.stls, printableItem.media, printableItem.attachments, printableItem.tags, printableItem.raft, printableItem.support, printableItem.resolution, printableItem.infill, printableItem.modelPrinterId, new  PrintableItemApi.ItemListener() {
            @Override
            public void onSuccess(Thing item) {
                runOnUiThread(() -> {
                    printableItem.thingId = item.thingId;
                    createdItem = item;
                    // Shown before the uploads, which open their own progress popup.
                    showSuccess(getString(R.string._3d_model_created));
                    uploadMedia(printableItem.thingId);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {
                runOnUiThread(() -> {
                    showFailure(getString(R.string.unable_to_create_3d_model));
                });
            }

            @Override
            public void dismissError() {
            }
        });
    }

    public void saveModel() {
        showProgress(getString(R.string.saving_3d_model), false);
        PrintableItemApi api = new  PrintableItemApi(this);
        // Same flow as createModel, but for an existing item, keyed by its thingId.
        api.updatePrintableItem(printableItem.thingId, printableItem.title, printableItem.description, printableItem.privacy, printableItem.category, printableItem.license, printableItem.stls, printableItem.media, printableItem.attachments, printableItem.tags, printableItem.raft, printableItem.support, printableItem.resolution, printableItem.infill, printableItem.modelPrinterId, new  PrintableItemApi.ItemListener() {
            @Override
            public void onSuccess(Thing item) {
                runOnUiThread(() -> {
                    createdItem = item;
                    showSuccess(getString(R.string._3d_model_edited));
                    uploadMedia(printableItem.thingId);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {
                runOnUiThread(() -> {
                    showFailure(getString(R.string.unable_to_save_3d_model_changes));
                });
            }

            @Override
            public void dismissError() {
            }
        });
    }

    public void finishWithResult() {
        // Both modes post createdItem on the EventBus, each in a different holder type. CREATE
        // also opens the new item's page before this screen closes.
        switch (mode) {
            case CREATE:
                EventBus.getDefault().post(new PrintProfileHolder(createdItem));
                PrintableItemActivity.start(this, printableItem.thingId, PrintableItemActivity.ItemPage.INIT);
                break;
            case EDIT:
                EventBus.getDefault().post(new SettingsHolder(createdItem));
                break;
        }
        finish();
    }

    // Returns true when the last step is already shown
    public boolean showNextStep() {
        // Step order: PrintableAlertFragment (CREATE only), then PrintableBasicInfoFragment,
        // PrintableItemCreateExtraInfoFragment and PrintableCategoryFragment. The next button is
        // shown by default and hidden only for the alert step.
        Fragment fragment = currentFragment();
        findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
        ParentFragment next = null;
        if (fragment == null) {
            if (mode == Mode.CREATE) {
                next = new PrintableAlertFragment();
                findViewById(R.id.buttonNext).setVisibility(View.GONE);
            } else {
                next = new PrintableBasicInfoFragment();
            }
        } else if (fragment instanceof PrintableAlertFragment) {
            next = new PrintableBasicInfoFragment();
        } else if (fragment instanceof PrintableBasicInfoFragment) {
            next = new PrintableItemCreateExtraInfoFragment();
        } else if (fragment instanceof PrintableItemCreateExtraInfoFragment) {
            next = new PrintableCategoryFragment();
        } else if (fragment instanceof PrintableCategoryFragment) {
            // Category is the last step: nothing is pushed, and the caller sends the item.
            return true;
        }
        if (next != null) {
            addFragment(next, next.getClass().getName());
        }
        return false;
    }

    /**
     * Goes forward only when the current step reports isAvailable. On the final step the item is
     * sent: saveModel when it already has a thingId (as after a create whose media upload failed),
     * createModel otherwise.
     */
    public void onNextClicked() {
        ParentFragment fragment = (ParentFragment) currentFragment();
        if (fragment.isAvailable()) {
            if (showNextStep()) {
                if (printableItem.thingId != null) {
                    saveModel();
                } else {
                    createModel();
                }
            }
        }
    }

    public static void start(Activity activity) {
        // Opens the form empty, in CREATE mode.
        Intent intent = new Intent(activity, PrintableItemCreateActivity.class);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, Thing item) {
        // Opens the form for an existing item, in EDIT mode.
        Intent intent = new Intent(activity, PrintableItemCreateActivity.class);
        intent.putExtra("printable_item", item);
        activity.startActivity(intent);
    }

    /**
     * Ignored while a request runs. With one entry left on the back stack the screen closes.
     * Otherwise the top step is popped synchronously, so currentFragment already returns the step
     * underneath, and the next button is hidden again if that step is the alert.
     */
    private void goBack() {
        if (!backEnabled) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
            if (currentFragment() instanceof PrintableAlertFragment) {
                findViewById(R.id.buttonNext).setVisibility(View.GONE);
            } else {
                findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With initFragment true, the first step is pushed via showNextStep; since no fragment is
     * current yet, CREATE starts at the alert step and EDIT at basic info.
     */
    public void setMode(Mode mode, boolean initFragment) {
        TextView toolBar = findViewById(R.id.titleToolBar);
        this.mode = mode;
        switch (mode) {
            case CREATE:
                // Starts from an empty Thing, discarding whatever printableItem held.
                this.printableItem = new Thing();
                toolBar.setText(getString(R.string.create_3d_model));
                showContent();
                if (initFragment) {
                    showNextStep();
                }
                break;
            case EDIT: {
                toolBar.setText(getString(R.string.edit_3d_model));
                showContent();
                if (initFragment) {
                    showNextStep();
                }
                break;
            }
        }
    }

    public enum Mode {
        CREATE,
        EDIT
    }

    public void showProgress(String message, boolean fastUpdate) {
        // A new popup is made when none exists or fastUpdate is false; otherwise only its message
        // changes. Making one locks back navigation and the next button, and blocks touches until
        // showFailure or showSuccess runs.
        if (this.progressDialog == null || !fastUpdate) {
            backEnabled = false;
            findViewById(R.id.buttonNext).setEnabled(false);
            this.progressDialog = new MessagePopup(this);
            this.progressDialog.showLoading(message);
            this.progressDialog.disableTouch();
        } else {
            this.progressDialog.setMessage(message);
        }
    }
}
