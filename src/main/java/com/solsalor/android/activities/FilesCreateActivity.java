/*
 * Uploads a batch of file entries (Design objects), one at a time, whether they are new or being
 * edited. Items come from intent extras: "medias" become new Designs, "items" are existing designs
 * to edit, and "file_holders" only changes the title. The fragments run in order: validateFiles
 * shows FileSelectionFragment, and on Next it may add FileCompressionFragment for new STL files
 * when the config enables compression. Once validateFiles returns true, uploadNext sends a request
 * for currentItem. Each callback (dismissError on success, handleError on failure) marks that item
 * and calls uploadNext again, until no pending item is left. currentItem is shared between a
 * request and its callback, so only one upload runs at a time.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.filefragments.FileCompressionFragment;
import com.solsalor.android.filefragments.FileSelectionFragment;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.NoteHolder;
import com.solsalor.android.helpers.TagList;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Collection2;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Upload;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.FolderApi;
import com.solsalor.android.network.api.GcodeRequest;
import com.solsalor.android.network.api.StlRequest;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class FilesCreateActivity extends ParentActivity implements FolderApi.FolderItemCallback, GcodeRequest.GcodeListener, StlRequest.StlCallback {
    public ArrayList<Design> items;
    public ArrayList<FilePicker.FileItem> fileHolders = null;
    public boolean validated = false;
    public String folderId;
    private Design currentItem;
    private MessagePopup progressPopup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_create_files);
        ((ImageView) findViewById(R.id.backView)).setOnClickListener(this);
        findViewById(R.id.buttonNext).setOnClickListener(this);
        // loadItems runs after loadMedia and replaces this.items if both extras are present.
        loadFileHolders();
        loadMedia();
        loadItems();
        folderId = getIntent().getStringExtra("folder_id");
        // Only on a fresh start; after recreation the restored fragments are kept and no new step
        // is added.
        if (savedInstanceState == null) validateFiles();
        showContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = currentFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onGcode(Collection2 collection) {
    }

    /**
     * A null or empty extra leaves fileHolders null and keeps the default title.
     */
    public void loadFileHolders() {
        ArrayList<FilePicker.FileItem> fileHolders = (ArrayList<FilePicker.FileItem>) getIntent().getSerializableExtra("file_holders");
        if (fileHolders == null || fileHolders.size() <= 0) {
            return;
        }
        this.fileHolders = fileHolders;
        ((TextView) findViewById(R.id.titleToolBar)).setText(getString(R.string.import_files));
    }

    public void loadItems() {
        ArrayList<Design> items = (ArrayList<Design>) getIntent().getSerializableExtra("items");
        if (items == null) {
            return;
        }
        for (Design design : items) {
            design.deserializeObject();
        }
        this.items = items;
        ((TextView) findViewById(R.id.titleToolBar)).setText(getString(R.string.edit_files));
    }

    /**
     * Each Media becomes a new Design with the media id as its name and no designId, so uploadNext
     * treats it as a new file. The list is created only once the first media arrives.
     */
    public void loadMedia() {
        ArrayList<Media> medias = (ArrayList<Media>) getIntent().getSerializableExtra("medias");
        if (medias == null) {
            return;
        }
        for (Media media : medias) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            Design design = new Design();
            design.setName(media.id);
            design.setMediaFile(media);
            design.title = media.title;
            this.items.add(design);
        }
        ((TextView) findViewById(R.id.titleToolBar)).setText(getString(R.string.import_files));
    }

    /**
     * Every request started with this as listener ends here on success. The item is marked ready,
     * which takes it out of nextPendingItem, and then the chain moves on.
     */
    @Override
    public void dismissError() {
        runOnUiThread(()-> {
            Design item = this.currentItem;
            if (item != null) {
                item.ready = true;
            }
            uploadNext();
        });
    }

    private void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * The error type is stored as pendingStatus, which keeps nextPendingItem from returning the
     * item again and makes uploadNext count it as a failure.
     */
    @Override
    public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
        runOnUiThread(()-> {
            Design item = this.currentItem;
            if (item != null) {
                item.pendingStatus = errorType;
            }
            uploadNext();
        });
    }

    /**
     * Returns the first item that has neither finished nor failed, or null once every item is
     * settled. items must not be null here.
     */
    public Design nextPendingItem() {
        for (Design design : this.items) {
            if (!design.ready && design.pendingStatus == null) {
                return design;
            }
        }
        return null;
    }

    @Override
    public void onStlLoaded(Upload upload) {
        // Lists showing this STL reload (SearchFragment2.onStlEditedEvent).
        EventBus.getDefault().post(new NoteHolder(upload));
    }

    @Override
    public void onFolderItem(Design file) {

    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Returns true only when uploading may start. With no fragment it adds the selection step and
     * returns false, and with null items it returns false. For example, when the selection
     * fragment is current, compression is enabled and one new STL exists, it adds
     * FileCompressionFragment and returns false; the next tap, with that fragment current, returns
     * true.
     */
    public boolean validateFiles() {
        ParentFragment fragment;
        Fragment optionFragment = currentFragment();
        if (optionFragment == null) {
            fragment = new FileSelectionFragment();
        } else {
            if (this.items == null) {
                return false;
            }
            boolean stl = false;
            for (Design design : this.items) {
                // An item counts as a new STL when it has no designId and either targets STL or
                // holds STL media that has no id yet.
                if (design.designId == null && (design.targetType == Design.FileType.STL || (design.getMediaFile() != null && design.getMediaFile().type == Media.MediaFormat.STL && design.getMediaFile().id == null))) {
                    stl = true;
                }
            }
            AppConfig config = ConfigApi.loadConfig(getApplicationContext());
            // The compression step is only shown for new STL files after the selection step
            if (config == null || !config.compressionEnabled || !stl || !(optionFragment instanceof FileSelectionFragment)) {
                return true;
            }
            fragment = new FileCompressionFragment();
        }
        addFragment(fragment, fragment.getClass().getName());
        return false;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.backView: {
                goBack();
                break;
            }
            case R.id.buttonNext: {
                ParentFragment fragment = (ParentFragment) currentFragment();
                // The current fragment must report itself available before the step can advance;
                // the cast assumes it is a ParentFragment.
                if (!fragment.isAvailable()) {
                    return;
                }
                if (!validateFiles()) {
                    return;
                }
                // Clearing pendingStatus lets a second tap retry the items that failed before,
                // while ready items stay skipped.
                for (Design item : this.items) {
                    item.pendingStatus = null;
                }
                uploadNext();
                break;
            }
        }
    }

    /**
     * Picks the next pending item and starts its request. With none left, it counts failures and
     * either shows the error or finishes.
     */
    private void uploadNext() {
        this.currentItem = nextPendingItem();
        if (this.currentItem == null) {
            int errors = 0;
            for (Design item : this.items) {
                if (item.pendingStatus != null) {
                    errors++;
                }
            }
            if (errors > 0) {
                Fragment fragment = currentFragment();
                if (fragment instanceof FileSelectionFragment) {
                    ((FileSelectionFragment) fragment).adapter.notifyDataSetChanged();
                }
                runOnUiThread(()-> {
                    showUploadError(getString(R.string.unable_to_upload_some_files));
                });
                // When some items did succeed, folder listeners are still told to reload even
                // though an error is shown.
                if (countSelected(false) > 0) {
                    postFolderChanged();
                }
            } else {
                finishUpload();
            }
            return;
        }
        // countSelected(true) counts the items already finished or failed, so adding 1 gives the
        // current position. With 5 items, 2 ready and 1 failed, the format gets 4 and 5.
        showProgress(String.format(getString(R.string.saving_file__d_d), countSelected(true) + 1, this.items.size()));
        // Existing designs only send their title, plus the validated flag for STL; no file is
        // uploaded for them.
        if (this.currentItem.designId != null) {
            if (this.currentItem.targetType == Design.FileType.GCODE) {
                new GcodeRequest(this).updateGcode(this.currentItem.parseObject().id, this.currentItem.title, this);
            } else if (this.currentItem.targetType == Design.FileType.STL) {
                new StlRequest(this).updateStl(this.currentItem.parseUpload().id, this.currentItem.title, this.validated, this);
            }
            return;
        }
        // For new items the media type chooses the request. A name means the media is already
        // uploaded and is attached by id; otherwise the local file is uploaded with progress
        // reporting.
        if (this.currentItem.getMediaFile().type == Media.MediaFormat.GCODE) {
            if (this.currentItem.getName() != null) {
                new GcodeRequest(this).addGcodeToMedia(this.currentItem.getName(), this.currentItem.title, this.folderId, this);
            } else if (this.currentItem.getMediaFile().localPath != null) {
                new GcodeRequest(this).createGcode(this.currentItem.getMediaFile().localPath, this.currentItem.title, this.folderId, this, new ApiClient.ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(int value) {
                        updateProgress(value);
                    }
                });
            }
        } else if (this.currentItem.getMediaFile().type == Media.MediaFormat.STL) {
            if (this.currentItem.getName() != null) {
                new StlRequest(this).uploadStlMedia(this.currentItem.getName(), this.currentItem.title, folderId, this.validated, this);
            } else if (this.currentItem.getMediaFile().localPath != null) {
                new StlRequest(this).uploadStl(this.currentItem.getMediaFile().localPath, this.currentItem.title, folderId, this.validated, this, new ApiClient.ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(int value) {
                        updateProgress(value);
                    }
                });
            }
        }
    }

    public void updateProgress(int progress) {
        // The progress listener's updates are posted to the UI thread before the popup is touched.
        runOnUiThread(()-> {
            if(progressPopup!=null) {
                progressPopup.setProgress(progress);
            }
        });
    }

    public void showUploadError(String message) {
        if(progressPopup!=null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        // Re-enables Next, which showProgress turned off, so the user can retry the failed items.
        findViewById(R.id.buttonNext).setEnabled(true);
        new MessagePopup(this).showError(message);
    }

    public void showProgress(String message) {
        // Next stays disabled while requests run, so a second batch cannot start over the first.
        findViewById(R.id.buttonNext).setEnabled(false);
        if(progressPopup!=null) {
            progressPopup.setMessage(message);
        } else {
            progressPopup = new MessagePopup(this);
            progressPopup.showLoading(message);
            progressPopup.disableTouch();
        }
    }

    public void showSuccess(String message) {
        if(progressPopup!=null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        new MessagePopup(this).showSuccess(message);
    }

    // Counts the finished items, plus the failed ones when selected is true
    private int countSelected(boolean selected) {
        // For example, items that are ready, failed and pending give 2 with selected true and 1
        // with false.
        int count = 0;
        for (Design item : this.items) {
            if (item.ready || (item.pendingStatus != null && selected)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs only when no item failed: it shows success, tells listeners of folderId to reload, and
     * closes the screen.
     */
    public void finishUpload() {
        findViewById(R.id.buttonNext).setEnabled(true);
        showSuccess(getString(R.string.all_files_saved));
        postFolderChanged();
        finish();
    }

    /**
     * folderId comes from the "folder_id" extra; launchWithHolders does not set it, so the tag
     * then holds null.
     */
    private void postFolderChanged() {
        ArrayList<String> folderTag = new ArrayList<>();
        folderTag.add(this.folderId);
        EventBus.getDefault().post(new TagList(folderTag));
    }

    /**
     * All three launchers use request code 21.
     */
    public static void launchWithFolder(Activity activity, String folderId) {
        Intent intent = new Intent(activity, FilesCreateActivity.class);
        intent.putExtra("folder_id", folderId);
        activity.startActivityForResult(intent, 21);
    }

    public static void launchWithHolders(Activity activity, ArrayList<FilePicker.FileItem> fileHolders) {
        Intent intent = new Intent(activity, FilesCreateActivity.class);
        intent.putExtra("file_holders", fileHolders);
        activity.startActivityForResult(intent, 21);
    }

    /**
     * Each item is serialized before the list goes into the intent; loadItems calls
     * deserializeObject on the list it receives.
     */
    public static void launchForEdit(Activity activity, ArrayList<Design> items, String folderId) {
        if (items != null) {
            for (Design item : items) {
                item.serializeObject();
            }
        }
        Intent intent = new Intent(activity, FilesCreateActivity.class);
        intent.putExtra("items", items);
        intent.putExtra("folder_id", folderId);
        activity.startActivityForResult(intent, 21);
        // The caller's lists still show these items, so they get their object back.
        if (items != null) {
            for (Design item : items) {
                item.deserializeObject();
            }
        }
    }
}
