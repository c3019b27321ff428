/*
 * Fetches one printer model by id and parses the response into a Publication2 for the caller.
 * fetchPrinter stores the handler and sends model_printer_id and a makes flag as query parameters,
 * unless handleTestMode returns true for a sample model printer. onSuccess picks single or list
 * parsing by the stored handler's interface.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public class PrinterApi2 extends ApiClient implements ApiClient.ApiCallback {
    public PrinterApi2(Context context) {
        super(context);
    }

    public void fetchPrinter(@NonNull String printerId, boolean makes, PrinterCallback errorHandler) {
        this.errorHandler = errorHandler;

        HashMap<String, Object> params = new HashMap<>();
        params.put("model_printer_id", printerId);
        // The boolean is sent as a number: true gives 1 and false gives 0.
        params.put("makes", makes ? 1 : 0);

        if (handleTestMode(SampleFactory.createModelPrinter(), this)) {
            return;
        }

        execute(buildGetRequest("/printer", params),this);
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
        // A PrinterCallback gets one parsed object, and a PrinterListCallback gets the body parsed
        // as an array and turned into a list.
        if (this.errorHandler instanceof PrinterCallback) {
            Publication2 printer = fromJson(result, Publication2.class);
            ((PrinterCallback) this.errorHandler).onPrinter(printer);
        } else if (this.errorHandler instanceof PrinterListCallback) {
            ArrayList<Publication2> printers = fromJsonList(result, Publication2[].class);
            ((PrinterListCallback) this.errorHandler).onPrinterList(printers);
        }
    }

    /**
     * A handler of this type makes onSuccess parse a single Publication2.
     */
    public interface PrinterCallback extends ErrorHandler {
        public void onPrinter(Publication2 Publication2);
    }

    public interface PrinterListCallback extends ErrorHandler {
        public void onPrinterList(ArrayList<Publication2> printers);
    }
}
