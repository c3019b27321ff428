/*
 * Searches tags by text and returns the matches as Summary objects. searchTags stores its callback
 * in the inherited errorHandler field and passes this object to execute; onSuccess then parses the
 * body according to the callback type, a single Summary for a TagCallback or a list for a
 * TagsCallback.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.model.Summary;
import com.solsalor.android.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public class TagRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface TagCallback extends ErrorHandler {
        void onTagLoaded(Summary tag);
    }

    public interface TagsCallback extends ErrorHandler {
        void onTagsLoaded(ArrayList<Summary> tags);
    }

    public TagRequest(Context context) {
        super(context);
    }

    public void searchTags(@NonNull final String text, final TagsCallback mErrorHandler) {
        errorHandler = mErrorHandler;
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", text);
        execute(buildGetRequest("/tag/search", params), this);
    }

    @Override
    public void onError(int errorCode) {
        errorHandler.handleError(errorCode, errorMapper.getErrorType(errorCode));
    }

    @Override
    public void onSuccess(String json) {
        // TagCallback is checked first, so a TagsCallback from searchTags reaches the list branch
        // unless it also implements TagCallback.
        if (errorHandler instanceof TagCallback) {
            Summary tag = fromJson(json, Summary.class);
            ((TagCallback) errorHandler).onTagLoaded(tag);
        } else if (errorHandler instanceof TagsCallback) {
            ArrayList<Summary> tags = fromJsonList(json, Summary[].class);
            ((TagsCallback) errorHandler).onTagsLoaded(tags);
        }
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }
}
