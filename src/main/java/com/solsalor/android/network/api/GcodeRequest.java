/*
 * Fetches gcode records, uploads new ones, creates them from existing media and updates their
 * titles, parsing each single result into a Collection2. Every call stores its listener in
 * errorHandler, returns early with a sample project if handleTestMode handles it, and otherwise
 * builds the request and executes it with this object as the callback. onSuccess then chooses
 * single or list parsing from the listener's type. The upload and media calls also install a
 * status-to-error map before executing.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Collection2;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.JsonObject;
import okhttp3.Request;

public class GcodeRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface GcodeListListener extends ErrorHandler  {
        void onGcodeList(ArrayList<Collection2> gcodes);
    }

    public interface GcodeListener extends ErrorHandler {
        void onGcode(Collection2 gcode);
    }

    public GcodeRequest(Context context) {
        super(context);
    }

    public void getGcode(String gcodeId, GcodeListener gcodeListener) {

        this.errorHandler = gcodeListener;

        if (handleTestMode(SampleFactory.createProject(), this)) return;

        // The id travels as a query parameter of a GET to /gcode, the same path that createGcode
        // POSTs to and updateGcode PUTs to.
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", gcodeId);

        final String path = "/gcode";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    public void createGcode(String filepath, String title, String folderId, GcodeListener gcodeListener, ProgressRequestBody.ProgressListener progressListener) {

        errorHandler = gcodeListener;

        if (handleTestMode(SampleFactory.createProject(), this)) return;

        // A null filepath leaves this list empty rather than null, so an empty list reaches
        // buildPostMultipartRequest.
        final ArrayList<String> paths = new ArrayList<String>();

        if(filepath != null) {
            paths.add(filepath);
        }

        final JsonObject params = new JsonObject();
        params.addProperty("title", title);

        // folder_id is left out entirely when null rather than sent as a JSON null.
        if (folderId != null)
            params.addProperty("folder_id", folderId);

        // Maps HTTP 409 and 413 to specific error types for this upload; the map is set before
        // execute so it applies to this request's response.
        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        errorMap.put(409, ErrorMapper.ErrorType.NO_SPACE_IN_CLOUD);
        errorMap.put(413, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errorMap);

        final String path = "/gcode";
        final Request url = buildPostMultipartRequest(path, params, paths, progressListener);

        execute(url, this);
    }

    public void addGcodeToMedia(String mediaId, String title, String folderId, GcodeListener gcodeListener) {

        errorHandler = gcodeListener;

        if (handleTestMode(SampleFactory.createProject(), this)) return;

        final JsonObject params = new JsonObject();
        params.addProperty("media_id", mediaId);
        params.addProperty("title", title);
        if(folderId != null)
            params.addProperty("folder_id", folderId);

        // Only 409 is mapped here; no file is uploaded, and the body is plain JSON carrying the
        // media id.
        HashMap<Integer, ErrorMapper.ErrorType> errorMap = new HashMap<>();
        errorMap.put(409, ErrorMapper.ErrorType.NO_SPACE_IN_CLOUD);
        setErrorMap(errorMap);

        final String path = "/gcode/media";
        final Request url = buildPostRequest(path, params.toString());

        execute(url, this);
    }

    public void updateGcode(String gcodeId, String title, GcodeListener gcodeListener) {
        errorHandler = gcodeListener;

        if (handleTestMode(SampleFactory.createProject(), this)) return;

        final JsonObject params = new JsonObject();
        params.addProperty("id", gcodeId);
        // Every update sends temporal as false, and a null title leaves the title out, e.g.
        // {"id":"g1","temporal":false}.
        params.addProperty("temporal", false);

        if (title != null)
            params.addProperty("title", title);

        final String path = "/gcode";
        final Request url = buildPutRequest(path, params.toString());

        execute(url, this);
    }

    @Override
    public void onError(int errorType) {
        errorHandler.handleError(errorType, errorMapper.getErrorType(errorType));
    }

    @Override
    public void onSuccess(String response) {

        // The two listener interfaces are unrelated, so a listener implementing only GcodeListener
        // falls through to the second branch and gets one parsed Collection2.
        if (errorHandler instanceof GcodeListListener) {
            ArrayList<Collection2> gcodes = fromJsonList(response, Collection2[].class);
            ((GcodeListListener) errorHandler).onGcodeList(gcodes);
        } else if (errorHandler instanceof GcodeListener) {
            Collection2 gcode = fromJson(response, Collection2.class);
            ((GcodeListener)errorHandler).onGcode(gcode);
        }
    }
}
