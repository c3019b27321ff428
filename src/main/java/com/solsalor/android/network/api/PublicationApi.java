/*
 * Creates, updates, fetches, pages through and deletes publications in a group, and uploads media
 * or adds attachments to them. Every request method stores its listener in the inherited
 * errorHandler field. It then either lets handleTestMode answer with sample data or executes a
 * request with this object as the callback. onSuccess parses the reply as one Comment or as a
 * Comment array, depending on which listener interface the stored handler implements, so the last
 * call made on an instance decides who hears the result.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Media;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class PublicationApi extends ApiClient implements ApiClient.ApiCallback {

    public PublicationApi(Context context) {
        super(context);
    }

    /**
     * Receives one parsed Comment.
     */
    public interface PublicationListener extends ErrorHandler {
        void onSuccess(Comment comment);
    }

    /**
     * Receives a list parsed from a JSON array of Comment.
     */
    public interface PublicationListListener extends ErrorHandler {
        void onSuccess(ArrayList<Comment> comments);
    }

    public void createPublication(@NonNull String groupId, String text, boolean allowAttachments, ArrayList<Media> medias,
                                  ArrayList<Attachment> attachments, PublicationListener listener){
        errorHandler = listener;
        com.google.gson.JsonObject publication = buildPublicationParams(text, allowAttachments, medias, attachments);
        // group_id tells create where to post; update sends publication_id instead.
        publication.addProperty("group_id", groupId);

        if (!handleTestMode(SampleFactory.createPublication(), this))
            execute(buildPostRequest("/publication", publication.toString()), this);
    }

    public void updatePublication(@NonNull String id, String text, boolean allowAttachments, ArrayList<Media> medias,
                                  ArrayList<Attachment> attachments, PublicationListener listener){
        errorHandler = listener;
        com.google.gson.JsonObject publication = buildPublicationParams(text, allowAttachments, medias, attachments);
        publication.addProperty("publication_id", id);

        if (!handleTestMode(SampleFactory.createPublication(), this))
            execute(buildPutRequest("/publication", publication.toString()), this);
    }

    /**
     * Shared body for create and update. text, medias and attachments are left out when null, and
     * allow_attachments is always sent, true or false.
     */
    public com.google.gson.JsonObject buildPublicationParams(String text, boolean allowAttachments, ArrayList<Media> medias, ArrayList<Attachment> attachments){
        com.google.gson.JsonObject publication = new com.google.gson.JsonObject();
        if (text != null)
            publication.addProperty("text", text);

        if (medias != null){
            ArrayList<Media> uploadMedias = new ArrayList<>();
            for (Media m : medias) {
                if (m.id != null) continue;
                uploadMedias.add(m);
            }

            // Only @Expose fields of the medias argument are written, and the result is stored as
            // a JSON string.
            com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            publication.addProperty("medias", builder.create().toJsonTree(medias).toString());
        }
        // Attachments keep all their fields and are also embedded as JSON text.
        if (attachments != null)
            publication.addProperty("attachments", new com.google.gson.Gson().toJsonTree(attachments).toString());

        publication.addProperty("allow_attachments", allowAttachments);
        return publication;
    }

    public void addPublicationAttachment(@NonNull String id, Attachment a, ErrorHandler listener){
        errorHandler = listener;
        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        // The single attachment is wrapped in a one-item list, so the body has the same
        // attachments format as buildPublicationParams.
        ArrayList<Attachment> at = new ArrayList<>();
        at.add(a);
        item.addProperty("attachments", new com.google.gson.Gson().toJsonTree(at).toString());
        item.addProperty("publication_id", id);
        if (!handleTestMode(SampleFactory.createPublication(), this))
            execute(buildPutRequest("/publication/attachment", item.toString()), this);
    }

    public void uploadPublicationMedia(@NonNull String id, @NonNull String filePath, ErrorHandler listener,
                                     ProgressRequestBody.ProgressListener pListener){
        errorHandler = listener;
        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        item.addProperty("publication_id", id);
        ArrayList<String> list = new ArrayList<>();
        list.add(filePath);

        // A 413 reply is mapped to FILE_TO_BIG; here the map is set before the test-mode check.
        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        errorMap.put(HttpURLConnection.HTTP_ENTITY_TOO_LARGE, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errorMap);

        // When handleTestMode returns true the multipart request is never built.
        if (!handleTestMode(SampleFactory.createPublication(), this))
            execute(buildPostMultipartRequest("/publication/media", item, list, pListener), this);
    }

    public void deletePublication(@NonNull String id, ErrorHandler listener) {
        errorHandler = listener;
        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        item.addProperty("publication_id", id);

        // In test mode nothing is sent.
        if(handleTestMode(null, this)) return;

        execute(buildDeleteRequest("/publication", item.toString()), this);
    }

    public void getPublication(@NonNull String id, PublicationListener listener){
        errorHandler = listener;
        HashMap<String, Object> item = new HashMap<>();
        item.put("publication_id", id);

        if (!handleTestMode(SampleFactory.createPublication(), this))
            execute(buildGetRequest("/publication", item), this);
    }

    public void getPublicationsByGroup(@NonNull String id, int page, PublicationListListener listener){
        errorHandler = listener;
        HashMap<String, Object> item = new HashMap<>();
        item.put("group_id", id);
        // The page is sent only when it is positive, so page 0 leaves the key out.
        if (page > 0)
            item.put("page", page);

        // Test mode is given a one-item list, which matches the list shape that
        // PublicationListListener receives.
        ArrayList<Comment> scopes = new ArrayList<>();
        scopes.add(SampleFactory.createPublication());

        if (handleTestMode(scopes, this))
            return;

        execute(buildGetRequest("/publication/group", item), this);
    }

    public void getPublications(int page, PublicationListListener listener){
        errorHandler = listener;
        HashMap<String, Object> item = new HashMap<>();
        // Same page rule as getPublicationsByGroup, without any group filter.
        if (page > 0)
            item.put("page", page);

        ArrayList<Comment> scopes = new ArrayList<>();
        scopes.add(SampleFactory.createPublication());

        if (handleTestMode(scopes, this))
            return;

        execute(buildGetRequest("/publications", item), this);
    }

    @Override
    public void onSuccess(String response) {
        // An ErrorHandler that is neither listener type, as passed to delete, upload or attachment
        // calls, gets no success call.
        if (errorHandler instanceof PublicationListener){
            ((PublicationListener) errorHandler).onSuccess((Comment) fromJson(response, Comment.class));
        }else if (errorHandler instanceof PublicationListListener){
            ArrayList<Comment> comments = fromJsonList(response, Comment[].class);
            ((PublicationListListener) errorHandler).onSuccess(comments);
        }
    }

    @Override
    public void onError(int code) {
        // errorMapper turns the HTTP code into an ErrorType, and both are passed to the listener.
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onComplete(){
        errorHandler.dismissError();
    }

}
