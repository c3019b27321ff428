/*
 * Creates, updates and reads groups and lists a user's groups, delivering parsed Group objects to
 * a GroupListener or GroupListListener. Create and update share one body builder and send
 * multipart requests to /group with an optional image, while reads are GETs with query parameters.
 * Each call stores its listener in errorHandler before anything else, and a true result from
 * handleTestMode ends the call with sample data before any request is built or sent. onSuccess
 * picks single or list parsing from the stored listener's type.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.Group.Access;
import com.solsalor.android.model.Group.Privacy;
import com.solsalor.android.model.GroupSubject;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import okhttp3.Request;

public class GroupRequest extends ApiClient implements ApiClient.ApiCallback{

    public interface GroupListener extends ErrorHandler{
        void onGroup(Group group);
    }

    public interface GroupListListener extends ErrorHandler {
        void onGroupList(ArrayList<Group> groups);
    }

    public GroupRequest(Context context) {
        super(context);
    }

    /**
     * imagePath is added to the upload list without a null check, so the image is required here,
     * unlike in updateGroup.
     */
    public void createGroup(@NonNull String title, @NonNull String description, @NonNull Privacy privacy, @NonNull Access access, @NonNull String imagePath, ArrayList<GroupSubject> subjects, GroupListener groupListener) {
        errorHandler = groupListener;

        // The body is built before the test-mode check, so it is created even when handleTestMode
        // answers and no request is sent.
        final JsonObject params = buildGroupParams(title, description, privacy, access, subjects);

        if (handleTestMode(SampleFactory.createGroup(), this)) return;

        final ArrayList<String> paths = new ArrayList<>();
        paths.add(imagePath);

        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        errorMap.put(413, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errorMap);

        final String path = "/group";
        // No progress listener is passed, so group uploads report no progress.
        final Request url = buildPostMultipartRequest(path, params, paths, null);

        execute(url, this);
    }

    /**
     * Sends a multipart PUT to the same path as createGroup. Here the image
     * is optional.
     */
    public void updateGroup(@NonNull String groupId, @NonNull String title, @NonNull String description, @NonNull Privacy privacy, @NonNull Access access, String imagePath, ArrayList<GroupSubject> subjects, GroupListener groupListener) {
        errorHandler = groupListener;

        final JsonObject params = buildGroupParams(title, description, privacy, access, subjects);
        // group_id is added after the shared fields, which makes the PUT body the create body plus
        // the id.
        params.addProperty("group_id", groupId);

        if (handleTestMode(SampleFactory.createGroup(), this)) return;

        // With no image, paths stays null rather than becoming an empty list, and that null is
        // what buildPutMultipartRequest receives.
        final ArrayList<String> paths = (imagePath != null ? new ArrayList<>() : null);
        if (imagePath != null) paths.add(imagePath);

        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        errorMap.put(413, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errorMap);

        final String path = "/group";
        final Request url = buildPutMultipartRequest(path, params, paths, null);

        execute(url, this);
    }

    /**
     * Shared by createGroup and updateGroup so that POST and PUT carry the same fields.
     */
    private JsonObject buildGroupParams(@NonNull String title, @NonNull String description, @NonNull Privacy privacy, @NonNull Access access, ArrayList<GroupSubject> subjects) {
        final JsonObject params = new JsonObject();
        params.addProperty("title", title);
        params.addProperty("description", description);
        // privacy and access are added as JSON trees, so they stay typed values in the body, while
        // subjects below is flattened to a string.
        params.add("privacy", new Gson().toJsonTree(privacy));
        params.add("access", new Gson().toJsonTree(access));

        if (subjects != null) {
            // The subjects list is serialised to JSON text and stored as one string property, so
            // the server receives JSON inside a string value, e.g. "subjects":"[{...}]", rather
            // than a nested array.
            params.addProperty("subjects", new Gson().toJsonTree(subjects).toString());
        }

        return params;
    }

    public void getGroup(@NonNull String groupId, GroupListener groupListener) {

        errorHandler = groupListener;

        final HashMap<String, Object> params = new HashMap<>();
        params.put("group_id", groupId);

        if (handleTestMode(SampleFactory.createGroup(), this)) return;

        final String path = "/group";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    public void getUserGroups(String titleTerm, Privacy privacy, int page, GroupListListener groupListListener) {

        errorHandler = groupListListener;

        final HashMap<String, Object> params = new HashMap<>();
        // Each filter is optional: a null title, a null privacy or a page of 0 or less leaves that
        // key out, so getUserGroups(null, null, 0, l) sends no query parameters. privacy is the
        // JSON text of the enum and keeps the quotes Gson writes.
        if (titleTerm != null) params.put("title", titleTerm);
        if (privacy != null) params.put("privacy", new Gson().toJsonTree(privacy).toString());
        if (page > 0) params.put("page", page);

        final ArrayList<Object> scopes = new ArrayList<>();
        scopes.add(SampleFactory.createGroup());

        if (handleTestMode(scopes, this)) return;

        final String path = "/groups/user";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    /**
     * Uses a GroupListener, so the member response is parsed as a Group.
     */
    public void getGroupMember(@NonNull String memberId, GroupListener groupListener) {

        errorHandler = groupListener;

        final HashMap<String, Object> params = new HashMap<>();
        params.put("member_id", memberId);

        if (handleTestMode(SampleFactory.createGroup(), this)) return;

        final String path = "/group/member";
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
        // A listener implementing both interfaces only ever gets onGroup, because the single-group
        // branch is checked first.
        if(errorHandler instanceof GroupListener) {
            ((GroupListener) errorHandler).onGroup(fromJson(response, Group.class));
        }
        else if(errorHandler instanceof GroupListListener){
            final ArrayList<Group> groups = fromJsonList(response, Group[].class);
            ((GroupListListener)errorHandler).onGroupList(groups);
        }
    }
}
