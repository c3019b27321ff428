/*
 * Edits the title, description and target model printers of the group held by the hosting
 * GroupCreateActivity. onCreateView inflates the form, turns the printer field into a tap target
 * that opens SearchActivity in multiple-selection mode with the current choice, and then fills the
 * fields from the group through loadGroupInfo. Picked items come back through onActivityResult,
 * become MODEL_PRINTER GroupSubject entries and are shown joined in the field. isAvailable
 * validates the trimmed text, shows a popup on failure, and otherwise writes the title, the
 * description and the printer subjects back into the shared group.
 */
package com.solsalor.android.d.groupcreate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.R;
import com.solsalor.android.activities.GroupCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.GroupSubject;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupInfoFragment extends ParentFragment {

    /**
     * Trimmed form values, filled only by isAvailable.
     */
    private String groupName=null;
    private String groupDescription=null;
    /**
     * Printers currently shown in the field. It is null until loadGroupInfo or a search result
     * sets it, and isAvailable syncs the group's MODEL_PRINTER subjects against it.
     */
    public ArrayList<GroupSubject> selectedPrinters = null;

    /**
     * Returns the message of the first rule that fails, or null when all pass, in this order:
     * empty name, name under 5 characters, empty description, description under 20 characters. For
     * example, name "Lab" with an empty description yields the short-name message, because the
     * description is never reached.
     */
    public Text validateGroupInfo(String name, String description){
        if(name == null || name.length() == 0){
            return new Text( getString(R.string.please_enter_a_group_name));
        }
        if(name.length()<5){
            return new Text( getString(R.string.invalid_group_name__minium_lenght_5_characters));
        }
        if(description == null || description.length() == 0){
            return new Text( getString(R.string.please_enter_a_description));
        }
        if(description.length()<20){
            return new Text( getString(R.string.invalid_description__minimum_lenght_20_characters));
        }
        return null;
    }

    /**
     * Keeps the given list itself as the selection and writes each targetTitle into the field, so
     * titles A, B, C show as "A - B - C" and an empty list gives empty text. The list must not be
     * null, since it is iterated directly.
     */
    public void showSelectedPrinters(ArrayList<GroupSubject> selectedItems){
        this.selectedPrinters = selectedItems;
        CustomTextInputLayout til = rootView.findViewById(R.id.targetPrinterView);
        StringBuilder stringBuilder = new StringBuilder();

        for (Iterator<GroupSubject> iterator = selectedPrinters.iterator(); iterator.hasNext();) {
            GroupSubject group =  iterator.next();
            stringBuilder.append(group.targetTitle);
            // The separator goes only between items, never after the last one.
            if (iterator.hasNext()){
                stringBuilder.append(" - ");
            }
        }
        til.setHintEnabled(true);
        til.setAnimated(false);
        til.getEditText().setText(stringBuilder);
    }

    // Receives the model printers picked in the search screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a RESULT_OK result for request code 16 is handled; anything else is ignored and the
        // selection stays as it was.
        if(requestCode == 16 && resultCode == Activity.RESULT_OK) {
            ArrayList<SearchActivity.SelectedItem> selectedItems = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
            if(selectedItems != null){
                ArrayList<GroupSubject> subjects = new ArrayList<>();
                for(SearchActivity.SelectedItem item : selectedItems){
                    GroupSubject subject = new GroupSubject();
                    // item.label becomes targetId and item.key the title, which mirrors
                    // onCreateView, where a SelectedItem is built as (targetTitle, targetId,
                    // subject).
                    subject.id = null;
                    subject.targetId = item.label;
                    subject.targetType = GroupSubject.SubjectType.MODEL_PRINTER;
                    subject.targetTitle = item.key;
                    subjects.add(subject);
                }
                showSelectedPrinters(subjects);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_group_create_base_info);

        CustomTextInputLayout til = rootView.findViewById(R.id.targetPrinterView);
        // TYPE_NULL keeps the keyboard from opening, so the field acts only as a button through
        // the listener below.
        til.getEditText().setClickable(true);
        til.getEditText().setInputType(InputType.TYPE_NULL);
        til.setListener(v -> {
            // Passes the current selection so the search screen starts from what is already
            // chosen.
            ArrayList<SearchActivity.SelectedItem> items = new ArrayList<>();
            if(selectedPrinters != null){
                for(GroupSubject subject : selectedPrinters){
                    items.add(new SearchActivity.SelectedItem(subject.targetTitle,subject.targetId,subject));
                }
            }
            SearchActivity.start(getActivity(), Section.Target.MODEL_PRINTER, SearchFragment2.SelectionMode.MULTIPLE_SELECTION,getString(R.string.target_model_printers),items,null);
        });

        // Runs after inflation because it looks up views in rootView.
        loadGroupInfo();
        showContent();
        return rootView;
    }

    /**
     * Reads and trims both inputs before validating, so "  ab  " becomes "ab" and fails the
     * 5-character rule.
     */
    @Override
    public boolean isAvailable() {

        groupName = ((TextInputLayout)rootView.findViewById(R.id.groupTitleInputLayout)).getEditText().getText().toString().trim();
        groupDescription = ((TextInputLayout)rootView.findViewById(R.id.groupDescriptionInputLayout)).getEditText().getText().toString().trim();

        Text errorText = validateGroupInfo(groupName,groupDescription);

        if(errorText!=null){
            new MessagePopup(getActivity()).showError(errorText.text);
            return false;
        }

        // Outside GroupCreateActivity, valid input returns true without writing anything.
        if(getActivity() instanceof GroupCreateActivity){
            ((GroupCreateActivity)getActivity()).group.title = groupName;
            ((GroupCreateActivity)getActivity()).group.description = groupDescription;

            Group currentGroup = ((GroupCreateActivity)getActivity()).group;
            ArrayList<GroupSubject> selectedSubjects = new ArrayList<>();

            // Adds each selected printer that Group.containsSubject does not find among the
            // group's subjects, so repeated calls add no duplicates.
            if(selectedPrinters!=null && selectedPrinters.size()>0){
                for(GroupSubject subject : selectedPrinters) {
                    selectedSubjects.add(subject);
                }

                for(GroupSubject subject : selectedSubjects) {
                    if(!Group.containsSubject(currentGroup.subjects,subject))
                        currentGroup.addSubject(subject);
                }
            }

            // Drop printer subjects that are no longer selected
            ArrayList<GroupSubject> savedSubjects = currentGroup.getSubjectsByType(GroupSubject.SubjectType.MODEL_PRINTER);
            // Removes saved printer subjects that are missing from the selection. If the group
            // holds A and B and the selection is B and C, C is added above and A is removed here,
            // leaving B and C. With no selection, every saved printer subject is removed.
            if(savedSubjects != null){
                for(GroupSubject subject : savedSubjects) {
                    if(!Group.containsSubject(selectedSubjects,subject)){
                        currentGroup.subjects.remove(subject);
                    }
                }
            }
        }

        return true;

    }

    /**
     * Fills the title and description only when the group has values, so empty fields keep their
     * blank hint state.
     */
    public void loadGroupInfo(){
        if(getActivity() instanceof GroupCreateActivity){
            Group group = ((GroupCreateActivity)getActivity()).group;
            if(group.title!=null){
                CustomTextInputLayout til = rootView.findViewById(R.id.groupTitleInputLayout);
                til.setHintEnabled(true);
                til.setAnimated(false);
                til.getEditText().setText(group.title);
            }
            if(group.description!=null){
                CustomTextInputLayout til = rootView.findViewById(R.id.groupDescriptionInputLayout);
                til.setHintEnabled(true);
                til.setAnimated(false);
                til.getEditText().setText(group.description);
            }

            // Replaces any earlier selection with the group's printer subjects. The field is
            // updated only when that result is non-null.
            selectedPrinters = group.getSubjectsByType(GroupSubject.SubjectType.MODEL_PRINTER);
            if(selectedPrinters!=null){
                showSelectedPrinters(selectedPrinters);
            }
        }
    }

}
