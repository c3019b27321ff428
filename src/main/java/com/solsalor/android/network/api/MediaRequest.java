/*
 * Reads, lists, uploads and deletes media attached to a target, where the target is given by an id
 * plus a MediaKind. Each call stores its listener in errorHandler and lets handleTestMode return
 * sample media before any request is sent. Reads use GET query parameters, createMedia sends a
 * multipart POST with an optional image, and deleteMedia sends a JSON DELETE. onSuccess parses a
 * list or a single Media depending on the stored listener's type.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Media.MediaKind;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import okhttp3.Request;

public class MediaRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface MediaListener extends ErrorHandler {
        void onMedia(Media media);
    }

    public interface MediaListListener extends ErrorHandler {
        /**
         * The callback is named onSuccess, like the ApiCallback method, but it takes a list
         * instead of a String, so the two are separate overloads.
         */
        void onSuccess(ArrayList<Media> medias);
    }

    public MediaRequest(Context context) {
        super(context);
    }

    public void getMedia(String mediaId, MediaListener mediaListener) {

        errorHandler = mediaListener;

        if (handleTestMode(SampleFactory.createMedia(), this)) return;

        final HashMap<String ,Object> params = new HashMap<>();
        params.put("id", mediaId);

        final String path = "/media";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    public void getMediaList(String projectExperienceOrGcodeId, MediaKind mediaKind, int page, MediaListListener mediaListListener) {

        errorHandler = mediaListListener;

        final HashMap<String ,Object> params = new HashMap<>();
        params.put("target_id", projectExperienceOrGcodeId);
        // Gson writes the enum as a quoted JSON string, and stripping the quotes leaves the bare
        // name for the query, e.g. "\"X\"" becomes X.
        params.put("target_type", new Gson().toJson(mediaKind).replace("\"", ""));
        params.put("page", page);

        final ArrayList<Object> scopes = new ArrayList<>();
        scopes.add(SampleFactory.createMedia());

        if (handleTestMode(scopes, this)) return;

        final String path = "/medias";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    public void createMedia(String projectExperienceOrGcodeId, MediaKind type, String imagePath, MediaListener mediaListener, ProgressRequestBody.ProgressListener progressListener) {

        errorHandler = mediaListener;

        final JsonObject params = new JsonObject();
        params.addProperty("target_id", projectExperienceOrGcodeId);
        // Here the enum stays a JSON tree because the value goes into a JSON body rather than a
        // query string.
        params.add("target_type", new Gson().toJsonTree(type));

        if (handleTestMode(SampleFactory.createMedia(), this)) return;

        // With no image, paths is null instead of an empty list, and that null is what
        // buildPostMultipartRequest receives.
        final ArrayList<String> paths = (imagePath != null ? new ArrayList<>() : null);
        if (imagePath != null) paths.add(imagePath);

        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        errorMap.put(413, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errorMap);

        final String path = "/media";
        final Request url = buildPostMultipartRequest(path, params, paths, progressListener);

        execute(url, this);
    }

    public void deleteMedia(@NonNull String mediaId, ErrorHandler mediaListener) {
        errorHandler = mediaListener;

        final JsonObject params = new JsonObject();
        params.addProperty("media_id", mediaId);

        // A null sample is passed since a delete has no result to fake, and the plain ErrorHandler
        // gets no parsed result from onSuccess.
        if (handleTestMode((Object) null, this)) return;

        final String path = "/media";
        final Request url = buildDeleteRequest(path, params.toString());

        execute(url, this);
    }

    @Override
    public void onError(int errorType) {
        errorHandler.handleError(errorType, errorMapper.getErrorType(errorType));
    }

    @Override
    public void onSuccess(String response) {
        // The list listener is checked first, so an object implementing both interfaces always
        // gets the list path.
        if(errorHandler instanceof MediaListListener){
            ArrayList<Media> medias = fromJsonList(response, Media[].class);
            ((MediaListListener) errorHandler).onSuccess(medias);
        }
        else if(errorHandler instanceof MediaListener){
            ((MediaListener)errorHandler).onMedia(fromJson(response, Media.class));
        }
    }
}
