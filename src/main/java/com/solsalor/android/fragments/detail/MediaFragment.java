/*
 * Displays a paged, three-column grid of media for one target, and lets a signed-in user upload
 * one picked image or video to it. reload resets paging and fetches page 0; scrolling to the last
 * cell calls loadNextPage, and showMedia either replaces or appends the results, building the
 * adapter lazily. Uploads go from showUploadDialog to the option popup, then onGalleryClick or
 * onCameraClick create a FilePicker; activity and permission results are forwarded to it, and the
 * picked file reaches uploadMedia, which drives the shared loading popup and reloads on success.
 * setTarget must run before onCreateView, since both the title and the first request read the
 * target.
 */
package com.solsalor.android.fragments.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsalor.android.R;
import com.solsalor.android.adapters.MakeAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MediaActivity;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.MediaRequest;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Media;
import com.solsalor.android.helpers.ViewFactory;
import com.solsalor.android.views.popup.MediaOptionPopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaFragment extends ParentFragment implements FilePicker.PickerCallback, SelectableListAdapter.AdapterListener, MediaOptionPopup.MediaOptionListener {
    private SwipeRefreshLayout swipeRefresh;
    public MakeAdapter adapter;
    /**
     * Zero-based index of the last requested page; hasMore turns false once a page comes back
     * empty or null, which stops further paging until the next reload.
     */
    public int page = 0;
    public boolean hasMore = true;
    public String targetId;
    public Media.MediaKind targetType;
    private FilePicker filePicker;
    /**
     * Holds the open loading popup so progress updates can reach it; the error and success popups
     * dismiss it and clear this field.
     */
    private MessagePopup popup = null;



    /**
     * Handles uploads when videos are picked
     * @param videos Videos files
     */
    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> videos) {
        //Makes sure no crash occurs
        if (videos != null) {
            // Only the first picked item is uploaded; if three videos are picked, the other two
            // are ignored.
            if (videos.size() > 0) {
                FilePicker.FileItem fileItem = videos.get(0);
                uploadMedia(new Media(fileItem.getFile().getPath(), Media.MediaFormat.VIDEO));
            }
        }
    }

    /**
     * Handles uploads when images are picked
     * @param images Images files
     */
    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> images) {
        //Makes sure no crash occurs
        if (images != null) {
            // Same rule as for videos: the first image is uploaded, the rest are ignored.
            if (images.size() > 0) {
                FilePicker.FileItem fileItem = images.get(0);
                uploadMedia(new Media(fileItem.getFile().getPath(), Media.MediaFormat.IMAGE));
            }
        }
    }

    /**
     * Updates data on loading
     * @param medias Content models
     */
    public void showMedia(final ArrayList<Media> medias) {
        //Hide progress indicator
        swipeRefresh.setRefreshing(false);

        // reload sets adapter to null, so the grid, its layout manager and its scroll listener are
        // rebuilt on the first result after each reload; clearing the listeners first keeps them
        // from stacking up.
        if (adapter == null) {
            RecyclerView listView = rootView.findViewById(R.id.rv_makes);
            adapter = new MakeAdapter(getActivity(), this);
            listView.setLayoutManager(new GridLayoutManager(getActivity(), 3, LinearLayoutManager.VERTICAL, false));
            listView.setAdapter(adapter);
            listView.clearOnScrollListeners();
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (adapter != null) {
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                        // Fires when the final cell is visible, for example position 29 of 30
                        // items; the refreshing flag acts as an in-flight guard, so repeated
                        // scroll events do not request the next page again.
                        if (lastVisibleItemPosition == adapter.getItemCount() - 1) {
                            if (!swipeRefresh.isRefreshing()) {
                                loadNextPage();
                            }
                        }
                    }
                }
            });
        }

        if (medias != null && medias.size() > 0) {

            // A non-zero page marks a next-page result, which is appended; reload resets page to
            // 0, so its results replace the list. For example, page 2 with 30 items already shown
            // appends the new items.
            if (adapter.getItemCount() > 0 && page != 0) {
                adapter.addItems(medias, false);
            } else {
                adapter.setItems(medias);
            }
            updateEmptyState(false);
        } else {
            // An empty later page leaves the items already shown; the empty prompt appears only
            // when nothing has loaded at all.
            if (adapter.getItemCount() == 0) {
                updateEmptyState(true);
            }
            hasMore = false;
        }
    }

    /**
     * Opens photo album to select photo or video
     */
    @Override
    public void onGalleryClick() {
        // A new picker is made for each launch and kept in the field, so onActivityResult and
        // onRequestPermissionsResult can forward to it.
        filePicker = new FilePicker(this, getContext());
        ArrayList<FilePicker.FileType> pickerAllowed = new ArrayList<>();
        pickerAllowed.add(FilePicker.FileType.IMAGE);
        pickerAllowed.add(FilePicker.FileType.VIDEO);
        filePicker.launchGalleryPicker(true, pickerAllowed);
    }

    /**
     * Shows upload progress
     * @param progress Current progress
     */
    public void onUploadProgress(int progress) {
        Activity activity = getActivity();
        if (activity != null) {
            // The progress callback comes from the upload request, so the popup update is posted
            // to the UI thread; it is skipped if the popup was already dismissed.
            activity.runOnUiThread(() -> {
                if (popup != null) {
                    popup.setProgress(progress);
                }
            });
        }
    }

    /**
     * Shows an error message to the user
     * @param text Error message
     */

    public void showErrorPopup(String text) {
        // Closes the loading popup first; the message popup is local and not stored, so later
        // progress updates cannot reach it.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        MessagePopup message = new MessagePopup(getActivity());
        message.showError(text);
    }

    /**
     * Shows content creation success to the user
     * @param text Success feedback
     */
    public void showSuccessPopup(String text) {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        MessagePopup message = new MessagePopup(getActivity());
        message.showSuccess(text);
    }

    /**
     * Forwards activity results to the file picker
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (filePicker != null) {
            filePicker.handleActivityResult(requestCode, resultCode, data, this);
        }
    }

    /**
     * Interacts with a view
     * @param inflater Inflater
     * @param container Container
     * @param savedInstanceState Saved state
     * @return View content
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_media);

        //Listens to media deleted events
        EventBus.getDefault().register(this);

        swipeRefresh = rootView.findViewById(R.id.swipe);
        // Pull-to-refresh performs a full reload from page 0.
        swipeRefresh.setOnRefreshListener(this::reload);

        //Sets up page
        updateTitle();
        // The title is set before loading, and both depend on the target given to setTarget.
        reload();
        return rootView;
    }

    /**
     * Stops listening when closed
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Update data and empty view when deleting an image from showroom
     *
     * @param showRoomDeletedEvent Model
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaShowRoomDeletedEvent(ViewFactory showRoomDeletedEvent) {
        // Any ViewFactory event reloads the list, whatever target it concerns.
        reload();
    }


    /**
     * Forwards permission results to the file picker
     * @param requestCode Request code
     * @param permissions Permissions
     * @param grantResults Grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (filePicker != null) {
            filePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Updates view state
     * @param isEmpty Show empty view if true
     */
    public void updateEmptyState(boolean isEmpty) {
        if (isEmpty) {
            showNoData(R.layout.no_media);
            TextView textView = rootView.findViewById(R.id.noMediaTitleView);
            switch (targetType) {
                case PRINTABLE_ITEM:
                    textView.setText(getString(R.string.have_you_printed_this_model_));
                    break;
                case MATERIAL:
                    textView.setText(getString(R.string.have_you_printed_anything_with_this_material_));
                    break;
                case MODEL_PRINTER:
                    textView.setText(getString(R.string.do_you_have_this_printer_));
                    break;
                case PRINT_PROFILE:
                    textView.setText(getString(R.string.have_you_printed_anything_with_this_print_profile_));
                    break;
                default:
                    break;
            }
        } else {
            showContent();
        }
    }

    /**
     * Reloads data fully from backend
     */
    @Override
    public void reload() {
        super.reload();
        showProgress();
        // Resets paging and clears the adapter, so showMedia rebuilds the grid and replaces the
        // items instead of appending them.
        page = 0;
        hasMore = true;
        adapter = null;
        Activity activity = getActivity();
        MediaRequest request = new MediaRequest(activity);
        request.getMediaList(targetId, targetType, page, new MediaRequest.MediaListListener() {
            @Override
            public void onSuccess(ArrayList<Media> media) {
                // The activity is captured once here; results are posted to its UI thread because
                // showMedia touches views.
                activity.runOnUiThread(() -> showMedia(media));
            }

            @Override
            public void handleError(int error, ErrorMapper.ErrorType errorType) {
                // A failure on the first page replaces the whole screen with an error view,
                // whereas a next-page failure only shows a popup.
                activity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_media)));
            }

            @Override
            public void dismissError() {

            }
        });
    }

    /**
     * Loads more data from backend
     */
    public void loadNextPage() {
        Activity activity = getActivity();
        if (hasMore) {
            // The page is advanced before the request and stepped back in handleError, so the next
            // scroll retries the same page. For example, page 1 becomes 2, the request fails, and
            // page returns to 1.
            page++;
            // Raising the refresh indicator also sets the guard checked by the scroll listener;
            // showMedia or handleError clears it.
            swipeRefresh.setRefreshing(true);
            MediaRequest request = new MediaRequest(activity);
            request.getMediaList(targetId, targetType, page, new MediaRequest.MediaListListener() {
                @Override
                public void onSuccess(ArrayList<Media> media) {
                    activity.runOnUiThread(() -> showMedia(media));
                }

                @Override
                public void handleError(int error, ErrorMapper.ErrorType errorType) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        page--;
                        showErrorPopup(activity.getString(R.string.unable_to_load_more_medias));
                    });
                }

                @Override
                public void dismissError() {

                }
            });
        }
    }

    public void updateTitle() {
        TextView titleView = rootView.findViewById(R.id.titleMediaView);
        // A null type leaves the layout's title unchanged; the view is looked up before this check
        // either way.
        if (targetType == null) {
            return;
        }
        // Kinds not listed keep the layout's own title text.
        switch (targetType) {
            case PRINTABLE_ITEM:
                titleView.setText(getString(R.string.makes));
                break;
            case MATERIAL:
                titleView.setText(getString(R.string.prints_with_this_material));
                break;
            case MODEL_PRINTER:
                titleView.setText(getString(R.string.prints_with_this_printer));
                break;
            case PRINT_PROFILE:
                titleView.setText(getString(R.string.prints_with_this_print_profile));
                break;
        }
    }

    /**
     * Injects media
     * @param targetId Target id
     * @param targetType Target type
     */
    public void setTarget(String targetId, Media.MediaKind targetType) {
        this.targetId = targetId;
        this.targetType = targetType;
    }


    @Override
    public void onItemClick(Object model) {
        // The items come from showMedia's lists, so each clicked model is a Media.
        MediaActivity.start(getActivity(), (Media) model);
    }


    /**
     * Footer button click
     */
    @Override
    public void onFooterClick() {

    }

    /**
     * Header button click
     */
    @Override
    public void onHeaderClick() {

    }

    /**
     * Gets called when picker is closed
     */
    @Override
    public void onPickerClosed() {

    }

    /**
     * Opens the upload options, or the login screen if no user is signed in
     */
    public void showUploadDialog(Activity activity) {
        // Without an active user the upload options are never shown, and the login screen opens
        // instead.
        if (UserApi.hasActiveUser(getActivity())) {
            MediaOptionPopup moreOptionPopup = new MediaOptionPopup(activity, this);
            moreOptionPopup.setStlVisible(false);
            moreOptionPopup.showPopup();
        } else {
            LoginActivity.start(getActivity());
        }
    }

    @Override
    public void onCameraClick() {
        // Same file types as onGalleryClick, but captures with the camera instead of the gallery.
        filePicker = new FilePicker(this, getContext());
        ArrayList<FilePicker.FileType> pickerAllowed = new ArrayList<>();
        pickerAllowed.add(FilePicker.FileType.IMAGE);
        pickerAllowed.add(FilePicker.FileType.VIDEO);
        filePicker.launchCamera(true, pickerAllowed);
    }

    /**
     * Uploads media when picked
     * @param media Image or video
     */
    public void uploadMedia(final Media media) {
        final Activity activity = getActivity();
        // Passing false always opens a new loading popup, which onUploadProgress then updates.
        showProgressPopup(activity.getString(R.string.uploading_media_), false);

        MediaRequest request = new MediaRequest(getActivity());
        // Only the local path is sent with the target; the Media's format given by the pick
        // handler is not passed along.
        request.createMedia(targetId, targetType, media.localPath, new MediaRequest.MediaListener() {
            @Override
            public void onMedia(Media response) {

            }

            @Override
            public void handleError(int error, ErrorMapper.ErrorType errorType) {
                // Upload failures show the unable_to_load_media text in a popup and leave the grid
                // as it was.
                activity.runOnUiThread(() -> showErrorPopup(activity.getString(R.string.unable_to_load_media)));
            }

            @Override
            public void dismissError() {
                // The success popup and the reload are driven from dismissError, while onMedia
                // does nothing; the reload then shows the new item from page 0.
                activity.runOnUiThread(() -> {
                    showSuccessPopup(activity.getString(R.string.media_uploaded));
                    reload();
                });
            }
        }, new ApiClient.ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                onUploadProgress(progress);
            }
        });
    }

    /**
     * Opens a loading popup, or updates the message of the open one
     * @param message Message to display
     * @param updateExisting Set true to update the message of an open popup
     */
    public void showProgressPopup(String message, boolean updateExisting) {
        // An update is only possible while a popup is open; with updateExisting true and no popup,
        // a new loading popup is still created.
        if (popup != null && updateExisting) {
            popup.setMessage(message);
        } else {
            popup = new MessagePopup(getActivity());
            popup.showLoading(message);
            popup.disableTouch();
        }
    }

    @Override
    public void onCodeScanned(String code) {

    }

    @Override
    public void onStlClick() {

    }

    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> files) {

    }
}
