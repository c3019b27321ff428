/*
 * Collects the name, an optional preview image and a base model for a printer being created, and
 * writes them into the printer held by a UserPrinterCreateActivity host. When the view is created,
 * the form is filled from that printer. Tapping the model field opens SearchActivity for a single
 * pick; the result comes back through onActivityResult and is applied by applySelectedModel.
 * Tapping the image area creates a FilePicker and offers camera or gallery, and picked images
 * return through onImagesPicked. Activity and permission results are also forwarded to the picker.
 * isAvailable validates the trimmed name and, only on success, copies the name and picked path
 * into the host's printer.
 */
package com.solsalor.android.printer.create;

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
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import com.google.android.material.textfield.TextInputLayout;
import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.activities.UserPrinterCreateActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.MediaOptionPopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

public class UserPrinterBaseInfoFragment extends ParentFragment implements FilePicker.PickerCallback {

    /**
     * Holds the last trimmed name read by isAvailable; nothing reads it back to fill the form.
     */
    private String title = null;
    /**
     * Local path of the image picked here. It stays null until a pick succeeds, because
     * populateFromPrinter shows the printer's imageUrl without setting this field.
     */
    public String imagePath = null;

    /**
     * Created anew on each tap of the image area. Until the first tap it is null, so
     * onActivityResult and onRequestPermissionsResult skip forwarding.
     */
    private FilePicker imagePicker = null;

    /**
     * Only the first picked file is used. A null or empty list leaves the previous path and
     * preview unchanged.
     */
    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> files) {
        if (files != null && files.size() > 0) {
            imagePath = files.get(0).getFile().getPath();
            showPreviewImage(imagePath);
        }
    }

    /**
     * Video, scan and other-file results are ignored; the picker here is only launched with the
     * IMAGE type.
     */
    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> files) {

    }

    @Override
    public void onCodeScanned(String code) {

    }

    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> files) {

    }

    /**
     * Returns null when the name is acceptable, otherwise the message to show. Length is counted
     * on what the caller passes: isAvailable trims first, so "  abc  " becomes "abc" (3) and fails
     * the five-character minimum, while "Prusa" (5) passes.
     */
    public Text validatePrinterName(String title) {

        if (title == null || title.length() == 0) {
            return new Text(getString(R.string.please_enter_a_printer_name));
        } else if (title.length() < 5) {
            return new Text(getString(R.string.invalid_printer_name__minimum_length_5_characters));
        }

        return null;
    }

    public void showPreviewImage(String imagePath) {

        // Both views are looked up on rootView, so this may only run after inflateContent in
        // onCreateView.
        LinearLayout backgroundCover = rootView.findViewById(R.id.backgroundCover);
        ImageView imageView = rootView.findViewById(R.id.imageView);

        // A null path hides the cover and the image together; populateFromPrinter never takes this
        // branch because it only calls with a non-null URL.
        if (imagePath == null) {
            backgroundCover.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        } else {
            backgroundCover.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            // Glide is given the application context, so the load follows the application rather
            // than this fragment; centerCrop fills the image view.
            Glide.with(getActivity().getApplicationContext())
                    .load(imagePath)
                    .centerCrop()
                    .into(imageView);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The picker is handed every result first, including the search result handled below, and
        // decides by request code itself.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data, this);
        }

        // A result with request code 16 and RESULT_OK is read as a search selection from the
        // "selected_items" extra; any other result code leaves the model as it was.
        if (requestCode == 16) {
            if (resultCode == UserPrinterCreateActivity.RESULT_OK) {
                ArrayList<SearchActivity.SelectedItem> selectedItems =
                        (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
                // With single selection only the first item counts: its value is cast to
                // Publication2 and its properties are copied into the printer. A missing or empty
                // list clears the model instead.
                if (selectedItems != null && selectedItems.size() > 0) {
                    Publication2 publication = (Publication2) selectedItems.get(0).value;
                    applySelectedModel(publication, true);
                } else {
                    applySelectedModel(null, false);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        // The popup callbacks read the imagePicker field when an option is chosen, so they use the
        // picker made by the most recent tap.
        if (R.id.addImageRelative == v.getId()) {

            imagePicker = new FilePicker(this, getContext());

            ArrayList<FilePicker.FileType> types2 = new ArrayList<>();
            types2.add(FilePicker.FileType.IMAGE);

            MediaOptionPopup mediaOptionPopup = new MediaOptionPopup(getActivity(), new MediaOptionPopup.MediaOptionListener() {
                @Override
                public void onCameraClick() {
                    imagePicker.launchCamera(false, types2);
                }

                @Override
                public void onGalleryClick() {
                    imagePicker.launchGalleryPicker(false, types2);
                }

                @Override
                public void onStlClick() {

                }
            });

            // The STL option is hidden, matching the empty onStlClick above.
            mediaOptionPopup.setStlVisible(false);

            mediaOptionPopup.showPopup();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_user_printer_create_base_info);

        CustomTextInputLayout modelPrinterView = rootView.findViewById(R.id.modelPrinterView);
        // The model field takes no typing: TYPE_NULL keeps the soft keyboard away, and the
        // listener opens the search screen instead.
        modelPrinterView.getEditText().setClickable(true);
        modelPrinterView.getEditText().setInputType(InputType.TYPE_NULL);
        modelPrinterView.setListener(view -> {

                    FragmentActivity activity = getActivity();

                    ArrayList<SearchActivity.SelectedItem> selectedItems = new ArrayList<SearchActivity.SelectedItem>();

                    // The current model, if any, is passed as the preselected item. On another
                    // host, or with no printer or model yet, the list passed is empty.
                    if (activity instanceof UserPrinterCreateActivity) {
                        UserPrinterCreateActivity userPrinterCreateActivity = (UserPrinterCreateActivity) activity;
                        if (userPrinterCreateActivity.printer != null) {
                            Publication2 publication2 = userPrinterCreateActivity.printer.modelPrinter;
                            if (publication2 != null) {
                                SearchActivity.SelectedItem selectedItem = new SearchActivity.SelectedItem(publication2.title, publication2.id, publication2);
                                selectedItems.add(selectedItem);
                            }
                        }
                    }

                    // Single selection pairs with onActivityResult, which reads only the first
                    // returned item.
                    SearchActivity.start(getActivity(), Section.Target.MODEL_PRINTER, SearchFragment2.SelectionMode.SINGLE_SELECTION,
                            getString(R.string.select_base_model_printer), selectedItems, null);
                }
        );

        RelativeLayout addImageRelative = rootView.findViewById(R.id.addImageRelative);
        addImageRelative.setOnClickListener(UserPrinterBaseInfoFragment.this);

        // Needs the inflated rootView and the host's printer. It casts the activity without a
        // check, so the host must be a UserPrinterCreateActivity.
        populateFromPrinter();

        showContent();

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach the picker only once it exists, which is after the first tap on
        // the image area.
        if (imagePicker != null) {
            imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads and trims the name field. On a validation failure it shows the message and returns
     * false, and the printer is left untouched. On success it writes the title and the imagePath
     * field into the printer's title and lastError fields. If no new image was picked, imagePath
     * is null even when a preview from imageUrl is shown.
     */
    @Override
    public boolean isAvailable() {

        TextInputLayout printerTitleInputLayout = rootView.findViewById(R.id.userPrinterTitleInputLayout);
        title = printerTitleInputLayout.getEditText().getText().toString().trim();

        Text noteTextObj = validatePrinterName(title);
        if (noteTextObj != null) {
            new MessagePopup(getActivity()).showError(noteTextObj.text);
            return false;
        }

        ((UserPrinterCreateActivity) getActivity()).printer.title = title;
        ((UserPrinterCreateActivity) getActivity()).printer.lastError = imagePath;

        return true;
    }

    /**
     * Fills only what the printer already has. Hints are enabled and animation is turned off
     * before text is set, for both the name and the model field. The image preview uses imageUrl
     * and does not touch imagePath.
     */
    public void populateFromPrinter() {
        UserPrinterCreateActivity activity = (UserPrinterCreateActivity) getActivity();
        Printer2 printer = activity.printer;
        if (printer.title != null) {
            CustomTextInputLayout printerNameInputLayout = rootView.findViewById(R.id.userPrinterTitleInputLayout);
            printerNameInputLayout.setHintEnabled(true);
            printerNameInputLayout.setAnimated(false);
            printerNameInputLayout.getEditText().setText(printer.title);
        }
        String imageUrl = printer.imageUrl;
        if (imageUrl != null) {
            showPreviewImage(imageUrl);
        }
        if (printer.modelPrinter != null) {
            String modelPrinterId = printer.modelPrinter.id;

            CustomTextInputLayout modelPrinterView = rootView.findViewById(R.id.modelPrinterView);
            modelPrinterView.setHintEnabled(true);
            modelPrinterView.setAnimated(false);
            modelPrinterView.getEditText().setText(printer.modelPrinter.title);
        }
    }

    /**
     * Only a UserPrinterCreateActivity host is updated. With copyProperties the model's form
     * factor, volume, speeds, inversion and gcode flavor are copied, so later steps start from the
     * model's values. A null publication clears only the model, its id and the field text; properties copied
     * earlier stay.
     */
    public void applySelectedModel(Publication2 publication, boolean copyProperties) {
        // Unlike populateFromPrinter, the host is checked with instanceof here, so on another
        // activity the call does nothing.
        FragmentActivity activity = getActivity();
        if (activity instanceof UserPrinterCreateActivity) {
            TextInputLayout textView = (CustomTextInputLayout) rootView.findViewById(R.id.modelPrinterView);
            if (publication != null) {
                ((UserPrinterCreateActivity) activity).printer.modelPrinterId = publication.id;
                ((UserPrinterCreateActivity) activity).printer.modelPrinter = publication;
                textView.getEditText().setText(publication.title);
                if (copyProperties) {
                    ((UserPrinterCreateActivity) activity).printer.formFactor = publication.formFactor;
                    ((UserPrinterCreateActivity) activity).printer.origin = publication.origin;
                    ((UserPrinterCreateActivity) activity).printer.heatedBed = publication.heatedBed;
                    ((UserPrinterCreateActivity) activity).printer.heatedChamber = publication.heatedChamber;
                    ((UserPrinterCreateActivity) activity).printer.extruders = publication.extruders;
                    ((UserPrinterCreateActivity) activity).printer.nozzleDiameter = publication.nozzleDiameter;

                    ((UserPrinterCreateActivity) activity).printer.xSize = publication.xSize;
                    ((UserPrinterCreateActivity) activity).printer.ySize = publication.ySize;
                    ((UserPrinterCreateActivity) activity).printer.zSize = publication.zSize;
                    ((UserPrinterCreateActivity) activity).printer.xInverted = publication.xInverted;
                    ((UserPrinterCreateActivity) activity).printer.yInverted = publication.yInverted;
                    ((UserPrinterCreateActivity) activity).printer.zInverted = publication.zInverted;

                    ((UserPrinterCreateActivity) activity).printer.xSpeed = publication.xSpeed;
                    ((UserPrinterCreateActivity) activity).printer.ySpeed = publication.ySpeed;
                    ((UserPrinterCreateActivity) activity).printer.zSpeed = publication.zSpeed;

                    ((UserPrinterCreateActivity) activity).printer.gcodeFlavor = publication.gcodeFlavor;
                }
            } else {
                ((UserPrinterCreateActivity) activity).printer.modelPrinterId = null;
                ((UserPrinterCreateActivity) activity).printer.modelPrinter = null;
                textView.getEditText().setText(null);
            }
        }
    }
}
