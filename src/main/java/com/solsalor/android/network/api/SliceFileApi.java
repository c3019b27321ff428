/*
 * Requests a slice file for a media item with a printer, a print profile, a position and
 * dimensions, sent either as a multipart upload or as a plain JSON POST, both to /slice_file. Both
 * methods store the listener, return early in test mode and send the same fields; they differ in
 * where the media id goes. Success reaches the listener only if it also implements
 * MediaRequest.MediaListListener.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.model.Media;
import com.solsalor.android.network.ApiClient;

import java.util.ArrayList;

public class SliceFileApi extends ApiClient implements ApiClient.ApiCallback {
    public SliceFileApi(Context context) {
        super(context);
    }

    public void uploadSliceFile(@NonNull String mediaId, String userPrinterId, String printProfileId,
                                float centerX, float centerY, float centerZ, float dimX, float dimY, float dimZ, String room,
                                ErrorHandler listener, ProgressRequestBody.ProgressListener pListener){
        errorHandler = listener;

        // In test mode nothing is built or sent.
        if(handleTestMode(null, this)) return;

        ArrayList<String> list = new ArrayList<>();
        // mediaId fills the list slot that the upload methods in the other request classes fill
        // with a local file path.
        list.add(mediaId);

        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        // JsonObject.addProperty turns a null String into JSON null, so a missing room or id is
        // sent as null rather than left out.
        item.addProperty("room", room);
        item.addProperty("user_printer_id", userPrinterId);
        item.addProperty("print_profile_id", printProfileId);
        // The coordinates go out as JSON numbers, and a zero is sent as 0, not omitted.
        item.addProperty("center_x", centerX);
        item.addProperty("center_y", centerY);
        item.addProperty("center_z", centerZ);
        item.addProperty("dim_x", dimX);
        item.addProperty("dim_y", dimY);
        item.addProperty("dim_z", dimZ);

        execute(buildPostMultipartRequest("/slice_file", item, list, pListener), this);
    }

    public void createSliceFile(@NonNull String mediaId, String userPrinterId, String printProfileId,
                                float centerX, float centerY, float centerZ, float dimX, float dimY, float dimZ, String room,
                                ErrorHandler listener){
        errorHandler = listener;

        if(handleTestMode(null, this)) return;

        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        item.addProperty("room", room);
        // Here the id travels in the JSON body as media_id.
        item.addProperty("media_id", mediaId);
        item.addProperty("user_printer_id", userPrinterId);
        item.addProperty("print_profile_id", printProfileId);
        item.addProperty("center_x", centerX);
        item.addProperty("center_y", centerY);
        item.addProperty("center_z", centerZ);
        item.addProperty("dim_x", dimX);
        item.addProperty("dim_y", dimY);
        item.addProperty("dim_z", dimZ);

        execute(buildPostRequest("/slice_file", item.toString()), this);
    }

    @Override
    public void onSuccess(String response) {
        // Both methods here accept any ErrorHandler, so a caller that wants the resulting media
        // list must pass one that also implements MediaListListener.
        if (errorHandler instanceof MediaRequest.MediaListListener){
            ArrayList<Media> medias = fromJsonList(response, Media[].class);
            ((MediaRequest.MediaListListener) errorHandler).onSuccess(medias);
        }
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onComplete(){
        errorHandler.dismissError();
    }
}
