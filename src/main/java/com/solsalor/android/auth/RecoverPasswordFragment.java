/*
 * Password-recovery screen that takes one email address, checks it, and passes it to the hosting
 * LoginActivity's recoverPassword. The recover button and the email field's action both call
 * submit. submit relies on isAvailable to read the trimmed email into the email field before
 * validating it. An invalid address shows a MessagePopup and nothing is sent.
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

public class RecoverPasswordFragment extends ParentFragment {

    public String email;

    public RecoverPasswordFragment() {
    }

    /**
     * Returns null for a valid address, otherwise the message for the first failed check.
     * Emptiness is tested before format, so "" gets the enter-an-email message and "name@" gets
     * the valid-email one.
     */
    public Text validateEmail(String email) {
        if (email == null || email.length() == 0) {
            return new Text(getString(R.string.please_enter_an_email));
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return new Text(getString(R.string.please_enter_a_valid_email));
        }

        return null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.recoverPasswordBtn:
                submit();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_recover_password);
        showContent();

        rootView.findViewById(R.id.recoverPasswordBtn).setOnClickListener(this);

        CustomTextInputLayout input = rootView.findViewById(R.id.emailView);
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
        // Kept in the field so submit sends exactly the trimmed value that passed validation.
        email = ((CustomTextInputLayout) rootView.findViewById(R.id.emailView)).getEditText().getText().toString().trim();

        Text errorMessage = validateEmail(email);
        if (errorMessage != null) {
            new MessagePopup(getActivity()).showError(errorMessage.text);
            return false;
        }

        return true;
    }

    public void submit() {
        // email is only read after isAvailable has refreshed and accepted it.
        if (isAvailable())
            ((LoginActivity) getActivity()).recoverPassword(email);
    }

}
