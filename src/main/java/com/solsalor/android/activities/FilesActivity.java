/*
 * Runs a file list (a SearchActivity) that is scoped to one folder by a FOLDER filter, and
 * switches its toolbar between browsing actions (new folder, add files, sync, edit or delete the
 * current folder) and selection actions (delete, edit, move, clear). updateVisibility is the one
 * place that decides which buttons show, and it keeps the selectionMode field in step; outside
 * NORMAL mode every action is hidden. Delete and move first show a progress popup and then call
 * FolderApi. Their success callback posts a TagList of the affected folder ids over EventBus, so
 * listening lists reload. Moving takes two steps: showMoveMode reveals buttonMove, the user
 * browses to the target folder, and moveFiles then sends the current folder path as the
 * destination.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solsalor.android.R;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.helpers.TagList;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.FolderApi;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class FilesActivity extends SearchActivity {

    public boolean selectionMode = false;
    private SingleMessagePopup dialog = null;
    private MessagePopup progressPopup = null;

    /**
     * Starts this screen for a result with request code 16. The chosen items come back through
     * returnResult under the same "selected_items" key, with the target under "target".
     */
    public static void launch(Activity activity, SearchFragment2.SelectionMode mode, String title, ArrayList<SelectedItem> selectedItems, ArrayList<Filter2> filters) {
        Intent intent = new Intent(activity, FilesActivity.class);
        intent.putExtra("target", Section.Target.FILE);
        intent.putExtra("mode", mode);
        intent.putExtra("title", title);
        intent.putExtra("selected_items", selectedItems);
        intent.putExtra("apply_filters", filters);
        activity.startActivityForResult(intent, 16);
    }

    /**
     * Returns the value of the last FOLDER filter in the fragment's current query. For example,
     * filters [FOLDER "a", TEXT "x", FOLDER "b"] give "b". It returns null when there is no
     * fragment, no query, no filter list or no FOLDER filter; updateVisibility hides the folder
     * edit and delete buttons on null.
     */
    public String getFolderPath() {
        SearchFragment2 fragment = getSearchFragment();
        if (fragment == null) {
            return null;
        }
        if (fragment.query == null) {
            return null;
        }
        ArrayList<Filter2> filters = fragment.query.filters;
        if (filters == null) {
            return null;
        }
        String folder_path = null;
        for (Filter2 filter : filters) {
            if (filter.type == Filter2.FilterType.FOLDER) {
                folder_path = filter.value;
            }
        }
        return folder_path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is set before super.onCreate runs, so the superclass already has it when
        // it runs; the findViewById calls below come only after it.
        setLayoutResId(R.layout.activity_files);
        super.onCreate(savedInstanceState);
        // All ten buttons send taps to onClick; updateVisibility decides which of them can
        // actually be seen and tapped.
        findViewById(R.id.newFolder).setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.syncFiles).setOnClickListener(this);
        findViewById(R.id.deleteItems).setOnClickListener(this);
        findViewById(R.id.editItems).setOnClickListener(this);
        findViewById(R.id.moveItems).setOnClickListener(this);
        findViewById(R.id.clearSelection).setOnClickListener(this);
        findViewById(R.id.buttonMove).setOnClickListener(this);
        findViewById(R.id.editFolder).setOnClickListener(this);
        findViewById(R.id.deleteFolder).setOnClickListener(this);
    }

    /**
     * Each selected item's label is used as the file key, and the folder the user is viewing now
     * is the destination. An empty or null selection returns before any progress popup opens.
     */
    public void moveFiles() {
        if (selectedItems == null || selectedItems.size() <= 0) {
            return;
        }
        showProgress(getString(R.string.moving_files));
        ArrayList<String> files = new ArrayList<>();
        String targetFolder = getFolderPath();
        for (SelectedItem item : selectedItems) {
            files.add(item.label);
        }
        new FolderApi(this).moveFolderItems(files, targetFolder, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                // setTitleText shows the error and also closes the progress popup opened above.
                runOnUiThread(()-> {
                    setTitleText(getString(R.string.unable_to_move_files));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(()-> {
                    // The tag list holds each moved file's former folderId plus the destination
                    // path, so source and target lists both refresh. For example, files from
                    // folders "A" and "B" moved into "C" give ["A", "B", "C"]; duplicates are
                    // kept.
                    ArrayList<String> folderTag = new ArrayList();
                    for (SelectedItem item : selectedItems) {
                        folderTag.add(((Design) item.value).folderId);
                    }
                    folderTag.add(getFolderPath());
                    EventBus.getDefault().post(new TagList(folderTag));
                    showSuccess(getString(R.string.files_moved));
                    // Leaving selection mode here also clears the selection and puts the fragment
                    // back into NORMAL selection.
                    updateVisibility(false);
                });
            }
        });
    }

    /**
     * Runs only in NORMAL mode. While selecting, it sets the fragment's selectionMode field
     * straight to MULTIPLE_SELECTION so the selection survives; otherwise it resets the fragment
     * and the toolbar to browsing.
     */
    @Override
    public void onResultsCleared() {
        super.onResultsCleared();
        if (this.mode == SearchFragment2.SelectionMode.NORMAL) {
            if (this.selectionMode) {
                getSearchFragment().selectionMode = SearchFragment2.SelectionMode.MULTIPLE_SELECTION;
            } else {
                getSearchFragment().setSelectionMode(SearchFragment2.SelectionMode.NORMAL);
                updateVisibility(false);
            }
        }
    }

    /**
     * Allowed only outside selection mode. The popup's confirm action dismisses the dialog before
     * it starts the delete.
     */
    public void confirmDeleteFolder() {
        if (this.selectionMode) {
            return;
        }
        // dialog is assigned before showPopup, so the lambda's dialog reference is set by the time
        // the user can confirm.
        dialog = new SingleMessagePopup(this, getString(R.string.are_you_sure_do_you_want_to_delete_this_folder), null, getString(R.string.delete_folder), ()-> {
            if(dialog!=null) {
                dialog.dismiss();
            }
            deleteFolder();
        });
        dialog.showPopup();
    }

    /**
     * Allowed only in selection mode. An empty selection shows an error instead of the dialog, and
     * the detail text is formatted with the count, so 3 selected items fill in 3.
     */
    public void confirmDeleteFiles() {
        if (!this.selectionMode) {
            return;
        }
        if (this.selectedItems == null || this.selectedItems.size() == 0) {
            setTitleText(getString(R.string.select_at_least_one_file));
            return;
        }
        dialog = new SingleMessagePopup(this, getString(R.string.are_you_sure_do_you_want_to_delete_this_files), String.format(getString(R.string._d_files_will_be_deleted), this.selectedItems.size()), getString(R.string.delete_files), ()-> {
            if(dialog!=null) {
                dialog.dismiss();
            }
            deleteFiles();
        });
        dialog.showPopup();
    }

    /**
     * Passes the current path as the first argument to FolderCreateActivity, while the newFolder
     * button passes it as the second, with null first.
     */
    public void editFolder() {
        if (this.selectionMode) {
            return;
        }
        FolderCreateActivity.launch(this, getFolderPath(), null);
    }

    /**
     * Each selected value is cast to Design, so every selected item must hold one. launchForEdit
     * serializes the list for the intent and restores the objects afterwards.
     */
    public void editItems() {
        if (!this.selectionMode) {
            return;
        }
        ArrayList<Design> designs = new ArrayList<>();
        if (this.selectedItems == null || this.selectedItems.size() == 0) {
            setTitleText(getString(R.string.select_at_least_one_file));
            return;
        }
        for (SelectedItem item : this.selectedItems) {
            designs.add((Design) item.value);
        }
        FilesCreateActivity.launchForEdit(this, designs, getFolderPath());
    }

    /**
     * Swaps the delete, edit and move actions for buttonMove and keeps clearSelection visible.
     * selectionMode stays true, so onListRefreshed and onResultsCleared keep the selection while
     * the user browses to the destination.
     */
    public void showMoveMode() {
        if (!this.selectionMode) {
            return;
        }
        if (this.selectedItems == null || this.selectedItems.size() == 0) {
            setTitleText(getString(R.string.select_at_least_one_file));
            return;
        }
        showSuccess(getString(R.string.navigate_to_destination_folder));
        findViewById(R.id.buttonMove).setVisibility(View.VISIBLE);
        findViewById(R.id.deleteItems).setVisibility(View.GONE);
        findViewById(R.id.editItems).setVisibility(View.GONE);
        findViewById(R.id.moveItems).setVisibility(View.GONE);
    }

    /**
     * Despite its name, this shows message as an error popup. It closes any progress popup first
     * so the two do not stack.
     */
    public void setTitleText(String message) {
        if(progressPopup!=null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
        new MessagePopup(this).showError(message);
    }

    /**
     * An open progress popup is reused and only its message changes. Touch is disabled once, when
     * the popup is first created.
     */
    public void showProgress(String message) {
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

    /**
     * Any selection event switches on selection mode; the event's content is not read.
     */
    public void onSelectionEvent(Object event) {
        this.updateVisibility(true);
    }

    /**
     * In NORMAL mode the flag decides each button: true shows the four selection actions, false
     * shows the three browsing actions plus the folder actions when a folder path exists.
     */
    public void updateVisibility(boolean selectionMode) {
        if (this.mode == SearchFragment2.SelectionMode.NORMAL) {
            this.selectionMode = selectionMode;
            findViewById(R.id.newFolder).setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            findViewById(R.id.fab).setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            findViewById(R.id.syncFiles).setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            findViewById(R.id.deleteItems).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            findViewById(R.id.editItems).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            findViewById(R.id.moveItems).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            findViewById(R.id.clearSelection).setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // buttonMove is hidden on every recompute, so any toolbar refresh ends move mode.
            findViewById(R.id.buttonMove).setVisibility(View.GONE);
            if (selectionMode) {
                findViewById(R.id.editFolder).setVisibility(View.GONE);
                findViewById(R.id.deleteFolder).setVisibility(View.GONE);
            } else {
                findViewById(R.id.editFolder).setVisibility(getFolderPath() == null ? View.GONE : View.VISIBLE);
                findViewById(R.id.deleteFolder).setVisibility(getFolderPath() == null ? View.GONE : View.VISIBLE);
            }
            // Leaving selection mode clears the selection and puts the fragment back into NORMAL
            // selection.
            if (!selectionMode) {
                clearSelection();
                getSearchFragment().setSelectionMode(SearchFragment2.SelectionMode.NORMAL);
            }
        } else {
            // Any mode other than NORMAL hides all ten actions and leaves the selectionMode field
            // unchanged.
            findViewById(R.id.newFolder).setVisibility(View.GONE);
            findViewById(R.id.fab).setVisibility(View.GONE);
            findViewById(R.id.syncFiles).setVisibility(View.GONE);
            findViewById(R.id.deleteItems).setVisibility(View.GONE);
            findViewById(R.id.editItems).setVisibility(View.GONE);
            findViewById(R.id.moveItems).setVisibility(View.GONE);
            findViewById(R.id.clearSelection).setVisibility(View.GONE);
            findViewById(R.id.buttonMove).setVisibility(View.GONE);
            findViewById(R.id.editFolder).setVisibility(View.GONE);
            findViewById(R.id.deleteFolder).setVisibility(View.GONE);
        }
    }

    /**
     * After a refresh, for example after moving into another folder, the browsing toolbar is
     * rebuilt so the folder actions match the new path. It is skipped while selecting so move mode
     * is not reset.
     */
    @Override
    public void onListRefreshed() {
        super.onListRefreshed();
        if (!this.selectionMode) {
            updateVisibility(false);
        }
    }

    @Override
    public void onClick(View view) {
        // The superclass handles its own views first; ids not listed below are ignored here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.moveItems: {
                showMoveMode();
                break;
            }
            case R.id.editItems: {
                editItems();
                break;
            }
            case R.id.editFolder: {
                editFolder();
                break;
            }
            case R.id.deleteItems: {
                confirmDeleteFiles();
                break;
            }
            case R.id.deleteFolder: {
                confirmDeleteFolder();
                break;
            }
            case R.id.clearSelection: {
                clearSelection();
                updateVisibility(false);
                break;
            }
            case R.id.buttonMove: {
                moveFiles();
                break;
            }
            case R.id.newFolder: {
                // Creates a new folder inside the one being viewed now, which is passed as the
                // second argument.
                FolderCreateActivity.launch(this, null, getFolderPath());
                break;
            }
            case R.id.fab: {
                FilesCreateActivity.launchWithFolder(this, getFolderPath());
                break;
            }
            case R.id.syncFiles: {
                FilesSyncActivity.launch(this, getFolderPath());
                break;
            }
        }
    }

    /**
     * FOLDER_HAS_ITEMS gets its own message asking the user to empty the folder first; every other
     * failure shows a generic one.
     */
    public void deleteFolder() {
        showProgress(getString(R.string.deleting_folder));
        new FolderApi(this).deleteFolder(getFolderPath(), new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                if (errorType== ErrorMapper.ErrorType.FOLDER_HAS_ITEMS) {
                    runOnUiThread(()-> {
                        setTitleText(getString(R.string.this_folder_has_items_inside__please__move_or_delete_items_in_folder_before_delete_it));
                    });
                } else {
                    runOnUiThread(()-> {
                        setTitleText(getString(R.string.unable_to_delete_folder));
                    });
                }
            }

            @Override
            public void dismissError() {
                runOnUiThread(()-> {
                    // The folder path for the tag is read after onBackPressed, so it comes from
                    // whatever query is current once the screen has gone back.
                    onBackPressed();
                    ArrayList<String> folderTag = new ArrayList<>();
                    folderTag.add(getFolderPath());
                    EventBus.getDefault().post(new TagList(folderTag));
                    showSuccess(getString(R.string.folder_deleted));
                });
            }
        });
    }

    /**
     * Follows the same steps as moveFiles: labels are the keys, and the tag list holds each file's
     * folderId plus the current folder path.
     */
    public void deleteFiles() {
        if (selectedItems == null || selectedItems.size() <= 0) {
            return;
        }
        showProgress(getString(R.string.deleting_files));
        ArrayList<String> files = new ArrayList<>();
        for (SelectedItem item : selectedItems) {
            files.add(item.label);
        }
        new FolderApi(this).deleteFolderItems(files, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(()-> {
                    setTitleText(getString(R.string.unable_to_delete_files));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(()-> {
                    ArrayList<String> folderTag = new ArrayList<>();
                    for (SelectedItem item : selectedItems) {
                        folderTag.add(((Design) item.value).folderId);
                    }
                    folderTag.add(getFolderPath());
                    EventBus.getDefault().post(new TagList(folderTag));
                    showSuccess(getString(R.string.files_deleted));
                    updateVisibility(false);
                });
            }
        });
    }

    /**
     * Every selected value is cast to Design and serialized before the list goes into the result
     * intent, and the same object is stored back in the item. A null selection is still sent as
     * the extra.
     */
    @Override
    public void returnResult() {
        Intent intent= new Intent();
        if(this.selectedItems!=null) {
            for (SelectedItem item : this.selectedItems) {
                Design design = (Design) item.value;
                design.serializeObject();
                item.value = design;
            }
        }
        intent.putExtra("selected_items", this.selectedItems);
        intent.putExtra("target", this.target);
        setResult(RESULT_OK, intent);
        finish();
    }
}
