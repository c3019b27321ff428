/*
 * Registration screen that checks an email and password with the same rules as the login form and
 * hands them to the hosting LoginActivity's register. The register button and the password field's
 * action both call submit. isAvailable first copies the trimmed text of both inputs into the
 * public fields. Validation then either shows the first error in a MessagePopup or lets submit
 * forward the stored values.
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

public class RegisterFragment extends ParentFragment {

    public String email;
    public String password;

    public RegisterFragment() {
    }

    /**
     * Returns at the first failure, so each attempt shows at most one message; null means every
     * check passed.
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
        final Regex hasNumeral = new Regex(".*[0-9]+.*");
        boolean result = hasLetter.matches(password) && hasNumeral.matches(password);
        // Length and content share one message: "pass1234" passes, while "password" fails for
        // lacking a digit and "ab1" for being shorter than eight characters.
        if (password.length() < 8 || !result) {
            return new Text(getString(R.string.invalid_password__minimum_lenght_8_characters_with_at_least_one_number_and_one_letter));
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.registerBtn:
                submit();

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_register);
        showContent();

        rootView.findViewById(R.id.registerBtn).setOnClickListener(this);

        // Hooks the password field's action to submit, so it has the same effect as the register
        // button.
        CustomTextInputLayout input = rootView.findViewById(R.id.passwordView);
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
        email = ((CustomTextInputLayout) rootView.findViewById(R.id.emailView)).getEditText().getText().toString().trim();
        password = ((CustomTextInputLayout) rootView.findViewById(R.id.passwordView)).getEditText().getText().toString().trim();

        Text errorMessage = validateCredentials(email, password);
        if (errorMessage != null) {
            new MessagePopup(getActivity()).showError(errorMessage.text);
            return false;
        }

        return true;
    }

    /**
     * email and password are read only after isAvailable has refreshed and accepted them.
     */
    public void submit() {
        if (isAvailable())
            ((LoginActivity) getActivity()).register(email, password);
    }

}
