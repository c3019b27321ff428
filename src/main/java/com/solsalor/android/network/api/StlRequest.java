/*
 * Creates, updates, fetches and uploads STL entries on the backend, reporting each result as an
 * Upload. Every public method stores its callback in the inherited errorHandler field, checks
 * handleTestMode with a sample album, and otherwise builds a JSON or multipart request that
 * execute sends with this object as listener. The upload methods first register per-request status
 * mappings with setErrorMap so onError can hand the caller a specific ErrorType. onSuccess decides
 * between a list and a single Upload from the stored callback's type.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Upload;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper.ErrorType;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.JsonObject;

public class StlRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface StlCallback extends ErrorHandler {
        void onStlLoaded(Upload stl);
    }

    public interface StlListCallback extends ErrorHandler {
        void onListLoaded(ArrayList<Upload> stls);
    }

    public StlRequest(Context context) {
        super(context);
    }

    public void updateStl(final String id, final String title, final boolean private_mode, final StlCallback callback) {
        errorHandler = callback;
        if (handleTestMode(SampleFactory.createAlbum(), this)) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        // The private_mode flag travels as the numeric compress field, 1 for true and 0 for false;
        // title is sent only when non-null.
        body.addProperty("compress", private_mode ? 1 : 0);
        if (title != null) {
            body.addProperty("title", title);
        }
        execute(buildPutRequest("/stl", body.toString()), this);
    }

    public void uploadStlMedia(final String id, final String title, final String folder, final boolean private_mode, final StlCallback callback) {
        errorHandler = callback;
        if (handleTestMode(SampleFactory.createAlbum(), this)) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("media_id", id);
        body.addProperty("title", title);
        body.addProperty("compress", private_mode ? 1 : 0);
        if (folder != null) {
            body.addProperty("folder_id", folder);
        }
        // Registers HTTP 409 as NO_SPACE_IN_CLOUD for this request before it is executed.
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(409, ErrorType.NO_SPACE_IN_CLOUD);
        setErrorMap(map);
        execute(buildPostRequest("/stl/media", body.toString()), this);
    }

    public void getStl(final String id, final StlCallback callback) {
        errorHandler = callback;
        if (handleTestMode(SampleFactory.createAlbum(), this)) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", id);
        execute(buildGetRequest("/stl", params), this);
    }

    public void uploadStl(final String file, final String title, final String folder, final boolean compress, final StlCallback callback, final ProgressRequestBody.ProgressListener listener) {
        errorHandler = callback;
        if (handleTestMode(SampleFactory.createAlbum(), this)) {
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        // A null path leaves the file list empty, so no file is passed to
        // buildPostMultipartRequest.
        if (file != null) {
            arrayList.add(file);
        }
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("compress", compress ? 1 : 0);
        if (folder != null) {
            body.addProperty("folder_id", folder);
        }
        // 413 becomes FILE_TO_BIG and 409 becomes NO_SPACE_IN_CLOUD; listener goes to
        // buildPostMultipartRequest along with the body and file list.
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(413, ErrorType.FILE_TO_BIG);
        map.put(409, ErrorType.NO_SPACE_IN_CLOUD);
        setErrorMap(map);
        execute(buildPostMultipartRequest("/stl", body, arrayList, listener), this);
    }

    @Override
    public void onError(int errorCode) {
        errorHandler.handleError(errorCode, errorMapper.getErrorType(errorCode));
    }

    @Override
    public void onSuccess(String json) {
        // StlListCallback is tested first, so a handler implementing both interfaces gets the list
        // parse; every method here takes a StlCallback, which lands in the single-Upload branch.
        if (errorHandler instanceof StlListCallback) {
            ArrayList<Upload> stls = fromJsonList(json, Upload[].class);
            ((StlListCallback) errorHandler).onListLoaded(stls);
        } else if (errorHandler instanceof StlCallback) {
            Upload stl = fromJson(json, Upload.class);
            ((StlCallback) errorHandler).onStlLoaded(stl);
        }
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }
}
