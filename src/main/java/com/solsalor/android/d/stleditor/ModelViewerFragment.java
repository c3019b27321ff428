/*
 * Base fragment for showing a 3D model in an ObjectViewer: it finds which source to load, shows
 * load and processing progress, and relays viewer callbacks to popups and views. Callers set
 * modelUrl, modelKey or filePath through the setters, and reload checks them in that order and
 * starts a StlRequest, GcodeRequest or MediaRequest. Each success stores its result in
 * loadedObject, loadedModel or loadedFile and calls onModelReady on the UI thread, which
 * subclasses override to feed the viewer. Most callbacks post their view work with runOnUiThread
 * and do nothing once the fragment has no activity. Subclasses inflate a layout holding the viewer
 * and progress views and call bindViews before the callbacks touch those views.
 */
package com.solsalor.android.d.stleditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Collection2;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.Upload;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.GcodeRequest;
import com.solsalor.android.network.api.MediaRequest;
import com.solsalor.android.network.api.StlRequest;
import com.solsalor.android.views.ObjectViewer;
import com.solsalor.android.views.popup.MessagePopup;

public class ModelViewerFragment extends ParentFragment implements ObjectViewer.ViewerListener {

    /**
     * Filled by loadModelUrl, loadModelById and loadModelFile respectively.
     */
    public Upload loadedObject;
    public Collection2 loadedModel;
    public Media loadedFile;

    /**
     * Set by bindViews and null before it runs, which onPause and onResume guard against.
     */
    public ObjectViewer objectViewer;

    private ProgressBar progressBar;
    private TextView statusText;
    private LinearLayout progressContainer;

    /**
     * The most recent loading popup from onMsgLoading. onMsgError and onMsgSucceed dismiss it, and
     * setPopupProgress updates it.
     */
    private MessagePopup progressPopup;

    /**
     * Printer set through setViewerController. GcodeViewerFragment passes it to loadGcode and
     * passes its id when printing.
     */
    public Printer2 viewerController;
    /**
     * Load sources checked by reload. Each successful load overwrites its own field with the id it
     * got back.
     */
    public String modelKey;
    public String modelUrl;
    public String filePath;

    public void resetViewer() {
        // Runs the parent reload, points the viewer at about:blank, and shows progress with the
        // loading status before a subclass loads new content.
        super.reload();
        objectViewer.loadUrl("about:blank");
        showLoadProgress();
        setStatusText(getString(R.string.loading_model));
        showContent();
    }

    @Override
    public void onMsgError(String message) {
        // An IllegalStateException while posting is dropped, and no popup is shown.
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Any loading popup is dismissed first so the error popup replaces it.
                    if (progressPopup != null) {
                        progressPopup.dismiss();
                    }
                    new MessagePopup(activity).showError(localizeMessage(message));
                });
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onProcessProgress(int value) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> progressBar.setProgress(value));
        }
    }

    @Override
    public void onLoadProgress(int value) {
        if (getActivity() != null) {
            progressBar.setProgress(value);
        }
    }

    @Override
    public void onMsgLoading(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Each loading message creates a new popup and replaces the reference, so later
                // dismiss and progress calls reach only the newest one.
                progressPopup = new MessagePopup(activity);
                progressPopup.showLoading(localizeMessage(message));
            });
        }
    }

    /**
     * Empty viewer callbacks in this class are hooks that subclasses may override.
     */
    @Override
    public void onCenterUpdated(float x, float y, float z, float originX, float originY, float originZ) {
    }

    @Override
    public void onMaxMovementsUpdated(float maxX, float maxY, float maxZ, float x, float y, float z) {
    }

    @Override
    public void onModelsCount(int count) {

    }

    @Override
    public void onLoadError() {
        Activity activity = getActivity();
        if (activity != null) {
            // A load failure replaces the content with an error view on the UI thread.
            activity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_model)));
        }
    }

    @Override
    public void onProcessError() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_process_model)));
        }
    }

    /**
     * Called on the UI thread after any of the three loads succeeds. It is empty here, and
     * GcodeViewerFragment overrides it to reset the viewer.
     */
    public void onModelReady() {

    }

    @Override
    public void onFileTooLarge() {

    }

    @Override
    public void onWebReady() {
        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            hostActivity.runOnUiThread(() -> showContent());
        }
    }

    public void loadModelById(String modelId) {
        Activity hostActivity = this.getActivity();
        if (hostActivity != null) {
            // Fetches a collection by id. On success the id and collection are stored,
            // dismissError shows the content again, and any error shows the error view.
            GcodeRequest gcodeRequest = new GcodeRequest(hostActivity);
            gcodeRequest.getGcode(modelId, new GcodeRequest.GcodeListener() {
                @Override
                public void onGcode(Collection2 collection2) {
                    // The key is replaced by the returned id so that a later reload fetches the
                    // same collection.
                    modelKey = collection2.id;
                    loadedModel = collection2;

                    hostActivity.runOnUiThread(() -> onModelReady());
                }

                @Override
                public void dismissError() {
                    hostActivity.runOnUiThread(() -> showContent());
                }

                @Override
                public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                    hostActivity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_model)));
                }
            });
        }
    }

    public void loadModelFile(String fileId) {
        Activity hostActivity = this.getActivity();
        if (hostActivity != null) {
            MediaRequest mediaRequest = new MediaRequest(hostActivity);
            mediaRequest.getMedia(fileId, new MediaRequest.MediaListener() {
                @Override
                public void onMedia(Media file) {
                    // The path is replaced by the media id returned, which a later reload passes
                    // back to getMedia.
                    filePath = file.id;
                    loadedFile = file;

                    hostActivity.runOnUiThread(() -> onModelReady());
                }

                @Override
                public void dismissError() {
                    hostActivity.runOnUiThread(() -> showContent());
                }

                @Override
                public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                    hostActivity.runOnUiThread(() -> showErrorView(hostActivity.getString(R.string.unable_to_load_model)));
                }
            });
        }
    }

    public void loadModelUrl(String url) {
        Activity hostActivity = getActivity();
        if (hostActivity != null) {
            StlRequest stlRequest = new StlRequest(hostActivity);
            stlRequest.getStl(url, new StlRequest.StlCallback() {
                @Override
                public void onStlLoaded(Upload upload) {
                    // The URL is replaced by the upload's id, which a later reload passes back to
                    // getStl.
                    modelUrl = upload.id;
                    loadedObject = upload;

                    hostActivity.runOnUiThread(() -> onModelReady());
                }

                @Override
                public void dismissError() {
                    hostActivity.runOnUiThread(() -> showContent());
                }

                @Override
                public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                    hostActivity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_model)));
                }
            });
        }
    }

    /**
     * Maps known message keys from the viewer to localized text and returns any other message
     * unchanged. Only "unselected_object" is mapped. The message must not be null, because a
     * switch on a null String throws.
     */
    public String localizeMessage(String message) {
        switch (message) {
            case "unselected_object":
                return getString(R.string.select_and_object_before);
        }
        return message;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the parent setup runs here. Subclasses inflate their own layout after calling this.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onObjectsSelected(int count) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Lifecycle calls are forwarded to the viewer only after bindViews has set it.
        if (objectViewer != null) {
            objectViewer.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (objectViewer != null) {
            objectViewer.onResume();
        }
    }

    @Override
    public void onFileSaved(String filePath) {

    }

    public void setModelKey(String stlKey) {
        this.modelKey = stlKey;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setModelUrl(String url) {
        this.modelUrl = url;
    }

    @Override
    public void reload() {
        // Priority is modelUrl, then modelKey, then filePath, so with both a URL and a key set,
        // only the URL is loaded. With none set, the error view is shown.
        if (modelUrl != null) {
            loadModelUrl(modelUrl);
        } else if (modelKey != null) {
            loadModelById(modelKey);
        } else if (filePath != null) {
            loadModelFile(filePath);
        } else {
            showErrorView(getString(R.string.unable_to_load_model));
        }
    }

    public void showLoadProgress() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Before bindViews the container is null and nothing happens. Otherwise the bar
                // restarts at 0.
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }
            });
        }
    }

    public void bindViews() {
        // Requires rootView to hold these ids, so subclasses call this after inflating their
        // layout.
        objectViewer = rootView.findViewById(R.id.object_viewer);
        progressBar = rootView.findViewById(R.id.progressView);
        progressBar.setVisibility(View.VISIBLE);
        statusText = rootView.findViewById(R.id.loadStatus);
        progressContainer = rootView.findViewById(R.id.progressContainer);
    }

    @Override
    public void onMsgSucceed(String message) {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // As in onMsgError, the loading popup is dismissed before the result popup
                    // appears.
                    if (progressPopup != null) {
                        progressPopup.dismiss();
                    }

                    new MessagePopup(activity).showSuccess(localizeMessage(message));
                });
            }
        } catch (IllegalStateException e) {
        }
    }

    public void setPopupProgress(int progress) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Progress goes only to the newest loading popup and is ignored when there is
                // none.
                if (progressPopup != null) {
                    progressPopup.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onProcessComplete() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                // Hides the whole progress area. GcodeViewerFragment adds its slider and render
                // controls on top of this.
                activity.runOnUiThread(() -> progressContainer.setVisibility(View.GONE));
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onLoadComplete() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The same bar serves loading and processing, so it restarts at 0 under a
                // processing status once the load finishes.
                setStatusText(getString(R.string.processing_model));
                progressBar.setProgress(0);
            });
        }
    }

    public void setStatusText(String text) {
        // Ignored when the fragment is detached or before bindViews has found the view.
        if (getActivity() != null && statusText != null) {
            statusText.setText(text);
        }
    }

    public void setViewerController(Printer2 controller) {
        this.viewerController = controller;
    }

}
