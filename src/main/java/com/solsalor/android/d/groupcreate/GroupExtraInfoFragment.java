/*
 * Collects a group's cover image, target countries and target languages while a group is being
 * created, and writes them into the group held by GroupCreateActivity. When the view is created,
 * loadSelections copies existing subjects and any image URL from that group into the fields and
 * text boxes. Tapping a box opens a multi-select popup built from the ISO country or language
 * list, and its result goes through setLocations or setLanguages. Tapping the image area starts a
 * FilePicker; activity and permission results are forwarded back to it and end in onImagesPicked.
 * isAvailable requires an image and then merges the chosen tags into the group's subjects.
 */
package com.solsalor.android.d.groupcreate;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import com.google.android.material.textfield.TextInputEditText;
import com.solsalor.android.R;
import com.solsalor.android.activities.GroupCreateActivity;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.GroupSubject;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.AdapterPopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class GroupExtraInfoFragment extends ParentFragment implements FilePicker.PickerCallback {

    /**
     * Current target languages; null before any choice and after the all-languages entry is
     * picked, and isAvailable then removes every language subject from the group.
     */
    public ArrayList<GroupSubject.LanguageTag> languages = null;
    /**
     * Current target countries, with the same null meaning as languages: nothing chosen yet, or
     * the worldwide entry picked.
     */
    public ArrayList<GroupSubject.CountryTag> locations = null;

    /**
     * Path of a file picked in this session, while imageUrl holds an image loaded from the group;
     * either one alone satisfies validateImage.
     */
    public String imagePath = null;
    public String imageUrl = null;

    /**
     * Built on each tap of the image area and kept so that later activity and permission results
     * reach the picker that started the request; null until the first tap.
     */
    private FilePicker mediaPicker = null;


    /**
     * Returns an error text only when there is neither a picked file nor an existing URL; a null
     * result means the step may proceed, which is how isAvailable reads it.
     */
    public Text validateImage(String imagePath, String imageUrl) {
        if (imagePath == null && imageUrl == null) {
            return new Text(getString(R.string.plase_add_an_image));
        } else {
            return null;
        }
    }


    /**
     * Rebuilds locations from a picker result and shows the names joined by " - ", so tags named A
     * and B show "A - B". A null element stands for the worldwide entry and overrides all other
     * picks. A null or empty list changes nothing, so the previous selection stays.
     */
    public void setLocations(ArrayList<GroupSubject.CountryTag> countries) {
        if (countries != null && countries.size() > 0) {
            CustomTextInputLayout selectFromView = rootView.findViewById(R.id.targetLocations);
            TextInputEditText textView = (TextInputEditText) selectFromView.getEditText();
            StringBuilder selectedText = new StringBuilder();
            locations = new ArrayList<>();

            Iterator<GroupSubject.CountryTag> countryIterator = countries.iterator();

            while (countryIterator.hasNext()) {
                GroupSubject.CountryTag country = countryIterator.next();
                // Tags already copied are dropped with the list, so [A, null] also ends as
                // worldwide.
                if (country == null) {
                    locations = null;
                    textView.setText(getString(R.string.worldwide));
                    return;

                } else {
                    locations.add(country);

                    selectedText.append(country.displayName);
                    if (countryIterator.hasNext()) {
                        selectedText.append(" - ");
                    }
                }
            }

            selectFromView.setHintEnabled(true);
            selectFromView.setAnimated(false);
            textView.setText(selectedText.toString());
        }
    }


    /**
     * Works like setLocations for languages: a null element sets languages to null and shows the
     * all-languages text, otherwise names are joined by " - ". A null or empty list leaves
     * everything as it was.
     */
    public void setLanguages(ArrayList<GroupSubject.LanguageTag> selected) {
        if (selected != null && selected.size() > 0) {
            CustomTextInputLayout selectFromView = rootView.findViewById(R.id.targetLanguage);

            TextInputEditText textView = (TextInputEditText) selectFromView.getEditText();
            StringBuilder selectedText = new StringBuilder();

            languages = new ArrayList<>();

            Iterator<GroupSubject.LanguageTag> languageIterator = selected.iterator();

            while (languageIterator.hasNext()) {
                GroupSubject.LanguageTag language = languageIterator.next();

                if (language == null) {
                    languages = null;
                    textView.setText(getString(R.string.all_languages));
                    return;

                } else {
                    languages.add(language);

                    selectedText.append(language.displayName);
                    if (languageIterator.hasNext()) {
                        selectedText.append(" - ");
                    }
                }
            }

            selectFromView.setHintEnabled(true);
            selectFromView.setAnimated(false);
            textView.setText(selectedText.toString());
        }
    }


    /**
     * Accepts either a local file path or a remote URL, since Glide loads both from a string; null
     * hides the cover and image views. The application context ties the load to the app rather
     * than to this fragment.
     */
    public void showImage(String imageUrl) {
        LinearLayout backgroundCover = rootView.findViewById(R.id.backgroundCover);
        ImageView imageView = rootView.findViewById(R.id.imageView);

        if (imageUrl == null) {
            backgroundCover.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);

        } else {
            backgroundCover.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);

            Glide.with(getActivity().getApplicationContext())
                    .load(imageUrl)
                    .centerCrop()
                    .into(imageView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mediaPicker != null) {
            mediaPicker.handleActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> files) {
        if (files != null && files.size() > 0) {
            imagePath = files.get(0).getFile().getPath();
            showImage(imagePath);
        }
    }

    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> files) {

    }

    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> files) {

    }

    @Override
    public void onCodeScanned(String rawValue) {

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        switch (id) {
            case R.id.addImageRelative: {
                mediaPicker = new FilePicker(this, this.getContext());
                ArrayList<FilePicker.FileType> types = new ArrayList<>();
                types.add(FilePicker.FileType.IMAGE);
                mediaPicker.launchGalleryPicker(false, types);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_group_create_extra_info);

        CustomTextInputLayout countries = rootView.findViewById(R.id.targetLocations);
        // A clickable field with TYPE_NULL input does not open the keyboard, so a tap only opens
        // the picker registered through setListener.
        countries.getEditText().setClickable(true);
        countries.getEditText().setInputType(InputType.TYPE_NULL);
        countries.setListener(v -> showLocationPicker());

        CustomTextInputLayout languages = rootView.findViewById(R.id.targetLanguage);
        languages.getEditText().setClickable(true);
        languages.getEditText().setInputType(InputType.TYPE_NULL);

        languages.setListener(v -> {
            showLanguagePicker();
        });

        RelativeLayout addImageRelative = rootView.findViewById(R.id.addImageRelative);
        addImageRelative.setOnClickListener(this);

        loadSelections();
        showContent();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (this.mediaPicker != null) {
            this.mediaPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean isAvailable() {

        Text message = validateImage(imagePath, imageUrl);
        if (message != null) {
            new MessagePopup(this.getActivity()).showError(message.text);
            return false;

        } else {
            if (getActivity() instanceof GroupCreateActivity) {
                // Only a newly picked file is stored; with just an existing imageUrl the group's
                // image is left as it was.
                if (imagePath != null) {
                    ((GroupCreateActivity) getActivity()).group.localImage = imagePath;
                }

                Group group = ((GroupCreateActivity) getActivity()).group;

                // save changes to countries.
                ArrayList<GroupSubject> countrySubjects = new ArrayList<>();
                // With locations null (worldwide) or empty, countrySubjects stays empty, so the
                // removal pass below deletes every country subject from the group.
                if (locations != null && locations.size() > 0) {
                    for (GroupSubject.CountryTag country: locations) {
                        countrySubjects.add(country.toSubject());
                    }

                    for (GroupSubject item: countrySubjects) {
                        if (!Group.containsSubject(group.subjects, item)) {
                            group.addSubject(item);
                        }
                    }
                }

                // Example: the group has FR and DE and the user now chose DE and IT. IT was added
                // above, and here FR is removed because containsSubject does not find it in
                // countrySubjects, while DE and IT are kept.
                ArrayList<GroupSubject> existingLocationSubjects = group.getSubjectsByType(GroupSubject.SubjectType.COUNTRY);
                if (existingLocationSubjects != null) {
                    for (GroupSubject item : existingLocationSubjects) {
                        if (!Group.containsSubject(countrySubjects, item)) {
                            group.subjects.remove(item);
                        }
                    }
                }


                // save changes to languages.
                ArrayList<GroupSubject> languagesSubjects = new ArrayList<>();
                if (languages != null && languages.size() > 0) {
                    for (GroupSubject.LanguageTag language: languages) {
                        languagesSubjects.add(language.toSubject());
                    }

                    for (GroupSubject item: languagesSubjects) {
                        if (!Group.containsSubject(group.subjects, item)) {
                            group.addSubject(item);
                        }
                    }
                }

                // Same removal pass as for countries. It runs after the additions, so newly added
                // language subjects are found in languagesSubjects and kept.
                ArrayList<GroupSubject> existingLanguageSubjects = group.getSubjectsByType(GroupSubject.SubjectType.LANGUAGE);
                if (existingLanguageSubjects != null) {
                    for (GroupSubject item : existingLanguageSubjects) {
                        if (!Group.containsSubject(languagesSubjects, item)) {
                            group.subjects.remove(item);
                        }
                    }
                }

                // saving back.
                ((GroupCreateActivity) getActivity()).group = group;
            }
        }

        return true;
    }

    /**
     * Restores an earlier visit's choices from the group. Subjects of each type are converted back
     * to tags and shown, and an existing image URL is kept in imageUrl so validation passes
     * without picking again. A type with no subjects leaves its field null and its box empty.
     */
    public void loadSelections() {
        if (getActivity() instanceof GroupCreateActivity) {
            // show languages
            Group group = ((GroupCreateActivity) getActivity()).group;

            ArrayList<GroupSubject> existingLanguageSubjects = group.getSubjectsByType(GroupSubject.SubjectType.LANGUAGE);
            if (existingLanguageSubjects != null && existingLanguageSubjects.size() > 0) {
                languages = new ArrayList<>();
                for (GroupSubject item: existingLanguageSubjects) {
                    languages.add(item.toLanguage());
                }

                // setLanguages copies this list into a new one, so the list built here is replaced
                // in the field.
                setLanguages(languages);
            }

            ArrayList<GroupSubject> existingLocationSubjects = group.getSubjectsByType(GroupSubject.SubjectType.COUNTRY);
            if (existingLocationSubjects != null && existingLocationSubjects.size() > 0) {
                locations = new ArrayList<>();
                for (GroupSubject item: existingLocationSubjects) {
                    locations.add(item.toCountry());
                }

                setLocations(locations);
            }


            String url = group.imageUrl;
            if (url != null) {
                imageUrl = url;
                showImage(imageUrl);
            }
        }
    }

    /**
     * Builds one unchecked item per ISO country code, sorts the items by title with the device
     * locale's country pinned on top, checks those already in locations, and finally adds a
     * worldwide item with a null value above all of them.
     */
    private void showLocationPicker() {
        // convert locations.
        ArrayList<MultipleSelectionAdapter.SelectableItem> items = new ArrayList<>();

        for (String iso: Locale.getISOCountries()) {
            String myCode = getResources().getConfiguration().locale.getCountry();

            GroupSubject.CountryTag company = new GroupSubject.CountryTag(iso);
            if (iso.equals(myCode)) {
                items.add(0, new MultipleSelectionAdapter.SelectableItem(company.displayName, company, false));
            } else {
                items.add(new MultipleSelectionAdapter.SelectableItem(company.displayName, company, false));
            }
        }

        // The device's country sits at index 0 because the loop inserted it there. Sorting would
        // move it, so it is taken out and reinserted first.
        MultipleSelectionAdapter.SelectableItem nativeOption = items.get(0);
        Collections.sort(items, (o1, o2) -> o1.title.compareTo(o2.title));
        items.remove(nativeOption);
        items.add(0, nativeOption);

        ArrayList<GroupSubject.CountryTag> selections = this.locations;

        if (selections != null) {
            // mark which is checked already selected.
            for (GroupSubject.CountryTag country : selections) {
                for (MultipleSelectionAdapter.SelectableItem item: items) {
                    // Matches by code, not by object, because the tags in locations come from
                    // loadSelections or an earlier popup and are different instances from the ones
                    // built here.
                    if (((GroupSubject.CountryTag) item.value).code.equals(country.code)) {
                        item.checked = true;
                    }
                }
            }
        }

        // Added only after the marking loop, because its null value would fail the CountryTag cast
        // and code lookup there; inserting it after the sort keeps it first.
        items.add(0, new MultipleSelectionAdapter.SelectableItem(getString(R.string.worldwide), null, false));
        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity());
        adapter.setItems(items);

        AdapterPopup popup = new AdapterPopup(getActivity(), new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter) {
                // Each selected value is cast to CountryTag. The worldwide entry's value is null,
                // which setLocations reads as worldwide.
                ArrayList<Object> selectedItems = ((MultipleSelectionAdapter) adapter).getSelectedItems();
                ArrayList<GroupSubject.CountryTag> countries = new ArrayList<>(selectedItems.size());
                for (Object selectedItem: selectedItems) {
                    countries.add((GroupSubject.CountryTag) selectedItem);
                }
                setLocations(countries);
            }

            @Override
            public void onDismissed() {
                CustomTextInputLayout selectFromView = rootView.findViewById(R.id.targetLocations);
                selectFromView.getEditText().clearFocus();
            }
        });

        popup.setHeader(getString(R.string.locations), R.drawable.ic_location);
        popup.bindAdapter(adapter);
        popup.showPopup();
    }


    /**
     * Same construction as showLocationPicker over ISO language codes: the device locale's
     * language is pinned first, current languages are checked by code, and a null-valued
     * all-languages item goes on top.
     */
    private void showLanguagePicker() {
        // convert languages.
        ArrayList<MultipleSelectionAdapter.SelectableItem> items = new ArrayList<>();

        for (String iso: Locale.getISOLanguages()) {
            String myCode = getResources().getConfiguration().locale.getLanguage();

            GroupSubject.LanguageTag language = new GroupSubject.LanguageTag(iso);
            if (iso.equals(myCode)) {
                items.add(0, new MultipleSelectionAdapter.SelectableItem(language.displayName, language, false));
            } else {
                items.add(new MultipleSelectionAdapter.SelectableItem(language.displayName, language, false));
            }
        }

        MultipleSelectionAdapter.SelectableItem nativeOption = items.get(0);
        Collections.sort(items, (o1, o2) -> o1.title.compareTo(o2.title));
        items.remove(nativeOption);
        items.add(0, nativeOption);

        ArrayList<GroupSubject.LanguageTag> selections = this.languages;

        if (selections != null) {
            // mark which is checked already selected.
            for (GroupSubject.LanguageTag language : selections) {
                for (MultipleSelectionAdapter.SelectableItem item: items) {
                    if (((GroupSubject.LanguageTag) item.value).code.equals(language.code)) {
                        item.checked = true;
                    }
                }
            }
        }

        // Inserted after the code matching for the same reason as the worldwide entry: its null
        // value cannot be cast and read there.
        items.add(0, new MultipleSelectionAdapter.SelectableItem(getString(R.string.all_languages), null, false));
        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity());
        adapter.setItems(items);

        AdapterPopup popup = new AdapterPopup(getActivity(), new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter) {
                ArrayList<Object> selectedItems = ((MultipleSelectionAdapter) adapter).getSelectedItems();
                ArrayList<GroupSubject.LanguageTag> selectedLanguages = new ArrayList<>(selectedItems.size());
                for (Object selectedItem: selectedItems) {
                    selectedLanguages.add((GroupSubject.LanguageTag) selectedItem);
                }
                setLanguages(selectedLanguages);
            }

            @Override
            public void onDismissed() {
                CustomTextInputLayout selectFromView = rootView.findViewById(R.id.targetLanguage);
                selectFromView.getEditText().clearFocus();
            }
        });

        popup.setHeader(getString(R.string.languages), R.drawable.ic_language);
        popup.bindAdapter(adapter);
        popup.showPopup();
    }
}
