package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.network.ApiClient;

public class PrintApi extends ApiClient implements ApiClient.ApiCallback {
    public PrintApi(Context context) {
        super(context);
    }

    /**
     * A null gcodeId omits "gcode_id", and only user_printer_id is sent.
     */
    public void startPrint(@NonNull String userPrinterId, String gcodeId, ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

        b.f.b.o o = new b.f.b.o();
        o.a("user_printer_id", userPrinterId);
        if(gcodeId != null) {
            o.a("gcode_id", gcodeId);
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

    /**
     * The response body is ignored. Callers only get dismissError or handleError.
     */
    @Override
    public void onSuccess(String result) {
    }
}
