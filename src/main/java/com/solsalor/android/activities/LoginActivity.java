/*
 * Drives sign-in, registration, password recovery, terms acceptance and first profile setup inside
 * one screen that swaps fragments. On creation checkLoginState picks the first unmet step from the
 * saved user. The login, register, Facebook and acceptTerms calls show a progress popup, run a
 * request and, on the UI thread, pass the returned user to onUserLoaded. onUserLoaded saves that
 * user and routes to terms, profile editing or goNext. goNext either starts InitActivity, when
 * launched through startFromInit, or posts a ReplyBuilder event, and then finishes.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.solsalor.android.R;
import com.solsalor.android.auth.LoginFragment;
import com.solsalor.android.auth.RecoverPasswordFragment;
import com.solsalor.android.auth.RegisterFragment;
import com.solsalor.android.auth.RegisterTermsFragment;
import com.solsalor.android.auth.SocialLoginFragment;
import com.solsalor.android.helpers.GroupHolder;
import com.solsalor.android.helpers.ReplyBuilder;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.AuthHelper;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.UserRequest;
import com.solsalor.android.onboarding.ProfileEditFragment;
import com.solsalor.android.social.FacebookEventLogger;
import com.solsalor.android.social.FacebookManager;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends ParentActivity {

    /**
     * Cleared by showProgress and set again by hideProgress; while it is false, handleBack does
     * nothing, so the back key is ignored while a progress popup is up.
     */
    public boolean backEnabled = true;
    /**
     * Filled only by checkLoginState from the saved user; onUserLoaded works on its argument and
     * never updates this field.
     */
    private UserProfile currentUser;

    /**
     * Kept so onActivityResult can forward results to the Facebook login in progress; it stays
     * null until loginWithFacebook runs.
     */
    private FacebookManager facebookLogin;
    /**
     * Read from the from_init extra in onCreate; goNext uses it to choose between starting
     * InitActivity and posting a ReplyBuilder event.
     */
    private boolean fromInit = false;
    /**
     * The one loading popup currently referenced; showProgress replaces it, while hideProgress and
     * onDestroy dismiss it.
     */
    private MessagePopup progressPopup = null;

    /**
     * Set by onUserLoaded only when terms are accepted but the profile is incomplete; goNext then
     * also opens the import-files screen if the saved config enables it.
     */
    private boolean needsTerms = false;

    public static void start(Activity parent){
        Intent intent = new Intent(parent, LoginActivity.class);
        parent.startActivity(intent);
    }

    /**
     * Marks the launch with from_init, so finishing the flow opens InitActivity again instead of
     * posting a ReplyBuilder event.
     */
    public static void startFromInit(Activity parent){
        Intent intent = new Intent(parent, LoginActivity.class);
        intent.putExtra("from_init", true);
        parent.startActivity(intent);
    }

    /**
     * backEnabled is restored even when no popup is showing. The reference is cleared only after a
     * dismiss, so a popup that is no longer showing stays referenced until the next showProgress
     * or onDestroy.
     */
    public void hideProgress() {
        backEnabled = true;
        if(progressPopup != null && progressPopup.isShowing()){
            progressPopup.dismiss();
            progressPopup = null;
        }
    }

    /**
     * Checks run in this order: logged in, saved user present, terms accepted, profile complete,
     * and the first failing check chooses the fragment. When every check passes the activity just
     * finishes without goNext, so no ReplyBuilder event is posted and InitActivity is not started.
     */
    public void checkLoginState(){
        if(!AuthHelper.isLoggedIn(this)){
            showLoginFragment();
            return;
        }

        currentUser = UserApi.loadSavedUser(this);
        if(currentUser == null){
            showLoginFragment();
            return;
        }

        if(!currentUser.termsAccepted){
            showTermsFragment();
            return;
        }

        if(!currentUser.isProfileComplete()){
            showEditProfile();
            return;
        }

        finish(); //Logged and all is well
    }
    
    /**
     * Called once every step is done, either directly from onUserLoaded or from
     * onProfileEditedEvent after profile editing. Example: with needsTerms true and
     * thingiverseImportEnabled set, the import screen launches after the InitActivity start or the
     * event. A null config skips the import screen, and finish runs in every case.
     */
    public void goNext(){
        if(fromInit){
            Intent intent = new Intent(this, InitActivity.class);
            startActivity(intent);
        }
        else{
            EventBus.getDefault().post(new ReplyBuilder());
        }

        AppConfig config = ConfigApi.loadConfig(this);
        if(needsTerms){
            if(config != null && config.thingiverseImportEnabled){
                FragmentHolderActivity.launch(this, FragmentHolderActivity.FragmentTarget.THINGIVERSE_IMPORT_FILES_SKIP);
            }
        }

        finish();
    }

    /**
     * Keeps the FacebookManager in a field so onActivityResult can hand it the login result. Each
     * callback switches to the UI thread before touching views. In this callback dismissError is
     * the success path and shows a success popup.
     */
    public void loginWithFacebook(){
        showProgress(getString(R.string.access_with_facebook));
        facebookLogin = new FacebookManager(this);
        facebookLogin.login(new UserRequest.UserCallback() {
            @Override
            public void onUserLoaded(UserProfile user) {
                runOnUiThread(() -> LoginActivity.this.onUserLoaded(user));
                // Registration is logged only for accounts the response marks as new. This runs on
                // the callback's own thread, outside the runOnUiThread block.
                if (user.newRegister) {
                    FacebookEventLogger eventLogger = new FacebookEventLogger(LoginActivity.this);
                    eventLogger.logRegistration("Facebook");
                }
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    LoginActivity.this.hideProgress();
                    new MessagePopup(LoginActivity.this).showSuccess(getString(R.string.login_with_facebook_succeed));
                });
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    hideProgress();
                    new MessagePopup(LoginActivity.this).showError(getString(R.string.unable_to_access_with_facebook));
                });
            }
        });
    }


    /**
     * Reached when a GroupHolder event arrives after profile editing; it ends the flow the same
     * way a complete user does in onUserLoaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEditedEvent(GroupHolder reply) {
        goNext();
    }

    /**
     * Returns the last fragment in the manager's list, which handleBack treats as the visible one;
     * an empty list gives null.
     */
    @Override
    public Fragment currentFragment() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        if (fragments == null) {
            return null;
        }
        if (fragments.size() > 0) {
            return manager.getFragments().get(manager.getFragments().size() - 1);
        }
        return null;
    }

    /**
     * CREATE mode is used both from checkLoginState and from onUserLoaded, for users who accepted
     * the terms but lack a complete profile.
     */
    public void showEditProfile(){
        ProfileEditFragment profileEditFragment = new ProfileEditFragment();
        profileEditFragment.setMode(ProfileEditFragment.ProfileMode.CREATE);
        replaceFragment(profileEditFragment);
    }

    public void showWelcome(){
        LoginFragment welcome = new LoginFragment();
        replaceFragment(welcome);
    }

    public void showLoginFragment(){
        SocialLoginFragment loginFragment = new SocialLoginFragment();
        replaceFragment(loginFragment);
    }

    public void showSignupFragment(){
        replaceFragment(new RecoverPasswordFragment());

    }

    public void showForgotFragment(){
        replaceFragment(new RegisterFragment());
    }


    public void showTermsFragment(){
        replaceFragment(new RegisterTermsFragment());
    }

    /**
     * The Facebook manager gets the result first, before the parent class handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(facebookLogin != null){
            facebookLogin.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * An earlier popup is dismissed before being replaced; otherwise it would stay on screen with
     * no reference left to close it.
     */
    public void showProgress(String message){
        backEnabled = false;
        if(progressPopup != null){
            progressPopup.dismiss();
        }
        progressPopup = new MessagePopup(this);
        progressPopup.showLoading(message);
    }

    /**
     * Only BAD_PASSWORD gets its own message; every other error type falls to the generic
     * try-later text.
     */
    public void login(String email, String password){
        showProgress(getString(R.string.login_into_your_account));
        new UserRequest(this).login(email, password, new UserRequest.UserCallback() {
            @Override
            public void onUserLoaded(UserProfile user) {
                runOnUiThread(() -> LoginActivity.this.onUserLoaded(user));
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    LoginActivity.this.hideProgress();
                    switch (errorType){
                        case BAD_PASSWORD:
                            new MessagePopup(LoginActivity.this).showError(getString(R.string.email_password_mismatch));
                            break;
                        default:
                            new MessagePopup(LoginActivity.this).showError(getString(R.string.unable_to_login__please_try_it_later));
                            break;
                    }
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    LoginActivity.this.hideProgress();
                    new MessagePopup(LoginActivity.this).showSuccess(getString(R.string.login_succeed));
                });
            }
        });
    }

    /**
     * Loads no user: success only hides progress and shows the email-sent message. EMAIL_NOT_FOUND
     * is the one error type with its own text.
     */
    public void recoverPassword(String email){
        showProgress(getString(R.string.sending_email_for_recovery));
        new UserRequest(this).recoverPassword(email, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    LoginActivity.this.hideProgress();
                    switch (errorType){
                        case EMAIL_NOT_FOUND:
                            new MessagePopup(LoginActivity.this).showError(getString(R.string.there_arent_any_account_with_this_email));
                            break;
                        default:
                            new MessagePopup(LoginActivity.this).showError(getString(R.string.unable_to_recover_the_password__please_try_it_later));
                            break;
                    }
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() ->{
                    LoginActivity.this.hideProgress();
                    new MessagePopup(LoginActivity.this).showSuccess(getString(R.string.we_have_sent_an_email_for_recover_your_password));
                });
            }
        });
    }

    /**
     * BAD_PASSWORD and EMAIL_IN_USE have their own messages, and other errors get the generic one.
     * The email registration is logged in dismissError, while a returned user is routed through
     * onUserLoaded.
     */
    public void register(String email, String password){
        showProgress(getString(R.string.wait_until_register_is_complete));
        new UserRequest(this).register(email, password, new UserRequest.UserCallback() {
            @Override
            public void onUserLoaded(UserProfile user) {
                runOnUiThread(() -> LoginActivity.this.onUserLoaded(user));
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    LoginActivity.this.hideProgress();

                    switch (errorType){
                        case BAD_PASSWORD:
                            new MessagePopup(LoginActivity.this).showError(getString(R.string.invalid_password));
                            break;
                        case EMAIL_IN_USE:
                            new MessagePopup(LoginActivity.this).showError(getString(R.string.this_email_is_already_in_use));
                            break;
                        default:
                            new MessagePopup(LoginActivity.this).showError(getString(R.string.unable_to_register__please_try_it_later));
                            break;
                    }
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    LoginActivity.this.hideProgress();
                    FacebookEventLogger eventLogger = new FacebookEventLogger(LoginActivity.this);
                    eventLogger.logRegistration("Email");
                    new MessagePopup(LoginActivity.this).showSuccess(getString(R.string.register_succeed));
                });
            }
        });
    }

    /**
     * Sends both flags. The user the server returns goes through onUserLoaded, which then moves on
     * to profile editing or goNext.
     */
    public void acceptTerms(boolean terms, boolean marketing){
        showProgress(getString(R.string.wait_until_register_is_complete));

        new UserApi(this).acceptTerms(terms, marketing, new UserApi.UserCallback() {

            @Override
            public void onUser(UserProfile userProfile) {

                runOnUiThread(() -> {
                    LoginActivity.this.onUserLoaded(userProfile);
                });

            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    LoginActivity.this.hideProgress();
                    new MessagePopup(LoginActivity.this).showError(getString(R.string.unable_to_accept_terms_and_conditions_and_privacy_policy__please_try_it_later));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    LoginActivity.this.hideProgress();
                    new MessagePopup(LoginActivity.this).showSuccess(getString(R.string.terms_and_conditions_and_privacy_policy_accepted));
                });
            }
        });
    }

    /**
     * The user is saved as Gson JSON before any branching, so a later loadSavedUser sees the
     * newest state. Example: termsAccepted true with an incomplete profile sets needsTerms and
     * shows profile editing. termsAccepted false shows the terms fragment and leaves needsTerms as
     * it was. A null user is ignored without hiding the progress popup.
     */
    public void onUserLoaded(UserProfile user){
        if(user == null) return;
        String json = new Gson().toJson(user);
        UserApi.saveUser(this, json);
        if(!user.termsAccepted){
            showTermsFragment();
            return;
        }

        if(!user.isProfileComplete()){
            needsTerms = true;
            showEditProfile();
            return;
        }

        goNext();
    }


    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * The terms and profile-edit screens close the whole activity instead of returning to a login
     * fragment. With exactly one back stack entry the activity finishes; otherwise the top entry
     * is popped.
     */
    private void handleBack() {
        if(!backEnabled){
            return;
        }
        if (currentFragment() instanceof RegisterTermsFragment) {
            finish();
            return;
        }

        if (currentFragment() instanceof ProfileEditFragment) {
            finish();
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_login_main);
        // fromInit is read before checkLoginState, so the steps that follow know how the screen
        // was launched.
        this.fromInit = getIntent().getBooleanExtra("from_init", false);
        checkLoginState();
        showContent();

    }

    @Override
    public void onDestroy() {
        // Dismisses a popup still held when the activity is destroyed.
        if (progressPopup != null) {
            progressPopup.dismiss();
        }
        super.onDestroy();
    }
}
