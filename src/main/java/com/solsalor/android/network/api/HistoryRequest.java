/*
 * Posts, updates, deletes and reads user history entries, each parsed as a Post. createHistory
 * uploads a file in a multipart POST, updateHistory and deleteHistory send JSON bodies to the same
 * /history path, and the last two calls read the latest entries and mark them read. Every call
 * stores its listener in errorHandler and consults handleTestMode before sending anything.
 * onSuccess dispatches on the listener's type, so the plain ErrorHandler calls get no parsed
 * result.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Post;
import com.solsalor.android.model.Visibility;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import okhttp3.Request;

public class HistoryRequest extends ApiClient implements ApiClient.ApiCallback {
    public interface HistoryListener extends ErrorHandler {
        void onHistory(Post history);
    }

    public interface HistoryListListener extends ErrorHandler {
        void onHistoryList(ArrayList<Post> histories);
    }

    public HistoryRequest(Context context) {
        super(context);
    }

    /**
     * filePath is required and is uploaded as the only multipart file, with upload progress
     * reported through progressListener.
     */
    public void createHistory(@NonNull String filePath, Visibility visibilities, ArrayList<Attachment> attachments, HistoryListener historyListener, ProgressRequestBody.ProgressListener progressListener) {
        errorHandler = historyListener;

        final JsonObject params = buildHistoryBody(visibilities, attachments);

        if (handleTestMode(SampleFactory.createHistory(), this)) return;

        final ArrayList<String> paths = new ArrayList<>();
        paths.add(filePath);

        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        errorMap.put(413, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errorMap);

        final String path = "/history";
        final Request url = buildPostMultipartRequest(path, params, paths, progressListener);

        execute(url, this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    /**
     * Public so the same body can be built elsewhere. attachments become a JSON string property
     * and visibilities a JSON tree under the key privacy; with both null the result is {}, which
     * updateHistory then extends with history_id.
     */
    public JsonObject buildHistoryBody(Visibility visibilities, ArrayList<Attachment> attachments){
        final JsonObject params = new JsonObject();

        if (attachments != null) {
            params.addProperty("attachments", new Gson().toJsonTree(attachments).toString());
        }

        if(visibilities != null) {
            params.add("privacy",  new Gson().toJsonTree(visibilities));
        }

        return params;
    }

    public void updateHistory(@NonNull String idHistory, Visibility visibilities, ArrayList<Attachment> attachments, HistoryListener historyListener) {

        errorHandler = historyListener;

        final JsonObject params = buildHistoryBody(visibilities, attachments);
        params.addProperty("history_id", idHistory);

        if (handleTestMode(SampleFactory.createHistory(), this)) return;

        final String path = "/history";
        // Unlike createHistory, the update is a plain JSON PUT with no file part.
        final Request url = buildPutRequest(path, params.toString());

        execute(url, this);
    }

    /**
     * With a plain ErrorHandler, onSuccess delivers no parsed result, and handleTestMode gets a
     * null sample because nothing is returned.
     */
    public void deleteHistory(@NonNull String idHistory, ErrorHandler requestListener) {

        errorHandler = requestListener;

        final JsonObject params = new JsonObject();
        params.addProperty("history_id", idHistory);

        if (handleTestMode((Object) null, this)) return;

        final String path = "/history";
        final Request url = buildDeleteRequest(path, params.toString());

        execute(url, this);
    }

    public void getLastHistoryOfUser(@NonNull String userId, HistoryListListener historyListListener) {

        errorHandler = historyListListener;

        final HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", userId);

        final ArrayList<Object> scopes = new ArrayList<>();
        // The sample is wrapped in a list so test mode returns the same shape as the list response
        // HistoryListListener expects.
        scopes.add(SampleFactory.createHistory());

        if (handleTestMode(scopes, this)) return;

        final String path = "/history/user/last";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    public void markHistoriesRead(@NonNull ArrayList<String> historyIds, ErrorHandler requestListener) {

        errorHandler = requestListener;

        final JsonObject params = new JsonObject();
        // The ids go as a real JSON array, e.g. {"histories_ids":["h1","h2"]}, unlike attachments,
        // which buildHistoryBody stores as a string.
        params.add("histories_ids", new Gson().toJsonTree(historyIds));

        if (handleTestMode((Object) null, this)) return;

        final String path = "/history/users/last/read";
        final Request url = buildPostRequest(path, params.toString());

        execute(url, this);
    }

    @Override
    public void onError(int errorType) {
        errorHandler.handleError(errorType, errorMapper.getErrorType(errorType));
    }

    @Override
    public void onSuccess(String response) {
        // A single-history listener is checked first, so an object implementing both interfaces
        // always gets onHistory.
        if (errorHandler instanceof HistoryListener) {
            ((HistoryListener) errorHandler).onHistory(fromJson(response, Post.class));
        }
        else if (errorHandler instanceof HistoryListListener) {
            final ArrayList<Post> histories = fromJsonList(response, Post[].class);
            ((HistoryListListener) errorHandler).onHistoryList(histories);
        }
    }
}
