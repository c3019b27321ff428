/*
 * Posts search requests built from a target and a Section, either as a first search to /search or
 * as a follow-up to /search/more, and hands the parsed Section back to a SearchListener.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ApiClient;

public class SearchApi extends ApiClient implements ApiClient.ApiCallback {

    public SearchApi(Context context) {
        super(context);
    }

    public interface SearchListener extends ErrorHandler {
        void onSuccess(Section section);
    }

    public void searchWithOptions(Section.Target t, Section s, boolean recommendation, SearchListener listener){
        errorHandler = listener;
        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        if (t != null) {
            com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
            builder.serializeNulls();
            // serializeNulls keeps a null from vanishing, then every double quote is stripped from
            // the JSON. For example, a value that Gson writes as the quoted string "abc" is sent
            // as the bare text abc.
            item.addProperty("target", builder.create().toJson(t).replace("\"", ""));
        }
        if (s != null)
            item.addProperty("search", s.toRequestParams().toString());

        // user_related is always present, true or false.
        item.addProperty("user_related", recommendation);
        execute(buildPostRequest("/search", item.toString()), this);
    }

    public void searchMore(@NonNull Section.Target t, @NonNull Section s, SearchListener listener){
        errorHandler = listener;
        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.serializeNulls();
        // Same target encoding as searchWithOptions, but here both the target and the section are
        // required.
        item.addProperty("target", builder.create().toJson(t).replace("\"", ""));
        item.addProperty("search", s.toRequestParams().toString());
        execute(buildPostRequest("/search/more", item.toString()), this);
    }

    @Override
    public void onSuccess(String response) {
        // The listener is cast without a type check, so it must be a SearchListener.
        Section section = (Section)fromJson(response, Section.class);
        ((SearchListener)errorHandler).onSuccess(section);
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onComplete(){
        errorHandler.dismissError();
    }
}
