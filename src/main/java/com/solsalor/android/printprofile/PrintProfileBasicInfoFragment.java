/*
 * Collects a print profile's title, description, slicer engine, quality and profile file, and
 * writes them into the hosting PrintProfileCreateActivity's printProfile once they validate. The
 * slicer field is read-only; the engine comes from the stored profile or, in CREATE mode, from the
 * type of the picked file. A FilePicker created when the add button launches a pick receives the
 * activity and permission results forwarded from this fragment. It reports the chosen file through
 * onOtherFilesPicked, which leads to setFile. selectedFile holds the single file, and while it is
 * set the add button offers removal instead of a new pick.
 */
package com.solsalor.android.printprofile;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.activities.PrintProfileCreateActivity;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.AdapterPopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import java.util.ArrayList;

public class PrintProfileBasicInfoFragment extends ParentFragment implements FilePicker.PickerCallback {

    /**
     * Title and description are only filled in isAvailable, from the trimmed text of their fields.
     */
    private String title = null;
    private String description = null;
    private Design2.Slicer selectedEngine = null;
    private Design2.Quality selectedQuality = null;
    /**
     * Created only when the picker is launched, so the forwarding in onActivityResult and
     * onRequestPermissionsResult is skipped until then.
     */
    private FilePicker slicerManager;
    public FilePicker.FileItem selectedFile = null;
    /**
     * Kept as a field so the confirm action can dismiss the same popup it belongs to.
     */
    private SingleMessagePopup removeDialog;

    public PrintProfileBasicInfoFragment() {}

    /**
     * With no file yet, opens a document picker limited to the three print profile formats. With a
     * file already chosen, it asks to remove that file instead. Each launch makes a new FilePicker
     * that replaces the previous one.
     */
    private void showSlicerPicker() {
        if (selectedFile == null) {
            slicerManager = new FilePicker(this, getContext());
            ArrayList<FilePicker.FileType> allowedTypes = new ArrayList<>();

            allowedTypes.add(FilePicker.FileType.PP_CURA);
            allowedTypes.add(FilePicker.FileType.PP_SIMPLIFY3D);
            allowedTypes.add(FilePicker.FileType.PP_SLIC3R);


            slicerManager.launchDocumentPicker(false, allowedTypes);
        } else {
            showRemoveConfirm();
        }
    }

    /**
     * Lists every Quality value with its label for the current activity in a single-choice popup,
     * pre-checking selectedQuality. The first selected object becomes the new quality, and an
     * empty selection clears it.
     */
    private void showQualityPicker() {
        FragmentActivity activity = getActivity();

        ArrayList<MultipleSelectionAdapter.SelectableItem> items = new ArrayList<>();
        for (Design2.Quality quality : Design2.Quality.values()) {
            items.add(new MultipleSelectionAdapter.SelectableItem(quality.label(activity), quality, quality == selectedQuality));
        }

        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity(), MultipleSelectionAdapter.SelectionMode.SINGLE);
        adapter.setItems(items);
        AdapterPopup popup = new AdapterPopup(getActivity(), new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter) {
                ArrayList<Object> result = ((MultipleSelectionAdapter) adapter).getSelectedItems();
                if (result != null && result.size() > 0) {
                    setQuality((Design2.Quality) result.get(0));
                } else {
                    setQuality(null);
                }
            }

            @Override
            public void onDismissed() {
                CustomTextInputLayout layout = rootView.findViewById(R.id.printProfileQualityInput);
                layout.getEditText().clearFocus();
            }
        });

        popup.setHeader(getString(R.string.quality), null);
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    /**
     * Copies the stored title and description into the fields, skipping null ones so empty fields
     * keep their hints. A profile with a designId shows its engine and quality in the details area
     * and hides the add-file area. Without a designId the add-file area shows and the details stay
     * hidden until a file is set.
     */
    public void populateFromProfile() {
        if (getActivity() instanceof PrintProfileCreateActivity) {
            Design2 design = ((PrintProfileCreateActivity) getActivity()).printProfile;
            if (design.title != null) {
                CustomTextInputLayout _title = rootView.findViewById(R.id.printProfileTitleInputLayout);
                _title.setHintEnabled(true);
                _title.setAnimated(false);
                _title.getEditText().setText(design.title);
            }

            if (design.description != null) {
                CustomTextInputLayout _description = rootView.findViewById(R.id.printProfileDescriptionInputLayout);
                _description.setHintEnabled(true);
                _description.setAnimated(false);
                _description.getEditText().setText(design.description);
            }

            if (design.designId != null) {
                this.setEngine(design.slicer);
                this.setQuality(design.quality);
                rootView.findViewById(R.id.detailsViewContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.addFileContainer).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.detailsViewContainer).setVisibility(View.GONE);
                rootView.findViewById(R.id.addFileContainer).setVisibility(View.VISIBLE);
            }
        }
    }

    public void showRemoveConfirm() {
        // Confirming clears selectedFile and resets the add button; the null check guards the
        // dismiss.
        removeDialog = new SingleMessagePopup(getActivity(), getString(R.string.do_you_want_remove_this_media), null, getString(R.string.remove), () -> {
            selectedFile = null;
            configureAddFileButton();
            if (removeDialog != null) {
                removeDialog.dismiss();
            }
        });
        removeDialog.showPopup();
    }

    /**
     * Checks run in a fixed order and the first failure is returned, or null when all pass. The
     * title must be non-empty and at least 5 characters: "Abc" (3) yields the minimum-length
     * message, while "Draft" (5) passes. A file is required only in CREATE mode, and both engine
     * and quality must be set. The description is not checked.
     */
    public Text validateInputs(FilePicker.FileItem fileItem, String title, Design2.Slicer engine, Design2.Quality quality) {

        if (title == null || title.length() == 0) {
            return new Text(getString(R.string.please_enter_a_print_profile_name));
        }

        if (title.length() < 5) {
            return new Text(getString(R.string.invalid_print_profile_name__minimum_lenght_5_characters));
        }

        // Casts the host without checking, so this must only run inside
        // PrintProfileCreateActivity.
        if (((PrintProfileCreateActivity) getActivity()).mode == PrintProfileCreateActivity.Mode.CREATE && fileItem == null) {
            return new Text(getString(R.string.add_a_print_profile_file));
        }

        if (engine == null) {
            return new Text(getString(R.string.select_a_slicer_engine));
        }

        if (quality == null) {
            return new Text(getString(R.string.select_quality));
        }

        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (slicerManager != null) {
            slicerManager.handleActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        switch (id) {
            case R.id.addFileBtn:
                this.showSlicerPicker();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_print_profile_create_basic_info);
        ImageView addTipBtn = rootView.findViewById(R.id.addFileBtn);
        addTipBtn.setOnClickListener(this);

        CustomTextInputLayout slicerEngine = rootView.findViewById(R.id.printProfileSlicerInputLayout);
        // The engine cannot be typed or tapped; it is set only through setEngine.
        slicerEngine.getEditText().setClickable(false);
        slicerEngine.getEditText().setEnabled(false);

        //qualityLayout
        CustomTextInputLayout quality = rootView.findViewById(R.id.printProfileQualityInput);
        quality.getEditText().setClickable(true);
        quality.getEditText().setInputType(InputType.TYPE_NULL);
        quality.setListener(view -> this.showQualityPicker());

        // Stored profile values are applied before any pending file, so a file from the host's
        // fileHolders can then replace the engine and title.
        this.populateFromProfile();
        this.showContent();

        if (getActivity() instanceof PrintProfileCreateActivity) {
            ArrayList<FilePicker.FileItem> fileHolders = ((PrintProfileCreateActivity)getActivity()).fileHolders;
            // Only the first held file is used.
            if (fileHolders != null && fileHolders.size() > 0) {

                setFile(fileHolders.get(0));
            }
        }


        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (slicerManager != null) {
            slicerManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean isAvailable() {
        CustomTextInputLayout _title = rootView.findViewById(R.id.printProfileTitleInputLayout);
        // Values are trimmed before validation, so "  Abc  " is checked as "Abc" and fails the
        // 5-character minimum.
        title = _title.getEditText().getText().toString().trim();

        CustomTextInputLayout _description = rootView.findViewById(R.id.printProfileDescriptionInputLayout);
        description = _description.getEditText().getText().toString().trim();


        // Validation uses the fields last set by the pickers and setFile, not the text shown in
        // the slicer and quality inputs.
        Text result = validateInputs(selectedFile, title, selectedEngine, selectedQuality);
        if (result != null) {
            new MessagePopup(getActivity()).showError(result.text);
            return false;
        } else if (getActivity() instanceof PrintProfileCreateActivity) {

            ((PrintProfileCreateActivity) getActivity()).printProfile.title = title;
            ((PrintProfileCreateActivity) getActivity()).printProfile.description = description;
            ((PrintProfileCreateActivity) getActivity()).printProfile.slicer = selectedEngine;
            ((PrintProfileCreateActivity) getActivity()).printProfile.quality = selectedQuality;
            ((PrintProfileCreateActivity) getActivity()).printProfile.extras = selectedFile;
            return true;
        }
        return true;
    }

    /**
     * In CREATE mode, puts back the add icon, tags the button with that drawable id and hides the
     * details area. In other modes it does nothing.
     */
    public void configureAddFileButton() {
        if (((PrintProfileCreateActivity)getActivity()).mode == PrintProfileCreateActivity.Mode.CREATE) {
            ImageView addTipBtn = rootView.findViewById(R.id.addFileBtn);
            addTipBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add_rectangle));
            addTipBtn.setTag(R.drawable.ic_add_rectangle);

            LinearLayout container = rootView.findViewById(R.id.detailsViewContainer);
            container.setVisibility(View.GONE);

        }
    }

    /**
     * Stores the engine and shows its display name, with the label fixed above the text; null
     * empties the text.
     */
    public void setEngine(Design2.Slicer engine) {
        selectedEngine = engine;
        CustomTextInputLayout slicer = rootView.findViewById(R.id.printProfileSlicerInputLayout);
        if (engine != null) {
            slicer.setHintEnabled(true);
            slicer.setAnimated(false);
            slicer.getEditText().setText(engine.displayName());
        } else {
            slicer.getEditText().setText("");
        }
    }

    /**
     * Follows the same pattern as setEngine, using the quality's label for the current activity.
     */
    public void setQuality(Design2.Quality quality) {
        selectedQuality = quality;
        CustomTextInputLayout qualityInput = rootView.findViewById(R.id.printProfileQualityInput);
        if (quality != null) {
            qualityInput.setHintEnabled(true);
            qualityInput.setAnimated(false);
            qualityInput.getEditText().setText(quality.label(getActivity()));
        } else {
            qualityInput.getEditText().setText("");
        }
    }

    /**
     * Null is ignored. The file is always stored, but only in CREATE mode does its type choose the
     * slicer, the details area appear and the file name, when present, overwrite the title. Any
     * file type other than the three profile formats leaves the engine as it was.
     */
    public void setFile(FilePicker.FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        selectedFile = fileItem;
        if (((PrintProfileCreateActivity)getActivity()).mode == PrintProfileCreateActivity.Mode.CREATE) {
            switch (selectedFile.type) {

                case PP_CURA:
                    setEngine(Design2.Slicer.CURA);
                    break;
                case PP_SIMPLIFY3D:
                    setEngine(Design2.Slicer.SIMPLIFY3D);
                    break;
                case PP_SLIC3R:
                    setEngine(Design2.Slicer.SLIC3R);
                    break;
            }

            rootView.findViewById(R.id.detailsViewContainer).setVisibility(View.VISIBLE);
            if (fileItem.name != null) {
                CustomTextInputLayout _title = rootView.findViewById(R.id.printProfileTitleInputLayout);
                _title.setHintEnabled(true);
                _title.setAnimated(false);
                _title.getEditText().setText(fileItem.name);
            }
        }
    }

    /**
     * The scan, image and video callbacks are left empty; only onOtherFilesPicked acts on a
     * result.
     */
    @Override
    public void onCodeScanned(String barcodeData) {


    }

    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> images) {


    }

    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> videos) {


    }

    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> others) {
        // Only the first picked file is kept.
        if (others != null && others.size() > 0) {
            setFile(others.get(0));
        }
    }
}
