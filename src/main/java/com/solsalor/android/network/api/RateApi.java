/*
 * Fetches a Description with a parameterless GET to /rate and hands it to a RateListener.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import com.solsalor.android.model.Description;
import com.solsalor.android.network.ApiClient;

public class RateApi extends ApiClient implements ApiClient.ApiCallback {

    public interface RateListener extends ErrorHandler {
        void onSuccess(Description description);
    }

    public RateApi(Context context) {
        super(context);
    }

    public void fetchRate(RateListener aListener){
        errorHandler = aListener;
        // No test-mode check runs here, so the request is always executed.
        execute(buildGetRequest("/rate", null), this);
    }

    @Override
    public void onSuccess(String response) {
        // Any other ErrorHandler type gets no success call.
        if (errorHandler instanceof RateListener)
            ((RateListener) errorHandler).onSuccess((Description) fromJson(response, Description.class));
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
