/*
 * Collects the title, description, license and media of the printable item being created, reading
 * from and writing to the printableItem draft held by the hosting PrintableItemCreateActivity.
 * onCreateView builds the media strip and the license field, and restoreFromDraft then refills
 * them from the draft. Media come from a FilePicker (camera or gallery, reported back through the
 * PickerCallback methods) or as designs picked on the files screen and returned in
 * onActivityResult; each is checked against the draft before it is shown and stored. isAvailable
 * reads the text fields, runs validateInput, and copies the values into the draft only when every
 * check passes.
 */
package com.solsalor.android.printable.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.FilesCreateActivity;
import com.solsalor.android.activities.PrintableItemCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.Upload;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.HorizontalImagesView;
import com.solsalor.android.views.popup.AdapterPopup;
import com.solsalor.android.views.popup.MediaOptionPopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import java.util.ArrayList;

public class PrintableBasicInfoFragment extends ParentFragment implements FilePicker.PickerCallback {

    /**
     * title and description are refreshed from the text fields in isAvailable; license is only
     * changed through setLicense.
     */
    private String title = null;
    private String description = null;
    private Thing.License license = null;
    /**
     * Rebuilt on each camera or gallery click and kept so activity and permission results can be
     * forwarded to it; null until the first such click.
     */
    private FilePicker mediaPicker;
    /**
     * Kept as a field so the confirm callback can dismiss the popup it belongs to.
     */
    private SingleMessagePopup removeDialog;
    public HorizontalImagesView imagesView;

    private void openFilesCreate() {
        final Activity activity = getActivity();

        if (activity != null)
        {
            FilesCreateActivity.launchWithFolder(activity, null);
            activity.finish();
        }
    }

    /**
     * Replaces the plain alert text with a spannable copy in which the cloud word is a link that
     * opens the files-create screen.
     */
    private void showCloudAlert() {
        String text = String.format(getString(R.string.use_your_cloud_for_upload_private_3d_models));
        TextView cloudAlert = rootView.findViewById(R.id.cloudAlert);
        cloudAlert.setText(text);
        // LinkMovementMethod is what lets the ClickableSpan added below receive taps.
        cloudAlert.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder builder = null;
        // Passing null makes addCloudLink build the builder from the text itself.
        builder = addCloudLink(builder, text);

        cloudAlert.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Builds one selectable row per License, pre-selecting the row that equals the current
     * license, and shows them in a single-selection popup.
     */
    private void showLicenseDialog()
    {
        FragmentActivity activity = getActivity();

        ArrayList licenses = new ArrayList<>();
        for (Thing.License _license: Thing.License.values()) {
            licenses.add(new MultipleSelectionAdapter.SelectableItem(_license.getLabel(activity), _license, _license == license ));
        }

        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity(), MultipleSelectionAdapter.SelectionMode.SINGLE);
        adapter.setItems(licenses);

        AdapterPopup dialog = new AdapterPopup(
                getActivity(),
                new AdapterPopup.Listener() {
                    @Override
                    public void onAdapterSelected(SelectableListAdapter adapter) {
                        // The first selected entry is cast to a License; an empty or null
                        // selection clears the license instead.
                        ArrayList selected = ((MultipleSelectionAdapter)adapter).getSelectedItems();
                        if (selected != null && selected.size() > 0) {
                            setLicense((Thing.License) selected.get(0));
                        } else {
                            setLicense(null);
                        }
                    }

                    @Override
                    public void onDismissed() {
                        // Drops focus from the license field when the popup closes.
                        CustomTextInputLayout ti = rootView.findViewById(R.id.printableItemLicenseInputLayout);
                        ti.getEditText().clearFocus();
                    }
                }
        );
        dialog.setHeader(getString(R.string.license), null);
        dialog.bindAdapter(adapter);
        dialog.showPopup();
    }

    /**
     * Camera and gallery each build a fresh FilePicker with this fragment as callback and allow
     * both images and videos; results then come through onActivityResult and
     * onRequestPermissionsResult into onImagesPicked or onVideosPicked.
     */
    private void showMediaPickerDialog() {
        MediaOptionPopup dialog = new MediaOptionPopup(getActivity(), new MediaOptionPopup.MediaOptionListener() {
            @Override
            public void onCameraClick() {
                mediaPicker = new FilePicker(PrintableBasicInfoFragment.this, getContext());

                ArrayList<FilePicker.FileType> types = new ArrayList<>();
                types.add(FilePicker.FileType.IMAGE);
                types.add(FilePicker.FileType.VIDEO);

                mediaPicker.launchCamera(true, types);
            }

            @Override
            public void onGalleryClick() {
                mediaPicker = new FilePicker(PrintableBasicInfoFragment.this, getContext());

                ArrayList<FilePicker.FileType> types = new ArrayList<>();
                types.add(FilePicker.FileType.IMAGE);
                types.add(FilePicker.FileType.VIDEO);

                mediaPicker.launchGalleryPicker(true, types);
            }

            @Override
            public void onStlClick() {
                // Opens the files screen in multiple selection, filtered to folder items whose
                // target type is "stl"; the chosen designs come back in onActivityResult.
                Filter2 filter = new Filter2();
                filter.type = Filter2.FilterType.FOLDER_ITEM_TARGET_TYPE;
                filter.value = "stl";
                ArrayList<Filter2> filters = new ArrayList<>();
                filters.add(filter);
                FilesActivity.launch(
                        getActivity(),
                        SearchFragment2.SelectionMode.MULTIPLE_SELECTION,
                        null, null, filters);
            }
        });
        dialog.showPopup();
    }

    /**
     * Expects the item to be a MediaAdapter.MediaItem. On confirm it is removed from the draft by
     * its key and image url, then from the strip, and the popup is dismissed.
     */
    public void showRemoveMediaDialog(final Object item) {
        removeDialog = new SingleMessagePopup(
                getActivity(),
                getString(R.string.do_you_want_remove_this_media),
                null,
                getString(R.string.remove),
                () -> {
                    MediaAdapter.MediaItem mediaItem = (MediaAdapter.MediaItem) item;
                    ((PrintableItemCreateActivity) getActivity()).printableItem.removeMedia(
                            mediaItem.key,
                            mediaItem.imageUrl);

                    imagesView.removeItem(mediaItem);
                    if (removeDialog != null) {
                        removeDialog.dismiss();
                    }
                });
        removeDialog.showPopup();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker is given the result first, since camera and gallery results belong to it.
        if (mediaPicker != null) {
            mediaPicker.handleActivityResult(requestCode, resultCode, data, this);
        }

        // Designs picked on the files screen
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            ArrayList<SearchActivity.SelectedItem> selected = (ArrayList<SearchActivity.SelectedItem>)data.getSerializableExtra("selected_items");
            if (selected != null && selected.size() > 0) {

                ArrayList<MediaAdapter.MediaItem> imageUrls = new ArrayList<>();

                for (SearchActivity.SelectedItem item: selected )
                {
                    Design design = (Design)item.value;
                    design.deserializeObject();
                    Upload stl = design.parseUpload();
                    Media mediaFile = design.getMediaFile();

                    boolean alreadyAdded = ((PrintableItemCreateActivity)getActivity()).printableItem.containsStl(stl);
                    if (! alreadyAdded) {
                        imageUrls.add(new MediaAdapter.MediaItem(mediaFile.id, "", mediaFile.thumbnailUrl, mediaFile.type, null));
                        ((PrintableItemCreateActivity)getActivity()).printableItem.addStl(stl);
                    }
                }
                // Only newly added designs are appended; the list may be empty when every pick was
                // already present.
                imagesView.appendItems(imageUrls);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_printable_item_create_basic_info);

        // The strip starts from an empty list plus an add tile; tapping an item asks to remove it,
        // and onRefresh opens the media picker.
        imagesView = rootView.findViewById(R.id.horizontal_images);
        imagesView.setCircular(false);
        imagesView.setListener(new HorizontalImagesView.HorizontalImagesListener() {
            @Override
            public void onItemSelected(Object item) {
                showRemoveMediaDialog(item);
            }

            @Override
            public void onViewAll() {

            }

            @Override
            public void onRefresh() {
                showMediaPickerDialog();
            }
        });
        imagesView.setTitleEnabled(false);

        ArrayList<MediaAdapter.MediaItem> items = new ArrayList<>();
        imagesView.setList(items);
        imagesView.addImage("", R.drawable.ic_add);

        CustomTextInputLayout licenseInputView = rootView.findViewById(R.id.printableItemLicenseInputLayout);
        // TYPE_NULL keeps the keyboard away, so the field acts as a button that opens the license
        // popup.
        licenseInputView.getEditText().setClickable(true);
        licenseInputView.getEditText().setInputType(InputType.TYPE_NULL);
        licenseInputView.setListener(view -> showLicenseDialog());

        // These steps run after the views are found because they read rootView, and
        // restoreFromDraft appends to the strip set up above.
        showCloudAlert();
        restoreFromDraft();
        showContent();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so a pending camera or gallery request can continue once permission is
        // answered.
        if (mediaPicker != null) {
            mediaPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Trims both fields before checking, so "  Vase  " becomes "Vase", four characters, and fails
     * the five-character minimum. On failure an error popup is shown and the draft is left
     * untouched; on success title, description and license are written to it.
     */
    @Override
    public boolean isAvailable()
    {
        TextInputLayout titleInputView = rootView.findViewById(R.id.printableItemTitleInputLayout);
        title = titleInputView.getEditText().getText().toString().trim();

        TextInputLayout descriptionInputView = rootView.findViewById(R.id.printableItemDescriptionInputLayout);
        description = descriptionInputView.getEditText().getText().toString().trim();

        ArrayList<Upload> stls = ((PrintableItemCreateActivity)getActivity()).printableItem.stls;

        Text error = validateInput(title, description, license, stls);
        if (error != null) {
            new MessagePopup(getActivity()).showError(error.text);
            return false;
        }

        if (getActivity() instanceof PrintableItemCreateActivity) {
            ((PrintableItemCreateActivity)getActivity()).printableItem.title = title;
            ((PrintableItemCreateActivity)getActivity()).printableItem.description = description;
            ((PrintableItemCreateActivity)getActivity()).printableItem.license = license;
        }
        return true;
    }

    /**
     * Fills each field only when the draft holds a value, enabling the hint and turning animation
     * off before the text is set, the same pattern setLicense uses. The license is always passed
     * on, so a null draft license clears the field. Draft files are appended to the strip by
     * preview url.
     */
    public void restoreFromDraft() {
        if (getActivity() instanceof PrintableItemCreateActivity) {

            Thing draft = ((PrintableItemCreateActivity)getActivity()).printableItem;

            if (draft.title != null) {
                CustomTextInputLayout _inputView = rootView.findViewById(R.id.printableItemTitleInputLayout);
                _inputView.setHintEnabled(true);
                _inputView.setAnimated(false);
                _inputView.getEditText().setText(draft.title);
            }

            if (draft.description != null) {
                CustomTextInputLayout _inputView = rootView.findViewById(R.id.printableItemDescriptionInputLayout);
                _inputView.setHintEnabled(true);
                _inputView.setAnimated(false);
                _inputView.getEditText().setText(draft.description);
            }

            setLicense(draft.license);

            if (draft.getAllFiles() != null && draft.getAllFiles().size() > 0) {

                ArrayList<MediaAdapter.MediaItem> imageUrls = new ArrayList<>();

                for (Media mediaFile: draft.getAllFiles())
                {
                    imageUrls.add(new MediaAdapter.MediaItem(mediaFile.id, "", mediaFile.getPreviewUrl(), mediaFile.type, null));
                }

                imagesView.appendItems(imageUrls);
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned; null means valid. For example
     * a four-character title returns the minimum-length message even when the description is
     * empty, and STL files are checked before the license.
     */
    public Text validateInput(String title, String description, Thing.License license, ArrayList<Upload> stls) {
        if (title == null || title.length() == 0) {
            return new Text(getString(R.string.please_enter_a_model_name));
        }
        else if (title.length() < 5) {
            return new Text(getString(R.string.invalid_model_name__minimum_lenght_5_characters));
        }
        else if (description == null || description.length() == 0) {
            return new Text(getString(R.string.please_enter_a_description));
        }
        else if (description.length() < 20) {
            return new Text(getString(R.string.invalid_description__minimum_lenght_20_characters));
        }
        else if (stls == null || stls.size() == 0) {
            return new Text(getString(R.string.add_at_least_one_stl_file));
        }
        else if (license == null) {
            return new Text(getString(R.string.please_select_a_license));
        }

        return null;
    }

    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> items) {
        // No implementation
    }

    /**
     * Each video becomes a Media from its file path, or a null path when the item has no file.
     * Videos the draft already contains are skipped; new ones get a strip item with empty id and
     * key and the path as url, and are added to the draft.
     */
    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> videos) {

        ArrayList<MediaAdapter.MediaItem> images = new ArrayList<>();

        for (FilePicker.FileItem video: videos) {

            Media mediaFile = new Media(video.getFile() != null? video.getFile().getPath() : null, Media.MediaFormat.VIDEO);
            boolean alreadyAdded = ((PrintableItemCreateActivity)getActivity()).printableItem.containsMedia(mediaFile);

            if (! alreadyAdded) {
                String url = null;
                if (video.getFile() != null) {
                    url = video.getFile().getPath();
                }

                images.add(new MediaAdapter.MediaItem("", "", url, Media.MediaFormat.VIDEO, null));
                ((PrintableItemCreateActivity)getActivity()).printableItem.addMedia(mediaFile);
            }
        }
        imagesView.appendItems(images);
    }

    /**
     * Same flow as onVideosPicked, using the image format.
     */
    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> images) {

        ArrayList<MediaAdapter.MediaItem> imageUrls = new ArrayList<>();

        for (FilePicker.FileItem image: images) {

            Media mediaFile = new Media(image.getFile() != null? image.getFile().getPath() : null, Media.MediaFormat.IMAGE);
            boolean alreadyAdded = ((PrintableItemCreateActivity)getActivity()).printableItem.containsMedia(mediaFile);

            if (! alreadyAdded) {
                String url = null;
                if (image.getFile() != null) {
                    url = image.getFile().getPath();
                }
                imageUrls.add(new MediaAdapter.MediaItem("", "", url, Media.MediaFormat.IMAGE, null));
                ((PrintableItemCreateActivity)getActivity()).printableItem.addMedia(mediaFile);
            }
        }
        imagesView.appendItems(imageUrls);
    }

    @Override
    public void onCodeScanned(String value) {
        // No implementation
    }

    /**
     * Stores the license and mirrors it in the field as its label; null empties the text.
     */
    public void setLicense(Thing.License item) {
        license = item;

        CustomTextInputLayout _inputView = rootView.findViewById(R.id.printableItemLicenseInputLayout);

        if (item != null) {
            _inputView.setHintEnabled(true);
            _inputView.setAnimated(false);
            _inputView.getEditText().setText(item.getLabel(getActivity()));
        } else {
            _inputView.getEditText().setText("");
        }
    }

    /**
     * Puts a ClickableSpan over the first occurrence of the cloud string inside value. For a link
     * of length 5 found at index 9, the span covers 9 to 14. When the string or activity is null
     * the builder is returned without a span.
     */
    private SpannableStringBuilder addCloudLink(SpannableStringBuilder builder, String value) {

        if (builder == null) {
            builder = new SpannableStringBuilder(value);
        }

        final String link = getString(R.string.cloud);
        final Activity activity = getActivity();

        if (link != null && activity != null) {
            int start = value.indexOf(link);
            int end = start + link.length();

            ClickableSpan myClickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openFilesCreate();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.setColor(activity.getResources().getColor(R.color.colorAccent));
                }
            };

            builder.setSpan(myClickable, start, end, 0);
        }
        return builder;
    }
}
