/*
 * Builds an editing form for a print profile's basic parameters and saves it back through
 * PrintProfileApi. onCreateView calls reload, which fetches the profile by profileName and
 * profileKey and binds it on the UI thread. bindProfile appends sliders, checkboxes and picker
 * fields to paramsContainer and keeps each one in a field. On save, applyFormValues copies those
 * widgets into profile.basicParams and updatePrintParams sends them. For a non-editable profile,
 * or when the user picks save-as, saveProfileAs first copies the profile under a new name and
 * retargets profileName to the copy before saving, with one progress popup covering both requests.
 */
package com.solsalor.android.printprofile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solsalor.android.R;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.Design2;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrintProfileApi;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.AdapterPopup;
import com.solsalor.android.views.popup.FileNamePopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SaveAsPopup;
import com.solsalor.android.views.popups.stl_control.SliderView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PrintProfileEditFragment extends ParentFragment {

    private LinearLayout paramsContainer;

    /**
     * Passed only to fetchPrintProfiles in reload.
     */
    public String profileKey;
    /**
     * Name used to fetch, update and copy; bindProfile replaces it with the bound designId, and a
     * successful copy replaces it with the copy's designId.
     */
    public String profileName;

    /**
     * Set by bindProfile; null until a fetch succeeds, which is what onSaveClicked checks.
     */
    public Design2 profile;

    /**
     * These widget fields are assigned only in bindProfile and read by applyFormValues, so they
     * hold values only after a profile has been bound.
     */
    private SliderView layerHeightSlider;
    private SliderView nozzleDiameterSlider;
    private SliderView filamentDiameterSlider;
    private SliderView fillDensitySlider;
    private SliderView materialTempSlider;
    private SliderView bedTempSlider;
    private SliderView firstLayerMaterialTempSlider;
    private SliderView firstLayerBedTempSlider;
    private SliderView firstLayerHeightSlider;
    private SliderView firstLayerSpeedSlider;
    private SliderView disableFanLayersSlider;
    private SliderView skirtSlider;
    private CheckBox fanEnabledCheck;
    private CheckBox supportsEnabledCheck;
    private CheckBox onlyFromBuildPlateCheck;
    private CheckBox raftCheck;
    private CheckBox brimCheck;

    /**
     * Each option field starts as the profile's own setting and changes only when its picker
     * returns a non-empty selection; applyFormValues writes it back into basicParams.
     */
    private Design2.BasicParams.Setting fillPatternOption;
    private CustomTextInputLayout fillPatternInput;

    private Design2.BasicParams.Setting gcodeFlavorOption;
    private CustomTextInputLayout gcodeFlavorInput;

    private Design2.BasicParams.Setting supportPatternOption;
    private CustomTextInputLayout supportPatternInput;

    private ProfileSaveListener saveListener;

    /**
     * Shared by saveProfile and saveProfileAs, so the save that follows a copy reuses the loading
     * popup the copy opened.
     */
    private MessagePopup progressPopup;

    public interface ProfileSaveListener
    {
        /**
         * Receives the profile passed to updatePrintParams' success callback; it is called
         * directly from that callback, not posted to the UI thread.
         */
        void onProfileSaved(Design2 profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_print_profile_edit_params);

        paramsContainer = rootView.findViewById(R.id.paramsContainer);

        // The form is filled only when the fetch answers, through bindProfile.
        reload();

        return rootView;
    }

    public void setProfileName(String name)
    {
        this.profileName = name;
    }

    public void setProfileKey(String key)
    {
        this.profileKey = key;
    }

    /**
     * Shows progress and fetches the profile. The result, the error message and the final
     * showContent all run on the UI thread.
     */
    @Override
    public void reload()
    {
        super.reload();
        showProgress();

        PrintProfileApi printProfileApi = new PrintProfileApi(getActivity());
        // Each callback checks getActivity(), because the fragment may be detached by the time the
        // response arrives and the UI work then has no activity to run on.
        printProfileApi.fetchPrintProfiles(profileName, profileKey, false, new PrintProfileApi.PrintProfileCallback() {
            @Override
            public void onPrintProfile(Design2 profile) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> bindProfile(profile));
            }

            @Override
            public void handleError(int httpErrorCode, ErrorMapper.ErrorType errorType)
            {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_print_profile)));
            }

            @Override
            public void dismissError()
            {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> showContent());
            }
        });
    }

    public void onSaveClicked()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Save is shown before the profile is bound; until then it does nothing.
        if (profile == null) return;

        // A non-editable profile can only be saved as a new copy; an editable one offers
        // overwriting it or saving a copy.
        if (!profile.editable) {
            promptSaveName();
        }
        else {
            new SaveAsPopup(activity, new SaveAsPopup.SaveListener() {
                @Override
                public void onSave() {
                    saveProfile();
                }

                @Override
                public void onSaveAs() {
                    promptSaveName();
                }
            });
        }
    }

    public void saveProfile()
    {
        Activity activity = getActivity();
        if (activity == null) return;

        // A new loading popup is created only when none is showing, so the saveProfile that
        // saveProfileAs chains does not stack a second one.
        if (progressPopup == null || !progressPopup.isShowing())
        {
            progressPopup = new MessagePopup(activity);
            progressPopup.showLoading(activity.getString(R.string.saving_print_profile_));
        }

        // Must run before the request, because updatePrintParams sends profile.basicParams, which
        // holds the form values only after this call.
        applyFormValues();
        PrintProfileApi printProfileApi = new PrintProfileApi(activity);

        // On success only the listener is told; the progress popup is dismissed and the success
        // message shown from dismissError.
        printProfileApi.updatePrintParams(profileName, profile.basicParams, new PrintProfileApi.PrintProfileCallback() {
            @Override
            public void onPrintProfile(Design2 profile) {

                if (saveListener != null) {
                    saveListener.onProfileSaved(profile);
                }

            }

            @Override
            public void handleError(int httpErrorCode, ErrorMapper.ErrorType errorType)
            {
                activity.runOnUiThread(() -> {
                    if (progressPopup != null) progressPopup.dismiss();
                    new MessagePopup(activity).showError(activity.getString(R.string.unable_to_save_print_profile));
                });
            }

            @Override
            public void dismissError()
            {
                activity.runOnUiThread(() -> {
                    if (progressPopup != null) progressPopup.dismiss();
                    new MessagePopup(activity).showSuccess(activity.getString(R.string.print_profile_saved));
                });
            }
        });
    }

    public void saveProfileAs(String newProfileName)
    {
        Activity activity = getActivity();
        if (activity == null) return;

        if (progressPopup == null || !progressPopup.isShowing()) {
            progressPopup = new MessagePopup(activity);
            progressPopup.showLoading(activity.getString(R.string.saving_print_profile_));
        }

        PrintProfileApi printProfileApi = new PrintProfileApi(activity);
        printProfileApi.copyProfile(profileName, newProfileName, new PrintProfileApi.PrintProfileCallback() {
            @Override
            public void onPrintProfile(Design2 profile)
            {
                // The copy's designId becomes profileName, so the chained saveProfile updates the
                // copy and leaves the original untouched; the popup from this call is still
                // showing and is reused.
                activity.runOnUiThread(() -> {
                    profileName = profile.designId;
                    saveProfile();
                });
            }

            @Override
            public void handleError(int httpErrorCode, ErrorMapper.ErrorType errorType)
            {
                activity.runOnUiThread(() -> {
                    if (progressPopup != null) progressPopup.dismiss();
                    new MessagePopup(activity).showError(activity.getString(R.string.unable_to_save_print_profile));
                });
            }

            // Left empty on purpose: the progress popup must stay open until the chained
            // saveProfile reports back.
            @Override
            public void dismissError() {
            }
        });
    }

    private void promptSaveName()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // The name prompt is prefilled with the profile's title; the chosen name goes straight to
        // saveProfileAs.
        new FileNamePopup(activity, profile.title, newName -> {
            saveProfileAs(newName);
        }).showPopup();
    }

    public void setSaveListener(ProfileSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    public void bindProfile(Design2 profile) {

        // Assigned before the null check, so binding null clears the stored profile and
        // onSaveClicked then does nothing.
        this.profile = profile;

        if (profile == null) {
            return;
        }


        profileName = profile.designId;

        TextView alertView = rootView.findViewById(R.id.alertView);
        // The notice is formatted with the slicer's display name and website, and TextLinkUtils
        // receives the website for both of its link arguments, in the accent colour.
        String alertText = String.format(getString(R.string.you_can_adjust_some_print_profile_parameters_with_solsalor_but_solsalor_is_not_designed_for_adjust_all_parameters_use_s_for_adjust_all_parameters_and_import_the_print_profile_generated_to_solsalor_for_reuse_it_in_futures_prints_s),
                profile.slicer.displayName(), profile.slicer.website());
        TextLinkUtils.setLinkText(getActivity(), alertView, alertText, profile.slicer.website(), profile.slicer.website(), R.color.colorAccent);

        // Rows appear in the order of these calls, one section title followed by its controls.
        addSectionTitle(getString(R.string.general));
        // Each picker field starts with the label of the current setting, or is empty when the
        // setting is null; tapping it opens the matching picker.
        gcodeFlavorInput = addTextField(getString(R.string.gcode_flavor), profile.basicParams.gcodeFlavor != null ? profile.basicParams.gcodeFlavor.value : "");
        gcodeFlavorInput.setListener(view -> showGcodeFlavorPicker(gcodeFlavorInput));
        gcodeFlavorOption = profile.basicParams.gcodeFlavor;
        // Arguments after the value are min, max, the editor format and the bubble format; layer
        // height runs from 0.05 to 0.8 and shows two decimals.
        layerHeightSlider = addSlider(getString(R.string.layer_height), profile.basicParams.layerHeight, 0.05f, 0.8f, "%.2f", null);
        nozzleDiameterSlider = addSlider(getString(R.string.nozzle_diameter), profile.basicParams.nozzleDiameter, 0.1f, 0.8f, "%.2f", null);
        filamentDiameterSlider = addSlider(getString(R.string.filament_diameter), profile.basicParams.filamentDiameter, 1.75f, 3f, "%.2f", null);
        // The editor shows "%.0f%%" while the bubble shows "%.0f", so a density of 30 appears as
        // "30%" in the field and "30" in the bubble.
        fillDensitySlider = addSlider(getString(R.string.fill_density), profile.basicParams.fillDensity, 0, 100, "%.0f%%", "%.0f");
        fillPatternInput = addTextField(getString(R.string.fill_pattern), profile.basicParams.fillPattern != null ? profile.basicParams.fillPattern.value : "");
        fillPatternInput.setListener(view -> showFillPatternPicker(fillPatternInput));
        fillPatternOption = profile.basicParams.fillPattern;

        addSectionTitle(getString(R.string.temperature));
        materialTempSlider = addSlider(getString(R.string.material), profile.basicParams.temperature, 0, 250f, "%.0f ºC", "%.0f");
        bedTempSlider = addSlider(getString(R.string.bed), profile.basicParams.bedTemperature, 0, 150f, "%.0f ºC", "%.0f");
        fanEnabledCheck = addCheckBox(getString(R.string.fan_enabled), profile.basicParams.cooling);

        addSectionTitle(getString(R.string.first_layer));
        firstLayerMaterialTempSlider = addSlider(getString(R.string.material_temperature), profile.basicParams.firstLayerTemperature, 0f, 250f, "%.0f ºC", "%.0f");
        firstLayerBedTempSlider = addSlider(getString(R.string.bed_temperature), profile.basicParams.firstLayerBedTemperature, 0, 150f, "%.0f ºC", "%.0f");
        firstLayerHeightSlider = addSlider(getString(R.string.layer_height), profile.basicParams.firstLayerHeight, 0.05f, 0.8f, "%.2f", null);
        firstLayerSpeedSlider = addSlider(getString(R.string.layer_speed), profile.basicParams.firstLayerSpeedPercent, 0, 100f, "%.0f%%", "%.0f");
        // This count is edited on a float slider and turned back into an integer with Math.round
        // in applyFormValues.
        disableFanLayersSlider = addSlider(getString(R.string.disable_fan_first_layers), profile.basicParams.disableFanFirstLayersCount, 0, 100f, "%.0f", null);

        addSectionTitle(getString(R.string.adhesion_type));
        skirtSlider = addSlider(getString(R.string.skirt), profile.basicParams.skirts, 0, 10f, "%.0f", null);
        // A skirt excludes raft and brim
        skirtSlider.setListener(new SliderView.ValueListener() {
            @Override
            public void onSliderChanged(SliderView sliderView, float value)
            {
                float minValue = 0, maxValue = 10f;
                // A slider position of 0.35 gives 0 + 10 × 0.35 = 3.5; "%.0f" rounds half up, so
                // the bubble shows "4" and, since 3.5 > 0, raft and brim are unchecked.
                value = minValue + (maxValue - minValue) * value;

                String valueString = String.format("%.0f", value);
                sliderView.getFluidSlider().setBubbleText(valueString);

                if (value > 0) {
                    // raftCheck and brimCheck are assigned further down in bindProfile, so this
                    // relies on the listener not firing before they exist.
                    raftCheck.setChecked(false);
                    brimCheck.setChecked(false);
                }
            }

            @Override
            public void onValueTyped(SliderView sliderView, float value)
            {
                if (value > 0) {
                    raftCheck.setChecked(false);
                    brimCheck.setChecked(false);
                }
            }
        });

        raftCheck = addCheckBox(getString(R.string.raft), profile.basicParams.raftEnabled);
        // Raft, brim and skirt exclude one another: checking raft unchecks brim and sets the skirt
        // to 0, while unchecking changes nothing else.
        raftCheck.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                brimCheck.setChecked(false);
                skirtSlider.setCurrentValue(0);
            }
        });
        brimCheck = addCheckBox(getString(R.string.brim), profile.basicParams.brimEnabled);
        brimCheck.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                raftCheck.setChecked(false);
                skirtSlider.setCurrentValue(0);
            }
        });

        if (profile.slicer == Design2.Slicer.SIMPLIFY3D) {
            // Only hidden: the brim state is still written by applyFormValues.
            brimCheck.setVisibility(View.GONE);
        }

        addSectionTitle(getString(R.string.supports));
        supportsEnabledCheck = addCheckBox(getString(R.string.enabled), profile.basicParams.supportsEnabled);
        onlyFromBuildPlateCheck = addCheckBox(getString(R.string.only_from_build_plate), profile.basicParams.supportBuildplateOnly);
        // The build-plate option and the pattern field are visible only while supports are
        // enabled.
        onlyFromBuildPlateCheck.setVisibility(profile.basicParams.supportsEnabled ? View.VISIBLE : View.GONE);
        supportPatternInput = addTextField(getString(R.string.supports_pattern), profile.basicParams.supportPattern != null ? profile.basicParams.supportPattern.value : "");
        supportPatternInput.setListener(view -> showSupportPatternPicker(supportPatternInput));
        supportPatternOption = profile.basicParams.supportPattern;
        supportPatternInput.setVisibility(profile.basicParams.supportsEnabled ? View.VISIBLE : View.GONE);
        supportsEnabledCheck.setOnCheckedChangeListener((compoundButton, checked) -> {
            onlyFromBuildPlateCheck.setVisibility(checked ? View.VISIBLE : View.GONE);
            supportPatternInput.setVisibility(checked ? View.VISIBLE : View.GONE);
            if (!checked) {
                // Turning supports off also unchecks the build-plate option, so it saves as false;
                // the chosen support pattern is kept.
                onlyFromBuildPlateCheck.setChecked(false);
            }
        });
    }

    private void applyFormValues()
    {
        // Slider floats are rounded before saving; a reading of 0.19999 becomes 0.2. Filament
        // diameter keeps three places, the others two.
        profile.basicParams.layerHeight = roundFloat(layerHeightSlider.getValue(), 2);
        profile.basicParams.filamentDiameter = roundFloat(filamentDiameterSlider.getValue(), 3);
        profile.basicParams.fillDensity = roundFloat(fillDensitySlider.getValue(), 2);
        try {
            profile.basicParams.fillPattern = fillPatternOption;
        } catch (IllegalArgumentException e) {}
        profile.basicParams.nozzleDiameter = roundFloat(nozzleDiameterSlider.getValue(), 2);

        profile.basicParams.cooling = fanEnabledCheck.isChecked();
        profile.basicParams.temperature = roundFloat(materialTempSlider.getValue(), 2);
        profile.basicParams.bedTemperature = roundFloat(bedTempSlider.getValue(), 2);
        // Integer fields use Math.round, so 2.6 saves as 3 and 2.4 as 2.
        profile.basicParams.disableFanFirstLayersCount = Math.round(disableFanLayersSlider.getValue());
        profile.basicParams.firstLayerTemperature = roundFloat(firstLayerMaterialTempSlider.getValue(), 2);
        profile.basicParams.firstLayerBedTemperature = roundFloat(firstLayerBedTempSlider.getValue(), 2);
        profile.basicParams.firstLayerHeight = roundFloat(firstLayerHeightSlider.getValue(), 2);
        profile.basicParams.firstLayerSpeedPercent = roundFloat(firstLayerSpeedSlider.getValue(), 2);

        profile.basicParams.skirts = Math.round(skirtSlider.getValue());
        profile.basicParams.supportsEnabled = supportsEnabledCheck.isChecked();
        profile.basicParams.supportBuildplateOnly = onlyFromBuildPlateCheck.isChecked();
        profile.basicParams.raftEnabled = raftCheck.isChecked();
        profile.basicParams.brimEnabled = brimCheck.isChecked();

        try {
            profile.basicParams.supportPattern = supportPatternOption;
        } catch (IllegalArgumentException e) {}

        try {
            profile.basicParams.gcodeFlavor = gcodeFlavorOption;
        } catch (IllegalArgumentException e) {}
    }

    /**
     * Float.toString gives the shortest decimal for d, so BigDecimal rounds that text rather than
     * the float's binary expansion; 0.125f becomes "0.125", then 0.13 at two places half up, and
     * finally the nearest float.
     */
    public static float roundFloat(float d, int decimalPlace) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(d));
        bigDecimal = bigDecimal.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    public void showGcodeFlavorPicker(CustomTextInputLayout layout)
    {
        ArrayList<MultipleSelectionAdapter.SelectableItem> items = new ArrayList<>();
        // Lists every available flavour in single-selection mode, marking the one whose key
        // matches the value stored in the profile.
        for (Design2.BasicParams.Setting item : profile.basicParams.gcodeFlavors) {

            boolean isSelected = profile.basicParams.gcodeFlavor != null && profile.basicParams.gcodeFlavor.key.equals(item.key);
            items.add(new MultipleSelectionAdapter.SelectableItem(item.value, item, isSelected));
        }

        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity(), MultipleSelectionAdapter.SelectionMode.SINGLE);
        adapter.setItems(items);

        AdapterPopup popup = new AdapterPopup(getActivity(), new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter)
            {
                ArrayList<Object> selectedItems = ((MultipleSelectionAdapter)adapter).getSelectedItems();
                // An empty selection only clears the text; gcodeFlavorOption keeps its earlier
                // value.
                if (selectedItems != null && selectedItems.size() > 0) {
                    gcodeFlavorOption = (Design2.BasicParams.Setting)selectedItems.get(0);
                    layout.getEditText().setText(((Design2.BasicParams.Setting)selectedItems.get(0)).value);
                } else {
                    layout.getEditText().setText("");
                }
            }

            @Override
            public void onDismissed()
            {
                // Clearing focus on dismiss stops the read-only field from staying focused once
                // the picker closes.
                layout.getEditText().clearFocus();
            }
        });

        popup.setHeader(getString(R.string.gcode_flavor), null);
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    public void showFillPatternPicker(CustomTextInputLayout layout)
    {
        ArrayList<MultipleSelectionAdapter.SelectableItem> items = new ArrayList<>();
        // Same flow as the G-code flavour picker, over the infill patterns and fillPatternOption.
        for (Design2.BasicParams.Setting item : profile.basicParams.infillPatterns) {

            boolean isSelected = profile.basicParams.fillPattern != null && profile.basicParams.fillPattern.key.equals(item.key);

            items.add(new MultipleSelectionAdapter.SelectableItem(item.value, item, isSelected));
        }

        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity(), MultipleSelectionAdapter.SelectionMode.SINGLE);
        adapter.setItems(items);

        AdapterPopup popup = new AdapterPopup(getActivity(), new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter)
            {
                ArrayList<Object> selectedItems = ((MultipleSelectionAdapter)adapter).getSelectedItems();
                if (selectedItems != null && selectedItems.size() > 0) {
                    fillPatternOption = (Design2.BasicParams.Setting)selectedItems.get(0);
                    layout.getEditText().setText(((Design2.BasicParams.Setting)selectedItems.get(0)).value);
                } else {
                    layout.getEditText().setText("");
                }
            }

            @Override
            public void onDismissed()
            {
                layout.getEditText().clearFocus();
            }
        });

        popup.setHeader(getString(R.string.fill_pattern), null);
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    public void showSupportPatternPicker(CustomTextInputLayout layout)
    {
        ArrayList<MultipleSelectionAdapter.SelectableItem> items = new ArrayList<>();
        // Same flow again, over the support patterns and supportPatternOption.
        for (Design2.BasicParams.Setting item : profile.basicParams.supportPatterns) {

            boolean isSelected = profile.basicParams.supportPattern != null && profile.basicParams.supportPattern.key.equals(item.key);

            items.add(new MultipleSelectionAdapter.SelectableItem(item.value, item, isSelected));
        }

        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity(), MultipleSelectionAdapter.SelectionMode.SINGLE);
        adapter.setItems(items);

        AdapterPopup popup = new AdapterPopup(getActivity(), new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter)
            {
                ArrayList<Object> selectedItems = ((MultipleSelectionAdapter)adapter).getSelectedItems();
                if (selectedItems != null && selectedItems.size() > 0) {
                    supportPatternOption = (Design2.BasicParams.Setting)selectedItems.get(0);
                    layout.getEditText().setText(((Design2.BasicParams.Setting)selectedItems.get(0)).value);
                } else {
                    layout.getEditText().setText("");
                }
            }

            @Override
            public void onDismissed()
            {
                layout.getEditText().clearFocus();
            }
        });

        popup.setHeader(getString(R.string.support_pattern), null);
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    public void addSectionTitle(String title)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.print_profile_edit_param_title, null);

        TextView titleView = titleLayout.findViewById(R.id.titleView);
        // The title colour is set in code to white, for every section title.
        titleView.setTextColor(getResources().getColor(R.color.colorWhite));
        titleView.setText(title);

        paramsContainer.addView(titleLayout);
    }

    public CheckBox addCheckBox(String title, boolean value)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout checkboxLayout = (LinearLayout) inflater.inflate(R.layout.print_ptofile_edit_param_checkbox, null);

        CheckBox checkBox = checkboxLayout.findViewById(R.id.checkView);

        // The state is set before the caller attaches its change listener, so the initial value
        // fires none of the exclusion rules in bindProfile.
        checkBox.setChecked(value);
        checkBox.setText(title);

        paramsContainer.addView(checkboxLayout);
        return checkBox;
    }

    public CustomTextInputLayout addTextField(String title, String value)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout textLayout = (LinearLayout) inflater.inflate(R.layout.print_ptofile_edit_param_adapter, null);

        CustomTextInputLayout input = textLayout.findViewById(R.id.textInputLayout);

        input.getEditText().setHint(title);
        input.getEditText().setText(value);
        input.getEditText().setClickable(true);
        input.setHintEnabled(true);
        input.setAnimated(false);
        // TYPE_NULL keeps the keyboard away, so the field acts as a button that opens the picker
        // registered with setListener.
        input.getEditText().setInputType(InputType.TYPE_NULL);

        paramsContainer.addView(textLayout);
        return input;
    }

    public SliderView addSlider(String title, float value, float min, float max, String bubleTextFormat, String labelTextFormat)
    {
        // With no bubble format given, the bubble uses the editor format.
        if (labelTextFormat == null) labelTextFormat = bubleTextFormat;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout sliderLayout = (LinearLayout) inflater.inflate(R.layout.print_ptofile_edit_param_slider, null);

        SliderView sliderView = sliderLayout.findViewById(R.id.sliderViewParent);
        sliderView.setTitle(title);
        // A plain number input type with no decimal flag.
        sliderView.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        sliderView.setMax(max);
        sliderView.setMin(min);
        sliderView.setFormatter(bubleTextFormat );
        sliderView.setBubbleFormatter(labelTextFormat);
        // The starting value is applied after the range and both formats are set.
        sliderView.setCurrentValue(value);

        // An effectively final copy is needed for the listener, because labelTextFormat may have
        // been reassigned above.
        String finalBubbleTextFormat = labelTextFormat;
        sliderView.setListener(new SliderView.ValueListener() {
            @Override
            public void onSliderChanged(SliderView sliderView, float value)
            {
                // Slider position is normalized, map it back to the [min, max] range
                value = min + (max - min) * value;
                // For fill density (0 to 100), a position of 0.42 maps to 42 and the bubble shows
                // "42".
                String valueString = String.format(finalBubbleTextFormat, value);
                sliderView.getFluidSlider().setBubbleText(valueString);
            }

            @Override
            public void onValueTyped(SliderView sliderView, float value)
            {

            }
        });

        paramsContainer.addView(sliderLayout);
        return sliderView;
    }

}
