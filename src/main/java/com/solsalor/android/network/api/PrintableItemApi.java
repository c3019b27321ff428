/*
 * Sends create, update, save, media-upload, delete and fetch requests for printable items to the
 * server, and turns the replies into listener calls. Each request method first stores its listener
 * in the inherited errorHandler field. It then either lets handleTestMode answer with sample data
 * or builds a request and executes it with this object as the callback. onSuccess, onError and
 * onComplete all read that same field, so the listener of the most recent call on an instance is
 * the one that hears the result. Create and update share buildPrintableItemParams for their JSON
 * body.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.ModelVisibility;
import com.solsalor.android.model.Summary;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.Upload;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class PrintableItemApi extends ApiClient implements ApiClient.ApiCallback {

    public PrintableItemApi(Context context) {
        super(context);
    }

    /**
     * Receives one parsed Thing; onSuccess picks this branch when the stored listener implements
     * this interface.
     */
    public interface ItemListener extends ErrorHandler {
        void onSuccess(Thing item);
    }

    /**
     * Receives a list parsed from a JSON array of Thing.
     */
    public interface ItemListListener extends ErrorHandler {
        void onSuccess(ArrayList<Thing> items);
    }

    public void createPrintableItem(@NonNull String title, String description, ModelVisibility privacy, Thing.Category category,
                                    Thing.License license, ArrayList<Upload> stls, ArrayList<Media> photos,
                                    ArrayList<Attachment> designs, ArrayList<Summary> tags, boolean raft,
                                    boolean support, int scale, int infill, String printerId, ItemListener listener){
        // Must be set before execute, because the callbacks read errorHandler to decide whom to
        // notify.
        errorHandler = listener;
        com.google.gson.JsonElement item = buildPrintableItemParams(title, description, privacy, category, license, stls, photos, designs, tags, raft,
                support, scale, infill, printerId);

        // When handleTestMode returns true no network request is made; otherwise the body is
        // POSTed to /printable_item.
        if (!handleTestMode(SampleFactory.createPrintableItem(), this))
            execute(buildPostRequest("/printable_item", item.toString()), this);
    }

    public void savePrintableItem(@NonNull String id, ErrorHandler listener){
        errorHandler = listener;
        com.google.gson.JsonObject object = new com.google.gson.JsonObject();
        object.addProperty("printable_item_id", id);

        // In test mode the method returns before any error map is set or any request is built.
        if(handleTestMode(null, this)) return;

        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        // A 409 Conflict on this request is mapped to NO_SPACE_IN_CLOUD, so the listener receives
        // that type in handleError.
        errorMap.put(HttpURLConnection.HTTP_CONFLICT, ErrorMapper.ErrorType.NO_SPACE_IN_CLOUD);
        setErrorMap(errorMap);

        execute(buildPostRequest("/printable_item/save", object.toString()), this);

    }

    public void updatePrintableItem(@NonNull String id, String title, String description, ModelVisibility privacy,
                                    Thing.Category category, Thing.License license, ArrayList<Upload> stls,
                                    ArrayList<Media> photos, ArrayList<Attachment> designs,
                                    ArrayList<Summary> tags, boolean raft, boolean support, int scale, int infill, String printerId, ItemListener listener){
        errorHandler = listener;
        com.google.gson.JsonObject item = buildPrintableItemParams(title, description, privacy, category, license, stls,
                photos, designs, tags, raft, support, scale, infill, printerId);
        // The id is added after the shared params, so the PUT body carries the same fields as
        // create plus printable_item_id.
        item.addProperty("printable_item_id", id);

        if (!handleTestMode(SampleFactory.createPrintableItem(), this))
            execute(buildPutRequest("/printable_item", item.toString()), this);
    }

    /**
     * Builds the body for create and update. Null references and zero ints are left out, so those
     * fields are not sent, while raft and support are always sent. Example: scale 0 and infill 20
     * give "infill":20 and no "resolution" key.
     */
    public com.google.gson.JsonObject buildPrintableItemParams(String title, String description, ModelVisibility privacy, Thing.Category category,
                                     Thing.License license, ArrayList<Upload> stls, ArrayList<Media> photos,
                                     ArrayList<Attachment> designs, ArrayList<Summary> tags, boolean raft,
                                     boolean support, int scale, int infill, String printerId){

        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        if (title != null)
            item.addProperty("title", title);
        if (description != null)
            item.addProperty("description", description);
        if (privacy != null)
            item.addProperty("privacy", new com.google.gson.Gson().toJsonTree(privacy).getAsString());
        if (category != null)
            item.addProperty("category", new com.google.gson.Gson().toJsonTree(category).getAsString());
        if (license != null)
            item.addProperty("license", new com.google.gson.Gson().toJsonTree(license).getAsString());
        item.addProperty("raft", raft);
        item.addProperty("support", support);
        if (scale != 0)
            item.addProperty("resolution", scale);
        if (infill != 0)
            item.addProperty("infill", infill);
        if (printerId != null)
            item.addProperty("model_printer_id", printerId);

        if (photos != null){
            // only medias that already have an id are sent
            ArrayList<Media> uploadedMedias = new ArrayList<>();
            for (Media m : photos) {
                if (m.id == null) continue;
                uploadedMedias.add(m);
            }

            // Only fields marked @Expose on Media are written, and the list is stored as a JSON
            // string rather than as a nested array.
            com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            item.addProperty("medias", builder.create().toJsonTree(uploadedMedias).toString());
        }
        // Unlike medias, the ids go in as a real JSON array, e.g. two uploads with ids a and b
        // give "stl_ids":["a","b"].
        if (stls != null){
            ArrayList<String> ids = new ArrayList<>();
            for (Upload f : stls)
                ids.add(f.id);
            item.add("stl_ids", new com.google.gson.Gson().toJsonTree(ids));
        }
        // Attachments and tags keep all their fields and, like medias, are embedded as JSON text
        // inside a string property.
        if (designs != null)
            item.addProperty("attachments", new com.google.gson.Gson().toJsonTree(designs).toString());
        if (tags != null)
            item.addProperty("tags", new com.google.gson.Gson().toJsonTree(tags).toString());
        return item;
    }

    public void uploadPrintableMedia(@NonNull String id, @NonNull String filePath, ErrorHandler listener,
                                     ProgressRequestBody.ProgressListener pListener){
        errorHandler = listener;
        // In test mode the sample passed is a publication, and nothing is sent.
        if (handleTestMode(SampleFactory.createPublication(), this))
            return;

        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        item.addProperty("printable_item_id", id);
        ArrayList<String> list = new ArrayList<>();
        list.add(filePath);

        if(handleTestMode(null, this)) return;

        // A 413 Entity Too Large reply to this multipart upload is mapped to FILE_TO_BIG.
        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        errorMap.put(HttpURLConnection.HTTP_ENTITY_TOO_LARGE, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errorMap);

        // The one-entry list holds the local file path, and pListener is handed to the multipart
        // builder along with it.
        execute(buildPostMultipartRequest("/printable_item/media", item, list, pListener), this);
    }

    public void deletePrintableItem(@NonNull String id, ErrorHandler listener) {
        errorHandler = listener;
        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        item.addProperty("printable_item_id", id);

        if(handleTestMode(null, this)) return;

        execute(buildDeleteRequest("/printable_item", item.toString()), this);
    }

    public void getPrintableItem(@NonNull String id, ItemListener listener){
        errorHandler = listener;
        // A map is what buildGetRequest takes, unlike the JSON string bodies of the other calls.
        HashMap<String, Object> item = new HashMap<>();
        item.put("printable_item_id", id);

        if (!handleTestMode(SampleFactory.createPrintableItem(), this))
            execute(buildGetRequest("/printable_item", item), this);
    }

    @Override
    public void onError(int code) {
        // errorMapper turns the HTTP code into an ErrorType, and both are passed to the listener.
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String response) {
        // Dispatch depends on the listener type. An ItemListener gets one Thing, an
        // ItemListListener gets a list parsed from a Thing array, and a plain ErrorHandler, as
        // passed to save, upload or delete, gets no success call.
        if (errorHandler instanceof ItemListener){
            ((ItemListener) errorHandler).onSuccess((Thing) fromJson(response, Thing.class));
        }else if (errorHandler instanceof ItemListListener){
            ArrayList<Thing> things = fromJsonList(response, Thing[].class);
            ((ItemListListener) errorHandler).onSuccess(things);
        }
    }

    @Override
    public void onComplete() {
        // Reaches whichever listener the latest request stored.
        errorHandler.dismissError();
    }
}
