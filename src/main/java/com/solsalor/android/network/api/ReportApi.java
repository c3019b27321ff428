/*
 * Files a report against a target and fetches a report by id, delivering the parsed Report to a
 * ReportListener. Both methods store the listener in errorHandler before executing, and neither
 * checks test mode.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.model.Report;
import com.solsalor.android.network.ApiClient;

import java.util.HashMap;

public class ReportApi extends ApiClient implements ApiClient.ApiCallback {
    public ReportApi(Context context) {
        super(context);
    }

    public interface ReportListener extends ErrorHandler {
        void onSuccess(Report report);
    }

    public void createReport(@NonNull String targetId, @NonNull Report.ReportTargetType targetType,
                             @NonNull Report.ReportReason reason, String msg, ReportListener listener){
        errorHandler = listener;
        com.google.gson.JsonObject object = new com.google.gson.JsonObject();
        object.addProperty("target_id", targetId);
        // Target type and reason go in as Gson trees, so each appears in whatever JSON form Gson
        // gives it, such as an enum name.
        object.add("target_type", new com.google.gson.Gson().toJsonTree(targetType));
        object.add("reason", new com.google.gson.Gson().toJsonTree(reason));
        // An empty message is treated like null, and the msg key is left out.
        if (msg != null && msg.length()>0)
            object.addProperty("msg", msg);
        execute(buildPostRequest("/report", object.toString()), this);
    }

    public void getReport(@NonNull String id, ReportListener listener){
        errorHandler = listener;
        HashMap<String, Object> object = new HashMap<>();
        // The lookup key is plain "id", not target_id.
        object.put("id", id);
        execute(buildGetRequest("/report", object), this);
    }

    @Override
    public void onSuccess(String response) {
        // Any other ErrorHandler type gets no success call.
        if (errorHandler instanceof ReportListener){
            ((ReportListener) errorHandler).onSuccess((Report) fromJson(response, Report.class));
        }
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }
}
