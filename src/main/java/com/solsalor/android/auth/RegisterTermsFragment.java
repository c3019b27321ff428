/*
 * Terms step of registration. It shows a sentence with tappable links to the terms and conditions
 * and the privacy policy, plus two checkboxes, and reports both choices to
 * LoginActivity.acceptTerms. Link URLs come from the AppConfig that ConfigApi loads each time a
 * link is built. The register button runs isAvailable, which reads both checkboxes into the public
 * fields and requires only the terms box. The marketing choice is passed along whether it is
 * checked or not.
 */
package com.solsalor.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.views.popup.MessagePopup;

public class RegisterTermsFragment extends ParentFragment {

    public boolean termsAccepted = false;
    public boolean marketingAccepted = false;

    public RegisterTermsFragment() {
    }

    // type 0 links the terms and conditions, type 1 the privacy policy
    private SpannableStringBuilder linkTerms(SpannableStringBuilder str, final String strTerms, int type) {
        if (str == null)
            str = new SpannableStringBuilder(strTerms);

        AppConfig config = ConfigApi.loadConfig(getActivity());

        String linkText = null,
                linkUrl = "";
        switch (type) {
            case 0:
                linkText = getString(R.string.terms_and_conditions);
                if (config != null)
                    linkUrl = config.termsUrl;

                break;
            case 1:
                linkText = getString(R.string.privacy_policy);
                if (config != null)
                    linkUrl = config.policiesUrl;

                break;
        }

        final String url = linkUrl;
        final Activity activity = getActivity();

        if (linkText != null && activity != null) {
            // The label appears in the sentence because setupTermsText formats both labels into
            // it; end is just past the label's last character.
            int start = strTerms.indexOf(linkText);
            int end = start + linkText.length();

            ClickableSpan linkSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Drops the default underline and tints the link with the accent color.
                    ds.setUnderlineText(false);
                    ds.setColor(activity.getResources().getColor(R.color.colorAccent));
                }
            };

            str.setSpan(linkSpan, start, end, 0);
        }

        return str;
    }

    private void setupTermsText() {
        String t = String.format(
                getString(R.string.in_order_to_start_using_solsalor_first_agree_to_our_x_and_y),
                getString(R.string.terms_and_conditions),
                getString(R.string.privacy_policy));

        TextView termsView = rootView.findViewById(R.id.termsText);
        termsView.setText(t);
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

        // The inner call builds a new builder with the terms link, and the outer call adds the
        // policy link to that same builder. BufferType.SPANNABLE keeps the spans, and the
        // LinkMovementMethod set above lets them receive taps.
        termsView.setText(linkTerms(linkTerms(null, t, 0), t, 1), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.registerBtn:
                // acceptTerms is reached only when the terms box is checked, so its first argument
                // is true there.
                if (isAvailable())
                    ((LoginActivity) getActivity()).acceptTerms(termsAccepted, marketingAccepted);

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_login_terms);
        showContent();

        rootView.findViewById(R.id.registerBtn).setOnClickListener(this);
        setupTermsText();

        return rootView;
    }

    @Override
    public boolean isAvailable() {
        termsAccepted = ((CheckBox) rootView.findViewById(R.id.termsCheckBox)).isChecked();
        marketingAccepted = ((CheckBox) rootView.findViewById(R.id.marketingCheckBox)).isChecked();

        Text errorMessage = validateTerms(termsAccepted);
        if (errorMessage != null) {
            new MessagePopup(getActivity()).showError(errorMessage.text);
            return false;
        }

        return true;
    }

    /**
     * Only the terms box is required: false returns the error message, true returns null.
     */
    public Text validateTerms(boolean terms) {
        if (!terms)
            return new Text(getString(R.string.you_have_to_accept_terms_and_conditions_and_privacy_policy_for_register));

        return null;
    }

}
