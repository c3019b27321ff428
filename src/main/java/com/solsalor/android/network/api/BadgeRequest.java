/*
 * Fetches a user's badges and delivers them to a caller-supplied callback. getUserBadges stores
 * the callback in the inherited errorHandler field and registers this object as the response
 * listener, so onSuccess, onError and onComplete all act on that one field, and a later call
 * replaces it. onSuccess parses the body according to the callback's runtime type: one Badge for a
 * BadgeCallback, a list for a BadgesCallback.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Badge;
import com.solsalor.android.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public class BadgeRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface BadgeCallback extends ErrorHandler {
        void onBadgeLoaded(Badge tag);
    }

    public interface BadgesCallback extends ErrorHandler {
        void onBadgesLoaded(ArrayList<Badge> tags);
    }

    public BadgeRequest(Context context) {
        super(context);
    }

    public void getUserBadges(@NonNull final String user_id, final BadgesCallback callback) {
        errorHandler = callback;
        ArrayList<Object> arrayList = new ArrayList<>();
        arrayList.add(SampleFactory.createBadge());
        // If handleTestMode returns true, no HTTP request is built; it is handed a one-element
        // list holding a sample badge.
        if (handleTestMode(arrayList, this)) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", user_id);
        execute(buildGetRequest("/badge/user/all", params), this);
    }

    @Override
    public void onError(int errorCode) {
        errorHandler.handleError(errorCode, errorMapper.getErrorType(errorCode));
    }

    @Override
    public void onSuccess(String json) {
        if (errorHandler instanceof BadgeCallback) {
            Badge tag = fromJson(json, Badge.class);
            ((BadgeCallback) errorHandler).onBadgeLoaded(tag);
        } else if (errorHandler instanceof BadgesCallback) {
            ArrayList<Badge> tags = fromJsonList(json, Badge[].class);
            ((BadgesCallback) errorHandler).onBadgesLoaded(tags);
        }
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }
}
