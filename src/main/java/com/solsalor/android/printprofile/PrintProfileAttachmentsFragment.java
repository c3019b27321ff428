/*
 * Lets the user set a material type from a single-choice popup and pick a material and a printer
 * through SearchActivity, mirroring those choices into the hosting PrintProfileCreateActivity's
 * printProfile. onCreateView makes the fields tap-only and restores stored attachments and the
 * material type. A tap on a target field goes through onInputClicked to SearchActivity, and
 * onActivityResult either builds an attachment in onSearchResultSelected or clears it in
 * clearTargetField. Picking a material also sets selectedMaterial from the chosen Filament.
 * isAvailable requires a material type and then writes it to the profile.
 */
package com.solsalor.android.printprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.fragment.app.FragmentActivity;

import com.solsalor.android.R;
import com.solsalor.android.activities.PrintProfileCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Attachment.AttachmentType;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.AdapterPopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

public class PrintProfileAttachmentsFragment extends ParentFragment {



    /**
     * Material type chosen in the popup or taken from a picked filament. It is null until set, and
     * isAvailable refuses to proceed while it is null.
     */
    private Filament.MaterialType selectedMaterial = null;

    public PrintProfileAttachmentsFragment() {}

    /**
     * Builds one selectable row per MaterialType value, pre-checking the one equal to
     * selectedMaterial, and shows the rows in a single-selection popup. The first selected object
     * is cast back to MaterialType; an empty selection clears the material.
     */
    private void showMaterialPicker() {
        ArrayList<MultipleSelectionAdapter.SelectableItem> items = new ArrayList<>();
        for (Filament.MaterialType type : Filament.MaterialType.values()) {
            items.add(new MultipleSelectionAdapter.SelectableItem(type.getDisplayName(), type, type == selectedMaterial));
        }
        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity(), MultipleSelectionAdapter.SelectionMode.SINGLE);
        adapter.setItems(items);
        AdapterPopup popup = new AdapterPopup(getActivity(), new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter) {
                ArrayList<Object> result = ((MultipleSelectionAdapter) adapter).getSelectedItems();
                if (result != null && result.size() > 0) {
                    setMaterial((Filament.MaterialType) result.get(0));
                } else {
                    setMaterial(null);
                }
            }

            @Override
            public void onDismissed() {
                // Clears focus from the material field once the popup is dismissed, whether or not
                // a value was chosen.
                CustomTextInputLayout input = rootView.findViewById(R.id.materialTypeInput);
                input.getEditText().clearFocus();
            }
        });
        popup.setHeader(getString(R.string.material_type), null);
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    /**
     * Returns an error text for a null material and null when valid, so callers treat a non-null
     * result as failure.
     */
    public Text validateMaterial(Filament.MaterialType materialType) {
        if (materialType == null) {
            return new Text(getString(R.string.select_a_material_type));
        }
        return null;
    }

    /**
     * Turns a text input into a tap target: TYPE_NULL keeps the soft keyboard from editing it.
     * Taps go to onInputClicked, which tells fields apart by the layout's id.
     */
    public void bindPickerField(@IdRes int resId) {
        CustomTextInputLayout object = rootView.findViewById(resId);
        object.getEditText().setClickable(true);
        object.getEditText().setInputType(InputType.TYPE_NULL);
        object.setListener(this::onInputClicked);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // selection returned by SearchActivity
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            ArrayList<SearchActivity.SelectedItem> selected = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
            Section.Target target = (Section.Target) data.getSerializableExtra("target");
            if (selected != null && selected.size() > 0) {
                onSearchResultSelected(target, selected.get(0));
            } else {
                // clear
                clearTargetField(target);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_print_profile_create_attachments);
        // Both target fields share onInputClicked; the material type field gets its own popup
        // listener instead.
        bindPickerField(R.id.targetPrinterView);
        bindPickerField(R.id.targetMaterial);
        CustomTextInputLayout input = rootView.findViewById(R.id.materialTypeInput);
        input.getEditText().setClickable(true);
        input.getEditText().setInputType(InputType.TYPE_NULL);
        input.setListener(view -> showMaterialPicker());
        // Restoring values needs rootView, so it runs only after inflateContent and the listeners
        // are set.
        loadExistingValues();
        showContent();
        return rootView;
    }

    @Override
    public boolean isAvailable() {
        // On failure an error popup is shown and false is returned. On success the material type
        // is copied into the profile; true is also returned for any other host, in which case
        // nothing is written.
        Text result = validateMaterial(selectedMaterial);
        if (result != null) {
            new MessagePopup(getActivity()).showError(result.text);
            return false;
        } else if (getActivity() instanceof PrintProfileCreateActivity) {
            ((PrintProfileCreateActivity) getActivity()).printProfile.materialType = selectedMaterial;
            return true;
        }
        return true;
    }



    public void loadExistingValues() {
        if (getActivity() instanceof PrintProfileCreateActivity) {
            Design2 design = ((PrintProfileCreateActivity) getActivity()).printProfile;
            // Missing attachments come back null, and applyOption ignores them.
            applyOption(design.findAttachment(AttachmentType.MATERIAL));
            applyOption(design.findAttachment(AttachmentType.MODEL_PRINTER));

            // A null stored type leaves the material field as it is rather than clearing it.
            if (design.materialType != null) {
                setMaterial(design.materialType);
            }
        }
    }

    /**
     * Shows the attachment title in the field matching its type and adds the attachment to the
     * host's printProfile. Types other than MATERIAL and MODEL_PRINTER update no field but are
     * still added. Null input does nothing.
     */
    public void applyOption(Attachment attachment) {

        if (attachment == null) {
            return;
        }

        CustomTextInputLayout input = null;
        switch (attachment.attachmentType) {
            case MATERIAL:
                input = rootView.findViewById(R.id.targetMaterial);
                break;
            case MODEL_PRINTER:
                input = rootView.findViewById(R.id.targetPrinterView);
                break;
        }

        if (input != null) {
            input.getEditText().setText(attachment.attachmentTitle);
        }


        ((PrintProfileCreateActivity)getActivity()).printProfile.addAttachment(attachment);
    }


    /**
     * Stores the type and shows its display name, with the hint enabled and animation off so the
     * label sits above the filled text. Null empties the text and leaves selectedMaterial null,
     * which isAvailable then rejects.
     */
    public void setMaterial(Filament.MaterialType materialType) {
        selectedMaterial = materialType;
        CustomTextInputLayout input = rootView.findViewById(R.id.materialTypeInput);
        if (materialType != null) {
            input.setHintEnabled(true);
            input.setAnimated(false);
            input.getEditText().setText(materialType.getDisplayName());
        } else {
            input.getEditText().setText("");
        }
    }

    /**
     * Empties the field for the target and removes the matching attachment from the profile; any
     * other target does nothing.
     */
    public void clearTargetField(Section.Target target) {
        CustomTextInputLayout input = null;
        switch (target) {
            case MATERIAL:
                input = rootView.findViewById(R.id.targetMaterial);
                ((PrintProfileCreateActivity)getActivity()).printProfile.removeAttachment(AttachmentType.MATERIAL);
                break;
            case MODEL_PRINTER:
                input = rootView.findViewById(R.id.targetPrinterView);
                ((PrintProfileCreateActivity)getActivity()).printProfile.removeAttachment(AttachmentType.MODEL_PRINTER);
                break;
        }

        if (input != null) {
            input.getEditText().setText("");
        }

    }


    public void onInputClicked(View view) {
        // The listener receives the inner edit view, so its grandparent is taken as the
        // CustomTextInputLayout whose id picks the target. For any other id, target, title and
        // type stay null and are passed on as such.
        int id = ((CustomTextInputLayout)view.getParent().getParent()).getId();
        Section.Target target = null;
        String title = null;
        AttachmentType type = null;

        switch (id) {
            case R.id.targetMaterial:
                target = Section.Target.MATERIAL;
                title = getString(R.string.material);
                type = AttachmentType.MATERIAL;
                break;
            case R.id.targetPrinterView:
                target = Section.Target.MODEL_PRINTER;
                title = getString(R.string.printer);
                type = AttachmentType.MODEL_PRINTER;
                break;
        }

        // The current attachment, if any, goes along as the preselected item; the result comes
        // back through onActivityResult.
        SearchActivity.start(getActivity(), target, SearchFragment2.SelectionMode.SINGLE_SELECTION, title, this.getSearchItems(type), null);
    }

    public void onSearchResultSelected(Section.Target target, SearchActivity.SelectedItem selected) {
        Attachment attachment = new Attachment();
        attachment.attachmentId = selected.label;
        attachment.attachmentTitle = selected.key;

        // For MATERIAL the selected value is cast to Filament, and its type also fills the
        // material type field, so picking a filament overrides an earlier popup choice.
        switch (target) {
            case MATERIAL:
                attachment.attachmentType = AttachmentType.MATERIAL;
                Filament filament = (Filament) selected.value;
                setMaterial(filament.type);
                break;
            case MODEL_PRINTER:
                attachment.attachmentType = AttachmentType.MODEL_PRINTER;
                break;
        }

        applyOption(attachment);
    }


    /**
     * Returns at most one item: the profile's current attachment of the given type. The list is
     * empty when there is none or the host is not PrintProfileCreateActivity.
     */
    public ArrayList<SearchActivity.SelectedItem> getSearchItems(AttachmentType type) {
        ArrayList<SearchActivity.SelectedItem> result = new ArrayList<>();
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof PrintProfileCreateActivity) {
            Design2 printProfile = ((PrintProfileCreateActivity) activity).printProfile;
            Attachment attachment = printProfile.findAttachment(type);
            if (attachment != null) {
                result.add(new SearchActivity.SelectedItem(attachment.attachmentTitle, attachment.attachmentId, attachment));
            }
        }
        return result;
    }

}
