/*
 * Sends usage metrics as fire-and-forget POSTs, each passed to execute with a null callback so no
 * result reaches the caller. The camera and printer-connection calls also record a flag in the
 * default SharedPreferences under the key constants. The active metric identifies the device by a
 * random hash that getOrCreateHash creates once and then reuses.
 */
package com.solsalor.android.network.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solsalor.android.network.ApiClient;

import java.util.UUID;

public class MetricsApi extends ApiClient {
    /**
     * Preference keys for the flags written by sendCameraMetric and sendPrinterConnection.
     */
    public static String CAMERA_RUN_KEY = "camera_run";
    public static String PRINTER_CONNECTION_KEY = "printer_connection_done";

    public MetricsApi(Context context) {
        super(context);
    }

    public void sendActiveMetric() {
        String hash = getOrCreateHash(this.context);

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("hash", hash);

        execute(buildPostRequest("/metrics/active", o.toString()), null);
    }

    public void sendPrinterConnection(boolean status, com.google.gson.JsonObject data) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores true whatever status is, so the flag records that a connection was reported, not
        // whether it succeeded.
        editor.putBoolean(MetricsApi.PRINTER_CONNECTION_KEY, true);
        editor.apply();

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        if(data != null) {
            // The data object is sent as its JSON text inside a string property, not as a nested
            // object.
            o.addProperty("data", data.toString());
        }
        o.addProperty("status", status);

        execute(buildPostRequest("/metrics/printer/connection", o.toString()), null);
    }

    public void sendInstall() {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();

        // The body is an empty JSON object, "{}".
        execute(buildPostRequest("/metrics/install", o.toString()), null);
    }

    public void sendCameraMetric(boolean status, com.google.gson.JsonObject data) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        // Unlike the printer flag, this stores the reported status itself.
        editor.putBoolean(MetricsApi.CAMERA_RUN_KEY, status);
        editor.apply();

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        if(data != null) {
            o.addProperty("data", data.toString());
        }
        o.addProperty("status", status);

        execute(buildPostRequest("/metrics/camera", o.toString()), null);
    }

    public static String getOrCreateHash(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String hash = preferences.getString("hash", null);
        // A missing value means no hash was stored yet. A random UUID is then saved under "hash",
        // so later calls return the same one; apply updates the in-memory preferences at once and
        // writes to disk in the background.
        if(hash == null) {
            hash = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("hash", hash);
            editor.apply();
        }
        return hash;
    }
}
