/*
 * Adds, removes and reads likes on a receiver that is identified by an id and a ReceiverType. Add
 * and remove send the same JSON body to /like as a POST and a DELETE, and getLike reads one like
 * by id with a GET. Each call stores its listener in errorHandler first, and onSuccess parses a
 * Membership or a Membership list depending on that listener's type.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Membership;
import com.solsalor.android.model.Receivable.ReceiverType;
import com.solsalor.android.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import okhttp3.Request;

public class LikeRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface LikeListener extends ErrorHandler {
        void onLike(Membership like);
    }
    public interface LikeListListener extends ErrorHandler {
        void onLikeList(ArrayList<Membership> likes);
    }

    public LikeRequest(Context context) {
        super(context);
    }

    /**
     * No handleTestMode check is made here, so the POST is always executed; with a plain
     * ErrorHandler, onSuccess delivers no parsed result.
     */
    public void addLike(@NonNull String receiverId, @NonNull ReceiverType receiverType, ErrorHandler errorHandler) {

        this.errorHandler = errorHandler;

        final JsonObject params = new JsonObject();
        params.addProperty("receiver_id", receiverId);
        // receiver_type goes in as a Gson tree of the enum, next to receiver_id, e.g.
        // {"receiver_id":"r1","receiver_type":...}.
        params.add("receiver_type", new Gson().toJsonTree(receiverType));

        final String path = "/like";
        final Request url = buildPostRequest(path, params.toString());

        execute(url, this);
    }

    /**
     * Mirrors addLike, with a DELETE sent to the same path carrying the same body and likewise
     * without a test-mode check.
     */
    public void removeLike(@NonNull String receiverId, @NonNull ReceiverType receiverType, ErrorHandler errorHandler) {

        this.errorHandler = errorHandler;

        final JsonObject params = new JsonObject();
        params.addProperty("receiver_id", receiverId);
        params.add("receiver_type", new Gson().toJsonTree(receiverType));

        final String path = "/like";
        final Request url = buildDeleteRequest(path, params.toString());

        execute(url, this);
    }

    public void getLike(@NonNull String likeId, LikeListener likeListener) {
        errorHandler = likeListener;

        // The like id is sent as a query parameter of a GET to /like, the path that add and remove
        // also use.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("like_id", likeId);

        if (handleTestMode(SampleFactory.createComment(), this)) return;

        final String path = "/like";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    @Override
    public void onError(int errorType) {
        errorHandler.handleError(errorType, errorMapper.getErrorType(errorType));
    }

    @Override
    public void onSuccess(String response) {
        // The single-like branch comes first, so a listener implementing both interfaces receives
        // onLike.
        if(errorHandler instanceof LikeListener) {
            ((LikeListener)errorHandler).onLike(fromJson(response, Membership.class));
        }
        else if(errorHandler instanceof LikeListListener){
            final ArrayList<Membership> likes = fromJsonList(response, Membership[].class);
            ((LikeListListener)errorHandler).onLikeList(likes);
        }
    }
}
