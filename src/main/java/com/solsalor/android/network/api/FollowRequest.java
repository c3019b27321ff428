/*
 * Wraps the follow endpoints: following and unfollowing a user, accepting or rejecting a follow
 * request, and paging through a user's following and followers lists. Each public call first
 * stores its listener in the inherited errorHandler field. It then lets handleTestMode answer with
 * sample data and return early; otherwise it builds a JSON body or query map and executes the
 * request with this object as the callback. The three callbacks read errorHandler when they fire,
 * so they serve whichever listener was stored last, and onSuccess picks its parsing path from that
 * listener's runtime type.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Invitation;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.JsonObject;
import okhttp3.Request;

public class FollowRequest extends ApiClient implements ApiClient.ApiCallback {

    /**
     * Listener for the paged list calls; when the stored handler is of this type, onSuccess parses
     * the response as a UserProfile array.
     */
    public interface FollowingListListener extends ErrorHandler {
        void onFollowingList(ArrayList<UserProfile> following);
    }

    public interface FollowUserListener extends ErrorHandler {
        void onSuccess(Invitation follow);
    }

    public FollowRequest(Context context) {
        super(context);

    }

    /**
     * Takes a plain ErrorHandler, so unless the caller passes one of the listener types, onSuccess
     * matches neither branch and delivers no parsed result; the handler only sees handleError and
     * dismissError.
     */
    public void unfollowUser(String userId, ErrorHandler errorHandler) {

        this.errorHandler = errorHandler;

        // A null sample is passed because this call has no result object for test mode to return.
        if (handleTestMode((Object) null, this)) return;

        final JsonObject params = new JsonObject();
        params.addProperty("user_id", userId);

        final String path = "/follow";
        // A DELETE carrying the JSON body {"user_id": ...}, sent to the same /follow path that
        // followUser sends its POST to.
        final Request url = buildDeleteRequest(path, params.toString());

        execute(url, this);
    }

    /**
     * Differs from unfollowUser in its path and in taking a FollowUserListener, so a successful
     * response is parsed as an Invitation.
     */
    public void unfollowUserByPath(String userId, FollowUserListener followUserListener) {
        this.errorHandler = followUserListener;

        if (handleTestMode(SampleFactory.createFollow(), this)) return;

        final JsonObject params = new JsonObject();
        params.addProperty("user_id", userId);

        final String path = "/follow/user";
        final Request url = buildDeleteRequest(path, params.toString());

        execute(url, this);
    }

    public void followUser(String userId, FollowUserListener followUserListener) {
        this.errorHandler = followUserListener;

        if (handleTestMode(SampleFactory.createFollow(), this)) return;

        final JsonObject params = new JsonObject();
        params.addProperty("user_id", userId);

        final String path = "/follow";
        final Request url = buildPostRequest(path, params.toString());

        execute(url, this);
    }

    public void rejectFollowRequest(String userId, FollowUserListener followUserListener) {
        this.errorHandler = followUserListener;

        if (handleTestMode(SampleFactory.createFollow(), this)) return;

        final JsonObject params = new JsonObject();
        params.addProperty("user_id", userId);

        final String path = "/follow/request/reject";
        // Accept and reject both use PUT with the same one-field body; only the last path segment
        // tells them apart.
        final Request url = buildPutRequest(path, params.toString());

        execute(url, this);
    }

    public void acceptFollowRequest(String userId, FollowUserListener followUserListener) {
        this.errorHandler = followUserListener;

        if (handleTestMode(SampleFactory.createFollow(), this)) return;

        final JsonObject params = new JsonObject();
        params.addProperty("user_id", userId);

        final String path = "/follow/request/accept";
        final Request url = buildPutRequest(path, params.toString());

        execute(url, this);
    }

    public void getFollowing(String userId, int page, FollowingListListener followingListListener) {
        this.errorHandler = followingListListener;

        // The sample is wrapped in a list so that test mode hands back a list-shaped result, the
        // same shape as the parsed real response.
        final ArrayList<Object> scopes = new ArrayList<>();
        scopes.add(SampleFactory.createFollow());

        if (handleTestMode(scopes, this)) return;

        // Sent as query parameters through buildGetRequest, with page passed exactly as given,
        // e.g. user_id=u1 and page=2.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("page", page);

        final String path = "/following/user";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    public void getFollowers(String userId, int page, FollowingListListener followingListListener) {
        this.errorHandler = followingListListener;

        final ArrayList<Object> scopes = new ArrayList<>();
        scopes.add(SampleFactory.createFollow());

        if (handleTestMode(scopes, this)) return;

        final HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("page", page);

        final String path = "/followers/user";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    @Override
    public void onComplete() {
        // errorHandler is dereferenced directly, so a listener must have been stored before any
        // callback fires.
        errorHandler.dismissError();
    }

    @Override
    public void onError(int errorType) {
        errorHandler.handleError(errorType, errorMapper.getErrorType(errorType));
    }

    @Override
    public void onSuccess(String response) {
        // The instanceof order matters only if one object implements both interfaces; then the
        // list branch wins and onSuccess(Invitation) is never called.
        if (errorHandler instanceof FollowingListListener) {
            final ArrayList<UserProfile> users = fromJsonList(response, UserProfile[].class);
            ((FollowingListListener) errorHandler).onFollowingList(users);
        }
        else if(errorHandler instanceof FollowUserListener){
            ((FollowUserListener)errorHandler).onSuccess(fromJson(response, Invitation.class));
        }
    }
}
