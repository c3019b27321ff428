/*
 * Starts a print job by posting the user printer id, plus an optional gcode id, to /print. The
 * stored handler gets onComplete and onError calls, but a successful response body is ignored.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.network.ApiClient;

public class PrintApi extends ApiClient implements ApiClient.ApiCallback {
    public PrintApi(Context context) {
        super(context);
    }

    public void startPrint(@NonNull String userPrinterId, String gcodeId, ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("user_printer_id", userPrinterId);
        // A null gcodeId is left out of the body.
        if(gcodeId != null) {
            o.addProperty("gcode_id", gcodeId);
        }

        if (handleTestMode(null, this)) {
            return;
        }

        execute(buildPostRequest("/print", o.toString()),this);
    }

    @Override
    public void onComplete() {
        this.errorHandler.dismissError();
    }

    @Override
    public void onError(int code) {
        this.errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String result) {
    }
}
