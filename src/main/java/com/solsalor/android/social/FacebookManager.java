package com.solsalor.android.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.a_2;
import com.facebook.g_2;
import com.facebook.k;
import com.facebook.login.m;
import com.facebook.login.o;
import com.facebook.share.d.f_2;
import com.solsalor.android.R;
import com.solsalor.android.network.ErrorMapper.ErrorType;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.network.api.UserRequest;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.Arrays;

/**
 * The owning activity has to pass its results to onActivityResult. That method hands them to
 * whichever callbackManager is current, and login and the share dialogs register with that
 * callbackManager.
 */
public class FacebookManager {
    private com.facebook.e_2 callbackManager;
    private UserRequest.UserCallback listener;
    private Activity activity;

    public FacebookManager(Activity activity) {
        this.activity = activity;
        this.callbackManager = com.facebook.e_2.a_2.a();
    }

    /**
     * Sends the Facebook token to the app's own OAuth login, using the listener stored by the
     * latest login call.
     */
    private void shareToFacebook(String token) {
        new UserRequest(activity).loginOAuth(token, UserRequest.LoginProvider.FACEBOOK, listener);
    }

    public void shareLink(String url) {
        f_2 content = new f_2.b_2()
                .a(Uri.parse(url))
                .a(
                        new com.facebook.share.d.e_2.b_2()
                                .a("#PrintShare")
                                .a()
                ).a();

        final com.facebook.share.e.b_2 shareDialog = new com.facebook.share.e.b_2(activity);
        shareDialog.a(callbackManager, new g_2<com.facebook.share.b_2.a_2>() {
            @Override
            public void onSuccess(com.facebook.share.b_2.a_2 result) {
                new MessagePopup(activity).showSuccess(activity.getString(R.string.link_shared));
            }

            @Override
            public void onCancel() {
                new MessagePopup(activity).showError(activity.getString(R.string.share_link_cancelled));
            }

            @Override
            public void a(k error) {
                new MessagePopup(activity).showError(activity.getString(R.string.unable_to_share_link));
            }
        });

        // The dialog opens only when this check passes. Otherwise the user sees an error popup and
        // none of the callbacks above run.
        if (com.facebook.share.e.b_2.c(f_2.class)) {
            shareDialog.a(content);
        } else {
            new MessagePopup(activity).showError(activity.getString(R.string.facebook_not_available));
        }
    }

    // Clears the Facebook session when a token is present, then the app session
    public void logOut() {
        a_2 accessToken = a_2.z();
        boolean hasToken = accessToken != null;
        if (hasToken) {
            m.b().a();
        }
        // This runs whether or not a Facebook token existed, so the app session always ends.
        UserApi.clearSavedUser((Context) activity);
    }

    /**
     * Each call replaces listener, so only the most recent caller hears the outcome. A session
     * that is already open is cleared before the new permission request.
     */
    public void login(UserRequest.UserCallback callback) {
        listener = callback;
        a_2 accessToken = a_2.z();
        boolean isLoggedIn = accessToken != null;
        if (isLoggedIn) {
            m.b().a();
        }
        m.b().b(activity, Arrays.asList("public_profile", "email"));
        m.b().a(callbackManager, new g_2<o>() {
            @Override
            public void onSuccess(o loginResult) {
                if (activity != null) {
                    // The token is handed on from the UI thread. Nothing is sent if the activity
                    // is gone.
                    activity.runOnUiThread(() -> shareToFacebook(loginResult.a().u()));
                }
            }

            @Override
            public void onCancel() {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (listener != null) {
                            // Cancel is reported with code 0 and ErrorType.UNKNOWN, the same as an
                            // error, so callers cannot tell the two apart.
                            listener.onFailure(0, ErrorType.UNKNOWN);
                        }
                    });
                }
            }

            @Override
            public void a(k error) {
                if (activity != null) {
                    // For this error type, any session left behind is cleared before the failure
                    // is reported.
                    if (error instanceof com.facebook.f_2) {
                        boolean isLoggedIn = a_2.z() != null;
                        if (isLoggedIn) {
                            m.b().a();
                        }
                    }
                    activity.runOnUiThread(() -> {
                        if (listener != null) {
                            listener.onFailure(0, ErrorType.UNKNOWN);
                        }
                    });
                }
            }
        });
    }

    public void shareMessengerLink(String url) {
        // This replaces the shared callbackManager. Results forwarded afterwards no longer reach
        // callbacks registered on the previous one, such as a login still in progress.
        callbackManager = com.facebook.e_2.a_2.a();
        f_2 content = new f_2.b_2()
                .a(Uri.parse(url))
                .a(
                        new com.facebook.share.d.e_2.b_2()
                                .a("#PrintShare")
                                .a()
                ).a();

        final com.facebook.share.e.a_2 shareDialog = new com.facebook.share.e.a_2(activity);
        shareDialog.a(callbackManager, new g_2<com.facebook.share.b_2.a_2>() {
            @Override
            public void onSuccess(com.facebook.share.b_2.a_2 result) {
                new MessagePopup(activity).showSuccess(activity.getString(R.string.link_shared));
            }

            @Override
            public void onCancel() {
                new MessagePopup(activity).showError(activity.getString(R.string.share_link_cancelled));
            }

            @Override
            public void a(k error) {
                new MessagePopup(activity).showError(activity.getString(R.string.unable_to_share_link));
            }
        });

        // The same gate as in shareLink, using this dialog's own check and its own error message.
        if (com.facebook.share.e.a_2.b(f_2.class)) {
            shareDialog.a(content);
        } else {
            new MessagePopup(activity).showError(activity.getString(R.string.facebook_messenger_not_available));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.a(requestCode, resultCode, data);
    }
}
