package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

/**
 * What Facebook's log-in screen hands back (the SDK's result types are package-private): the answer
 * to the FacebookActivity intent the app started, holding an access token for the given value.
 */
public final class LoginResults {
    private LoginResults() {
    }

    public static Intent token(Intent started, String token) {
        Bundle extras = started.getBundleExtra(LoginFragment.REQUEST_KEY);
        extras.setClassLoader(LoginClient.Request.class.getClassLoader());
        LoginClient.Request request = extras.getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "fb-" + token,
                request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }
}
