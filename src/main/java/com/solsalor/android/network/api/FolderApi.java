/*
 * Client for folder requests: creating, updating, deleting and fetching folders, deleting or
 * moving folder items, and reading cloud storage usage. Every request method stores its callback
 * in the inherited errorHandler field and then builds a JSON body or query map. onSuccess later
 * reads that field and parses the response into the type that matches the callback's interface. In
 * every method but deleteFolder, the test-mode check comes before any body or parameters are
 * built.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Folder;
import com.solsalor.android.model.StorageUsage;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderApi extends ApiClient implements ApiClient.ApiCallback {
    public interface FolderCallback extends ApiClient.ErrorHandler{
        public void onFolder(Folder folder);
    }
    public interface FolderListCallback extends ApiClient.ErrorHandler{
        public void onFolderList(ArrayList<Folder> folders);
    }
    public interface FolderItemCallback extends ApiClient.ErrorHandler{
        public void onFolderItem(Design design);
    }
    public interface UsageCallback extends ApiClient.ErrorHandler{
        public void onUsage(StorageUsage usage);
    }

    public FolderApi(Context context) {
        super(context);
    }

    public void createFolder(@NonNull String title, @NonNull Folder.FolderPrivacy privacy, String parentId, String colorHex, FolderCallback errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(SampleFactory.createCollection(), this)) return;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("title", title);
        jsonBody.add("privacy", new Gson().toJsonTree(privacy));
        // parentId and colorHex are optional: a null value leaves its key out, so title and
        // privacy are the only keys always sent.
        if (parentId != null) jsonBody.addProperty("parent_id", parentId);
        if (colorHex != null) jsonBody.addProperty("color_hex", colorHex);
        // A new folder is sent with POST; updateFolder uses PUT on the same path.
        execute(buildPostRequest("/folder", jsonBody.toString()), this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    /**
     * A partial update: folder_id is always sent, and each of title, privacy and colorHex only
     * when non-null. Passing just a new title sends {"folder_id": ..., "title": ...}.
     */
    public void updateFolder(@NonNull String folderId, String title, Folder.FolderPrivacy privacy, String colorHex, FolderCallback errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(SampleFactory.createCollection(), this)) return;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("folder_id", folderId);
        if (title != null) {
            jsonBody.addProperty("title", title);
        }
        if (privacy != null) {
            jsonBody.add("privacy", new Gson().toJsonTree(privacy));
        }
        if (colorHex != null) {
            jsonBody.addProperty("color_hex", colorHex);
        }
        execute(buildPutRequest("/folder", jsonBody.toString()), this);
    }

    public void deleteFolder(@NonNull String folderId, ErrorHandler errorHandler){
        this.errorHandler = errorHandler;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("folder_id", folderId);
        HashMap<Integer, ErrorMapper.ErrorType> errors = new HashMap<>();
        // A 409 answer is paired with FOLDER_HAS_ITEMS, and this map is set before the test-mode
        // check.
        errors.put(409, ErrorMapper.ErrorType.FOLDER_HAS_ITEMS);
        setErrorMap(errors);
        if(handleTestMode(null, this)) return;
        execute(buildDeleteRequest("/folder", jsonBody.toString()), this);
    }

    public void fetchFolder(@NonNull String folderId, FolderCallback errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(SampleFactory.createCollection(), this)) return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("folder_id", folderId);
        execute(buildGetRequest("/folder", params), this);
    }

    public void deleteFolderItems(ArrayList<String> folderItemIds, ErrorHandler errorHandler){
        this.errorHandler = errorHandler;
        // The loop runs only after the test-mode check, so folderItemIds has to be non-null only
        // when a request is really sent; an empty list sends {"ids": []}.
        if(handleTestMode(null, this)) return;
        JsonArray ids = new JsonArray();
        for (String folderItemId : folderItemIds) {
            ids.add(folderItemId);
        }
        JsonObject jsonBody = new JsonObject();
        jsonBody.add("ids", ids);
        execute(buildDeleteRequest("/folder/item", jsonBody.toString()), this);
    }

    public void moveFolderItems(ArrayList<String> folderItemIds, String targetId, ErrorHandler errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(null, this)) return;
        JsonArray ids = new JsonArray();
        for (String folderItemId: folderItemIds) {
            ids.add(folderItemId);
        }
        JsonObject jsonBody = new JsonObject();
        jsonBody.add("ids", ids);
        // The items go to the folder named by targetId, with the same ids array format as
        // deleteFolderItems.
        jsonBody.addProperty("folder_id", targetId);
        execute(buildPutRequest("/folder/item/move", jsonBody.toString()), this);
    }

    /**
     * Only a UsageCallback gets the result, parsed as StorageUsage by the last branch of
     * onSuccess.
     */
    public void fetchCloudUsage(UsageCallback errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(30, this)) return;
        HashMap<String, Object> params = new HashMap<>();
        execute(buildGetRequest("/cloud/usage", params), this);
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String response) {
        // Branches are tested in the order FolderCallback, FolderListCallback, FolderItemCallback,
        // UsageCallback. A handler of none of these types, such as the plain ErrorHandler passed
        // to delete and move, receives no parsed result.
        if (errorHandler instanceof  FolderCallback) {
            ((FolderCallback) errorHandler).onFolder(ApiClient.fromJson(response, Folder.class));
        } else if (errorHandler instanceof  FolderListCallback) {
            ArrayList<Folder> folders = ApiClient.fromJsonList(response, Folder[].class);
            ((FolderListCallback) errorHandler).onFolderList(folders);
        } else if (errorHandler instanceof  FolderItemCallback) {
            ((FolderItemCallback) errorHandler).onFolderItem(ApiClient.fromJson(response, Design.class));
        } else if (errorHandler instanceof  UsageCallback) {
            ((UsageCallback) errorHandler).onUsage(ApiClient.fromJson(response, StorageUsage.class));
        }
    }
}
