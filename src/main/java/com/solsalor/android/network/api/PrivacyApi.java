/*
 * Sends the user's privacy level as a PUT to /users/me/privacy and reports only errors and
 * completion to the listener.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import com.solsalor.android.model.PrivacyLevel;
import com.solsalor.android.network.ApiClient;

public class PrivacyApi extends ApiClient implements ApiClient.ApiCallback {
    public PrivacyApi(Context context) {
        super(context);
    }

    public void updatePrivacy(PrivacyLevel privacy, ErrorHandler listener){
        errorHandler = listener;

        // In test mode nothing is sent.
        if(handleTestMode(null, this)) return;

        com.google.gson.JsonObject object = new com.google.gson.JsonObject();
        // The level is nested as a JSON tree under "profile", not embedded as a string.
        object.add("profile", new com.google.gson.Gson().toJsonTree(privacy));
        execute(buildPutRequest("/users/me/privacy", object.toString()), this);
    }

    /**
     * A success reply is not passed on to the listener.
     */
    @Override
    public void onSuccess(String response) {

    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }
}
