/*
 * Entry screen with three buttons, each forwarded to a navigation or login method of the hosting
 * LoginActivity. The fragment keeps no state of its own. onCreateView registers the fragment as
 * each button's click listener, so every click arrives in onClick.
 */
package com.solsalor.android.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsalor.android.R;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.fragments.ParentFragment;

public class SocialLoginFragment extends ParentFragment {

    public SocialLoginFragment() {
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Each case casts the host to LoginActivity and makes one call; the Facebook button maps
        // to loginWithFacebook.
        switch (view.getId()) {
            case R.id.loginBtn:
                ((LoginActivity) getActivity()).showWelcome();
                break;
            case R.id.newAccountBtn:
                ((LoginActivity) getActivity()).showForgotFragment();
                break;
            case R.id.facebookBtn:
                ((LoginActivity) getActivity()).loginWithFacebook();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_login_social);
        showContent();

        rootView.findViewById(R.id.facebookBtn).setOnClickListener(this);
        rootView.findViewById(R.id.loginBtn).setOnClickListener(this);
        rootView.findViewById(R.id.newAccountBtn).setOnClickListener(this);

        return rootView;
    }

}
