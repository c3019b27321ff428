/*
 * Drives a profile form: typing a name or surname proposes a nick until the user takes over that
 * field. The nick is normalised as it is typed and checked against the server when the field loses
 * focus. The avatar is picked through a FilePicker popup. Next runs isAvailable, which validates
 * the trimmed inputs and copies them into the public fields, and only then does saveProfile send
 * those fields with any picked image path. Network callbacks are moved to the UI thread, where
 * success posts a GroupHolder on the EventBus and errors show popups.
 */
package com.solsalor.android.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.UserRequest;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.MediaOptionPopup;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ProfileEditFragment extends ParentFragment implements FilePicker.PickerCallback {
    /**
     * The two modes differ here only in the title view: EDIT hides it and CREATE shows it.
     */
    public enum ProfileMode{EDIT, CREATE};

    /**
     * Path of the avatar picked in this session, or null until an image is chosen; saveProfile
     * passes it to updateUser as it is.
     */
    public String imagePath = null;
    /**
     * Filled by isAvailable from the trimmed fields and read by saveProfile, so they hold null or
     * stale values until isAvailable has succeeded.
     */
    public String nick, name, surname, description;

    /**
     * Becomes true once the nick field gains focus or a saved nick is shown; while it is true and
     * the field is non-empty, name and surname edits leave the nick alone.
     */
    public boolean nickEdited = false;
    /**
     * A new picker is created on each avatar tap and the field stays null until then, which is why
     * activity and permission results are forwarded only when it exists.
     */
    public FilePicker imagePicker= null;
    /**
     * May be set before the view exists; onCreateView applies it through setMode.
     */
    public ProfileMode mode = ProfileMode.CREATE;


    // Proposes a nick built from name and surname until the user edits it
    private void syncNickField(){
        CustomTextInputLayout nickLayout = rootView.findViewById(R.id.nickView);


        // An emptied nick field clears the flag, so clearing the nick hands it back to the
        // automatic proposal. With name "Ana" and surname "Ruiz", the field receives "Ana.Ruiz",
        // which the nick field's input filter lower-cases to "ana.ruiz".
        if(!nickEdited || nickLayout.getEditText().getText().toString().trim().length()==0){
            nickEdited = false;
            CustomTextInputLayout nameLayout = rootView.findViewById(R.id.nameView);
            CustomTextInputLayout surnameLayout = rootView.findViewById(R.id.surnameView);
            String name = nameLayout.getEditText().getText().toString().trim();
            String surname = surnameLayout.getEditText().getText().toString().trim();
            // Setting the text fires the nick watcher, which strips spaces and "@". For example,
            // name "Ana" and surname "de la" end as "ana.dela", and results longer than 20
            // characters are cut by the length filter.
            if(name.length()>0 && surname.length()>0){
                nickLayout.getEditText().setText(String.format("%s.%s", name, surname));
            }else if(name.length()>0) {
                nickLayout.getEditText().setText(String.format("%s", name));
            }else if(surname.length()>0) {
                nickLayout.getEditText().setText(String.format("%s", surname));
            }else{
                nickLayout.getEditText().setText("");
            }
        }

    }


    /**
     * Sends the values that isAvailable stored, so it must run after a successful isAvailable;
     * onClick keeps that order. The saving bar stays up until dismissError or handleError removes
     * it, and onUser does not touch it.
     */
    public void saveProfile(){
        showMessageBar(getString(R.string.saving_data));

        UserApi api = new UserApi(getActivity());
        api.updateUser(nick, name, surname, null, description, imagePath, new UserApi.UserCallback() {
            @Override
            public void onUser(UserProfile profile) {
                // A callback can arrive after the fragment has detached, so each one checks
                // getActivity() before touching the UI.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        GroupHolder holder = new GroupHolder(profile);
                        // The updated profile is published to EventBus subscribers wrapped in a
                        // GroupHolder.
                        EventBus.getDefault().post(holder);
                    });
                }
            }



            // dismissError is the success signal here: it removes the saving bar and shows the
            // completion popup.
            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        dismissMessageBar();

                        new MessagePopup(getActivity()).showSuccess(getString(R.string.profile_completed));
                    });
                }

            }

            @Override
            public void handleError(int httpCode, ErrorMapper.ErrorType type) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {

                        dismissMessageBar();

                        // A nick clash gets the dedicated red nick feedback instead of the generic
                        // failure popup.
                        if (type == ErrorMapper.ErrorType.NICK_IN_USE) {
                            showNickInUse();
                            return;
                        }
                        new MessagePopup(getActivity()).showError(getString(R.string.unable_to_send_profile));
                    });
                }
            }
        });
    }


    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> items) {

    }

    /**
     * Only the first picked image is used; a null or empty list changes nothing.
     */
    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> items) {
        if(items!=null && items.size()>0) {
            String path = items.get(0).getFile().getPath();
            showImage(path);
        }
    }

    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> items) {

    }

    @Override
    public void onCodeScanned(String v) {}


    /**
     * Fills the form from a stored profile and does nothing before the view is inflated.
     */
    public void showProfile(UserProfile profile){
        if(rootView!=null) {
            // A saved nick is marked as user-chosen before name and surname are filled, because
            // filling them fires their watchers and syncNickField would otherwise replace the
            // nick. A null nick leaves the flag as it was, so the proposal fills the field; an
            // empty nick is reset to automatic by syncNickField.
            if (profile.nick != null){
                nickEdited = true;
            }

            ((CustomTextInputLayout)rootView.findViewById(R.id.nickView)).getEditText().setText(profile.nick);
            ((CustomTextInputLayout)rootView.findViewById(R.id.nameView)).getEditText().setText(profile.name);
            ((CustomTextInputLayout)rootView.findViewById(R.id.surnameView)).getEditText().setText(profile.surname);
            ((CustomTextInputLayout)rootView.findViewById(R.id.descriptionView)).getEditText().setText(profile.description);

            CircularImageView imageView = rootView.findViewById(R.id.userImageView);
            profile.loadAvatar(getActivity().getApplicationContext(), imageView);

            // The server check runs only for a stored nick, and checkNickAvailable also skips
            // nicks shorter than three characters.
            if(profile.nick!=null){
                checkNickAvailable();
            }

        }
    }


    /**
     * A null path is ignored. The path is kept even when the bitmap cannot be decoded, so it is
     * still sent on save while the previous avatar stays on screen.
     */
    public void showImage(String path){
        if(path == null)return;
        imagePath = path;
        Bitmap bitmap = FilePicker.loadBitmap(path);
        if (bitmap != null) {
            ((CircularImageView)rootView.findViewById(R.id.userImageView))
                    .setImageBitmap(bitmap);
        }
    }


    /**
     * The picker consumes camera and gallery results and reports back through the PickerCallback
     * methods, such as onImagesPicked.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent intent){
        super.onActivityResult(reqCode, resCode, intent);
        if(imagePicker != null)
            imagePicker.handleActivityResult(reqCode, resCode, intent, this);
    }

    // The camera waits for its permission; the picker resumes the launch once it is granted.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (imagePicker != null)
            imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.userImageView:
                FragmentActivity activity = getActivity();
                // Each tap builds a fresh picker bound to this fragment and replaces the earlier
                // one, so forwarded results always reach the newest picker.
                imagePicker = new FilePicker(this, getContext());

                MediaOptionPopup selectMediaDialog = new MediaOptionPopup(activity, new MediaOptionPopup.MediaOptionListener() {

                    @Override
                    public void onCameraClick() {
                        ArrayList<FilePicker.FileType> types = new ArrayList<>();
                        types.add(FilePicker.FileType.IMAGE);
                        imagePicker.launchCamera(false, types);

                    }

                    @Override
                    public void onGalleryClick() {
                        ArrayList<FilePicker.FileType> types = new ArrayList<>();
                        types.add(FilePicker.FileType.IMAGE);
                        imagePicker.launchGalleryPicker(false, types);
                    }

                    @Override
                    public void onStlClick() {}
                });

                // The STL option is hidden, leaving camera and gallery; its callback is empty
                // anyway.
                selectMediaDialog.setStlVisible(false);
                selectMediaDialog.showPopup();

                break;

            case R.id.buttonNext:
                // isAvailable shows its own error popup when validation fails, so only a valid
                // form is saved.
                if (isAvailable()) {
                    saveProfile();
                }
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_profile_edit);

        rootView.findViewById(R.id.userImageView).setOnClickListener(this);

        rootView.findViewById(R.id.buttonNext).setOnClickListener(this);

        // Name and surname changes both call syncNickField after every edit, including the setText
        // calls made by showProfile.
        CustomTextInputLayout nameLayout = rootView.findViewById(R.id.nameView);
        nameLayout.getEditText().setClickable(true);
        nameLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                syncNickField();
            }
        });

        CustomTextInputLayout surnameLayout = rootView.findViewById(R.id.surnameView);
        surnameLayout.getEditText().setClickable(true);
        surnameLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                syncNickField();
            }
        });

        CustomTextInputLayout nickLayout = rootView.findViewById(R.id.nickView);
        nickLayout.getEditText().setClickable(true);

        // Forces the nick to lower case
        InputFilter nickFilter = new InputFilter.AllCaps() {
            // Only the inserted range is lower-cased, not the whole field.
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String original = String.valueOf(source.subSequence(start, end));
                String lower = original.toLowerCase();
                // Returning null tells the framework to accept the input unchanged, so already
                // lower-case input is not replaced.
                if (lower.equals(original)) return null;
                if (source instanceof Spanned && lower.length() == original.length()) {
                    SpannableString spanned = new SpannableString(lower);
                    TextUtils.copySpansFrom((Spanned) source, start, end, null, spanned, 0);
                    return spanned;
                }
                return lower;
            }
        };
        // Filters run in array order, so text is lower-cased before the length filter caps it at
        // 20 characters.
        nickLayout.getEditText().setFilters(new InputFilter[]{nickFilter, new InputFilter.LengthFilter(20)});

        nickLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Calling setText here re-enters this watcher; the nested pass finds nothing left to
            // remove, which ends the recursion. The cursor is moved to the end because setText
            // would otherwise leave it at the start. For example, typing "a b@c" ends as "abc".
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                EditText et = nickLayout.getEditText();
                if(text.contains(" ")){
                    text = text.replace(" ","");
                    et.setText(String.format("%s", text));
                    et.setSelection(et.getText().length());
                }
                if(text.contains("@")){
                    text = text.replace("@","");
                    et.setText(String.format("%s", text));
                    et.setSelection(et.getText().length());
                }
            }
        });
        // Gaining focus marks the nick as user-owned even without typing; losing focus starts the
        // server availability check.
        nickLayout.setListener((view, focus)-> {
            if(focus)
                nickEdited=true;
            else
                checkNickAvailable();
        });


        // The saved profile is shown only after all watchers are attached, so its values pass
        // through the same nick logic.
        UserProfile user = UserApi.loadSavedUser(getActivity());
        if(user!=null) {
            showProfile(user);
        }
        // Reapplied here because a mode set before inflation could not reach the title view yet.
        setMode(mode);


        showContent();
        return rootView;
    }



    /**
     * Validates the trimmed values and stores them in the fields that saveProfile sends, but only
     * on success. Surname and description are not validated and may be empty. For example, name
     * "Al" fails with the three-character minimum message and leaves the fields unchanged.
     */
    @Override
    public boolean isAvailable() {


        String name = ((CustomTextInputLayout)rootView.findViewById(R.id.nameView)).getEditText().getText().toString().trim();
        String surname = ((CustomTextInputLayout)rootView.findViewById(R.id.surnameView)).getEditText().getText().toString().trim();
        String nick = ((CustomTextInputLayout)rootView.findViewById(R.id.nickView)).getEditText().getText().toString().trim();
        String description = ((CustomTextInputLayout)rootView.findViewById(R.id.descriptionView)).getEditText().getText().toString().trim();


        Text err = validateInputs(name, nick);
        if (err != null) {
            new MessagePopup(getActivity()).showError(err.text);
            return false;
        }


        this.name = name;
        this.surname = surname;
        this.nick = nick;
        this.description = description;

        return true;
    }



    /**
     * Asks the server whether the current trimmed nick is free. Nicks shorter than three
     * characters are skipped, matching the minimum that validateInputs enforces.
     */
    public void checkNickAvailable() {


        CustomTextInputLayout nickLayout = rootView.findViewById(R.id.nickView);
        String nick = nickLayout.getEditText().getText().toString().trim();

        if (nick.length() < 3) return;


        UserRequest userRequest = new UserRequest(getActivity());
        userRequest.checkNickFree(nick, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int httpCode, ErrorMapper.ErrorType type) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // Only NICK_IN_USE produces feedback; other error types leave the field as
                        // it is.
                        switch (type) {
                            case NICK_IN_USE:
                                showNickInUse();
                                break;
                        }
                    });


                }
            }

            // On success the text takes the accent colour and a check icon appears after the
            // field; nickLayout is the one captured by the enclosing call.
            @Override
            public void dismissError() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        nickLayout.getEditText().setTextColor(getActivity().getResources().getColor(R.color.colorAccentHover));
                        nickLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arroba, 0, R.drawable.ic_check_circle, 0);
                    });
                }
            }

        });
    }


    /**
     * Shows the in-use popup and colours the nick red with an error icon. After 3.5 seconds the
     * text turns white again, while the error icon stays until a later successful check replaces
     * it.
     */
    public void showNickInUse() {
        Activity activity = getActivity();
        if (activity != null) {
            new MessagePopup(activity).showError(getString(R.string.this_nick_is_already_in_use));
            CustomTextInputLayout nickLayout = rootView.findViewById(R.id.nickView);
            nickLayout.getEditText().setTextColor(activity.getResources().getColor(R.color.colorRed));
            nickLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arroba, 0, R.drawable.ic_error_circle, 0);

            new Handler().postDelayed(() -> {
                if (nickLayout != null && activity != null) {
                    nickLayout.getEditText().setTextColor(activity.getResources().getColor(R.color.colorWhite));
                }
            }, 3500);
        }


    }



    /**
     * Stores the mode and, once the view exists, shows the title only in CREATE.
     */
    public void setMode(ProfileMode mode){
        this.mode = mode;

        if(rootView!=null){
            rootView.findViewById(R.id.titleView).setVisibility(mode== ProfileMode.EDIT ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Checks in a fixed order and returns the first failing message: empty name, name under three
     * characters, empty nick, then nick under three characters. Returns null when both pass;
     * callers pass already-trimmed values.
     */
    public Text validateInputs(String name, String nick) {
        if (name == null || name.length() == 0) {
            return new Text(getString(R.string.please_enter_your_name));
        }

        if (name.length() < 3) {
            return new Text(getString(R.string.invalid_name_minimum_lenght_3_characters));
        }

        if (nick == null || nick.length() == 0) {
            return new Text(getString(R.string.please_enter_a_nick));
        }

        if (nick.length() < 3) {
            return new Text(getString(R.string.invalid_nick_minimum_lenght_3_characters));
        }
        return null;
    }




}
