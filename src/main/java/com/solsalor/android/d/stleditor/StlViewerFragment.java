package com.solsalor.android.d.stleditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.helpers.NoteHolder;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Upload;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.StlRequest;
import com.solsalor.android.views.popup.FileNamePopup;

import org.greenrobot.eventbus.EventBus;

/**
 * Read-only STL viewer. Saving copies the model into the user's cloud files (or renames the user's
 * own copy); sharing needs a saved copy, otherwise the save popup opens.
 */
public class StlViewerFragment extends ModelViewerFragment implements StlRequest.StlCallback {

    @Override
    public void onModelReady() {
        super.onModelReady();
        resetViewer();
    }

    @Override
    public void resetViewer() {
        super.resetViewer();
        if (loadedObject != null) {
            // A loaded STL entry's first media takes precedence over a loaded file.
            objectViewer.loadStl(loadedObject.getFirstMedia());
        } else if (loadedFile != null) {
            objectViewer.loadStl(loadedFile);
        }
    }

    public void shareModel() {
        if (loadedObject != null && loadedObject.editable) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                new DeepLinkHandler(activity).shareFile(loadedObject.id, DeepLinkHandler.ShareFormat.STL);
            }
        } else {
            onMsgError(getString(R.string.save_model_before_share_it));
            saveModel();
        }
    }

    public void saveModel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // prepareModel runs only after a title is chosen in the popup.
            new FileNamePopup(activity, loadedObject != null ? loadedObject.title : null, this::prepareModel);
        }
    }

    /**
     * The user's own STL is renamed; anything else is saved as a new STL from its media.
     */
    public void prepareModel(String title) {
        if (getActivity() == null) {
            return;
        }
        StlRequest stlRequest = new StlRequest(getActivity());
        if (loadedObject != null && loadedObject.id != null && loadedObject.editable) {
            stlRequest.updateStl(loadedObject.id, title, false, this);
        } else {
            Media media = loadedObject != null ? loadedObject.getFirstMedia() : loadedFile;
            if (media != null) {
                stlRequest.uploadStlMedia(media.id, title, null, false, this);
            }
        }
    }

    @Override
    public void onStlLoaded(Upload stl) {
        // NoteHolder is posted only when the shown STL already had an id (not for a media saved as a
        // new STL), so lists holding it show the new title.
        if (loadedObject != null && loadedObject.id != null) {
            EventBus.getDefault().post(new NoteHolder(stl));
        }
        this.loadedObject = stl;
    }

    /**
     * As the StlCallback of save requests, this marks the save as finished.
     */
    @Override
    public void dismissError() {
        onMsgSucceed(getString(R.string.model_saved));
    }

    @Override
    public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
        if (errorType == ErrorMapper.ErrorType.NO_SPACE_IN_CLOUD) {
            AppConfig appInfo = ConfigApi.loadConfig(getActivity());
            onMsgError(String.format(getString(R.string.not_enough_storage__upgrade_to_premium_and_get__s_storage), appInfo.formatMaxStorage(true)));
        } else {
            onMsgError(getString(R.string.unable_to_save_model));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_stl_viewer);

        bindViews();
        objectViewer.setListener(this);

        reload();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ObjectViewerActivity) {
            ((ObjectViewerActivity) getActivity()).setToolbarTitle(getString(R.string.stl_file));
        }
    }
}
