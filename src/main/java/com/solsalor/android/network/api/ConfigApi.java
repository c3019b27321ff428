/*
 * Fetches the app configuration from /config and keeps the raw response text in the default
 * SharedPreferences under the key "config". loadConfig later rebuilds an AppConfig from that text.
 * A successful fetch gives the callback no result; it only writes the preference.
 */
package com.solsalor.android.network.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.network.ApiClient;

public class ConfigApi extends ApiClient implements ApiClient.ApiCallback {
    public ConfigApi(Activity errorHandler) {
        super(errorHandler);
    }

    public void fetchConfig(ErrorHandler errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(SampleFactory.createStats(), this)) return;
        execute(buildGetRequest("/config", null), this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String response) {
        saveConfig(context, response);
    }

    public static void saveConfig(Context context, String config){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The string is stored unparsed, so parsing happens only when loadConfig reads it.
        editor.putString("config", config);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadConfig right after this sees the new value.
        editor.apply();
    }

    public static AppConfig loadConfig(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String config = sharedPref.getString("config", null);
        // config is null until saveConfig has run once, and in that case null is returned.
        AppConfig appConfig = null;
        if (config != null) {
            appConfig = new Gson().fromJson(config, AppConfig.class);
        }
        return appConfig;
    }
}
