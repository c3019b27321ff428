/*
 * Collects the STL and G-code files for a new upload, either picked on the device through
 * FilePicker or downloaded as a Thingiverse zip, and shows them in a one-column list. onCreateView
 * builds the adapter first. refreshVisibility then adopts the hosting FilesCreateActivity's items
 * list, and syncSelectedFiles appends its fileHolders, so selectedFiles and the activity's list
 * are usually the same object. Picker results arrive through onActivityResult and the
 * PickerCallback methods, and downloaded zip entries take the same onOtherFilesPicked path, where
 * toFileItem turns each entry into a Design. isAvailable blocks the step while the list is empty
 * and otherwise hands the list back to the activity.
 */
package com.solsalor.android.filefragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.solsalor.android.R;
import com.solsalor.android.activities.FilesCreateActivity;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.adapters.FileAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Media;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.MonitoringEditText;
import com.solsalor.android.views.popup.FileNamePopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSelectionFragment extends ParentFragment implements FilePicker.PickerCallback, FileAdapter.FileAdapterListener {

    /**
     * Created in onCreateView; it is also used to read the entries of a downloaded zip.
     */
    private FilePicker fileLoader;
    private RecyclerView filesView;
    public FileAdapter adapter;
    /**
     * May be null until files arrive or the activity's list is adopted; onOtherFilesPicked creates
     * it on demand.
     */
    public ArrayList<Design> selectedFiles;
    /**
     * Prevents a second download task while one is running; onPostExecute clears it.
     */
    boolean downloading = false;

    /**
     * Uses adapter, so it must not run before setupFilesView has created it.
     */
    private void refreshList() {
        adapter.setItems(selectedFiles);
        adapter.notifyDataSetChanged();
    }

    private void showAddFileOptions() {
        ArrayList<FilePicker.FileType> fileTypeArrayList = new ArrayList<>();
        fileTypeArrayList.add(FilePicker.FileType.STL);
        fileTypeArrayList.add(FilePicker.FileType.GCODE);
        fileTypeArrayList.add(FilePicker.FileType.ZIP);
        // Zip is offered here, but toFileItem keeps only items whose extension is stl or gcode.
        fileLoader.launchDocumentPicker(true, fileTypeArrayList);
    }

    /**
     * Downloads one URL into a temporary .zip in the external cache directory on a background
     * thread. Any exception yields null, which onPostExecute reports as a failed download.
     */
    public class ThingiverseDownloadTask extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... urlStrings) {
            try {
                String urlString = urlStrings[0];
                File tempFile = File.createTempFile("thingiverse_temp", ".zip", getActivity().getExternalCacheDir());
                tempFile.deleteOnExit();

                HttpURLConnection connection = openFollowingRedirects(urlString);
                connection.connect();

                InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                OutputStream output = new FileOutputStream(tempFile);

                byte[] data = new byte[1024];
                int count;
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                return tempFile;
            } catch (Exception e) {
                return null;
            }
        }

        // Follows up to 10 redirects (301, 302, 303, 308) and returns the final connection.
        private HttpURLConnection openFollowingRedirects(String urlString) throws IOException {
            // Each redirect response is disconnected and its Location header becomes the next URL.
            // The counter rises for every connection opened, so at most ten are made in total. The
            // loop stops at the first response whose code is not one of the four redirect codes.
            HttpURLConnection connection;
            int redirects = 0;
            String currentUrl = urlString;
            boolean redirect;

            do {
                URL url = new URL(currentUrl);
                connection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and waits for the status line.
                int code = connection.getResponseCode();
                redirect = code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 308;

                if (redirect) {
                    currentUrl = connection.getHeaderField("Location");
                    connection.disconnect();
                }
                redirects++;
            } while (redirect && redirects < 10);

            return connection;
        }


        @Override
        protected void onPostExecute(File result) {
            // Runs on the main thread, so it can clear the flag and touch the UI directly.
            downloading = false;
            dismissMessageBar();
            if (result != null) {
                try {
                    // The zip's entries are read back through the picker and added like picked
                    // files; a read error shows the same message as a failed download.
                    ArrayList<FilePicker.FileItem> files = fileLoader.readZipEntries(result.getAbsolutePath());
                    onOtherFilesPicked(files);
                } catch (IOException e) {
                    e.printStackTrace();
                    MessagePopup messagePopup = new MessagePopup(getActivity());
                    messagePopup.showError(getString(R.string.unable_to_download_files_from_thingiverse));
                }
            } else {
                MessagePopup messagePopup = new MessagePopup(getActivity());
                messagePopup.showError(getString(R.string.unable_to_download_files_from_thingiverse));
            }
        }
    }

    /**
     * Reads the Thingiverse link from the input field and starts a download of that thing's zip.
     * Nothing happens when the field is empty after trimming. It also does nothing while storage
     * permission is missing; the permission is then requested, and onRequestPermissionsResult
     * calls this method again.
     */
    public void downloadFromThingiverse() {
        //first check for permissions
        if (checkStoragePermission()) {
            CustomTextInputLayout thingiverseCustomInputLayout = rootView.findViewById(R.id.thingiverseCustomInputLayout);
            String value = thingiverseCustomInputLayout.getEditText().getText().toString().trim();
            if (value.length() > 0) {
                //regex check for thingiverse
                Pattern pattern = Pattern.compile("(thingiverse.com/thing:)(\\d+)");
                Matcher matcher = pattern.matcher(value);

                String url = null;
                if (matcher.find()) {
                    url = String.format("%s/thing:%s/zip", System.getProperty("solsalor.thingiverse", "https://thingiverse.com"), matcher.group(2));
                }


                if (url == null) {
                    MessagePopup messagePopup = new MessagePopup(getActivity());
                    messagePopup.showError(getString(R.string.invalid_url));
                } else {
                    // The message bar is shown even when a download is already running; in that
                    // case no second task is started.
                    showMessageBar(getString(R.string.downloading_file_from_thingiverse));

                    if (!downloading) {
                        downloading = true;
                        ThingiverseDownloadTask task = new ThingiverseDownloadTask();
                        task.execute(url);
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter, so it must run before anything calls refreshList; the layout manager
     * uses a single vertical span.
     */
    public void setupFilesView() {

        adapter = new FileAdapter(getActivity(), this);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        filesView.setLayoutManager(staggeredGridLayoutManager);
        adapter.setItems(selectedFiles);

        showContent();
        filesView.setAdapter(adapter);


    }

    /**
     * Returns true when the write permission is already held or the device is below API 23, where
     * permissions are granted at install. Otherwise it starts the runtime request with code 1 and
     * returns false.
     */
    public boolean checkStoragePermission() {
        //check for storage write permission. Android 6.0 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                //request permission
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }


    @Override
    public void onDeleteClick(Design media) {
        // Removes the first element equal to media, then redraws.
        selectedFiles.remove(media);
        refreshList();
    }

    @Override
    public void onEditClick(Design media) {
        // The popup starts with the current title; the new name is written into the same Design
        // object, so only a redraw is needed.
        FileNamePopup popup = new FileNamePopup(getActivity(), media.title, new FileNamePopup.FileNameListener() {
            @Override
            public void onNameEntered(String name) {
                media.title = name;
                adapter.notifyDataSetChanged();
            }
        });
        popup.showPopup();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // FilePicker decides whether the result belongs to it and reports picked files back
        // through this fragment's PickerCallback methods.
        if (fileLoader != null) {
            fileLoader.handleActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.addView: {
                showAddFileOptions();
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_file_selection);

        filesView = rootView.findViewById(R.id.rvFiles);

        rootView.findViewById(R.id.addView).setOnClickListener(this);
        fileLoader = new FilePicker(this, getContext());


        // Both the editor's Done action and a paste into the field call downloadFromThingiverse,
        // so pasting a link starts the download without another tap.
        CustomTextInputLayout editText = rootView.findViewById(R.id.thingiverseCustomInputLayout);
        editText.getEditText().setClickable(true);
        editText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The layout sets up the editor's Done itself, so the action goes through its listener.
        editText.setListener((CustomTextInputLayout.ActionListener) this::downloadFromThingiverse);

        ((MonitoringEditText) editText.getEditText()).setPasteListener(this::downloadFromThingiverse);

        // The order matters. The adapter must exist before refreshVisibility calls refreshList,
        // and refreshVisibility must adopt the activity's list before syncSelectedFiles appends to
        // it.
        setupFilesView();
        refreshVisibility();

        syncSelectedFiles();
        showContent();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fileLoader != null) {
            fileLoader.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Runs for every permission result, whatever its request code; downloadFromThingiverse
        // checks the permission again and returns quietly if the field is empty.
        downloadFromThingiverse();
    }

    @Override
    public void onItemClick(Object result) {

    }

    @Override
    public void onCodeScanned(String code) {

    }

    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> files) {
        //initialize a new array if it's null. Otherwise append the new items to existing items.
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        }

        // A null or empty batch leaves the list unchanged and skips the redraw; null entries and
        // entries that toFileItem rejects are skipped.
        if (files != null && files.size() > 0) {
            for (FilePicker.FileItem fileItem : files) {
                if (fileItem != null) {
                    Design item = toFileItem(fileItem);
                    if (item != null) {
                        selectedFiles.add(item);
                    }
                }
            }
            refreshList();
        }
    }


    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> files) {

    }

    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> files) {

    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }

    @Override
    public boolean isAvailable() {

        //check one or more files here
        if (selectedFiles == null || selectedFiles.size() == 0) {
            MessagePopup messagePopup = new MessagePopup(getActivity());
            messagePopup.showError(getString(R.string.select_a_file_for_upload));
            return false;
        } else {
            // The activity receives the same list object, not a copy, so later edits here are
            // visible there.
            if (getActivity() instanceof FilesCreateActivity) {
                ((FilesCreateActivity) getActivity()).items = selectedFiles;
            }
        }
        return true;
    }

    /**
     * Appends the activity's fileHolders to selectedFiles through onOtherFilesPicked; each call
     * appends them again.
     */
    public void syncSelectedFiles() {
        if (getActivity() instanceof FilesCreateActivity) {
            onOtherFilesPicked(((FilesCreateActivity) getActivity()).fileHolders);
        }
    }

    /**
     * Adopts the activity's items list. The title and add button are shown only while that list is
     * empty. The Thingiverse field is hidden first and shown only when the list is empty and the
     * loaded config enables Thingiverse downloads.
     */
    public void refreshVisibility() {
        if (getActivity() instanceof FilesCreateActivity) {
            // This can set selectedFiles to null when the activity's list is null; the checks
            // below and isAvailable treat null as empty.
            selectedFiles = ((FilesCreateActivity) getActivity()).items;
            refreshList();

            rootView.findViewById(R.id.thingiverseContainer).setVisibility(View.GONE);
            if (selectedFiles != null && selectedFiles.size() > 0) {
                rootView.findViewById(R.id.titleViewFileSelection).setVisibility(View.GONE);
                rootView.findViewById(R.id.addView).setVisibility(View.GONE);
                rootView.findViewById(R.id.thingiverseContainer).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.titleViewFileSelection).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.addView).setVisibility(View.VISIBLE);

                AppConfig config = ConfigApi.loadConfig(getActivity());
                if (config != null && config.thingiverseDownloadEnabled) {
                    rootView.findViewById(R.id.thingiverseContainer).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Maps only items whose extension equals "stl" or "gcode" exactly, since equals is
     * case-sensitive. Anything else, for example "zip" or "STL", returns null.
     */
    public Design toFileItem(FilePicker.FileItem fileItem) {
        Design item = null;
        if (fileItem.extension.equals("stl") || fileItem.extension.equals("gcode")) {

            Media media = new Media();
            if (fileItem.extension.equals("stl")) {
                media.type = Media.MediaFormat.STL;
            } else if (fileItem.extension.equals("gcode")) {
                media.type = Media.MediaFormat.GCODE;
            }
            // Without a backing file, the media keeps no local path.
            if (fileItem.getFile() != null) {
                media.localPath = fileItem.getFile().getPath();
            }

            item = new Design();
            item.setMediaFile(media);
            item.title = fileItem.name;
        }
        return item;
    }
}
