/*
 * Handles Facebook login and link sharing for one Activity. The login flow and the share dialogs
 * register their callbacks on a CallbackManager, and the hosting Activity forwards its results
 * through onActivityResult so those callbacks fire. A successful login passes the Facebook access
 * token to UserRequest.loginOAuth with the stored listener, while cancellation and errors report
 * handleError(0, ErrorType.UNKNOWN). Share outcomes are shown to the user with MessagePopup.
 */
package com.solsalor.android.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.solsalor.android.R;
import com.solsalor.android.network.ErrorMapper.ErrorType;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.UserRequest;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.Arrays;

public class FacebookManager {
    /**
     * Replaced by shareMessengerLink, after which callbacks registered on the earlier instance no
     * longer receive results forwarded by onActivityResult.
     */
    private com.facebook.CallbackManager callbackManager;
    /**
     * Set by login and read when the token arrives or the login fails; it may be null, and each
     * error path checks for that.
     */
    private UserRequest.UserCallback listener;
    private Activity activity;

    public FacebookManager(Activity activity) {
        this.activity = activity;
        this.callbackManager = com.facebook.CallbackManager.Factory.create();
    }

    /**
     * Sends the Facebook token to UserRequest.loginOAuth with provider FACEBOOK; the outcome goes
     * to listener.
     */
    private void shareToFacebook(String token) {
        new UserRequest(activity).loginOAuth(token, UserRequest.LoginProvider.FACEBOOK, listener);
    }

    /**
     * Builds link content tagged with the hashtag, registers popup callbacks for success, cancel
     * and error, and then opens the share dialog.
     */
    public void shareLink(String url) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setShareHashtag(
                        new com.facebook.share.model.ShareHashtag.Builder()
                                .setHashtag("#PrintShare")
                                .build()
                ).build();

        final com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {
                new MessagePopup(activity).showSuccess(activity.getString(R.string.link_shared));
            }

            @Override
            public void onCancel() {
                new MessagePopup(activity).showError(activity.getString(R.string.share_link_cancelled));
            }

            @Override
            public void onError(FacebookException error) {
                new MessagePopup(activity).showError(activity.getString(R.string.unable_to_share_link));
            }
        });

        // When no dialog can show link content, the user sees an error popup and no dialog opens.
        if (com.facebook.share.widget.ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(content);
        } else {
            new MessagePopup(activity).showError(activity.getString(R.string.facebook_not_available));
        }
    }

    // Clears the Facebook session when a token is present, then the app session
    public void logOut() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean hasToken = accessToken != null;
        if (hasToken) {
            LoginManager.getInstance().logOut();
        }
        // The saved app user is cleared whether or not a Facebook token existed.
        UserApi.clearSavedUser((Context) activity);
    }

    /**
     * Any current Facebook session is logged out first, so each call starts a new read-permission
     * request for public_profile and email.
     */
    public void login(UserRequest.UserCallback callback) {
        listener = callback;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null;
        if (isLoggedIn) {
            LoginManager.getInstance().logOut();
        }
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (activity != null) {
                    // The token is passed on from the UI thread.
                    activity.runOnUiThread(() -> shareToFacebook(loginResult.getAccessToken().getToken()));
                }
            }

            @Override
            public void onCancel() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (listener != null) {
                            // Cancellation reports the same code 0 and UNKNOWN type as an error,
                            // so callers cannot tell the two apart.
                            listener.handleError(0, ErrorType.UNKNOWN);
                        }
                    });
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (activity != null) {
                    // An authorization failure also clears any current Facebook session before the
                    // error is reported.
                    if (error instanceof com.facebook.FacebookAuthorizationException) {
                        boolean isLoggedIn = AccessToken.getCurrentAccessToken() != null;
                        if (isLoggedIn) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                    activity.runOnUiThread(() -> {
                        if (listener != null) {
                            listener.handleError(0, ErrorType.UNKNOWN);
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates a new CallbackManager before registering, so only the Messenger dialog's callbacks
     * are reached through onActivityResult from then on.
     */
    public void shareMessengerLink(String url) {
        callbackManager = com.facebook.CallbackManager.Factory.create();
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setShareHashtag(
                        new com.facebook.share.model.ShareHashtag.Builder()
                                .setHashtag("#PrintShare")
                                .build()
                ).build();

        final com.facebook.share.widget.MessageDialog shareDialog = new com.facebook.share.widget.MessageDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {
                new MessagePopup(activity).showSuccess(activity.getString(R.string.link_shared));
            }

            @Override
            public void onCancel() {
                new MessagePopup(activity).showError(activity.getString(R.string.share_link_cancelled));
            }

            @Override
            public void onError(FacebookException error) {
                new MessagePopup(activity).showError(activity.getString(R.string.unable_to_share_link));
            }
        });

        // When the Messenger dialog cannot show link content, an error popup appears instead.
        if (com.facebook.share.widget.MessageDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(content);
        } else {
            new MessagePopup(activity).showError(activity.getString(R.string.facebook_messenger_not_available));
        }
    }

    /**
     * Results reach the callbacks registered above only when the Activity passes them in here, and
     * they go to whichever CallbackManager is current.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
