/*
 * Shows a model file in one of three fragments (STL viewer, STL editor or G-code viewer) stacked
 * in the activity's fragment container, and sets the toolbar's save, print and download buttons to
 * match whichever fragment is on top. The static start methods put ids and a ModelFormat into the
 * intent; onCreate reads them back, and showCurrentMode opens the matching fragment. The editor
 * and G-code modes need a printer: without one, a printer picker replaces the content, and
 * onPrinterSelected re-enters the stored mode. Back pops the fragment back stack, asking for
 * confirmation when leaving the editor or G-code viewer, and button taps are routed to the top
 * fragment by its type.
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
import com.solsalor.android.helpers.ChatHolder;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.printer.create.UserPrinterSelectFragment;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.d.stleditor.GcodeViewerFragment;
import com.solsalor.android.d.stleditor.ModelViewerFragment;
import com.solsalor.android.d.stleditor.StlEditorFragment;
import com.solsalor.android.d.stleditor.StlViewerFragment;
import com.solsalor.android.printprofile.PrintProfileEditFragment;
import com.solsalor.android.views.popup.SingleMessagePopup;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ObjectViewerActivity extends ParentActivity implements UserPrinterSelectFragment.OnPrinterSelectedListener {
    
    /**
     * Passed to each viewer's setFilePath; only startForMedia sets it, so it is null for the other
     * start methods.
     */
    private String mediaId;
    /**
     * Only startForGcode sets this; it reaches GcodeViewerFragment through setModelKey.
     */
    private String gcodeId;
    /**
     * Passed to setModelUrl for the STL viewer and editor; null when the activity was started with
     * startForMedia or startForGcode.
     */
    private String stlId;
    /**
     * Each show method overwrites this before it checks for a printer, so onPrinterSelected knows
     * which mode to resume after the picker.
     */
    public ModelFormat viewerMode;
    /**
     * Only startStlEditor puts a printer in the intent; otherwise this stays null until
     * onPrinterSelected sets it.
     */
    public Printer2 printer;

    /**
     * Holds whatever PrintProfileEditFragment hands to its save listener in showPrinterFragment.
     */
    public Design2 editorListener = null;

    public enum ModelFormat {
        STL, STL_EDITOR, GCODE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come after super.onCreate, because the base class creates the container that
        // addLayout inflates into.
        addLayout(R.layout.activity_object_viewer2);

        ((ImageView)findViewById(R.id.backView)).setOnClickListener(this);
        findViewById(R.id.saveView).setOnClickListener(this);
        findViewById(R.id.printView).setOnClickListener(this);
        findViewById(R.id.downloadView).setOnClickListener(this);

        // Missing extras read as null, so exactly which ids are set depends on which start method
        // built the intent.
        mediaId = getIntent().getStringExtra("media_id");
        gcodeId = getIntent().getStringExtra("gcode_id");
        stlId = getIntent().getStringExtra("stl_id");
        // Printer2 and the enum are read with getSerializableExtra, so they travel through the
        // intent in serialized form.
        viewerMode = (ModelFormat) getIntent().getSerializableExtra("viewer_mode");
        printer = (Printer2) getIntent().getSerializableExtra("user_printer");
        // Falls back to the STL viewer when the extra is absent; showCurrentMode relies on this,
        // since a switch on a null enum throws NullPointerException.
        if (viewerMode == null) viewerMode = ModelFormat.STL;

        showCurrentMode();

        // The flipper stays on its content child until something calls showLoading, such as
        // onRetry.
        showContent();
    }

    /**
     * Opens the fragment for viewerMode using the ids that onCreate read from the intent.
     */
    public void showCurrentMode() {
        switch (viewerMode) {
            case STL:
                showStlFragment(mediaId, stlId);
                break;

            case STL_EDITOR:
                showStlEditor(mediaId, stlId);
                break;

            case GCODE:
                showGcodeFragment(mediaId, gcodeId);
                break;

            default:
                break;
        }
    }

    /**
     * Only the media id is sent, so with STL_EDITOR or GCODE and no printer the picker is shown
     * first.
     */
    public static void startForMedia(Activity activity, String mediaId, ModelFormat viewerMode) {
        Intent intent = new Intent(activity, ObjectViewerActivity.class);
        intent.putExtra("media_id", mediaId);
        intent.putExtra("viewer_mode", viewerMode);
        activity.startActivity(intent);
    }

    public static void startForGcode(Activity activity, String gcodeId) {
        Intent intent = new Intent(activity, ObjectViewerActivity.class);
        intent.putExtra("gcode_id", gcodeId);
        intent.putExtra("viewer_mode", ModelFormat.GCODE);
        activity.startActivity(intent);
    }

    public static void startForStl(Activity activity, String stlId) {
        Intent intent = new Intent(activity, ObjectViewerActivity.class);
        intent.putExtra("stl_id", stlId);
        intent.putExtra("viewer_mode", ModelFormat.STL);
        activity.startActivity(intent);
    }

    /**
     * The only start method that passes a printer, so the editor opens straight away without the
     * picker.
     */
    public static void startStlEditor(Activity activity, String stlId, Printer2 printer) {
        Intent intent = new Intent(activity, ObjectViewerActivity.class);
        intent.putExtra("stl_id", stlId);
        intent.putExtra("viewer_mode", ModelFormat.STL_EDITOR);
        intent.putExtra("user_printer", printer);
        activity.startActivity(intent);
    }

    /**
     * With STL_EDITOR this leads to the printer picker, because no printer is sent.
     */
    public static void startForStlMode(Activity activity, String stlId, ModelFormat viewerMode) {
        Intent intent = new Intent(activity, ObjectViewerActivity.class);
        intent.putExtra("stl_id", stlId);
        intent.putExtra("viewer_mode", viewerMode);
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        handleBack(false);
    }

    /**
     * When confirmed is false, leaving the editor or G-code viewer first shows a popup whose
     * action calls back here with true. For example, STL viewer then editor gives two back stack
     * entries: back shows the popup, and "yes" pops to the viewer.
     */
    private void handleBack(boolean confirmed) {
        if (!confirmed) {
            if (currentFragment() instanceof StlEditorFragment) {
                confirmExit();
                return;
            }
            if (currentFragment() instanceof GcodeViewerFragment) {
                confirmExit();
                return;
            }
        }

        // A count of one means only the first fragment is left, so the activity closes rather than
        // leaving the container empty.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
            // The uncovered viewer was paused by hand in pauseCurrentFragment when the next
            // fragment was added on top, so it is resumed by hand here.
            if (currentFragment() instanceof ModelViewerFragment) {
                currentFragment().onResume();
            }
            // Restores the button set of the fragment that is now on top.
            updateButtons(currentFragment());
        }
    }

    private void confirmExit() {
        // The lambda runs only when the user confirms, and re-enters handleBack with the
        // confirmation checks skipped.
        new SingleMessagePopup(this,
                getString(R.string.are_you_ñsure_do_you_want_go_back),
                getString(R.string.all_changes_not_saved_will_be_lost),
                getString(R.string.yes_go_back),
                () -> handleBack(true))
                .showPopup();
    }

    /**
     * Receives ChatHolder events from the EventBus the base class registers this activity with.
     * The picker reloads only while it is on top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrinterCreatedEvent(ChatHolder holder) {
        if (currentFragment() instanceof UserPrinterSelectFragment) ((UserPrinterSelectFragment) currentFragment()).reload();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the error view's retry button.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.backView:
                handleBack(false);
                break;

            case R.id.printView:
                // Each of the three actions sends a user with no active account to login first.
                if (!UserApi.hasActiveUser(this)) {
                    LoginActivity.start(this);
                    return;
                }
                if (currentFragment() instanceof StlEditorFragment) {
                    UserProfile userProfile = UserApi.loadSavedUser(this);
                    // Slicing in the editor also needs a saved profile with an active
                    // subscription; otherwise the premium screen opens.
                    if (userProfile == null || !userProfile.hasActiveSubscription(this)) {
                        PremiumActivity.startPremium(this);
                        return;
                    }

                    ((StlEditorFragment) currentFragment()).prepareSlice();

                } else if (currentFragment() instanceof StlViewerFragment) {
                    // From the STL viewer, print opens the editor, which falls through to the
                    // printer picker while no printer is set.
                    showStlEditor(mediaId, stlId);

                } else if (currentFragment() instanceof GcodeViewerFragment) {
                    ((GcodeViewerFragment)currentFragment()).printModel();
                }
                break;

            case R.id.saveView:
                if (!UserApi.hasActiveUser(this)) {
                    LoginActivity.start(this);
                    return;
                }
                // Save goes to whichever of the three supported fragments is on top; for any other
                // fragment the tap does nothing.
                if (currentFragment() instanceof StlViewerFragment) {
                    ((StlViewerFragment)currentFragment()).saveModel();

                } else if (currentFragment() instanceof GcodeViewerFragment) {
                    ((GcodeViewerFragment)currentFragment()).saveModel();

                } else if (currentFragment() instanceof PrintProfileEditFragment) {
                    ((PrintProfileEditFragment)currentFragment()).onSaveClicked();
                }
                break;

            case R.id.downloadView:
                if (!UserApi.hasActiveUser(this)) {
                    LoginActivity.start(this);
                    return;
                }
                if (currentFragment() instanceof StlViewerFragment) {
                    ((StlViewerFragment)currentFragment()).shareModel();

                } else if (currentFragment() instanceof GcodeViewerFragment) {
                    ((GcodeViewerFragment)currentFragment()).shareModel();
                }
                break;
        }
    }

    /**
     * The base call flips to the loading view; the top fragment, which must be a ParentFragment
     * for this cast, then reloads.
     */
    @Override
    public void onRetry() {
        super.onRetry();
        ((ParentFragment)currentFragment()).reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the base class offers the result to its resultListener, the top fragment also
        // receives it.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * STL viewing needs no printer, so there is no picker check here.
     */
    public void showStlFragment(String mediaId, String stlId) {
        viewerMode = ModelFormat.STL;
        pauseCurrentFragment();
        ModelViewerFragment fragment = new StlViewerFragment();
        fragment.setFilePath(mediaId);
        fragment.setModelUrl(stlId);
        // The add is committed asynchronously, so buttons are updated from the new fragment
        // itself; currentFragment() would still return the old one at this point.
        addFragment(fragment, StlViewerFragment.class.getName());
        updateButtons(fragment);
    }

    public void showStlEditor(String mediaId, String stlId) {
        viewerMode = ModelFormat.STL_EDITOR;

        // viewerMode is already STL_EDITOR, so once a printer is picked, onPrinterSelected returns
        // here.
        if (printer == null) {
            showPrinterPicker();
            return;
        }

        pauseCurrentFragment();
        StlEditorFragment fragment = new StlEditorFragment();
        fragment.setModelUrl(stlId);
        fragment.setFilePath(mediaId);
        fragment.setViewerController(printer);
        addFragment(fragment, StlEditorFragment.class.getName());
        updateButtons(fragment);
    }

    /**
     * Same flow as the editor: it needs a printer and passes the G-code id through setModelKey.
     */
    public void showGcodeFragment(String mediaId, String gcodeId) {
        viewerMode = ModelFormat.GCODE;

        if (printer == null) {
            showPrinterPicker();
            return;
        }

        pauseCurrentFragment();
        ModelViewerFragment fragment = new GcodeViewerFragment();
        fragment.setModelKey(gcodeId);
        fragment.setFilePath(mediaId);
        fragment.setViewerController(printer);
        addFragment(fragment, GcodeViewerFragment.class.getName());
        updateButtons(fragment);
    }

    /**
     * Opens the print profile editor on top of the stack; the profile key is set only when a
     * printer is known.
     */
    public void showPrinterFragment(String filename) {

        pauseCurrentFragment();
        PrintProfileEditFragment fragment = new PrintProfileEditFragment();
        fragment.setProfileName(filename);
        if (printer != null)
        fragment.setProfileKey(printer.id);

        addFragment(fragment, PrintProfileEditFragment.class.getName());
        // Each value the fragment saves is stored in editorListener.
        fragment.setSaveListener(p -> editorListener = p);

        ImageView saveImg = findViewById(R.id.saveView);
        ImageView printImg = findViewById(R.id.printView);

        // Buttons are set by hand because updateButtons has no branch for
        // PrintProfileEditFragment: only save stays visible.
        saveImg.setVisibility(View.VISIBLE);
        printImg.setVisibility(View.GONE);

        ImageView downloadImg = findViewById(R.id.downloadView);
        downloadImg.setVisibility(View.GONE);
    }

    /**
     * Uses replaceFragment, which removes the fragments in the container and adds a back stack
     * entry, unlike the add used by the viewers. This activity is the listener that receives the
     * selection.
     */
    public void showPrinterPicker() {
        UserPrinterSelectFragment printerFragment = new UserPrinterSelectFragment();
        printerFragment.setListener(this);
        replaceFragment(printerFragment);

        ImageView saveImg = findViewById(R.id.saveView);
        ImageView printImg = findViewById(R.id.printView);
        saveImg.setVisibility(View.GONE);
        printImg.setVisibility(View.GONE);

        ImageView downloadImg = findViewById(R.id.downloadView);
        downloadImg.setVisibility(View.GONE);
    }

    /**
     * Only ModelViewerFragment subclasses are paused, matching the manual onResume in handleBack;
     * any exception from onPause is ignored.
     */
    public void pauseCurrentFragment() {
        Fragment fragment = currentFragment();
        if (fragment instanceof ModelViewerFragment) {
            try {
                fragment.onPause();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * A fragment of any other type, or null, leaves the buttons as they are.
     */
    public void updateButtons(Fragment fragment) {
        ImageView saveImg = findViewById(R.id.saveView);
        ImageView printImg = findViewById(R.id.printView);
        ImageView downloadImg = findViewById(R.id.downloadView);

        if (fragment instanceof StlViewerFragment) {
            saveImg.setVisibility(View.VISIBLE);
            printImg.setVisibility(View.VISIBLE);
            downloadImg.setVisibility(View.VISIBLE);

        } else if (fragment instanceof StlEditorFragment) {
            saveImg.setVisibility(View.GONE);
            printImg.setVisibility(View.VISIBLE);
            downloadImg.setVisibility(View.GONE);

        } else if (fragment instanceof GcodeViewerFragment) {
            saveImg.setVisibility(View.VISIBLE);
            printImg.setVisibility(View.VISIBLE);
            downloadImg.setVisibility(View.VISIBLE);

        } else if (fragment instanceof UserPrinterSelectFragment) {
            saveImg.setVisibility(View.GONE);
            printImg.setVisibility(View.GONE);
            downloadImg.setVisibility(View.GONE);
        }
    }

    public void setToolbarTitle(String title) {
        TextView toolbarTitle = findViewById(R.id.titleToolBar);
        // The lookup is null-checked, so the call is harmless on a layout that has no title view.
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    @Override
    public void onPrinterSelected(Printer2 printer) {
        // updateButtons runs while the picker is still on top, which hides every button until the
        // chosen mode's fragment is added.
        this.printer = printer;

        updateButtons(currentFragment());
        // STL mode needs no printer, so the selection only changes the editor and G-code flows.
        if (viewerMode == ModelFormat.STL_EDITOR) {
            showStlEditor(mediaId, stlId);

        } else if (viewerMode == ModelFormat.GCODE) {
            showGcodeFragment(mediaId, gcodeId);
        }
    }
}
