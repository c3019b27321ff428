/*
 * Describes one REST-style call as a plain object that Gson turns into JSON and back, so the call
 * can travel as a message. The endpoint enum supplies the base path, appendPath adds segments, and
 * buildUrl joins them into url. toJson rebuilds url first and then serializes every field. Replies
 * are parsed back into the same class, where response and status_code carry the other side's
 * result.
 */
package com.solsalor.android.printer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    public enum ApiEndpoint
    {
        @SerializedName("login") LOGIN( "login"),
        @SerializedName("connection") CONNECTION( "connection"),
        @SerializedName("printer") PRINTER( "printer"),
        @SerializedName("printer_head") PRINTER_HEAD( "printer/printhead"),
        @SerializedName("printer_tool") PRINTER_TOOL( "printer/tool"),
        @SerializedName("printer_bed") PRINTER_BED( "printer/bed"),
        @SerializedName("printer_chamber") PRINTER_CHAMBER( "printer/chamber"),
        @SerializedName("printer_sd") PRINTER_SD( "printer/sd"),
        @SerializedName("printer_command") PRINTER_COMMAND( "printer/command"),
        @SerializedName("printer_profiles") PRINTER_PROFILE( "printerprofiles"),
        @SerializedName("job") JOB( "job"),
        @SerializedName("files") FILES( "files"),
        @SerializedName("timelapse") TIMELAPSE( "timelapse");

        private String path;

        ApiEndpoint(String value){
            path = value;
        }

        /**
         * Prefixes /api/ to the stored path, e.g. PRINTER_PROFILE gives /api/printerprofiles.
         */
        public String getApiPath(){
            return String.format("/api/%s", path);
        }
    }

    public enum HttpMethod
    {
        @SerializedName("get")
        GET,
        @SerializedName("post")
        POST,
        @SerializedName("put")
        PUT,
        @SerializedName("delete")
        DELETE,
        @SerializedName("patch")
        PATCH
    }


    @SerializedName("api")
    public ApiEndpoint api;

    @SerializedName("url")
    public String url;

    @SerializedName("method")
    public HttpMethod method;

    @SerializedName("params")
    private JsonObject params;

    @SerializedName("response")
    public JsonObject response;

    @SerializedName("status_code")
    public int statusCode;

    private String path;

    public ApiRequest(ApiEndpoint endpoint, HttpMethod method, JsonObject params){
        api = endpoint;
        this.params = params;
        this.method = method;
    }

    /**
     * Segments accumulate with slashes: for FILES, appendPath("local") then appendPath("a") gives
     * path local/a and url /api/files/local/a.
     */
    public void appendPath(String path){
        this.path = this.path != null ? String.format( "%s/%s", this.path, path) : path;
        buildUrl( );
    }

    public String buildUrl(){
        url = this.path != null ? api.getApiPath( ) + String.format("/%s", this.path) : api.getApiPath( );
        return url;
    }

    /**
     * The Gson output is parsed again into an org.json object; if that parse fails, the trace is
     * printed and an empty object is returned.
     */
    public JSONObject toJson(){
        buildUrl( );
        Gson gson = new Gson();
        String data = gson.toJson( this);
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject( data);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    public JsonObject getParams(){
        return params;
    }
}
