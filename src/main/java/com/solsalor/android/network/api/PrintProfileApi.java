/*
 * Creates, edits, copies, deletes, fetches and compares print profiles, parsing the responses into
 * Design2 objects or a diff. uploadPrintProfile sends a multipart request with the form fields
 * from buildProfileForm and one file path. updatePrintProfile sends the same fields as a JSON PUT,
 * and the other methods send small JSON bodies or query maps. Every method stores its handler
 * first, and all but compareProfiles then stop when handleTestMode returns true. For comparisons,
 * org.json splits the response fields and Gson builds the objects.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.ParamChange;
import com.solsalor.android.model.PrintProfileVisibility;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintProfileApi extends ApiClient implements ApiClient.ApiCallback {
    public PrintProfileApi(Context context) {
        super(context);
    }

    public void uploadPrintProfile(@NonNull String title, String description, PrintProfileVisibility visibility, ArrayList<Attachment> attachments, Filament.MaterialType materialType, Design2.Quality quality, FilePicker.FileItem file, PrintProfileCallback errorHandler, ProgressRequestBody.ProgressListener progressListener) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject data = buildProfileForm(title, description, visibility, attachments, materialType, quality);

        // The test-mode check comes before the file is read and before the error map is set, so in
        // test mode the file argument is never touched.
        if (handleTestMode(SampleFactory.createPrintProfile(), this)) {
            return;
        }

        ArrayList<String> paths = new ArrayList<>();
        // Only this one file is uploaded. Its path goes into a one-element list for
        // buildPostMultipartRequest, which also receives progressListener.
        paths.add(file.getFile().getPath());

        HashMap<Integer, ErrorMapper.ErrorType> errorTypeHashMap = new HashMap<>();
        // For this upload, HTTP 413 maps to FILE_TO_BIG and 422 maps to INVALID_PRINT_PROFILE.
        errorTypeHashMap.put(413, ErrorMapper.ErrorType.FILE_TO_BIG);
        errorTypeHashMap.put(422, ErrorMapper.ErrorType.INVALID_PRINT_PROFILE);
        setErrorMap(errorTypeHashMap);

        execute(buildPostMultipartRequest("/print_profile", data, paths, progressListener),this);
    }

    @Override
    public void onComplete() {
        this.errorHandler.dismissError();
    }

    public void updatePrintProfile(@NonNull String printProfileId, String title, String description, PrintProfileVisibility visibility, ArrayList<Attachment> attachments, Filament.MaterialType materialType, Design2.Quality quality, PrintProfileCallback errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject data = buildProfileForm(title, description, visibility, attachments, materialType, quality);
        // The id is added after buildProfileForm, which the upload also uses with no id.
        data.addProperty("print_profile_id", printProfileId);

        if (handleTestMode(SampleFactory.createPrintProfile(), this)) {
            return;
        }

        execute(buildPutRequest("/print_profile", data.toString()),this);
    }

    public void updatePrintParams(@NonNull String printProfileId, Design2.BasicParams params, PrintProfileCallback errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("print_profile_id", printProfileId);

        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        // Only fields marked with @Expose are written, and serializeNulls writes null fields as
        // JSON null instead of dropping them, so a cleared parameter is still sent.
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.serializeNulls();

        // basic_params holds the params' JSON text as a string value, so that JSON ends up escaped
        // inside the outer body.
        o.addProperty("basic_params", builder.create().toJsonTree(params).toString());

        if (handleTestMode(SampleFactory.createPrintProfile(), this)) {
            return;
        }

        execute(buildPutRequest("/print_profile/params", o.toString()),this);
    }

    /**
     * Each null argument is left out of the form, so an update carries only the fields that were
     * given; visibility goes under the key "privacy". Enums are written as their bare serialized
     * text, and the attachments list is written as JSON array text inside a string property.
     */
    public com.google.gson.JsonObject buildProfileForm(String title, String description, PrintProfileVisibility visibility, ArrayList<Attachment> attachments, Filament.MaterialType materialType, Design2.Quality quality) {
        com.google.gson.JsonObject data = new com.google.gson.JsonObject();
        if(title != null) {
            data.addProperty("title", title);
        }
        if(description != null) {
            data.addProperty("description", description);
        }
        if(visibility != null) {
            data.addProperty("privacy", new com.google.gson.Gson().toJsonTree(visibility).getAsString());
        }
        if(materialType != null) {
            data.addProperty("material_type", new com.google.gson.Gson().toJsonTree(materialType).getAsString());
        }
        if(quality != null) {
            data.addProperty("quality", new com.google.gson.Gson().toJsonTree(quality).getAsString());
        }
        if(attachments != null) {
            data.addProperty("attachments", new com.google.gson.Gson().toJsonTree(attachments).toString());
        }

        return data;
    }

    public void deleteProfile(@NonNull String printProfileId, ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("print_profile_id", printProfileId);

        if (handleTestMode(null, this)) {
            return;
        }

        execute(buildDeleteRequest("/print_profile", o.toString()), this);
    }

    public void fetchPrintProfiles(@NonNull String printProfileId, String userPrinterId, boolean makes, PrintProfileCallback errorHandler) {
        this.errorHandler = errorHandler;
        HashMap<String, Object> params = new HashMap<>();
        params.put("print_profile_id", printProfileId);
        // The boolean is sent as a number: true gives 1 and false gives 0.
        params.put("makes", makes ? 1 : 0);
        if(userPrinterId != null) {
            params.put("user_printer_id", userPrinterId);
        }

        if (handleTestMode(SampleFactory.createPrintProfile(), this)) {
            return;
        }

        execute(buildGetRequest("/print_profile", params), this);
    }

    /**
     * Posts to /print_profile/save. The title is optional and is left out when null.
     */
    public void copyProfile(@NonNull String printProfileId, String title, ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("print_profile_id", printProfileId);
        if(title != null) {
            o.addProperty("title", title);
        }

        if (handleTestMode(null, this)) {
            return;
        }

        execute(buildPostRequest("/print_profile/save", o.toString()), this);
    }

    /**
     * Has no test-mode check and no null check. JsonObject.addProperty stores a null String as
     * JSON null, so a missing id is sent as "id1": null.
     */
    public void compareProfiles(String profileId1, String profileId2, ProfileDiffCallback errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id1", profileId1);
        o.addProperty("id2", profileId2);

        execute(buildPostRequest("/print_profile/diff", o.toString()), this);
    }

    @Override
    public void onError(int code) {
        this.errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String result) {
        // The response is parsed according to the stored handler's type. A plain ErrorHandler, as
        // with deleteProfile and copyProfile, gets no success callback.
        if (this.errorHandler instanceof PrintProfileCallback) {
            // Single profiles use the inherited fromJson, while the diff branch below uses a Gson
            // restricted to @Expose fields.
            Design2 design= fromJson(result, Design2.class);
            ((PrintProfileCallback) this.errorHandler).onPrintProfile(design);
        } else if (this.errorHandler instanceof PrintProfileListCallback) {
            ArrayList<Design2> designs = fromJsonList(result, Design2[].class);
            ((PrintProfileListCallback) this.errorHandler).onPrintProfiles(designs);
        } else if (this.errorHandler instanceof ProfileDiffCallback) {
            try {
                // org.json reads the diff response only to pull out three fields as text, and each
                // field is then parsed on its own.
                JSONObject resultObject = new JSONObject(result);
                String profile1Str = resultObject.getString("print_profile_1");
                String profile2Str = resultObject.getString("print_profile_2");
                String diffsStr = resultObject.getString("diffs");

                com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                builder.excludeFieldsWithoutExposeAnnotation();
                // This Gson fills only the fields marked with @Expose.
                com.google.gson.Gson serializer = builder.create();

                Design2 profile1 = serializer.fromJson(profile1Str, Design2.class);
                Design2 profile2 = serializer.fromJson(profile2Str, Design2.class);
                ArrayList<ParamChange> changes = fromJsonList(diffsStr, ParamChange[].class);

                ((ProfileDiffCallback) this.errorHandler).onProfilesCompared(profile1, profile2, changes);
            } catch (JSONException e) {
                // A missing field or a malformed body ends here with only a stack trace, and
                // neither onProfilesCompared nor handleError is called.
                e.printStackTrace();
            }
        }
    }

    /**
     * A handler of this type makes onSuccess parse one Design2.
     */
    public interface PrintProfileCallback extends ErrorHandler {
        public void onPrintProfile(Design2 design);
    }

    /**
     * A handler of this type makes onSuccess parse an array of Design2.
     */
    public interface PrintProfileListCallback extends ErrorHandler {
        public void onPrintProfiles(ArrayList<Design2> designs);
    }

    /**
     * A handler of this type makes onSuccess split the response into two profiles and a list of
     * ParamChange.
     */
    public interface ProfileDiffCallback extends ErrorHandler {
        public void onProfilesCompared(Design2 profile1, Design2 profile2, ArrayList<ParamChange> changes);
    }
}
