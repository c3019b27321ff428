/*
 * Handles account operations against the backend: email and OAuth login, registration, password
 * and email changes, logout, verification, account deletion and a nick availability check. Each
 * method stores its callback in the inherited errorHandler field, registers any status codes it
 * needs with setErrorMap, and either stops at handleTestMode or sends a JSON body through execute
 * with this object as listener. Only UserCallback handlers receive a parsed UserProfile in
 * onSuccess; methods taking a plain ErrorHandler get no parsed result. Registration and OAuth
 * login also attach stored invite and UTM referral data from UserApi.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.UtmParams;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper.ErrorType;

import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class UserRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface UserCallback extends ErrorHandler {
        void onUserLoaded(UserProfile user);
    }

    public enum LoginProvider {
        @SerializedName("facebook")
        FACEBOOK("facebook"),
        @SerializedName("gmail")
        GMAIL("gmail");

        private String name;

        LoginProvider(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public UserRequest(Context context) {
        super(context);
    }

    public void login(@NonNull final String email, @NonNull final String password, final UserCallback callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        // A 422 reply is registered as BAD_PASSWORD; in test mode a sample user is offered to
        // handleTestMode and nothing is sent.
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(422, ErrorType.BAD_PASSWORD);
        setErrorMap(map);
        if (handleTestMode(SampleFactory.createUser(), this)) {
            return;
        }
        execute(buildPostRequest("/users/login", body.toString()), this);
    }

    public void register(@NonNull final String email, @NonNull final String password, final UserCallback callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        String token = UserApi.loadInviteReferral(context);
        // The stored invite token is sent only when UserApi.isValidUuid accepts it.
        if (UserApi.isValidUuid(token)) {
            body.addProperty("invite_referral", token);
        }
        UtmParams params = UserApi.loadReferral(context);
        if (params != null) {
            // The UTM parameters are serialized to JSON text and added as a string property, so
            // the body holds a JSON-encoded string under referral rather than a nested object.
            body.addProperty("referral", new Gson().toJsonTree(params).toString());
        }
        HashMap<Integer, ErrorType> map = new HashMap<>();
        // 409 is registered as EMAIL_IN_USE.
        map.put(409, ErrorType.EMAIL_IN_USE);
        setErrorMap(map);
        if (handleTestMode(SampleFactory.createUser(), this)) {
            return;
        }
        execute(buildPostRequest("/users/register", body.toString()), this);
    }

    /**
     * 404 is registered as EMAIL_NOT_FOUND.
     */
    public void recoverPassword(@NonNull final String email, final ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(404, ErrorType.EMAIL_NOT_FOUND);
        setErrorMap(map);
        if (handleTestMode(SampleFactory.createUser(), this)) {
            return;
        }
        execute(buildPostRequest("/users/me/recover_password", body.toString()), this);
    }

    public void loginOAuth(@NonNull final String token, @NonNull final LoginProvider provider, final UserCallback callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        String tokenInvite = UserApi.loadInviteReferral(context);
        if (UserApi.isValidUuid(tokenInvite)) {
            body.addProperty("invite_referral", tokenInvite);
        }
        UtmParams params = UserApi.loadReferral(context);
        if (params != null) {
            body.addProperty("referral", new Gson().toJsonTree(params).toString());
        }
        // The provider's name becomes the last path segment, so FACEBOOK gives
        // /users/oauth/facebook.
        execute(buildPostRequest(String.format("/users/oauth/%s", provider.getName()), body.toString()), this);
    }

    public void changePassword(@NonNull final String oldPass, @NonNull final String newPass, final ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        body.addProperty("password", oldPass);
        body.addProperty("new_password", newPass);
        HashMap<Integer, ErrorType> map = new HashMap<>();
        // The current password goes under password and the new one under new_password; 422 is
        // registered as BAD_PASSWORD.
        map.put(422, ErrorType.BAD_PASSWORD);
        setErrorMap(map);
        if (handleTestMode(null, this)) {
            return;
        }
        execute(buildPostRequest("/users/me/new_password", body.toString()), this);
    }

    public void logout(final ErrorHandler callback) {
        errorHandler = callback;
        if (handleTestMode(null, this)) {
            return;
        }
        // The cast to String selects the buildPostRequest overload taking a body and passes a null
        // body.
        execute(buildPostRequest("/users/logout", (String) null), this);
    }

    public void changeEmail(@NonNull final String newEmail, @NonNull final String password, final ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        body.addProperty("email", newEmail);
        body.addProperty("password", password);
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(409, ErrorType.EMAIL_IN_USE);
        map.put(422, ErrorType.BAD_PASSWORD);
        setErrorMap(map);
        if (handleTestMode(null, this)) {
            return;
        }
        execute(buildPostRequest("/users/me/new_email", body.toString()), this);
    }

    public void verifyEmail(final ErrorHandler callback) {
        errorHandler = callback;
        if (handleTestMode(null, this)) {
            return;
        }
        // An empty string is passed as the body, unlike logout's null.
        execute(buildPostRequest("/users/me/email/verify", ""), this);
    }

    public void deleteAccount(final String password, final ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        // The password argument is sent under the key "nick", and the request uses DELETE with a
        // JSON body; 422 is registered as BAD_PASSWORD.
        body.addProperty("nick", password);
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(422, ErrorType.BAD_PASSWORD);
        setErrorMap(map);
        if (handleTestMode(null, this)) {
            return;
        }
        execute(buildDeleteRequest("/users/me/account", body.toString()), this);
    }

    public void checkNickFree(@NonNull String password, final ErrorHandler callback) {
        errorHandler = callback;
        JsonObject body = new JsonObject();
        // The argument is placed under "nick"; a 409 reply is registered as NICK_IN_USE.
        body.addProperty("nick", password);
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(409, ErrorType.NICK_IN_USE);
        setErrorMap(map);
        if (handleTestMode(null, this)) {
            return;
        }
        execute(buildPostRequest("/users/nick/free", body.toString()), this);
    }

    @Override
    public void onError(int errorCode) {
        errorHandler.handleError(errorCode, errorMapper.getErrorType(errorCode));
    }

    @Override
    public void onSuccess(String json) {
        // fromJson maps the whole body onto UserProfile; login, register and loginOAuth are the
        // methods here that take a UserCallback.
        if (errorHandler instanceof UserCallback) {
            UserProfile user = fromJson(json, UserProfile.class);
            ((UserCallback) errorHandler).onUserLoaded(user);
        }
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }
}
