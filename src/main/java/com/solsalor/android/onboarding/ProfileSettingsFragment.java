/*
 * Account settings screen. onCreateView inflates the layout and sets this fragment as the click
 * listener for each row. It shows the Thingiverse import row only when the saved config enables
 * it, and sets the other rows' visibility from the saved user. onClick routes each row id to a
 * popup, another activity or a replacement fragment. refreshSubscriptionVisibility reads the
 * locally saved user every time it runs, and it is also handed to the cancel-subscription popup as
 * a callback so that popup can trigger it.
 */
package com.solsalor.android.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsalor.android.R;
import com.solsalor.android.activities.FragmentHolderActivity;
import com.solsalor.android.activities.ParentActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.activities.RaspberryDiscoverActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Subscription;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.CancelSubscriptionPopup;
import com.solsalor.android.views.popup.DeleteAccountDialog;
import com.solsalor.android.views.popup.EditEmailPopup;
import com.solsalor.android.views.popup.EditPasswordPopup;
import com.solsalor.android.views.popup.LogoutPopup;
import com.solsalor.android.views.popup.UnitsPopup;
import com.solsalor.android.views.popup.VerifyEmailDialog;

public class ProfileSettingsFragment extends ParentFragment {

	
	private void deleteAccount() {
		new DeleteAccountDialog(getActivity()).showPopup();
	}

	private void changeEmail() {
		new EditEmailPopup(getActivity()).showPopup();
	}

	private void changePassword() {
		new EditPasswordPopup(getActivity()).showPopup();
	}

	/**
	 * Requires the host activity to be a ParentActivity; any other host throws ClassCastException
	 * on the cast.
	 */
	private void openPrivacy() {
		final ProfilePrivacyFragment privacyFragment = new ProfilePrivacyFragment();
		((ParentActivity)getActivity()).replaceFragment(privacyFragment);
	}

	private void openRaspberryScanner() {
		RaspberryDiscoverActivity.start(getActivity());
	}

	/**
	 * Needs a host that is both a FragmentHolderActivity and a ParentActivity; the nav title is
	 * set before the import fragment replaces this one.
	 */
	private void importFromThingiverse() {
		final ThingiverseImportFragment thingiverseFragment = new ThingiverseImportFragment();
		((FragmentHolderActivity)getActivity()).setNavTitle(getString(R.string.import_files_from_thingiverse));
		((ParentActivity)getActivity()).replaceFragment(thingiverseFragment);
	}
	
	private void verifyEmail() {
		new VerifyEmailDialog(getActivity()).showPopup();
	}

	public void openUnits() {
		new UnitsPopup(getActivity()).showPopup();
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch(v.getId()) {
		case R.id.cancelSubscriptionView:
			// Reads the saved user at click time, and no popup opens when none is saved. The popup
			// receives the current subscription and refreshSubscriptionVisibility as its callback.
			final UserProfile me = UserApi.loadSavedUser(getActivity());
			if (me != null) {
				new CancelSubscriptionPopup(getActivity(), me.subscription, this::refreshSubscriptionVisibility).showPopup();
			}
			break;

		case R.id.unitsView:
			openUnits();
			break;

		case R.id.logoutView:
			logout();
			break;

		case R.id.verifyEmail:
			verifyEmail();
			break;

		case R.id.deleteAccountView:
			deleteAccount();
			break;

		case R.id.emailView:
			changeEmail();
			break;

		case R.id.passwordView:
			changePassword();
			break;

		case R.id.privacyView:
			openPrivacy();
			break;

		case R.id.raspberryScanner:
			openRaspberryScanner();
			break;

		case R.id.thingiverseImport:
			importFromThingiverse();
			break;

		case R.id.changeSubscriptionView:
			PremiumActivity.startPremium(getActivity());
			break;

		default:
			break;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The rootView lookups below need the content inflated first.
		super.onCreateView(inflater, container, savedInstanceState);
		inflateContent(R.layout.fragment_profile_settings);
		
		rootView.findViewById(R.id.unitsView).setOnClickListener(this);
		rootView.findViewById(R.id.unitsView).setVisibility(View.GONE);
		rootView.findViewById(R.id.verifyEmail).setOnClickListener(this);
		rootView.findViewById(R.id.emailView).setOnClickListener(this);
		rootView.findViewById(R.id.passwordView).setOnClickListener(this);
		rootView.findViewById(R.id.privacyView).setOnClickListener(this);

		// The Thingiverse import row is shown and clickable only when a config is saved and its
		// flag is true; with a null config the row is hidden and gets no listener.
		final AppConfig config = ConfigApi.loadConfig(getActivity());
		if (config != null && config.thingiverseImportEnabled) {
			rootView.findViewById(R.id.thingiverseImport).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.thingiverseImport).setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.thingiverseImport).setVisibility(View.GONE);
		}

		rootView.findViewById(R.id.raspberryScanner).setOnClickListener(this);

		rootView.findViewById(R.id.changeSubscriptionView).setOnClickListener(this);
		rootView.findViewById(R.id.cancelSubscriptionView).setOnClickListener(this);
		rootView.findViewById(R.id.deleteAccountView).setOnClickListener(this);
		rootView.findViewById(R.id.logoutView).setOnClickListener(this);
		// Runs after all listeners are set, and showContent then reveals the screen.
		refreshSubscriptionVisibility();
		showContent();
		return rootView;
	}
	
	
	/**
	 * Looks up rows in rootView, so it must run only after onCreateView. If no user is saved it
	 * returns early, and the rows keep their current visibility.
	 */
	public void refreshSubscriptionVisibility() {
        final UserProfile me = UserApi.loadSavedUser(getActivity());  
        if (me == null) {
        	return;
        }
        
        // Email and password settings are hidden for accounts signed in via Facebook or Gmail
        if (me.facebookId!=null || me.gmailId!=null)  {
        	rootView.findViewById(R.id.emailView).setVisibility(View.GONE);
        	rootView.findViewById(R.id.passwordView).setVisibility(View.GONE);
        } else {
        	rootView.findViewById(R.id.emailView).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.passwordView).setVisibility(View.VISIBLE);
        }
        
        // The verify row shows only while the email is unverified.
        if (me.emailVerified) {
        	rootView.findViewById(R.id.verifyEmail).setVisibility(View.GONE);
        } else {
        	rootView.findViewById(R.id.verifyEmail).setVisibility(View.VISIBLE);
        } 
        
        // The change and cancel rows show only for a non-null subscription in ACTIVE or TRIAL
        // status; any other status, or a null subscription, hides both.
        if (me.subscription!=null && 
        		(me.subscription.status==Subscription.SubscriptionStatus.ACTIVE || me.subscription.status==Subscription.SubscriptionStatus.TRIAL)) {
        	rootView.findViewById(R.id.changeSubscriptionView).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.cancelSubscriptionView).setVisibility(View.VISIBLE);
        } else {
        	rootView.findViewById(R.id.changeSubscriptionView).setVisibility(View.GONE);
        	rootView.findViewById(R.id.cancelSubscriptionView).setVisibility(View.GONE);
        }
	}
	
	public void logout() {
		new LogoutPopup(getActivity()).showPopup();		
	}
}
