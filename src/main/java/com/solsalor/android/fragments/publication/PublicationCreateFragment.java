/*
 * Runs the base-info step of creating a publication, reading and writing the Comment held in
 * PublicationCreateActivity.publication. loadPublicationData fills the text, four target fields,
 * the attachments checkbox and the media strip from that object. Media picks, file search results
 * and target selections write into it as they happen, and isAvailable checks that it is not empty
 * before storing the text and the checkbox. Tapping a target field opens SearchActivity, and
 * results with request code 16 are read back in onActivityResult. Camera and gallery picks go
 * through a FilePicker created for each choice, and activity and permission results are forwarded
 * to it.
 */
package com.solsalor.android.fragments.publication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.PublicationCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.MediaAdapter.MediaItem;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2.SelectionMode;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.HorizontalImagesView;
import com.solsalor.android.views.popup.MediaOptionPopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import java.util.ArrayList;

public class PublicationCreateFragment extends ParentFragment implements FilePicker.PickerCallback,
        CustomTextInputLayout.ClickListener {

    /**
     * Replaced by a new FilePicker on each camera or gallery choice; while it is null, result
     * forwarding is skipped.
     */
    private FilePicker mediaPicker;
    public HorizontalImagesView imagesView;
    /**
     * Kept in a field so the confirm action can dismiss the popup it came from.
     */
    private SingleMessagePopup removeDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every result is offered to the picker when one exists, and the request-code check below
        // still runs afterwards.
        if (mediaPicker != null) {
            mediaPicker.handleActivityResult(requestCode, resultCode, data, this);
        }

        // Search results
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {

            // On RESULT_OK, data is assumed non-null and to carry both extras.
            ArrayList<SearchActivity.SelectedItem> selectedItems = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
            Section.Target target = (Section.Target) data.getSerializableExtra("target");

            // A FILE target adds every selected item as media. Any other target uses only the
            // first selection, and an empty or missing list clears that target's field and
            // attachment.
            if (target == Section.Target.FILE) {

                addSearchResults(selectedItems);

            } else {

                if (selectedItems != null && selectedItems.size() > 0) {

                    SearchActivity.SelectedItem item = selectedItems.get(0);
                    addTargetFromSearch(target, item);

                } else {

                    // Clear selection
                    clearTarget(target);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_publication_create_base_info);

        imagesView = rootView.findViewById(R.id.horizontal_images);
        // The strip is set up before loadPublicationData runs, because that method appends to it.
        imagesView.setCircular(false);
        imagesView.setListener(new HorizontalImagesView.HorizontalImagesListener() {
            @Override
            public void onViewAll() {

            }

            @Override
            public void onRefresh() {
                // The strip's refresh action opens the media source chooser, and selecting an item
                // asks whether to remove it.
                showMediaSourceChooser();
            }

            @Override
            public void onItemSelected(Object item) {

                confirmRemoveMedia(item);
            }
        });
        imagesView.setTitleEnabled(false);

        ArrayList<MediaItem> list = new ArrayList<>();
        imagesView.setList(list);
        // The strip starts with a single add tile made from an empty URL and the add icon; loaded
        // or picked media are appended after it.
        imagesView.addImage("", R.drawable.ic_add);

        // Search targets input

        setupTargetField(R.id.targetPrinterView);
        // Target fields take no typing; a tap opens search through onClick.
        setupTargetField(R.id.targetMaterial);
        // Each target field is made click-only and reports to onClick.
        setupTargetField(R.id.target3DModel);
        setupTargetField(R.id.targetPrintSettings);

        View allowAttachmentsLabel = rootView.findViewById(R.id.allowAttachmentsTextView);
        // Tapping the label toggles the checkbox, so it acts as part of the control.
        allowAttachmentsLabel.setOnClickListener(v -> {
            CheckBox cb = rootView.findViewById(R.id.allowAttachmentsView);
            cb.setChecked(!cb.isChecked());
        });

        // Must run after the fields and the strip are set up, since it writes into them.
        loadPublicationData();

        showContent();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mediaPicker != null) {
            mediaPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Rejects the step with an error popup only when the trimmed text, the media and the
     * attachments are all empty. For example, three spaces with no media and no attachments is
     * rejected, while the same text with one media item passes and stores an empty string. Assumes
     * PublicationCreateActivity as host for the check.
     */
    @Override
    public boolean isAvailable() {

        // Retrieve data

        TextInputLayout publicationTextContainer = rootView.findViewById(R.id.publicationText);
        // Trimming makes whitespace-only text count as empty.
        String publicationText = publicationTextContainer.getEditText().getText().toString().trim();

        // Check if empty

        Text emptyError = checkPublicationEmpty(publicationText, ((PublicationCreateActivity) getActivity()).publication.media,
                ((PublicationCreateActivity) getActivity()).publication.attachments);

        // Returning false leaves the publication unchanged.
        if (emptyError != null) {
            new MessagePopup(getActivity()).showError(emptyError.text);
            return false;
        }

        // Flag if user allows attachments
        CheckBox allowAttachmentsView = rootView.findViewById(R.id.allowAttachmentsView);

        // Save changes
        if (getActivity() instanceof PublicationCreateActivity) {
            ((PublicationCreateActivity) getActivity()).publication.text = publicationText;
            ((PublicationCreateActivity) getActivity()).publication.allowAttachments = allowAttachmentsView.isChecked();
        }

        return true;
    }

    /**
     * Does nothing unless the host is PublicationCreateActivity. Each attachment type found fills
     * its field, and missing ones stop at setTargetLayout's null check; setTargetLayout also
     * passes each found attachment to publication.addAttachment.
     */
    public void loadPublicationData() {

        if (getActivity() instanceof PublicationCreateActivity) {

            Comment publication = ((PublicationCreateActivity) getActivity()).publication;

            // Fill text

            if (publication.text != null) {
                CustomTextInputLayout publicationTextView = rootView.findViewById(R.id.publicationText);

                publicationTextView.setHintEnabled(true);
                publicationTextView.setAnimated(false);

                publicationTextView.getEditText().setText(publication.text);
            }

            // Fill attachment

            Attachment materialAttachment = publication.findAttachment(Attachment.AttachmentType.MATERIAL);
            // The four lookups are independent, so any subset of targets may be filled.
            setTargetLayout(materialAttachment);

            Attachment printerAttachment = publication.findAttachment(Attachment.AttachmentType.MODEL_PRINTER);
            setTargetLayout(printerAttachment);

            Attachment modelAttachment = publication.findAttachment(Attachment.AttachmentType.PRINTABLE_ITEM);
            setTargetLayout(modelAttachment);

            Attachment profileAttachment = publication.findAttachment(Attachment.AttachmentType.PROFILE_PRINT);
            setTargetLayout(profileAttachment);

            setAttachmentsChecked(publication.allowAttachments);

            // Media

            if (publication.media != null && publication.media.size() > 0) {

                ArrayList<MediaItem> mediaItems = new ArrayList<>();

                // Loaded media keep their id and preview URL, while freshly picked files get an
                // empty key and their local path.
                for (Media m : publication.media) {
                    MediaItem mi = new MediaItem(m.id, "", m.getPreviewUrl(), m.type, null);
                    mediaItems.add(mi);
                }

                imagesView.appendItems(mediaItems);
            }
        }
    }

    /**
     * Returns at most one item, the current attachment of the given type, to preselect in
     * SearchActivity. It returns an empty list when there is no activity, when the host is another
     * activity, or when no attachment of that type exists.
     */
    public ArrayList<SearchActivity.SelectedItem> getTargetItems(Attachment.AttachmentType type) {

        ArrayList<SearchActivity.SelectedItem> items = new ArrayList<>();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return items;
        }

        if (!(activity instanceof PublicationCreateActivity)) {
            return items;
        }

        Attachment attachment = ((PublicationCreateActivity) activity).publication.findAttachment(type);

        if (attachment != null) {

            SearchActivity.SelectedItem item = new SearchActivity.SelectedItem(attachment.attachmentTitle,
                    attachment.attachmentId, attachment);
            items.add(item);
        }

        return items;
    }

    /**
     * Each value is cast to Design and its media file is added only when publication.containsMedia
     * reports it absent, and only those files reach the strip. For example, three selections with
     * one already present append two tiles. A null or empty list does nothing.
     */
    public void addSearchResults(ArrayList<SearchActivity.SelectedItem> items) {

        if (items != null && items.size() > 0) {

            ArrayList<MediaItem> mediaItems = new ArrayList<>();

            for (SearchActivity.SelectedItem item : items) {

                Media m = ((Design) item.value).getMediaFile();

                if (!((PublicationCreateActivity) getActivity()).publication.containsMedia(m)) {
                    MediaItem mi = new MediaItem(m.id, "", m.thumbnailUrl, m.type, null);
                    mediaItems.add(mi);

                    ((PublicationCreateActivity) getActivity()).publication.addMedia(m);
                }
            }

            imagesView.appendItems(mediaItems);

        }
    }

    @Override
    public void onCodeScanned(String code) {

    }

    /**
     * Builds a Media from each file's local path, or null when the item has no file, and skips any
     * the publication already contains. Each new strip item has an empty key and the same path as
     * its URL.
     */
    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> fileItems) {

        Media.MediaFormat format = Media.MediaFormat.VIDEO;
        ArrayList<MediaItem> items = new ArrayList<>();

        for (FilePicker.FileItem item : fileItems) {

            Media m = new Media(item.getFile() != null ? item.getFile().getPath() : null, format);

            if (!((PublicationCreateActivity) getActivity()).publication.containsMedia(m)) {
                MediaItem mi = new MediaItem("", "", item.getFile() != null ? item.getFile().getPath() : null, format, null);
                items.add(mi);
                ((PublicationCreateActivity) getActivity()).publication.addMedia(m);
            }
        }

        imagesView.appendItems(items);
    }

    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> fileItems) {
        Media.MediaFormat format = Media.MediaFormat.IMAGE;
        ArrayList<MediaItem> items = new ArrayList<>();

        for (FilePicker.FileItem item : fileItems) {

            Media m = new Media(item.getFile() != null ? item.getFile().getPath() : null, format);

            if (!((PublicationCreateActivity) getActivity()).publication.containsMedia(m)) {
                MediaItem mi = new MediaItem("", "", item.getFile() != null ? item.getFile().getPath() : null, format, null);
                items.add(mi);
                ((PublicationCreateActivity) getActivity()).publication.addMedia(m);
            }
        }

        imagesView.appendItems(items);
    }

    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> items) {

    }

    /**
     * Returns the error Text only when all three inputs are null or empty; if any one has content,
     * it returns null.
     */
    public Text checkPublicationEmpty(String text, ArrayList<Media> mediaItems, ArrayList<Attachment> attachments) {

        if ((text == null || text.length() == 0) &&
                (mediaItems == null || mediaItems.size() == 0) &&
                (attachments == null || attachments.size() == 0)) {
            return new Text(getString(R.string.you_cant_publish_an_empty_publication));
        }

        return null;
    }

    /**
     * Puts the selection's label into attachmentId and its key into attachmentTitle, maps the
     * search target to the matching attachment type, then shows and stores the attachment through
     * setTargetLayout.
     */
    public void addTargetFromSearch(Section.Target target, SearchActivity.SelectedItem item) {

        Attachment attachment = new Attachment();
        attachment.attachmentId = item.label;
        attachment.attachmentTitle = item.key;

        switch (target) {

            case MODEL_PRINTER:
                attachment.attachmentType = Attachment.AttachmentType.MODEL_PRINTER;
                break;

            case PRINT_PROFILE:
                attachment.attachmentType = Attachment.AttachmentType.PROFILE_PRINT;
                break;

            case PRINTABLE_ITEM:
                attachment.attachmentType = Attachment.AttachmentType.PRINTABLE_ITEM;
                break;

            case MATERIAL:
                attachment.attachmentType = Attachment.AttachmentType.MATERIAL;
                break;
        }

        setTargetLayout(attachment);
    }

    public void setupTargetField(@IdRes int confId) {

        CustomTextInputLayout layout = rootView.findViewById(confId);
        layout.getEditText().setClickable(true);
        // TYPE_NULL keeps the keyboard from opening, so the field reacts only to clicks, which the
        // listener passes to onClick.
        layout.getEditText().setInputType(InputType.TYPE_NULL);
        layout.setListener(this);
    }

    public void setAttachmentsChecked(boolean mode) {
        CheckBox attachmentsField = rootView.findViewById(R.id.allowAttachmentsView);
        attachmentsField.setChecked(mode);
    }

    /**
     * A null attachment does nothing. Otherwise the field for its type shows the title, and the
     * attachment is added to the publication, so the view and the data change together. Both the
     * field lookup and the storage are keyed on attachmentType.
     */
    public void setTargetLayout(Attachment attachment) {

        if (attachment == null) {
            return;
        }

        TextInputLayout inputLayout = null;

        switch (attachment.attachmentType) {

            case MATERIAL:
                inputLayout = rootView.findViewById(R.id.targetMaterial);
                break;

            case PRINTABLE_ITEM:
                inputLayout = rootView.findViewById(R.id.target3DModel);
                break;

            case MODEL_PRINTER:
                inputLayout = rootView.findViewById(R.id.targetPrinterView);
                break;

            case PROFILE_PRINT:
                inputLayout = rootView.findViewById(R.id.targetPrintSettings);
                break;
        }

        if (inputLayout != null) {
            inputLayout.getEditText().setText(attachment.attachmentTitle);
        }

        ((PublicationCreateActivity) getActivity()).publication.addAttachment(attachment);
    }

    /**
     * Empties the field and removes that type's attachment from the publication; a target outside
     * the four cases matches nothing and changes nothing.
     */
    public void clearTarget(Section.Target target) {

        TextInputLayout layout = null;

        switch (target) {

            case MODEL_PRINTER:
                layout = rootView.findViewById(R.id.targetPrinterView);
                ((PublicationCreateActivity) getActivity()).publication.removeAttachment(Attachment.AttachmentType.MODEL_PRINTER);
                break;

            case PRINT_PROFILE:
                layout = rootView.findViewById(R.id.targetPrintSettings);
                ((PublicationCreateActivity) getActivity()).publication.removeAttachment(Attachment.AttachmentType.PROFILE_PRINT);
                break;

            case PRINTABLE_ITEM:
                layout = rootView.findViewById(R.id.target3DModel);
                ((PublicationCreateActivity) getActivity()).publication.removeAttachment(Attachment.AttachmentType.PRINTABLE_ITEM);
                break;

            case MATERIAL:
                layout = rootView.findViewById(R.id.targetMaterial);
                ((PublicationCreateActivity) getActivity()).publication.removeAttachment(Attachment.AttachmentType.MATERIAL);
                break;
        }

        if (layout != null) {
            layout.getEditText().setText("");
        }
    }

    /**
     * Camera and gallery each create a fresh FilePicker bound to this fragment, allowing images
     * and videos. It is stored in mediaPicker so later activity and permission results reach it.
     * The STL option instead opens FilesActivity for multiple selection, filtered to folder items
     * of type stl.
     */
    private void showMediaSourceChooser() {

        final PublicationCreateFragment fragment = this;

        MediaOptionPopup popup = new MediaOptionPopup(getActivity(), new MediaOptionPopup.MediaOptionListener() {

            @Override
            public void onCameraClick() {

                mediaPicker = new FilePicker(fragment, getContext());
                ArrayList<FilePicker.FileType> allowedTypes = new ArrayList<>();
                allowedTypes.add(FilePicker.FileType.IMAGE);
                allowedTypes.add(FilePicker.FileType.VIDEO);

                mediaPicker.launchCamera(true, allowedTypes);

            }

            @Override
            public void onGalleryClick() {

                mediaPicker = new FilePicker(fragment, getContext());
                ArrayList<FilePicker.FileType> allowedTypes = new ArrayList<>();
                allowedTypes.add(FilePicker.FileType.IMAGE);
                allowedTypes.add(FilePicker.FileType.VIDEO);

                mediaPicker.launchGalleryPicker(true, allowedTypes);
            }

            @Override
            public void onStlClick() {

                Filter2 filter = new Filter2();
                filter.type = Filter2.FilterType.FOLDER_ITEM_TARGET_TYPE;
                filter.value = "stl";
                ArrayList<Filter2> filters = new ArrayList<>();
                filters.add(filter);

                FilesActivity.launch(getActivity(), SelectionMode.MULTIPLE_SELECTION, null, null, filters);
            }
        });

        popup.showPopup();
    }

    /**
     * On confirm, the item is removed from the publication by key and image URL, then from the
     * strip, and the dialog is dismissed. The item must be a MediaItem.
     */
    public void confirmRemoveMedia(Object item) {

        removeDialog = new SingleMessagePopup(getActivity(),
                getString(R.string.do_you_want_remove_this_media),
                null,
                getString(R.string.remove), () -> {

            MediaItem mediaItem = (MediaItem) item;
            ((PublicationCreateActivity) getActivity()).publication.removeMedia(mediaItem.key, mediaItem.imageUrl);
            imagesView.removeItem(mediaItem);

            if (removeDialog != null) {
                removeDialog.dismiss();
            }
        });

        removeDialog.showPopup();
    }

    @Override
    public void onClick(View view) {

        Attachment.AttachmentType type = null;
        String title = null;
        Section.Target target = null;

        // The tapped view's grandparent is cast to CustomTextInputLayout, and its id picks which
        // target was tapped.
        int confId = ((CustomTextInputLayout) view.getParent().getParent()).getId();

        switch (confId) {

            case R.id.targetPrinterView:

                target = Section.Target.MODEL_PRINTER;
                title = getString(R.string.printer);
                type = Attachment.AttachmentType.MODEL_PRINTER;

                break;

            case R.id.targetMaterial:

                target = Section.Target.MATERIAL;
                title = getString(R.string.material);
                type = Attachment.AttachmentType.MATERIAL;

                break;

            case R.id.target3DModel:

                target = Section.Target.PRINTABLE_ITEM;
                title = getString(R.string._3d_model);
                type = Attachment.AttachmentType.PRINTABLE_ITEM;

                break;

            case R.id.targetPrintSettings:

                target = Section.Target.PRINT_PROFILE;
                title = getString(R.string.print_profile);
                type = Attachment.AttachmentType.PROFILE_PRINT;

                break;
        }

        // Opens single-selection search with the field's title, preselecting its current
        // attachment; for an unknown id, target, title and type stay null.
        SearchActivity.start(getActivity(), target,
                SelectionMode.SINGLE_SELECTION, title,
                getTargetItems(type), null);
    }
}
