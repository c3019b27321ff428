/*
 * Displays a G-code model in the viewer inherited from ModelViewerFragment and lets the user trim
 * the drawn layers with a percent slider, switch between optimized and full rendering, and save,
 * share or print the model. After the base class fetches the model, onModelReady reloads the
 * viewer with the collection's first media or with the loaded file. Saving opens a name popup and
 * then calls prepareModel, which picks a GcodeRequest call from the model's id, editable and
 * temporal flags. The fragment is that request's listener, so onGcode, dismissError and
 * handleError receive the result. Sharing and printing need a saved, non-temporal model and fall
 * back to the save flow otherwise.
 */
package com.solsalor.android.d.stleditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.activities.PrinterControlActivity;
import com.solsalor.android.helpers.LocationHolder;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Collection2;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.GcodeRequest;
import com.solsalor.android.views.popup.FileNamePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;
import com.ramotion.fluidslider.FluidSlider;

import org.greenrobot.eventbus.EventBus;

public class GcodeViewerFragment extends ModelViewerFragment implements GcodeRequest.GcodeListener {

    /**
     * Hidden in onCreateView and shown only once onProcessComplete runs.
     */
    private FluidSlider percentSlider;

    /**
     * Percent of layers currently shown. onSliderChanged compares each new value with it to choose
     * the range to hide or show. It starts at 100 to match the slider's initial position of 1.
     */
    public int lastPercent = 100;

    private RenderMode renderMode = RenderMode.OPTIMIZED;

    /**
     * Set by setRenderMode just before it unchecks the switch, so the switch listener swallows
     * that one programmatic change instead of prompting again. The listener clears it again.
     */
    private boolean skipSwitchEvent = false;

    @Override
    public void onModelReady() {
        super.onModelReady();
        // Runs after the base hook so the viewer reloads with the model that the load callback has
        // just stored.
        resetViewer();
    }

    @Override
    public void resetViewer() {
        super.resetViewer();
        // A collection from loadModelById takes precedence over a file from loadModelFile. With
        // neither present, only the base reset happens.
        if (loadedModel != null) {
            objectViewer.loadGcode(loadedModel.getFirstMedia(), viewerController);
        } else if (loadedFile != null) {
            objectViewer.loadGcode(loadedFile, viewerController);
        }
    }

    public void shareModel() {
        // A missing or temporal model can't be shared, so the user sees an error and is sent into
        // the save flow.
        if (loadedModel != null && !loadedModel.temporal) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                new DeepLinkHandler(activity).shareFile(loadedModel.id, DeepLinkHandler.ShareFormat.GCODE);
            }
        } else {
            onMsgError(getString(R.string.save_model_before_share_it));
            saveModel();
        }
    }

    public void saveModel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (loadedModel == null) {
                // A model opened from a file has no collection yet, so an empty one is created to
                // carry the title chosen in the popup.
                loadedModel = new Collection2();
            }
            // The popup callback stores the chosen title before prepareModel sends it with the
            // request.
            new FileNamePopup(activity, loadedModel.title, title -> {
                loadedModel.title = title;
                prepareModel();
            });
        }
    }

    public void printModel() {
        // Printing needs a model that is both editable and not temporal. Anything else goes
        // through saving first.
        if (loadedModel != null && loadedModel.editable && !loadedModel.temporal) {
            Activity activity = getActivity();
            if (activity != null) {
                PrinterControlActivity.startWithGcode(activity, viewerController.id, loadedModel.id);
                // The viewer activity is closed once printer control has been started with the
                // printer id and the model id.
                activity.finish();
            }
        } else {
            onMsgError(getString(R.string.save_model_before_print_it));
            saveModel();
        }
    }

    public void prepareModel() {
        if (getActivity() != null) {
            // With a model that has an id, or with no loaded file, the model's flags pick the
            // request. Otherwise the loaded file's media id is added as new G-code under the
            // model's title.
            if (loadedModel != null && loadedModel.id != null || loadedFile == null) {
                // Editable models with an id are updated in place by id and title, and the
                // temporal flag doesn't change the call that is made.
                if (loadedModel.id != null && loadedModel.editable && loadedModel.temporal) {
                    GcodeRequest gcodeRequest = new GcodeRequest(getActivity());
                    gcodeRequest.updateGcode(loadedModel.id, loadedModel.title, this);
                } else if (loadedModel.id != null && loadedModel.editable) {
                    GcodeRequest gcodeRequest = new GcodeRequest(getActivity());
                    gcodeRequest.updateGcode(loadedModel.id, loadedModel.title, this);
                } else if (!loadedModel.editable) {
                    // A non-editable model is saved by adding G-code from its first media under
                    // the new title.
                    GcodeRequest gcodeRequest = new GcodeRequest(getActivity());
                    gcodeRequest.addGcodeToMedia(loadedModel.getFirstMedia().id, loadedModel.title, null, this);
                }
            } else {
                GcodeRequest gcodeRequest = new GcodeRequest(getActivity());
                gcodeRequest.addGcodeToMedia(loadedFile.id, loadedModel.title, null, this);
            }
        }
    }

    public void promptFullRender() {
        // Only the popup's accept action switches to full rendering. Otherwise the mode stays
        // optimized, because the switch was already set back.
        new SingleMessagePopup(getActivity(), getString(R.string.activate_full_rendr), getString(R.string.full_render_alert), getString(R.string.activate), () -> {
            setRenderMode(RenderMode.NORMAL);
        });
    }

    @Override
    public void dismissError() {
        // Reports the model as saved, then hides the progress container through onProcessComplete.
        onMsgSucceed(getString(R.string.model_saved));
        onProcessComplete();
    }

    public void onSliderChanged(float value) {
        // The slider position runs from 0 to 1 and is truncated to a whole percent, so 0.437 gives
        // 43.
        int newValue = (int) (value * 100);
        percentSlider.setBubbleText(String.format("%d%%", newValue));
        // Moving from 80 down to 50 hides layers in 50..80, and moving from 50 up to 80 shows them
        // again. An equal value changes nothing, and storing newValue keeps the next move relative
        // to this one.
        if (lastPercent > newValue) {
            objectViewer.hideLayers(newValue, lastPercent);
        } else if (lastPercent < newValue) {
            objectViewer.showLayers(lastPercent, newValue);
        }
        lastPercent = newValue;
    }

    @Override
    public void onProcessComplete() {
        super.onProcessComplete();
        Activity activity = this.getActivity();
        if (activity != null) {
            // Viewer callbacks may arrive off the main thread, so the slider and render-mode
            // controls are shown on the UI thread.
            activity.runOnUiThread(() -> {
                if (percentSlider != null) {
                    percentSlider.setVisibility(View.VISIBLE);
                }
                setRenderModeVisible(true);
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must be inflated before bindViews, which looks up the viewer and progress
        // views in rootView.
        inflateContent(R.layout.fragment_gcode_viewer);

        bindViews();
        objectViewer.setListener(this);

        percentSlider = rootView.findViewById(R.id.sliderView);
        // Until processing completes, the slider stays hidden at 100%, matching lastPercent.
        percentSlider.setVisibility(View.GONE);
        percentSlider.setPosition(1f);
        percentSlider.setBubbleText("100%");
        // The listener type expects a return value, so null is returned after forwarding the
        // position.
        percentSlider.setPositionListener(pos -> {
            onSliderChanged(pos);
            return null;
        });

        // The base reload picks the URL, the id or the file path and starts the matching request.
        reload();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar title is set only when the host is an ObjectViewerActivity.
        if (getActivity() instanceof ObjectViewerActivity) {
            ((ObjectViewerActivity) getActivity()).setToolbarTitle(getString(R.string.gcode));
        }
    }

    public void setRenderModeVisible(boolean visible) {
        // Each call reattaches the switch listener, replacing the previous one on the same switch.
        RelativeLayout renderLayout = rootView.findViewById(R.id.renderModeContainer);
        renderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        Switch compatSwitch = rootView.findViewById(R.id.switchRenderMode);
        compatSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Ignore the change made programmatically by setRenderMode
            if (skipSwitchEvent != true) {
                // Checked means optimized. Unchecking is reverted at once, which fires this
                // listener again with true and reapplies optimized mode. Full rendering is then
                // entered only through the confirmation popup.
                if (isChecked) {
                    setRenderMode(RenderMode.OPTIMIZED);
                } else {
                    compatSwitch.setChecked(true);
                    promptFullRender();
                }
            } else {
                skipSwitchEvent = false;
            }
        });
    }

    @Override
    public void showLoadProgress() {
        super.showLoadProgress();
        // The render-mode controls are hidden while a load is in progress and return in
        // onProcessComplete.
        setRenderModeVisible(false);
    }

    public void setRenderMode(RenderMode renderMode) {
        // Both modes call onSliderChanged(1.0f), which shows every layer up to 100 percent and
        // updates the bubble text. The slider's own position isn't moved.
        this.renderMode = renderMode;

        TextView titleView = rootView.findViewById(R.id.renderModeTitle);
        TextView subtitleView = rootView.findViewById(R.id.renderModeSubtitle);
        Switch switchRenderMode = rootView.findViewById(R.id.switchRenderMode);

        switch (this.renderMode) {
            case OPTIMIZED:
                if (!switchRenderMode.isChecked()) {
                    switchRenderMode.setChecked(true);
                }
                titleView.setText(getString(R.string.render_mode_optimized));
                subtitleView.setText(getString(R.string.showing_partial_view_of_gcode_for_increase_render_speed));
                onSliderChanged(1.0f);
                objectViewer.showOptimized(true);
                break;
            case NORMAL:
                if (switchRenderMode.isChecked()) {
                    // The flag is set only when the switch will actually change, so exactly one
                    // listener event consumes it.
                    skipSwitchEvent = true;
                    switchRenderMode.setChecked(false);
                }
                titleView.setText(getString(R.string.render_mode_normal));
                subtitleView.setText(getString(R.string.showing_full_view_of_gcode));
                onSliderChanged(1.0f);
                objectViewer.showOptimized(false);
                break;
        }
    }

    @Override
    public void onGcode(Collection2 model) {
        // A save of a model that already had an id posts the returned collection on the event bus
        // in a LocationHolder. The result is then stored so that later share and print calls use
        // the saved id.
        if (loadedModel.id != null) {
            EventBus.getDefault().post(new LocationHolder(model));
        }
        this.loadedModel = model;
    }

    @Override
    public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
        // Running out of cloud space shows a message built from the configured maximum storage.
        // Other errors show a generic message and also hide progress through onProcessComplete.
        if (errorType == ErrorMapper.ErrorType.NO_SPACE_IN_CLOUD) {
            AppConfig appInfo = ConfigApi.loadConfig(getActivity());
            String errorMsg = String.format(getString(R.string.not_enough_storage__upgrade_to_premium_and_get__s_storage), appInfo.formatMaxStorage(true));
            onMsgError(errorMsg);
        } else {
            onMsgError(getString(R.string.unable_to_save_model));
            onProcessComplete();
        }
    }

    private enum RenderMode {
        NORMAL, OPTIMIZED
    }
}
