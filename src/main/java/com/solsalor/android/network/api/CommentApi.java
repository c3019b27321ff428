/*
 * Sends comment requests to the server (post, delete, fetch one, fetch a page) and turns the
 * answers into callbacks. Each request method first stores its callback in the inherited
 * errorHandler field. The shared onSuccess, onError and onComplete methods read that field when
 * the answer arrives, so the answer reaches whichever callback the latest call stored. onSuccess
 * picks the result shape from that callback's interface type. When handleTestMode returns true,
 * after being passed sample data from SampleFactory, a method stops before sending anything.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentApi extends ApiClient implements ApiClient.ApiCallback {
    public interface CommentCallback extends ApiClient.ErrorHandler {
        public void onComment(Comment2 comment);
    }
    public interface CommentsCallback extends ApiClient.ErrorHandler {
        public void onComments(ArrayList<Comment2> comments);
    }
    public CommentApi(Context context) {
        super(context);
    }

    /**
     * media is a single file reference; it is wrapped in a one-element list for the multipart
     * request, or left null when absent. The body is built and the status map is set before the
     * test-mode check, so both are in place whether or not the request is sent.
     */
    public void postComment(@NonNull String id, @NonNull Receivable.ReceiverType receiverType, @NonNull String text, ArrayList<Attachment> attachments, String media, CommentCallback errorHandler, ProgressRequestBody.ProgressListener progressListener){
        this.errorHandler = errorHandler;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("receiver_id", id);
        jsonBody.add("receiver_type", new Gson().toJsonTree(receiverType));
        jsonBody.addProperty("text", text);
        // Attachments go in as a JSON string, not a nested array: two attachments give
        // "attachments": "[{...},{...}]". A null list leaves the key out.
        if (attachments != null) jsonBody.addProperty("attachments", new Gson().toJsonTree(attachments).toString());
        // 409 and 413 are paired with comment-specific error types; onError later asks errorMapper
        // for the type of the received code.
        HashMap<Integer, ErrorMapper.ErrorType> errors = new HashMap<>();
        errors.put(409, ErrorMapper.ErrorType.SUBCOMMENT_NOT_ALLOWED);
        errors.put(413, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errors);
        if(handleTestMode(SampleFactory.createComment(), this)) return;
        ArrayList<String> media3s = null;
        if (media != null) {
            media3s = new ArrayList<>();
            media3s.add(media);
        }
        execute(buildPostMultipartRequest("/comment", jsonBody, media3s, progressListener), this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    /**
     * Only ErrorHandler is required here, so unless the caller passes a CommentCallback or
     * CommentsCallback, onSuccess matches neither branch and a successful delete delivers no
     * result.
     */
    public void deleteComment(@NonNull String commentId, ErrorHandler errorHandler){
        this.errorHandler = errorHandler;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("comment_id", commentId);
        if(handleTestMode(null, this)) return;
        execute(buildDeleteRequest("/comment", jsonBody.toString()), this);
    }

    public void fetchComments(@NonNull String id, @NonNull Receivable.ReceiverType receiverType, String lastCommentId, CommentsCallback errorHandler){
        this.errorHandler = errorHandler;
        HashMap<String, Object> params = new HashMap<>();
        // lastCommentId is put into the map even when null; what buildGetRequest does with a null
        // value decides what is sent.
        params.put("last_comment_id", lastCommentId);
        params.put("receiver_id", id);
        // Gson writes the enum value in quotes; the query parameter needs it bare
        params.put("receiver_type", new Gson().toJson(receiverType).replace("\"", ""));
        ArrayList<Object> testData = new ArrayList<>();
        testData.add(SampleFactory.createComment());
        if(handleTestMode(testData, this)) return;
        execute(buildGetRequest("/comments", params), this);
    }

    public void fetchComment(@NonNull String commentId, final CommentCallback errorHandler){
        this.errorHandler = errorHandler;
        HashMap<String, Object> params = new HashMap<>();
        params.put("comment_id", commentId);
        if(handleTestMode(SampleFactory.createComment(), this)) return;
        execute(buildGetRequest("/comment", params), this);
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String response) {
        // CommentCallback is tested first, so a handler implementing both interfaces receives only
        // onComment.
        if (errorHandler instanceof CommentCallback) {
            ((CommentCallback) errorHandler).onComment(ApiClient.fromJson(response, Comment2.class));
        } else if (errorHandler instanceof CommentsCallback) {
            ArrayList<Comment2> data = ApiClient.fromJsonList(response, Comment2[].class);
            ((CommentsCallback) errorHandler).onComments(data);
        }
    }
}
