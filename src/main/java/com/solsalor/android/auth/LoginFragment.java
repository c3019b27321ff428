/*
 * Login screen that reads an email and a password, checks them, and hands them to the hosting
 * LoginActivity. The login button and the password field's action both call submit. submit calls
 * isAvailable, which copies the trimmed field text into the email and password fields and then
 * validates it. If a rule fails, the message appears in a MessagePopup; otherwise submit passes
 * the stored values to the activity's login.
 */
package com.solsalor.android.auth;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsalor.android.R;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.android.views.popup.MessagePopup;

import kotlin.text.Regex;

public class LoginFragment extends ParentFragment {

    /**
     * Set by isAvailable on each attempt and read by submit right after, so they hold the last
     * values that were checked.
     */
    public String email;
    public String password;

    public LoginFragment() {
    }

    /**
     * Checks run in a fixed order: email presence, email format, password presence, then password
     * strength. It returns the message of the first rule that fails, or null when all pass, so an
     * empty email is reported before any password problem.
     */
    public Text validateCredentials(String email, String password) {
        if (email == null || email.length() == 0) {
            return new Text(getString(R.string.please_enter_an_email));
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return new Text(getString(R.string.please_enter_a_valid_email));
        }

        if (password == null || password.length() == 0) {
            return new Text(getString(R.string.please_enter_a_password));
        }

        // The password needs at least one letter and one digit
        final Regex hasLetter = new Regex(".*[a-zA-Z]+.*");
        // Kotlin Regex.matches must cover the whole input, hence the .* on each side: "abc12345"
        // passes, while "abcdefgh" (no digit) and "a1b2c3" (six characters) both get the strength
        // message.
        final Regex hasNumeral = new Regex(".*[0-9]+.*");
        boolean result = hasLetter.matches(password) && hasNumeral.matches(password);
        if (password.length() < 8 || !result) {
            return new Text(getString(R.string.invalid_passwotd__minimum_lenght_8_characters_with_at_least_one_number_and_one_letter));
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.loginBtn:
                submit();

                break;
            case R.id.recoverPasswordBtn:
                ((LoginActivity) getActivity()).showSignupFragment();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_login);
        showContent();

        rootView.findViewById(R.id.loginBtn).setOnClickListener(this);
        rootView.findViewById(R.id.recoverPasswordBtn).setOnClickListener(this);

        CustomTextInputLayout input = rootView.findViewById(R.id.passwordView);
        // Gives the password field's action the same effect as pressing the login button.
        input.setListener(new CustomTextInputLayout.ActionListener() {
            @Override
            public void onAction() {
                submit();
            }
        });

        return rootView;
    }

    @Override
    public boolean isAvailable() {
        // Both values are trimmed, so leading and trailing spaces are dropped before checking and
        // before sending.
        email = ((CustomTextInputLayout) rootView.findViewById(R.id.emailView)).getEditText().getText().toString().trim();
        password = ((CustomTextInputLayout) rootView.findViewById(R.id.passwordView)).getEditText().getText().toString().trim();

        Text errorMessage = validateCredentials(email, password);
        if (errorMessage != null) {
            new MessagePopup(getActivity()).showError(errorMessage.text);
            return false;
        }

        return true;
    }

    public void submit() {
        if (isAvailable())
            ((LoginActivity) getActivity()).login(email, password);
    }

}
