/*
 * Browses the files and folders stored on the printer and lets the user open folders, go back up,
 * create folders, delete entries and start a print. A listing is requested with listFiles and
 * comes back asynchronously in onFilesStatus, which moves to the UI thread and rebuilds the list
 * in showFiles, while refreshLayout's spinner covers the gap. folderStack records the folders
 * opened so far: openFolder pushes, onNavigateUp pops, and reload re-lists the top entry or the
 * root. The first printer state that is neither OFFLINE nor ERROR triggers the initial load; until
 * then the waiting caption is shown. Delete and folder-creation outcomes arrive as callbacks and
 * are reported in popups.
 */
package com.solsalor.android.printer2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsalor.android.R;
import com.solsalor.android.adapters.OctoPrintFileAdapter;
import com.solsalor.android.adapters.OctoPrintFileAdapter.FileActionListener;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.model.printer.PrinterConnection;
import com.solsalor.android.model.printer.PrinterState;
import com.solsalor.android.signaling.SignalingClient;
import com.solsalor.android.views.popup.FolderNamePopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;
import com.solsalor.android.views.printer_controls.LockedView;

import java.util.ArrayList;

public class PrinterFilesFragment extends PrinterBaseFragment implements FileActionListener {
    private SwipeRefreshLayout refreshLayout;
    /**
     * Child 0 is the waiting caption and child 1 the file list.
     */
    private ViewFlipper flipper2;
    /**
     * Set once the first listing has been triggered; see onPrinterStateChanged.
     */
    private boolean loading = false;
    /**
     * Folders opened from the root, innermost last; an empty stack means the root is shown.
     */
    private ArrayList<FileInfo> folderStack = new ArrayList<>();

    public void loadFiles() {
        // The spinner stays on until showContent, reached through showFiles or a failed listing,
        // stops it. The listing arrives in onFilesStatus. null is passed in place of a folder path.
        // With no session yet there is nothing to list, and a swipe's spinner stops at once.
        if (getController() == null) {
            refreshLayout.setRefreshing(false);
            return;
        }
        refreshLayout.setRefreshing(true);
        getController().listFiles(null, true);
    }

    public void showWaiting() {
        flipper2.setDisplayedChild(0);
        TextView caption = rootView.findViewById(R.id.subtitleView);
        caption.setText(getString(R.string.waiting_for_octoprint_connection));
    }

    @Override
    public void onPrinterStateChanged(PrinterState state) {
        // Only the first state change other than OFFLINE or ERROR is handled: loading is set on it
        // and never cleared here, so later changes return at once. OFFLINE and ERROR load nothing.
        if (loading) return;
        if (state != PrinterState.OFFLINE && state != PrinterState.ERROR) {
            loading = true;
            Activity activity = getActivity();
            // State callbacks may arrive off the UI thread, and loadFiles touches the spinner, so
            // the call is posted. If the page is detached at that moment nothing loads, yet
            // loading stays true, so later states do not retry.
            if (activity != null) activity.runOnUiThread(() -> {
                loadFiles();
            });
        }
    }

    @Override
    public void onUploadResult(boolean success) {
        // Only the base handler runs; an upload outcome changes nothing on this page.
        super.onUploadResult(success);
    }

    public void showFiles(ArrayList<FileInfo> files) {
        showContent();
        flipper2.setDisplayedChild(1);

        RecyclerView rv = rootView.findViewById(R.id.rv_files);
        // A fresh adapter and layout manager are built for every listing rather than updating the
        // existing ones.
        filesAdapter = new OctoPrintFileAdapter(getContext(), this);
        rv.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        rv.setAdapter(filesAdapter);
        filesAdapter.setItems(files);
        // The adapter is told which folder is on top of the stack, or null at the root.
        if (folderStack != null && folderStack.size() > 0) {
            FileInfo current = folderStack.get(folderStack.size() - 1);
            filesAdapter.setCurrentFolder(current);
        } else {
            filesAdapter.setCurrentFolder(null);
        }
    }

    public boolean isInStack(FileInfo file) {
        if (folderStack != null) {
            for (FileInfo current : folderStack) {
                // Entries match on name, origin, type and path together; origin and type are
                // compared with == as enum values.
                if (current.name.equals(file.name) && current.origin == file.origin && current.type == file.type && current.path.equals(file.path)) {
                    return true;
                }
            }
        }
        return false;
    }

    private OctoPrintFileAdapter filesAdapter;

    public void openFolder(FileInfo folder) {
        // reload calls this with the folder already on top, so the check keeps it from being
        // pushed twice.
        if (!isInStack(folder)) {
            folderStack.add(folder);
        }
        refreshLayout.setRefreshing(true);
        // The path is the lower-cased origin constant name, a slash, then the folder path: an
        // origin constant named ABC with path x/y gives abc/x/y.
        String path = String.format("%s/%s", folder.origin.name().toLowerCase(), folder.path);
        getController().listFiles(path, true);
    }

    @Override
    public void onFilesChanged() {
        Activity activity = getActivity();
        // The printer's files changed, so the folder currently shown is listed again on the UI
        // thread.
        if (activity != null) activity.runOnUiThread(() -> {
            reload();
        });
    }

    @Override
    public void onCreateFolderResult(boolean isOk) {
        Activity activity = getActivity();
        // Popups are created on the UI thread with the activity captured here.
        if (activity != null) activity.runOnUiThread(() -> {
            if (isOk) {
                new MessagePopup(activity).showSuccess(getString(R.string.folder_created));
            } else {
                new MessagePopup(activity).showError(getString(R.string.unable_to_create_folder));
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_printer_octoprint_files);
        flipper2 = rootView.findViewById(R.id.viewFlipper);
        refreshLayout = rootView.findViewById(R.id.swipe);
        // A swipe re-lists the folder currently shown.
        refreshLayout.setOnRefreshListener(() -> {
            reload();
        });
        int accentColor = getResources().getColor(R.color.colorAccent);
        refreshLayout.setColorSchemeColors(accentColor);


        showContent();
        ((LockedView) rootView.findViewById(R.id.fragment_printer_files)).setListener(() -> {
            getPrinterActivity().showLockedMessage();
        });
        // The waiting caption stays up until the first usable printer state starts a listing.
        showWaiting();
        setLocked(true);
        return rootView;
    }

    public void setLocked(boolean isLocked) {
        if (rootView == null) {
            return;
        }
        LockedView log = rootView.findViewById(R.id.fragment_printer_files);
        if (log != null) {
            log.setLocked(isLocked);
        }
    }

    /**
     * Also stops the spinner, so refreshLayout must already be assigned. onCreateView sets it
     * before its own showContent call.
     */
    @Override
    public void showContent() {
        super.showContent();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Reloads the folder on top of the stack, or the root when the stack is empty. Both swipe and
     * onFilesChanged land here.
     */
    @Override
    public void reload() {
        if (folderStack != null && folderStack.size() > 0) {
            FileInfo file = folderStack.get(folderStack.size() - 1);
            openFolder(file);
        } else {
            loadFiles();
        }
    }

    private FileInfo selectedFile;

    @Override
    public void onDelete(FileInfo file) {
        // Remembered so onDeleteFileResult can choose folder or file wording. Empty folders are
        // deleted without asking. Non-empty folders and all files need confirmation first.
        selectedFile = file;
        if (file.type == FileInfo.FileType.FOLDER) {
            if (file.children == null || file.children.size() == 0) {
                getController().deleteFile(file);
            } else {
                new SingleMessagePopup(getActivity(), getString(R.string.delete_octoprint_folder),
                        String.format(getString(R.string.you_are_about_to_delete_folder__s_whic_stil_containts_files_and_or_subfolders), file.name),
                        getString(R.string.delete_folder),
                        () -> getController().deleteFile(file));
            }
        } else {
            new SingleMessagePopup(getActivity(), getString(R.string.delete_octoprint_file),
                    getString(R.string.are_you_sure_do_you_want_delete_this_file_from_octoprint),
                    getString(R.string.delete_file),
                    () -> getController().deleteFile(file));
        }
    }

    @Override
    public void onPrint(FileInfo file) {
        // Printing needs plugin version 5 or later; checkPluginVersion shows the error itself.
        if (!checkPluginVersion()) return;

        // Only OPERATIONAL allows selecting a file; every other state, OFFLINE included, gets the
        // print-running error. The selection outcome arrives in onSelectFileResult, which this
        // page leaves as the base no-op.
        if (getController().printState == PrinterState.OPERATIONAL) {
            getController().selectFile(file);
        } else {
            new MessagePopup(getActivity()).showError(getString(R.string.print_already_running));
        }
    }

    @Override
    public void onSelect(FileInfo file) {
    }

    @Override
    public void onNavigateUp() {
        if (folderStack != null && folderStack.size() > 0) {
            // At the root there is nothing to pop, and reload then lists the root again.
            folderStack.remove(folderStack.size() - 1);
        }
        reload();
    }

    @Override
    public void onFilesStatus(boolean isOk, ArrayList<FileInfo> files) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            // On failure only showContent runs, which stops the spinner; the list on screen is not
            // replaced.
            if (isOk) {
                showFiles(files);
            } else {
                showContent();
            }
        });
    }

    // Result of a delete request started in onDelete
    @Override
    public void onDeleteFileResult(boolean isOk) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            if (isOk) {
                // selectedFile, set in onDelete, picks the folder or file wording and is cleared
                // once the popup is shown.
                new MessagePopup(activity).showSuccess(getString(selectedFile.type == FileInfo.FileType.FOLDER ? R.string.folder_deleted : R.string.file_deleted));
            } else {
                new MessagePopup(activity).showError(getString(selectedFile.type == FileInfo.FileType.FOLDER ? R.string.unable_to_delete_folder : R.string.unable_to_delete_file));
            }
            selectedFile = null;
        });
    }

    @Override
    public void onOpenFolder(FileInfo file) {
        openFolder(file);
    }

    @Override
    public void onNewFolder(FileInfo currentFolder) {
        // Folder creation has the same plugin version requirement as printing.
        if (!checkPluginVersion()) return;
        new FolderNamePopup(getActivity(), null, (folderName) -> {
            // The folder is created inside currentFolder, and the outcome arrives in
            // onCreateFolderResult.
            getController().createFolder(folderName, currentFolder);
        });
    }

    public void onPrinterChanged(Printer2 printer) {

    }

    @Override
    public void onConnectionStatus(PrinterConnection.ConnectionStatus status) {

    }

    @Override
    public void onPrinterState(SignalingClient.ConnectionState state) {

    }

    @Override
    public void onCommandResult(boolean success) {
    }

    @Override
    public void onItemClick(Object item) {
    }

    @Override
    public void onHeaderClick() {
    }

    @Override
    public void onFooterClick() {
    }


    public boolean checkPluginVersion() {
        // A missing printerInfo counts as too old; pluginVersion 4 shows the update message and
        // returns false, while 5 returns true.
        if (getController().printerInfo == null || getController().printerInfo.pluginVersion < 5) {
            new MessagePopup(getActivity()).showError(getString(R.string.plase_update_solsalor_plugin));
            return false;
        }
        return true;
    }

}
