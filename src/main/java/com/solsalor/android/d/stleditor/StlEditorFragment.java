/*
 * Drives an on-device STL editing screen where users add models, transform the selected ones
 * through popups, pick a print profile and send the arranged scene to a remote slicer. Transform
 * callbacks forward values to the object viewer and set the modified flag. That flag later decides
 * whether the edited scene is exported and uploaded, or the existing upload is sliced by id.
 * Slicing runs prepareSlice, then onCenterUpdated (which stores scene offset and size), optionally
 * exportModel and onFileSaved, then startSlicing, which opens a socket.io session and, once
 * connected, calls sendModelForSlice with a random room key. Server events report progress, errors
 * or the finished collection, and these outcomes end in finishSlice, which closes and clears the
 * shared socket.
 */
package com.solsalor.android.d.stleditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import com.solsalor.android.R;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Collection2;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.Upload;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ClientFactory;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrintProfileApi;
import com.solsalor.android.network.api.SliceFileApi;
import com.solsalor.android.network.api.StlRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SelectorPopup;
import com.solsalor.android.views.popups.stl_control.DuplicatePopup;
import com.solsalor.android.views.popups.stl_control.MovePopup;
import com.solsalor.android.views.popups.stl_control.RotationPopup;
import com.solsalor.android.views.popups.stl_control.ScalePopup;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

/**
 * Listens to the rotate, move, scale and duplicate popups and to their dismissal; each menu opener
 * shifts the viewer up and onDismiss shifts it back.
 */
public class StlEditorFragment extends ModelViewerFragment implements
        PopupWindow.OnDismissListener,
        RotationPopup.RotationListener,
        MovePopup.MoveListener,
        ScalePopup.ScaleListener,
        DuplicatePopup.DuplicateListener {

    /**
     * Key of the chosen print profile; null until one is chosen, and prepareSlice refuses to slice
     * while it is null.
     */
    public String profileId;
    /**
     * Number of models in the scene as last reported through onModelsCount; zero blocks slicing.
     */
    private int modelCount = 0;

    /**
     * Set by every transform, duplicate and file load; when true, onCenterUpdated exports the
     * scene to a file instead of slicing the already uploaded model.
     */
    public boolean modified = false;
    /**
     * Updated from onObjectsSelected and read by hasSelectedObject to gate the rotate, move,
     * scale, duplicate and delete actions.
     */
    private int selectedCount = 0;

    private boolean alertsHidden = false;
    /**
     * Kept in a field because the move popup is shown later, from onMaxMovementsUpdated, once its
     * ranges are known.
     */
    public MovePopup transformPopup;

    /**
     * The single live slicing session; while it is non-null startSlicing does nothing, and
     * finishSlice clears it.
     */
    public io.socket.client.Socket socket;
    /**
     * Set to true by slice_error, slice_complete and a failed upload, which have already reported
     * an outcome; finishSlice reads it and startSlicing resets it for each new session.
     */
    public boolean sliceFailed = false;

    /**
     * Reached from the disconnect, connect_error, connect_timeout, slice_error and slice_complete
     * handlers. It stops progress, disconnects if still connected and clears socket so a later
     * startSlicing can open a new session; a call after socket is cleared does nothing. An
     * IllegalStateException, which getString raises once the fragment is detached, is caught so
     * ending a session after the screen closes does not crash.
     */
    private void finishSlice() {
        try {
            if (getActivity() != null && socket != null) {
                onProcessComplete();

                if (socket.connected()) {
                    socket.disconnect();
                }

                socket = null;

                // A generic error is shown only when no slice result was reported
                if (!sliceFailed) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            dismissMessageBar();
                            onMsgError(getString(R.string.unable_to_slice_model));
                        });
                    }
                }
            }
        } catch (IllegalStateException e) {

        }
    }

    @Override
    public void onModelReady() {
        // Once the base viewer reports the model ready, the editor is reloaded through
        // resetViewer.
        super.onModelReady();
        resetViewer();
    }

    /**
     * loadedObject takes priority over loadedFile, and for an object the editor loads its first
     * media; with neither set only the base reset runs.
     */
    @Override
    public void resetViewer() {
        super.resetViewer();
        if (loadedObject != null) {
            objectViewer.loadEditor(loadedObject.getFirstMedia(), viewerController);
        } else if (loadedFile != null) {
            objectViewer.loadEditor(loadedFile, viewerController);
        }
    }

    /**
     * Opens the file picker in multi-selection mode, restricted by a folder-item target filter to
     * stl items.
     */
    public void selectFile() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ArrayList<Filter2> filters = new ArrayList<>();
            Filter2 filter = new Filter2();
            filter.type = Filter2.FilterType.FOLDER_ITEM_TARGET_TYPE;
            filter.value = "stl";

            filters.add(filter);

            FilesActivity.launch(activity, SearchFragment2.SelectionMode.MULTIPLE_SELECTION, getString(R.string.files), null, filters);
        }
    }

    /**
     * Shows an error popup and returns false when nothing is selected; callers open a popup or
     * delete only on true.
     */
    public boolean hasSelectedObject() {
        if (selectedCount == 0) {
            FragmentActivity c = getActivity();
            if (c != null) {
                new MessagePopup(c).showError(getString(R.string.select_an_object_before));
            }
            return false;
        }
        return true;
    }

    /**
     * Casts the host to ObjectViewerActivity, so this only works while the fragment sits in that
     * activity.
     */
    public void openPrintProfile() {
        ((ObjectViewerActivity) getActivity()).showPrinterFragment(profileId);
    }

    /**
     * Signed-in users choose between their own profiles (cloud) and the public search; without a
     * saved user only the public search opens.
     */
    public void choosePrintProfile() {
        if (UserApi.loadSavedUser(getActivity()) != null) {
            new SelectorPopup(getActivity(), new SelectorPopup.Listener() {
                @Override
                public void onCloudSelected() {
                    searchUserPrintProfiles();
                }

                @Override
                public void onExploreSelected() {
                    searchPrintProfiles();
                }
            }).showPopup();
        } else {
            searchPrintProfiles();
        }
    }

    public void showDuplicateMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DuplicatePopup popup = new DuplicatePopup(activity, this);
            popup.setOnDismissListener(this);
            popup.showPopup();
            setViewTopMargin(true);
        }
    }

    /**
     * Unlike the other menus, the move popup is not shown here: computeMaxMovements runs first,
     * and onMaxMovementsUpdated sets the ranges on transformPopup and shows it.
     */
    public void showMoveMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            transformPopup = new MovePopup(activity, this);
            objectViewer.computeMaxMovements();
            transformPopup.setOnDismissListener(this);
            setViewTopMargin(true);
        }
    }

    public void showRotateMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            RotationPopup popup = new RotationPopup(activity, this);

            popup.showPopup();
            popup.setOnDismissListener(this);
            setViewTopMargin(true);
        }
    }

    public void showScaleMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ScalePopup popup = new ScalePopup(activity, this);
            popup.showPopup();
            popup.setOnDismissListener(this);
            setViewTopMargin(true);
        }
    }

    /**
     * First step of slicing: checks that there is a model and a profile, then asks the viewer for
     * the scene center; the path continues in onCenterUpdated.
     */
    public void prepareSlice() {
        if (modelCount == 0) {
            onMsgError(getString(R.string.there_are_no_models_for_slice));
            return;
        }

        if (profileId == null) {
            onMsgError(getString(R.string.select_a_print_profile));
            return;
        }

        objectViewer.getCenter();
    }

    /**
     * Single-selection search over print profiles filtered to those allowed for slicing;
     * onActivityResult applies a result whose target is PRINT_PROFILE.
     */
    public void searchPrintProfiles() {
        Filter2 filter = new Filter2();
        filter.type = Filter2.FilterType.ONLY_ALLOWED_FOR_SLICE;
        filter.value = "true";

        ArrayList<Filter2> filters = new ArrayList<>();
        filters.add(filter);

        SearchActivity.start(getActivity(), Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.SINGLE_SELECTION, getString(R.string.print_profiles), null, filters);
    }

    /**
     * Adds a USER_ID filter to the slicable-profile filter so only the signed-in user's profiles
     * are listed.
     */
    public void searchUserPrintProfiles() {
        Filter2 filter = new Filter2();
        filter.type = Filter2.FilterType.ONLY_ALLOWED_FOR_SLICE;
        filter.value = "true";

        Filter2 filter2 = new Filter2();
        filter2.type = Filter2.FilterType.USER_ID;
        // loadSavedUser is not null-checked here; choosePrintProfile calls this only after
        // confirming a saved user exists.
        filter2.value = UserApi.loadSavedUser(getActivity()).id;

        ArrayList<Filter2> filters = new ArrayList<>();
        filters.add(filter);
        filters.add(filter2);

        SearchActivity.start(getActivity(), Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.SINGLE_SELECTION, getString(R.string.print_profiles), null, filters);
    }

    /**
     * The printer's id, build sizes, nozzle diameter and gcode flavor are read from this
     * controller during slicing and profile checks.
     */
    @Override
    public void setViewerController(Printer2 viewerController) {
        this.viewerController = viewerController;
    }

    /**
     * Each transform callback marks the scene modified, so slicing exports the edited geometry,
     * and forwards the value to the viewer; it does nothing before the viewer exists.
     */
    @Override
    public void onMoveY(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.moveY(v);
        }
    }

    @Override
    public void onRotateX(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.rotateX(v);
        }
    }

    @Override
    public void onMoveZ(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.moveZ(v);
        }
    }

    @Override
    public void onUniformScale(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.scale(v);
        }
    }

    @Override
    public void onScaleZ(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.scaleZ(v);
        }
    }

    @Override
    public void onScaleY(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.scaleY(v);
        }
    }

    @Override
    public void onScaleX(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.scaleX(v);
        }
    }

    @Override
    public void onRotateY(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.rotateY(v);
        }
    }

    @Override
    public void onMoveX(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.moveX(v);
        }
    }

    @Override
    public void onRotateZ(float v) {
        if (objectViewer != null) {
            modified = true;
            objectViewer.rotateZ(v);
        }
    }

    /**
     * Handles only request code 16 with RESULT_OK. A PRINT_PROFILE target applies the first
     * selected item as the profile; any other target is treated as designs whose upload ids are
     * collected and loaded into the scene.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            if ((Section.Target) data.getSerializableExtra("target") == Section.Target.PRINT_PROFILE) {
                ArrayList<SearchActivity.SelectedItem> items = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
                if (items != null && items.size() > 0) {
                    setPrintProfile(items.get(0).label, items.get(0).key);
                }
            } else {
                ArrayList<SearchActivity.SelectedItem> items = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
                if (items != null) {
                    ArrayList<String> ids = new ArrayList<>();
                    for (SearchActivity.SelectedItem item : items) {
                        // Each item value must be a Design; deserializeObject runs before
                        // parseUpload, and designs without an upload are skipped, so the list can
                        // end up empty and loadModelFiles then does nothing.
                        Design design = (Design) item.value;
                        design.deserializeObject();
                        if (design.parseUpload() != null) {
                            ids.add(design.parseUpload().id);
                        }
                    }

                    loadModelFiles(ids);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles shared controls first; nothing below runs once the fragment is
        // detached.
        super.onClick(v);

        if (getActivity() == null) {
            return;
        }

        // editPrintProfileView has no case here because showPrintProfileAlerts gives it its own
        // listener, replacing the one set in onCreateView; hideBtn gets this fragment as listener
        // in setAlertsHidden.
        switch (v.getId()) {
            case R.id.printProfileTitleView:
                choosePrintProfile();
                break;
            case R.id.addView:
                selectFile();
                break;
            case R.id.rotateView:
                if (hasSelectedObject()) {
                    showRotateMenu();
                }
                break;
            case R.id.moveView:
                if (hasSelectedObject()) {
                    showMoveMenu();
                }
                break;
            case R.id.scaleView:
                if (hasSelectedObject()) {
                    showScaleMenu();
                }
                break;
            case R.id.centerView:
                if (objectViewer != null) {
                    objectViewer.centerAndArrange();
                }
                break;
            case R.id.duplicateView:
                if (hasSelectedObject()) {
                    showDuplicateMenu();
                }
                break;
            case R.id.deleteView:
                if (hasSelectedObject()) {
                    objectViewer.deleteModel();
                }
                break;
            case R.id.hideBtn:
                setAlertsHidden(!alertsHidden);
                break;
        }
    }

    /**
     * Inflates the editor layout into the base fragment's content, binds views, registers this
     * fragment as viewer listener, wires the toolbar buttons to onClick and reloads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_stl_editor);
        bindViews();

        objectViewer.setListener(this);

        rootView.findViewById(R.id.rotateView).setOnClickListener(this);
        rootView.findViewById(R.id.moveView).setOnClickListener(this);
        rootView.findViewById(R.id.scaleView).setOnClickListener(this);
        rootView.findViewById(R.id.centerView).setOnClickListener(this);
        rootView.findViewById(R.id.duplicateView).setOnClickListener(this);
        rootView.findViewById(R.id.addView).setOnClickListener(this);
        rootView.findViewById(R.id.deleteView).setOnClickListener(this);
        rootView.findViewById(R.id.printProfileTitleView).setOnClickListener(this);
        rootView.findViewById(R.id.editPrintProfileView).setOnClickListener(this);

        reload();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnects any open slicing session so it does not outlive the fragment.
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    @Override
    public void onDismiss() {
        // Shared dismiss handler for every transform popup, restoring the viewer position.
        setViewTopMargin(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A profile left by the host activity in editorListener is applied once and then cleared,
        // so later resumes do not apply it again.
        if (getActivity() instanceof ObjectViewerActivity) {
            ((ObjectViewerActivity)getActivity()).setToolbarTitle(getString(R.string.slice));
            Design2 editor = ((ObjectViewerActivity) getActivity()).editorListener;
            if (editor != null) {
                setPrintProfile(editor.designId, editor.title);
                ((ObjectViewerActivity) getActivity()).editorListener = null;
            }
        }
    }

    @Override
    public void onFileTooLarge() {
        super.onFileTooLarge();
        onMsgError(getString(R.string.there_are_not_available_space_in_cahce_memory));
    }

    // Moves the viewer up while a control popup is shown
    public void setViewTopMargin(boolean bool) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) objectViewer.getLayoutParams();
        // Layout margins are in pixels, so the 350 shift covers a different share of the screen on
        // different densities; onDismiss passes false to return it to zero.
        params.setMargins(0, bool ? -350 : 0, 0, 0);
        objectViewer.setLayoutParams(params);
    }

    /**
     * true makes the alerts container visible and labels the button with the hide string; false
     * hides the container and labels it show. The button's click listener is attached here, so it
     * responds only after the first call.
     */
    public void setAlertsHidden(boolean isHidden) {
        alertsHidden = isHidden;
        RelativeLayout container = rootView.findViewById(R.id.alertsHideContainer);
        TextView textBtn = rootView.findViewById(R.id.hideBtn);

        textBtn.setOnClickListener(this);

        if (alertsHidden) {
            container.setVisibility(View.VISIBLE);
            textBtn.setText(getString(R.string.hide));
        } else {
            container.setVisibility(View.GONE);
            textBtn.setText(getString(R.string.show));
        }
    }

    /**
     * Fetches upload metadata for an id and, on the UI thread, loads its first media URL into the
     * viewer; a failure shows a load error popup.
     */
    public void loadModel(String s) {
        StlRequest request = new StlRequest(getActivity());
        request.getStl(s, new StlRequest.StlCallback() {
            @Override
            public void onStlLoaded(Upload upload) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        objectViewer.loadModel(upload.getFirstMedia().url);
                    });
                }
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> activity.runOnUiThread(() -> new MessagePopup(activity).showError(activity.getString(R.string.unable_to_load_model))));
                }
            }

            @Override
            public void dismissError() {

            }
        });
    }

    /**
     * Scene center and size from the last onCenterUpdated, sent with the model in
     * sendModelForSlice, so they must be set before a session connects.
     */
    float offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ;

    /**
     * Second step of slicing. Each axis of the scene size is checked against the printer's build
     * size; a 250-wide scene on a 220-wide printer shows the dimension error and stops. Otherwise
     * progress is shown and the scene is either exported (continuing in onFileSaved) or, when
     * unmodified, sliced from its existing upload with a null path.
     */
    @Override
    public void onCenterUpdated(float x, float y, float z, float sX, float sY, float sZ) {
        super.onCenterUpdated(x, y, z, sX, sY, sZ);

        offsetX = x;
        offsetY = y;
        offsetZ = z;

        sizeX = sX;
        sizeY = sY;
        sizeZ = sZ;

        if (sizeX > viewerController.xSize || sizeY > viewerController.ySize || sizeZ > viewerController.zSize) {
            onMsgError(getString(R.string.model_exceeds_printer_dimensions));
        } else {
            showLoadProgress();
            setStatusText(getString(R.string.exporting_stl_));

            if (modified) {
                objectViewer.exportModel();
            } else {
                startSlicing(null);
            }
        }
    }

    @Override
    public void onMaxMovementsUpdated(float minX, float minY, float maxX, float minZ, float maxY, float maxZ) {
        super.onMaxMovementsUpdated(minX, minY, maxX, minZ, maxY, maxZ);
        if (transformPopup != null) {
            // Ranges are passed in the order received, which interleaves min and max values; the
            // popup is shown only after they are set.
            transformPopup.setRanges(minX, minY, maxX, minZ, maxY, maxZ);
            transformPopup.showPopup();
        }
    }

    @Override
    public void onObjectsSelected(int count) {
        super.onObjectsSelected(count);
        selectedCount = count;
    }

    @Override
    public void onCopiesChosen(int i) {
        // Duplication changes the scene, so it also marks it modified.
        if (objectViewer != null) {
            modified = true;
            objectViewer.duplicate(i);
        }
    }

    /**
     * Third step for a modified scene: the exported file path starts slicing on the UI thread.
     */
    @Override
    public void onFileSaved(String path) {
        super.onFileSaved(path);

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                startSlicing(path);
            });
        }
    }

    /**
     * Opens the slicing session over socket.io with an OkHttp client allowing 20 minutes to
     * connect and 30 to read or write. Returns early when a session is already open, so at most
     * one runs at a time.
     */
    public void startSlicing(String path) {
        Activity activity = getActivity();
        if (activity != null) {
            OkHttpClient.Builder clientBuilder = ClientFactory.createClientBuilder(activity);
            clientBuilder.connectTimeout(20, TimeUnit.MINUTES);
            clientBuilder.writeTimeout(30, TimeUnit.MINUTES);
            clientBuilder.readTimeout(30, TimeUnit.MINUTES);

            OkHttpClient client = clientBuilder.build();

            // These setters act on the socket.io IO class itself, so the client applies to every
            // socket created afterwards; OkHttpClient implements both factory interfaces.
            io.socket.client.IO.setDefaultOkHttpWebSocketFactory((WebSocket.Factory) client);
            io.socket.client.IO.setDefaultOkHttpCallFactory((Call.Factory) client);

            io.socket.client.IO.Options opts = new io.socket.client.IO.Options();
            // With reconnection off, a dropped connection goes to the disconnect handler and
            // finishSlice instead of retrying.
            opts.reconnection = false;

            if (socket != null) {
                return;
            }
            // A new session has no result reported yet.
            sliceFailed = false;

            try {
                // The base URL comes from a system property with a fixed default, and /slice is
                // appended as the socket.io namespace.
                socket = io.socket.client.IO.socket(System.getProperty("solsalor.api", "https://api.service.example") + "/slice", opts);

                io.socket.emitter.Emitter emitter = socket;
                // On connect a fresh random UUID names the room; the same key is emitted in a JSON
                // body with jr_user and then passed to sendModelForSlice.
                emitter.on("connect", os -> {
                    String key = UUID.randomUUID().toString();

                    JsonObject body = new JsonObject();
                    body.addProperty("room", key);

                    if (socket != null) {
                        socket.emit("jr_user", body.toString());
                    }

                    sendModelForSlice(path, key);
                });
                emitter.on("disconnect", os -> {
                    finishSlice();
                });
                emitter.on("connect_error", os -> {
                    onMsgError(getString(R.string.unable_to_send_model_for_slice_it));
                    finishSlice();
                });
                emitter.on("connect_timeout", os -> {
                    onMsgError(getString(R.string.unable_to_send_model_for_slice_it));
                    finishSlice();
                });
                // Progress arrives as a fraction: 0.42 becomes 42. Payloads that are not a Double
                // are ignored.
                emitter.on("slice_status", os -> {
                    if (os != null && os.length > 0 && os[0] instanceof Double) {
                        int progress = (int) ((Double) os[0] * 100);
                        onProcessProgress(progress);
                    }
                });
                // Marks the outcome as reported so finishSlice adds no generic error. The first
                // payload is parsed as JSON and its error field shown with double dashes removed
                // and single dashes turned into spaces, so "--bad-value" becomes "bad value"; a
                // missing field, empty payload or parse failure shows the generic slice error.
                emitter.on("slice_error", os -> {
                    sliceFailed = true;

                    try {
                        if (os != null && os.length > 0) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.excludeFieldsWithoutExposeAnnotation();

                            JsonObject errorJson = gsonBuilder.create().fromJson(os[0].toString(), JsonObject.class);
                            if (errorJson.get("error") != null) {
                                onMsgError(errorJson.get("error").getAsString().replace("--", "").replace("-", " "));
                            } else {
                                onMsgError(getString(R.string.unable_to_slice_model));
                            }
                        } else {
                            onMsgError(getString(R.string.unable_to_slice_model));
                        }
                    } catch (Exception e) {
                        onMsgError(getString(R.string.unable_to_slice_model));
                    }

                    finishSlice();
                });
                // Also sets sliceFailed so finishSlice shows no generic error. With a payload it
                // reports success, parses it as a Collection2 and opens the gcode screen for that
                // collection id; without one only finishSlice runs.
                emitter.on("slice_complete", os -> {
                    sliceFailed = true;

                    if (os != null && os.length > 0) {
                        onProcessComplete();
                        onMsgSucceed(getString(R.string.slice_complete));

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                        Collection2 collection = gsonBuilder.create().fromJson(os[0].toString(), Collection2.class);

                        // activity is the one captured when this session started, while the inner
                        // cast uses the current host.
                        activity.runOnUiThread(() -> {
                            ((ObjectViewerActivity) getActivity()).showGcodeFragment((String) null, collection.id);
                        });
                    }

                    finishSlice();
                });
                // All handlers are registered before connect so the connect event already finds
                // its handler.
                socket.connect();
            } catch (URISyntaxException | IllegalStateException e) {
                // A bad URL or a detached fragment only logs the stack trace; no handler or
                // finishSlice runs.
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing for a null or empty list. Otherwise it shows loading progress on the UI thread
     * and requests each id through loadModel; each load marks the scene modified, so it is
     * exported before slicing.
     */
    public void loadModelFiles(ArrayList<String> files) {

        if (files != null && files.size() > 0) {

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    setStatusText(getString(R.string.loading_model));
                    showLoadProgress();

                    for (String file : files) {
                        modified = true;
                        loadModel(file);
                    }
                });
            }
        }
    }

    /**
     * Stores the key and shows the title at once with no alerts (-1 nozzle, null flavor), then
     * fetches the full profile for the current printer and re-renders with its values. Fetch
     * errors are ignored, leaving the first rendering in place.
     */
    public void setPrintProfile(String designId, String designTitle) {
        profileId = designId;

        showPrintProfileAlerts(designId, designTitle, -1, null);

        PrintProfileApi api = new PrintProfileApi(getActivity());
        api.fetchPrintProfiles(profileId, viewerController != null ? viewerController.id : null, false, new PrintProfileApi.PrintProfileCallback() {
            @Override
            public void onPrintProfile(Design2 designProfile) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // Nozzle diameter is passed in hundredths of a millimetre, so 0.4 becomes
                        // 40, the int cast dropping any fraction; -1 means no basic params. The
                        // flavor is passed only when both gcodeFlavor and
                        // gcodeFlavorProposedByPrinter are set; otherwise null suppresses the
                        // flavor alert.
                        showPrintProfileAlerts(designProfile.designId,
                                designProfile.title,
                                designProfile.basicParams != null ? (int) (designProfile.basicParams.nozzleDiameter * 100) : -1,
                                designProfile.basicParams != null && designProfile.basicParams.gcodeFlavor != null && designProfile.basicParams.gcodeFlavorProposedByPrinter != null ? designProfile.basicParams.gcodeFlavor.value : null);
                    });
                }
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
    public void onModelsCount(int count) {
        super.onModelsCount(count);

        this.modelCount = count;
    }

    /**
     * Redraws the profile bar on every call. A null id shows the select prompt and hides every
     * alert and the edit link. Otherwise the title and edit link show, and alerts appear for a
     * nozzle mismatch and for a passed flavor; each alert shows the hide button and opens the
     * container through setAlertsHidden(true).
     */
    public void showPrintProfileAlerts(String id, String title, int profileNozzleDiameter, String profileGcodeFlavor) {
        TextView printProfileTitleView = rootView.findViewById(R.id.printProfileTitleView);
        LinearLayout editPrintProfileView = rootView.findViewById(R.id.editPrintProfileView);
        LinearLayout alertView = rootView.findViewById(R.id.alertView);
        LinearLayout alertViewNozzleDiameter = rootView.findViewById(R.id.alertViewNozzle);
        LinearLayout alertViewGcodeFlavor = rootView.findViewById(R.id.alertViewGcode);

        editPrintProfileView.setOnClickListener(view -> {
            openPrintProfile();
        });

        TextView hideBtn = rootView.findViewById(R.id.hideBtn);
        // Hidden first so it reappears only when an alert below applies.
        hideBtn.setVisibility(View.GONE);

        if (id != null) {
            printProfileTitleView.setText(title);
            editPrintProfileView.setVisibility(View.VISIBLE);
            alertView.setVisibility(View.VISIBLE);
            alertViewNozzleDiameter.setVisibility(View.GONE);

            // Both values are formatted as hundredths; -1 or a missing printer skips the check.
            // Since the profile value is whole, 40 against a printer value of 60 differs by 20 and
            // shows "0.40 mm" against "0.60 mm".
            if (profileNozzleDiameter != -1 && viewerController != null && Math.abs(profileNozzleDiameter - viewerController.nozzleDiameter) > 0.01) {
                alertViewNozzleDiameter.setVisibility(View.VISIBLE);
                TextView msg = rootView.findViewById(R.id.alertViewNozzleText);

                String from = String.format("%.2f mm", profileNozzleDiameter / 100.0f);
                String to = String.format("%.2f mm", viewerController.nozzleDiameter / 100.0f);

                msg.setText(String.format(getString(R.string.this_print_profile_has_nozzle_diameter_set_to_s_and_your_printer_has_set_s), from, to));
                hideBtn.setVisibility(View.VISIBLE);
                setAlertsHidden(true);
            }

            if (profileGcodeFlavor != null) {
                alertViewGcodeFlavor.setVisibility(View.VISIBLE);
                TextView msg = rootView.findViewById(R.id.alertViewGcodeText);
                // Reads the printer's flavor title, so viewerController must be set whenever a
                // flavor is passed.
                msg.setText(String.format(getString(R.string.this_print_profile_and_your_printer_has_different_gcode_flavors), profileGcodeFlavor, viewerController.gcodeFlavor.getTitle()));

                hideBtn.setVisibility(View.VISIBLE);
                setAlertsHidden(true);
            } else {
                alertViewGcodeFlavor.setVisibility(View.GONE);
            }

        } else {
            printProfileTitleView.setText(getString(R.string.select_a_print_profile));
            editPrintProfileView.setVisibility(View.GONE);
            alertView.setVisibility(View.GONE);
            alertViewNozzleDiameter.setVisibility(View.GONE);
            hideBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Last step of a session, called from the connect handler with the room key. A non-null path
     * (an exported scene) is uploaded as a file with progress shown in the popup; a null path asks
     * the server to slice the existing upload from loadedObject's first media or else loadedFile.
     * Both send the printer id, profile id, stored offsets and sizes, and the room.
     */
    public void sendModelForSlice(String path, String room) {
        getActivity().runOnUiThread(() -> {
            setStatusText(getString(R.string.sending_stl_));
        });

        if (path != null) {
            File file1 = new File(path);
            if (!file1.exists()) {
                // A missing export file returns without any request, while the status text already
                // says sending.
                return;
            }

            Activity activity = getActivity();
            if (activity != null) {
                SliceFileApi api = new SliceFileApi(activity);
                api.uploadSliceFile(path,
                        viewerController.id, profileId,
                        offsetX, offsetY, offsetZ,
                        sizeX, sizeY, sizeZ, room,
                        new ApiClient.ErrorHandler() {
                            // On failure the error is shown, sliceFailed stops finishSlice from
                            // adding the generic message, and disconnecting ends the session
                            // through the disconnect handler.
                            @Override
                            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                                onMsgError(getString(R.string.unable_to_send_model_for_slice_it));
                                sliceFailed = true;

                                if (socket != null) {
                                    socket.disconnect();
                                }
                            }

                            // dismissError is where the status switches to slicing after the
                            // upload request.
                            @Override
                            public void dismissError() {
                                activity.runOnUiThread(() -> {
                                    setStatusText(getString(R.string.slicing_model));
                                });
                            }
                        },
                        new ApiClient.ProgressRequestBody.ProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                setPopupProgress(progress);
                            }
                        });
            }
        } else {

            Activity activity = getActivity();
            if (activity != null) {
                String uploadId;
                if (loadedObject != null) {
                    uploadId = loadedObject.getFirstMedia().id;
                } else {
                    uploadId = loadedFile.id;
                }

                SliceFileApi api = new SliceFileApi(activity);
                api.createSliceFile(uploadId,
                        viewerController.id, profileId,
                        offsetX, offsetY, offsetZ,
                        sizeX, sizeY, sizeZ,
                        room,
                        new ApiClient.ErrorHandler() {
                    // Same failure handling as the file upload: show the error, mark the outcome
                    // reported and disconnect.
                    @Override
                    public void handleError(int code, ErrorMapper.ErrorType errorType) {
                        onMsgError(getString(R.string.unable_to_send_model_for_slice_it));
                        sliceFailed = true;

                        if (socket != null) {
                            socket.disconnect();
                        }
                    }

                    @Override
                    public void dismissError() {
                        activity.runOnUiThread(() -> {
                            setStatusText(getString(R.string.slicing_model));
                        });
                    }
                });
            }
        }
    }
}
