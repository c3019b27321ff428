/*
 * Lets the user create a folder or edit an existing one by setting a title, one of three privacy
 * options, a color and, for a new folder, a parent folder. onCreate reads "folder_id" from the
 * intent and onRetry then branches. In edit mode it fetches that folder and fills the form through
 * showFolder. In create mode it starts from a fresh Folder with its default color and, if
 * "parent_id" is given, fetches the parent only to display it. submit copies the form into the
 * shared folder field, validates it, and creates or updates through FolderApi. On success
 * returnResult posts the IDs on the EventBus and finishes.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import com.solsalor.android.R;
import com.solsalor.android.helpers.TagList;
import com.solsalor.android.model.Folder;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.FolderApi;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class FolderCreateActivity extends ParentActivity {

    /**
     * Holds the open loading popup so the next showLoading, showError or showSuccess can dismiss
     * it first.
     */
    private MessagePopup loadingPopup;
    public RadioButton publicButton;
    public RadioButton privateButton;
    public RadioButton friendsButton;
    public String folderId;
    /**
     * Set only by showParentFolder; submit copies its folderId into folder.parentId when it is
     * non-null.
     */
    private Folder parentFolder;
    /**
     * The folder being edited or created, which submit fills and sends. In edit mode it stays null
     * until loadFolder returns.
     */
    public Folder folder;

    /**
     * A null id opens create mode. parentFolderId is read only in that mode, because onRetry
     * ignores "parent_id" whenever "folder_id" is set. The caller gets the outcome through request
     * code 20.
     */
    public static void launch(final Activity activity, String id, String parentFolderId) {
        final Intent i = new Intent(activity, FolderCreateActivity.class);
        i.putExtra("folder_id", id);
        i.putExtra("parent_id", parentFolderId);
        activity.startActivityForResult(i, 20);
    }

    private void showColorPicker() {

        // The wheel starts at the folder's current color, which is why folder must already exist.
        // Only the save button changes the color, so dismissing the dialog keeps the old one.
        ColorPickerDialogBuilder colorPickerBuilder = ColorPickerDialogBuilder.with(this).setTitle(R.string.choose_color).initialColor(folder.getColor(this))
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(12)
                .noSliders();
        colorPickerBuilder.setPositiveButton(R.string.save, (dialog, selectedColor, allColors) -> {
            setFolderColor(selectedColor);
        });
        colorPickerBuilder.build().show();
    }


    /**
     * The callbacks call straight into returnResult, showSuccess and showError without
     * runOnUiThread, because each of those already moves its own work onto the UI thread.
     */
    public void createFolder(Folder folder) {
        showLoading(getString(R.string.creating_folder));
        FolderApi folderApi = new FolderApi(this);
        folderApi.createFolder(folder.title, folder.privacy, folder.parentId, folder.colorHex, new FolderApi.FolderCallback() {
            @Override
            public void onFolder(Folder folder) {
                returnResult(folder);
            }

            @Override
            public void dismissError() {
                showSuccess(getString(R.string.folder_created));
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {
                showError(getString(R.string.unable_to_create_folder));
            }
        });
    }


    public void saveFolder(Folder folder) {
        showLoading(getString(R.string.saving_folder));
        FolderApi folderApi = new FolderApi(this);
        // Unlike createFolder, parentId is not passed here, so saving an edited folder does not
        // change its parent.
        folderApi.updateFolder(folder.folderId, folder.title, folder.privacy, folder.colorHex, new FolderApi.FolderCallback() {
            @Override
            public void onFolder(Folder folder) {
                returnResult(folder);
            }

            @Override
            public void dismissError() {
                showSuccess(getString(R.string.folder_saved));
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {
                showError(getString(R.string.unable_to_save_folder));
            }
        });
    }


    public void showFolder(Folder folder) {
        // Stored first so that submit and showColorPicker work on the loaded folder.
        this.folder = folder;
        // A null title leaves the name field as the layout defined it.
        if (folder.title != null) {
            CustomTextInputLayout titleInput = findViewById(R.id.folderNameView);
            titleInput.setHintEnabled(true);
            titleInput.setAnimated(false);
            titleInput.getEditText().setText(folder.title);
        }

        // Only the radio button matching the stored privacy is checked here. The others are left
        // as they were.
        switch (folder.privacy) {
            case PUBLIC:
                publicButton.setChecked(true);
                break;
            case PRIVATE:
                privateButton.setChecked(true);
                break;
            case FRIENDS:
                friendsButton.setChecked(true);
                break;
        }

        // If the folder has no parent, the parent field keeps the "root" text set in onCreate.
        showParentFolder(folder.parent);

        // Only the preview changes here. colorHex keeps the value that came with the loaded
        // folder.
        updateColorSample(folder.getColor(this));
    }

    /**
     * A null folder clears parentFolder but leaves the text field unchanged.
     */
    public void showParentFolder(Folder folder) {
        parentFolder = folder;
        if (folder != null) {
            CustomTextInputLayout titleInput = findViewById(R.id.parentFolderNameView);
            titleInput.setHintEnabled(true);
            titleInput.setAnimated(false);
            titleInput.getEditText().setText(folder.title);
        }
    }

    /**
     * The callbacks post to the UI thread because each of them touches views. A failure replaces
     * the whole screen with the error view rather than showing a popup.
     */
    public void loadFolder(String folderId) {
        final FolderApi folderApi = new FolderApi(this);
        folderApi.fetchFolder(folderId, new FolderApi.FolderCallback() {
            @Override
            public void onFolder(Folder folder) {
                runOnUiThread(() -> {
                    showFolder(folder);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {
                runOnUiThread(() -> {
                    showErrorView(getString(R.string.unable_to_load_folder));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    // This is the no-argument showContent inherited from ParentActivity, not the
                    // showLoading popup overload in this class.
                    showContent();
                });
            }
        });
    }

    /**
     * Same flow as loadFolder, except the result only fills the parent field and never replaces
     * folder.
     */
    public void loadParentFolder(String folderId) {
        final FolderApi folderApi = new FolderApi(this);
        folderApi.fetchFolder(folderId, new FolderApi.FolderCallback() {
            @Override
            public void onFolder(Folder folder) {
                runOnUiThread(() -> {
                    showParentFolder(folder);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {
                runOnUiThread(() -> {
                    showErrorView(getString(R.string.unable_to_load_folder));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    showContent();
                });
            }
        });
    }

    /**
     * The error popup is not stored, so the loading popup is the only one the helpers track and
     * dismiss.
     */
    public void showError(String message) {
        runOnUiThread(() -> {
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
            new MessagePopup(this).showError(message);
        });
    }

    /**
     * Any earlier loading popup is dismissed first, so repeated calls never leave two stacked.
     */
    public void showLoading(String message) {
        runOnUiThread(() -> {
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
            loadingPopup = new MessagePopup(this);
            loadingPopup.showLoading(message);
        });
    }

    public void showSuccess(String message) {
        runOnUiThread(() -> {
            if (loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
            new MessagePopup(this).showSuccess(message);
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.backView:
                finish();
                break;

            case R.id.buttonNext:
                submit();
                break;

            case R.id.colorContainer:
                showColorPicker();
                break;

            // The labels toggle their radio button, so tapping a label twice unchecks it again.
            // submit then sees no privacy unless another button is checked.
            case R.id.publicViewText:
                publicButton.setChecked(!publicButton.isChecked());
                break;

            case R.id.privateViewText:
                privateButton.setChecked(!privateButton.isChecked());
                break;

            case R.id.friendsViewText:
                friendsButton.setChecked(!friendsButton.isChecked());
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayout(R.layout.activity_create_folder);
        ImageView back = findViewById(R.id.backView);
        back.setOnClickListener(this);

        // The presence of this extra decides both the toolbar title and, in onRetry, whether to
        // load or create.
        folderId = getIntent().getStringExtra("folder_id");
        if (folderId != null) {
            TextView title = findViewById(R.id.titleToolBar);
            title.setText(getString(R.string.edit_folder));
        } else {
            TextView title = findViewById(R.id.titleToolBar);
            title.setText(getString(R.string.create_folder));
        }

        // The parent field is read-only and starts as "root". showParentFolder overwrites the text
        // once a parent is loaded.
        CustomTextInputLayout titleInput = findViewById(R.id.parentFolderNameView);
        titleInput.setHintEnabled(true);
        titleInput.setAnimated(false);
        titleInput.getEditText().setEnabled(false);
        titleInput.getEditText().setText(getString(R.string.root));

        View buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(this);

        publicButton = findViewById(R.id.publicView);
        TextView publicViewText = findViewById(R.id.publicViewText);
        publicViewText.setOnClickListener(this);

        privateButton = findViewById(R.id.privateView);
        TextView privateViewText = findViewById(R.id.privateViewText);
        privateViewText.setOnClickListener(this);

        friendsButton = findViewById(R.id.friendsView);
        TextView friendsViewText = findViewById(R.id.friendsViewText);
        friendsViewText.setOnClickListener(this);

        findViewById(R.id.colorContainer).setOnClickListener(this);

        // Loading starts through onRetry, so the first load and a retry follow the same path.
        onRetry();
    }


    @Override
    public void onRetry() {
        super.onRetry();

        if (folderId != null)
            loadFolder(folderId);
        else {
            // A fresh folder gets its default color through setFolderColor, so colorHex is filled
            // even if the user never opens the picker.
            folder = new Folder();
            setFolderColor(folder.getColor(this));
            String parentFolderId = getIntent().getStringExtra("parent_id");
            if (parentFolderId != null) {
                loadParentFolder(parentFolderId);
            } else
                showContent();
        }
    }


    public void submit() {
        CustomTextInputLayout folderNameView = findViewById(R.id.folderNameView);
        // Trimming means a name of only spaces becomes "" and fails validate.
        folder.title = folderNameView.getEditText().getText().toString().trim();
        // The checks run in order, so if several buttons are checked the last one wins (FRIENDS
        // over PRIVATE over PUBLIC). If none is checked, privacy keeps its earlier value: the
        // loaded folder's privacy in edit mode, or whatever a new Folder starts with.
        if (publicButton.isChecked()) {
            folder.privacy = Folder.FolderPrivacy.PUBLIC;
        }
        if (privateButton.isChecked()) {
            folder.privacy = Folder.FolderPrivacy.PRIVATE;
        }
        if (friendsButton.isChecked()) {
            folder.privacy = Folder.FolderPrivacy.FRIENDS;
        }
        if (parentFolder != null)
            folder.parentId = parentFolder.folderId;

        Text error = validate(folder.title, folder.privacy);
        if (error != null) {
            new MessagePopup(this).showError(error.text);
            return;
        }
        // The choice rests on folder.folderId rather than on the activity's folderId field, so any
        // folder object without an ID is created.
        if (folder.folderId == null)
            createFolder(folder);
        else
            saveFolder(folder);
    }


    /**
     * The value is masked to 24 bits and zero-padded to six hex digits. For example 0x80FF8800
     * becomes 0xFF8800, which formats as "#FF8800", and 0x000000FF becomes "#0000FF".
     */
    private void setFolderColor(int newColor) {
        // stored as #RRGGBB, the alpha channel is dropped
        folder.colorHex = String.format("#%06X", 0xFFFFFF & newColor);
        // The preview gets the full color including alpha, while the stored hex does not.
        updateColorSample(newColor);
    }

    /**
     * Returns null when the input is valid. Otherwise it returns the first failure: a missing or
     * empty title is reported before a missing privacy.
     */
    public Text validate(String title, Folder.FolderPrivacy folderPrivacy) {

        if (title == null || title.length() == 0)
            return new Text(getString(R.string.please_enter_a_folder_name));

        if (folderPrivacy == null)
            return new Text(getString(R.string.please_specify_access_policy));

        return null;
    }

    private void updateColorSample(int newColor) {
        LinearLayout colorSample = findViewById(R.id.colorSample);
        // The background is reset on every call before the cast, and the cast to GradientDrawable
        // only holds if rounded_corners inflates to one.
        colorSample.setBackgroundResource(R.drawable.rounded_corners);
        GradientDrawable drawable = (GradientDrawable) colorSample.getBackground();
        drawable.setColor(newColor);
    }

    public void returnResult(Folder folder) {
        runOnUiThread(() -> {
            // The result Intent has no extras, so the caller learns only RESULT_OK under request
            // code 20. The changed IDs travel by the EventBus post instead.
            final Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            // tell listeners which folder and parent folder changed
            ArrayList<String> folders = new ArrayList<>();
            folders.add(folder.folderId);
            folders.add(folder.parentId);
            EventBus.getDefault().post(new TagList(folders));
            finish();
        });
    }
}
