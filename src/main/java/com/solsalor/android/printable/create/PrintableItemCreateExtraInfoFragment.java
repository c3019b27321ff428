/*
 * Collects the optional print settings for a printable item being created and writes them into the
 * host creation activity's printableItem. On creation it wires the two checkbox labels, the three
 * read-only target fields and the infill field, then loadSettings copies any existing attachments,
 * infill, resolution, raft and support from the item into the views. Tapping a target field opens
 * SearchActivity with the current attachment. The result comes back through onActivityResult,
 * which either clears the target or turns the first selected entry into an attachment via
 * applySearchResult and showTarget. isAvailable reads the numeric fields and checkbox states back
 * into the item.
 */
package com.solsalor.android.printable.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.fragment.app.FragmentActivity;

import com.solsalor.android.R;
import com.solsalor.android.activities.PrintableItemCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.section.Section.Target;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2.SelectionMode;
import com.solsalor.android.views.CustomTextInputLayout;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PrintableItemCreateExtraInfoFragment extends ParentFragment implements CustomTextInputLayout.ClickListener{

    /**
     * Raft and support live only in these checkboxes until isAvailable copies their states into
     * the item.
     */
    public CheckBox raftCheckBox,supportCheckBox;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_printable_item_create_extra_info);

        raftCheckBox = rootView.findViewById(R.id.raftCheckbox);
        TextView textView = rootView.findViewById(R.id.raftCheckboxText);
        // The label text toggles its checkbox through onClick, so tapping the words acts like
        // tapping the box.
        textView.setOnClickListener(this);

        supportCheckBox = rootView.findViewById(R.id.supportCheckbox);
        textView = rootView.findViewById(R.id.supportCheckboxText);
        textView.setOnClickListener(this);

        // None of the three target fields can be typed into; tapping one opens a search screen
        // instead.
        setupTargetField(R.id.targetPrinterView);
        setupTargetField(R.id.targetMaterial);
        setupTargetField(R.id.targetPrintSettings);

        // Must run after the checkboxes and target fields are set up, because it writes into them.
        loadSettings();

        CustomTextInputLayout infill = rootView.findViewById(R.id.infillTextInput);
        // When the infill field reports through its listener, the creation activity is asked to
        // move on; a host of any other type ignores it.
        infill.setListener(() -> {
            if(getActivity() instanceof PrintableItemCreateActivity) {
                ((PrintableItemCreateActivity)getActivity()).onNextClicked();
            }
        });

        showContent();

        return rootView;
    }



    public void setupTargetField(@IdRes int id){

        CustomTextInputLayout input = rootView.findViewById(id);
        // Input type TYPE_NULL blocks typing and the soft keyboard, which leaves the field as a
        // tap target whose clicks reach onClick through the listener set below.
        input.getEditText().setClickable(true);
        input.getEditText().setInputType(InputType.TYPE_NULL);
        input.setListener(this);
    }

    public void setSupportChecked(boolean checked){
        supportCheckBox.setChecked(checked);
    }

    public void setRaftChecked(boolean checked){
        raftCheckBox.setChecked(checked);
    }

    @Override
    public boolean isAvailable() {
        // Both fields are read trimmed; an empty or unparsable entry stays 0, which loadSettings
        // and the details screen treat as unset.
        String resolutionString = ((CustomTextInputLayout)rootView.findViewById(R.id.resolutionTextInput)).getEditText().getText().toString().trim();
        String infillString = ((CustomTextInputLayout)rootView.findViewById(R.id.infillTextInput)).getEditText().getText().toString().trim();

        // Values are stored as hundredths
        int resolution = 0;
        int infill = 0;
        if(resolutionString.length() > 0){
            try{
                // Commas become dots, so an entry written with a decimal comma such as 0,2 parses
                // as 0.2 and is stored as 20.
                float resolutionMm = Float.parseFloat(resolutionString.replace(",","."));
                // The conversion truncates toward zero, so digits past the second decimal are dropped.
                resolution = new BigDecimal(Float.toString(resolutionMm)).movePointRight(2).intValue();
            }catch (NumberFormatException e){}
        }
        if(infillString.length() > 0){
            try{
                float infillFraction = Float.parseFloat(infillString.replace(",","."));
                // Going through Float.toString keeps the short decimal form, so 0.29 gives 29,
                // whereas a BigDecimal built straight from the float would hold its slightly
                // smaller binary value and yield 28. An infill of 15 becomes 1500.
                infill = new BigDecimal(Float.toString(infillFraction)).movePointRight(2).intValue();
            }catch (NumberFormatException e){}
        }

        // Values are written only when the host is the creation activity; the method returns true
        // in every case, so this step never blocks moving on.
        if(getActivity() instanceof PrintableItemCreateActivity) {
            ((PrintableItemCreateActivity)getActivity()).printableItem.resolution = resolution;
            ((PrintableItemCreateActivity)getActivity()).printableItem.infill = infill;
            ((PrintableItemCreateActivity)getActivity()).printableItem.raft = raftCheckBox.isChecked();
            ((PrintableItemCreateActivity)getActivity()).printableItem.support = supportCheckBox.isChecked();
        }

        return true;
    }

    /**
     * Reverses the hundredths scaling for display: 1500 shows as 15.0 and 20 as 0.2.
     */
    public void showInfill(int infill){
        ((CustomTextInputLayout)rootView.findViewById(R.id.infillTextInput)).getEditText().setText(String.valueOf(  ((float)infill)/100.0f ));
    }

    public void showResolution(int resolution){
        ((CustomTextInputLayout)rootView.findViewById(R.id.resolutionTextInput)).getEditText().setText(String.valueOf( ((float)resolution)/100.0f) );
    }

    public void loadSettings(){
        if(getActivity() instanceof PrintableItemCreateActivity) {
            Thing item = ((PrintableItemCreateActivity)getActivity()).printableItem;

            // Each existing attachment is shown in its field and handed back to the item's
            // addAttachment through showTarget; a missing one comes back null and is skipped.
            showTarget(item.findAttachment(Attachment.AttachmentType.MATERIAL));
            showTarget(item.findAttachment(Attachment.AttachmentType.MODEL_PRINTER));
            showTarget(item.findAttachment(Attachment.AttachmentType.PROFILE_PRINT));
            // Zero means unset, so the field stays empty rather than showing 0.0.
            if(item.infill != 0){
                showInfill(item.infill);
            }
            if(item.resolution != 0){
                showResolution(item.resolution);
            }

            setRaftChecked(item.raft);
            setSupportChecked(item.support);
        }
    }

    /**
     * Empties one target field and removes the matching attachment type from the item; the search
     * target PRINT_PROFILE corresponds to the attachment type PROFILE_PRINT. Any other target
     * changes nothing.
     */
    public void clearTarget(Target target){
        CustomTextInputLayout input = null;
        switch (target){
            case MODEL_PRINTER:
                input = rootView.findViewById(R.id.targetPrinterView);
                ((PrintableItemCreateActivity)getActivity()).printableItem.removeAttachment(Attachment.AttachmentType.MODEL_PRINTER);
                break;

            case PRINT_PROFILE:
                input = rootView.findViewById(R.id.targetPrintSettings);
                ((PrintableItemCreateActivity)getActivity()).printableItem.removeAttachment(Attachment.AttachmentType.PROFILE_PRINT);
                break;

            case MATERIAL:
                input = rootView.findViewById(R.id.targetMaterial);
                ((PrintableItemCreateActivity)getActivity()).printableItem.removeAttachment(Attachment.AttachmentType.MATERIAL);
                break;
        }

        if(input != null){
            input.getEditText().setText("");
        }
    }

    /**
     * Shows an attachment's title in the field that matches its type and adds the attachment to
     * the creation activity's item; null returns at once without touching either.
     */
    public void showTarget(Attachment attachment){
        if(attachment == null){
            return;
        }

        CustomTextInputLayout input = null;

        switch (attachment.attachmentType){
            case MODEL_PRINTER:
                input = rootView.findViewById(R.id.targetPrinterView);
                break;

            case PROFILE_PRINT:
                input = rootView.findViewById(R.id.targetPrintSettings);
                break;

            case MATERIAL:
                input = rootView.findViewById(R.id.targetMaterial);
                break;
        }

        if(input != null){
            input.getEditText().setText(attachment.attachmentTitle);
        }

        ((PrintableItemCreateActivity)getActivity()).printableItem.addAttachment(attachment);
    }

    /**
     * Builds a fresh attachment from a search selection, taking its id from the entry's label and
     * its title from its key. It maps the search target to the attachment type before handing it
     * to showTarget. A target outside the three leaves the type unset, so showTarget finds no
     * field to fill.
     */
    public void applySearchResult(Target target, SearchActivity.SelectedItem item){
        Attachment attachment = new Attachment();
        attachment.attachmentId = item.label;
        attachment.attachmentTitle = item.key;

        switch (target){
            case MODEL_PRINTER:
                attachment.attachmentType = Attachment.AttachmentType.MODEL_PRINTER;
                break;

            case PRINT_PROFILE:
                attachment.attachmentType = Attachment.AttachmentType.PROFILE_PRINT;
                break;

            case MATERIAL:
                attachment.attachmentType = Attachment.AttachmentType.MATERIAL;
                break;
        }

        showTarget(attachment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results with request code 16 that finished with RESULT_OK are handled; a cancelled
        // search leaves the field and the item unchanged.
        if(requestCode == 16 && resultCode == Activity.RESULT_OK){
            ArrayList<SearchActivity.SelectedItem> list = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
            Target target = (Target) data.getSerializableExtra("target");

            // A missing or empty selection list means the choice was removed, so the target is
            // cleared. Otherwise only the first entry is used, which matches the single-selection
            // mode requested in onFieldClick.
            if(list == null || list.size() <= 0){
                clearTarget(target);
            }else{
                SearchActivity.SelectedItem item = list.get(0);
                applySearchResult(target, item);
            }
        }
    }

    /**
     * Returns at most one entry: the item's current attachment of the given type, which
     * onFieldClick passes to the search screen. The list is empty when there is no such attachment
     * or the host is another activity.
     */
    public ArrayList<SearchActivity.SelectedItem> buildSearchResults(Attachment.AttachmentType type){
        ArrayList<SearchActivity.SelectedItem> results = new ArrayList<>();
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity != null && fragmentActivity instanceof PrintableItemCreateActivity){
            Attachment attachment = ((PrintableItemCreateActivity)fragmentActivity).printableItem.findAttachment(type);
            if(attachment != null){

                SearchActivity.SelectedItem selectedItem = new SearchActivity.SelectedItem(
                        attachment.attachmentTitle, attachment.attachmentId, attachment);

                results.add(selectedItem);
            }
        }

        return results;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){
            case R.id.raftCheckboxText:
                setRaftChecked(!raftCheckBox.isChecked());
                break;

            case R.id.supportCheckboxText:
                setSupportChecked(!supportCheckBox.isChecked());
                break;
            default:
                // Taps on the target fields arrive here through CustomTextInputLayout.ClickListener.
                onFieldClick(v);
                break;
        }
    }

    public void onFieldClick(View v) {
        // The tapped view must sit two levels below its CustomTextInputLayout, because that
        // layout's id decides which target was tapped.
        int viewId = ((CustomTextInputLayout)v.getParent().getParent()).getId();
        Target target = null;
        String title = null;
        Attachment.AttachmentType type = null;

        switch (viewId){
            case R.id.targetPrinterView:
                target = Target.MODEL_PRINTER;
                title = getString(R.string.printer);
                type = Attachment.AttachmentType.MODEL_PRINTER;

                break;

            case R.id.targetPrintSettings:
                target = Target.PRINT_PROFILE;
                title = getString(R.string.print_profile);
                type = Attachment.AttachmentType.PROFILE_PRINT;

                break;

            case R.id.targetMaterial:
                target = Target.MATERIAL;
                title = getString(R.string.material);
                type = Attachment.AttachmentType.MATERIAL;
                break;
        }

        // An id outside the three cases leaves target, title and type null when they are passed
        // on.
        SearchActivity.start(getActivity(), target, SelectionMode.SINGLE_SELECTION, title, buildSearchResults(type), null);
    }
}
