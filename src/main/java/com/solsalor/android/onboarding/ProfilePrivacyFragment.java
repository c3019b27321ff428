/*
 * Lets the user choose a public or private profile with two radio buttons, and tapping either
 * button's text label also toggles it. onCreateView preselects the choice from the locally saved
 * user. Next calls isAvailable, which maps the checked button to a PrivacyLevel, validates it and
 * starts savePrivacy. On server success, the saved user copy is rewritten with the new level and a
 * GroupHolder is posted on the EventBus.
 */
package com.solsalor.android.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.gson.Gson;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.model.PrivacyLevel;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrivacyApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

public class ProfilePrivacyFragment extends ParentFragment {

    public RadioButton publicRadio;
    public RadioButton privateRadio;

    /**
     * Keeps the last mapped level across Next taps; unchecking a button does not clear it.
     */
    private PrivacyLevel privacy = null;

    /**
     * Null means no choice was made; any non-null level passes.
     */
    public Text validatePrivacy(PrivacyLevel level) {
        if (level == null) {
            return new Text(getString(R.string.please_specify_profile_privacy));
        }
        return null;
    }


    /**
     * The activity is captured once at the call, so both callbacks use that instance rather than
     * fetching one when they run.
     */
    public void savePrivacy(PrivacyLevel level){
        Activity activity = getActivity();
        showMessageBar(getString(R.string.saving_profile_privacy_));

        PrivacyApi api = new PrivacyApi(activity);
        api.updatePrivacy(level, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int httpCode, ErrorMapper.ErrorType type) {
                if(activity!=null){
                    activity.runOnUiThread(()-> {
                        dismissMessageBar();

                        new MessagePopup(activity).showError(activity.getString(R.string.unable_to_save_profile_privacy));
                    });
                }
            }

            @Override
            public void dismissError() {
                if(activity!=null){
                    activity.runOnUiThread(()-> {
                        dismissMessageBar();

                        new MessagePopup(activity).showSuccess(activity.getString(R.string.profile_privacy_saved));
                        // The stored user is reloaded, given the new level, serialised with Gson
                        // and saved back, so restorePrivacy shows this choice next time; the
                        // posted event carries the same updated copy.
                        UserProfile user = UserApi.loadSavedUser(activity);
                        user.profilePrivacy = level;
                        Gson gson = new Gson();
                        UserApi.saveUser(activity, gson.toJson(user));

                        EventBus.getDefault().post(new GroupHolder(user));
                    });
                }
            }

        });


    }



    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {


            // The return value is unused because isAvailable itself starts the save when the
            // choice is valid.
            case R.id.buttonNext:
                isAvailable();

                break;

            // A label tap toggles its radio button, so a second tap on the same label unchecks it.
            case R.id.privateViewText:
                privateRadio.setChecked(!privateRadio.isChecked());
                break;
            case R.id.publicViewText:
                publicRadio.setChecked(!publicRadio.isChecked());
                break;

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_profile_privacy);

        publicRadio = rootView.findViewById(R.id.publicView);
        rootView.findViewById(R.id.publicViewText).setOnClickListener(this);

        privateRadio = rootView.findViewById(R.id.privateView);
        rootView.findViewById(R.id.privateViewText).setOnClickListener(this);

        rootView.findViewById(R.id.buttonNext).setOnClickListener(v -> onClick(v));


        // Runs after both radio fields are assigned, because restorePrivacy checks them.
        restorePrivacy();
        showContent();
        return rootView;
    }



    /**
     * Public is checked before private, so if both buttons are on, PRIVATE wins. Returning true
     * means only that the save request was started, not that it finished.
     */
    @Override
    public boolean isAvailable() {

        if(publicRadio.isChecked()){
            privacy = PrivacyLevel.PUBLIC;
        }
        if(privateRadio.isChecked()){
            privacy = PrivacyLevel.PRIVATE;
        }


        Text err = validatePrivacy(privacy);
        if (err != null) {
            new MessagePopup(getActivity()).showError(err.text);
            return false;
        }

        savePrivacy(privacy);

        return true;

    }

    /**
     * A saved level of null leaves both buttons unchecked, so validatePrivacy will ask for a
     * choice on Next.
     */
    public void restorePrivacy(){
        UserProfile user = UserApi.loadSavedUser(getActivity());
        PrivacyLevel privacy = user.profilePrivacy;
        if(privacy!=null) {
            switch (privacy) {
                case PUBLIC:
                    publicRadio.setChecked(true);
                    break;
                case PRIVATE:
                    privateRadio.setChecked(true);
                    break;
            }
        }
    }
}
