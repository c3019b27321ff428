/*
 * Client for the Thingiverse link: authorizing with a code, listing the user's things and
 * importing chosen things by id. Each request stores its callback in the inherited errorHandler
 * field, and onSuccess dispatches on its interface. Unlike the other responses, the things list is
 * read with org.json to split a count from the array before Gson parses the items.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solsalor.android.model.Collection3;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThingiverseApi extends ApiClient implements ApiClient.ApiCallback {
    public interface ThingsCallback extends ApiClient.ErrorHandler{
        public void onThings(int total, ArrayList<Collection3> things);
    }
    public interface AuthorizeCallback extends ApiClient.ErrorHandler{
        public void onAuthorized();
    }

    public ThingiverseApi(Context context) {
        super(context);
    }

    public void authorize(@NonNull String code, AuthorizeCallback errorHandler){
        this.errorHandler = errorHandler;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("code", code);
        HashMap<Integer, ErrorMapper.ErrorType> errors = new HashMap<>();
        // 409 is paired with THINGIVERSE_EXCEPTION both here and in fetchThings.
        errors.put(409, ErrorMapper.ErrorType.THINGIVERSE_EXCEPTION);
        setErrorMap(errors);
        execute(buildPostRequest("/thingiverse/authorize", jsonBody.toString()), this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    public void fetchThings(ThingsCallback errorHandler) {
        this.errorHandler = errorHandler;
        // The body is an empty JSON object, sent as {}.
        JsonObject jsonBody = new JsonObject();
        HashMap<Integer, ErrorMapper.ErrorType> errors = new HashMap<>();
        errors.put(409, ErrorMapper.ErrorType.THINGIVERSE_EXCEPTION);
        setErrorMap(errors);
        execute(buildPostRequest("/thingiverse/things", jsonBody.toString()), this);
    }

    public void importThings(@NonNull ArrayList<String> thingIds, ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        JsonObject jsonBody = new JsonObject();
        JsonArray ids = new JsonArray();
        for (String thingId : thingIds) {
            ids.add(thingId);
        }
        jsonBody.add("ids", ids);
        execute(buildPostRequest("/thingiverse/import", jsonBody.toString()), this);
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String response) {
        // AuthorizeCallback gets no data, only a signal. importThings passes a plain ErrorHandler
        // and so receives nothing from onSuccess.
        if (errorHandler instanceof AuthorizeCallback) {
            ((AuthorizeCallback) errorHandler).onAuthorized();
        } else if (errorHandler instanceof ThingsCallback) {
            // For a response such as {"count": 42, "things": [{...}, {...}]}, the array is
            // re-serialized and parsed into two Collection3 items, and onThings receives 42 as
            // total. count is taken as given, not derived from the array length.
            try {
                JSONObject json = new JSONObject(response);
                String thingsKey = "things";
                JSONArray things = json.getJSONArray(thingsKey);
                ArrayList<Collection3> data = ApiClient.fromJsonList(things.toString(), Collection3[].class);
                ((ThingsCallback) errorHandler).onThings(json.getInt("count"), data);
            } catch (JSONException e) {
                // A missing key, a wrong type or a non-object response only prints the stack
                // trace, and the callback is then not called.
                e.printStackTrace();
            }
        }
    }
}
