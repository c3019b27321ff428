package com.solsalor.android.printer;

import b.f.b.f_2;
import b.f.b.o;
import b.f.b.x.c_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envelope sent over the socket. The same type carries the reply's response and status_code back.
 */
public class ApiRequest {

    public enum ApiEndpoint
    {
        @c_2("login") LOGIN( "login"),
        @c_2("connection") CONNECTION( "connection"),
        @c_2("printer") PRINTER( "printer"),
        @c_2("printer_head") PRINTER_HEAD( "printer/printhead"),
        @c_2("printer_tool") PRINTER_TOOL( "printer/tool"),
        @c_2("printer_tool") PRINTER_BED( "printer/bed"),
        @c_2("printer_chamber") PRINTER_CHAMBER( "printer/chamber"),
        @c_2("printer_sd") PRINTER_SD( "printer/sd"),
        @c_2("printer_command") PRINTER_COMMAND( "printer/command"),
        @c_2("printer_profiles") PRINTER_PROFILE( "printerprofiles"),
        @c_2("job") JOB( "job"),
        @c_2("files") FILES( "files"),
        @c_2("timelapse") TIMELAPSE( "timelapse");

        private String path;

        ApiEndpoint(String value){
            path = value;
        }

        /**
         * Example: PRINTER_HEAD gives "/api/printer/printhead".
         */
        public String getApiPath(){
            return String.format("/api/%s", path);
        }
    }

    public enum HttpMethod
    {
        @c_2("get")
        GET,
        @c_2("post")
        POST,
        @c_2("put")
        PUT,
        @c_2("delete")
        DELETE,
        @c_2("patch")
        PATCH
    }


    @c_2("api")
    public ApiEndpoint api;

    @c_2("url")
    public String url;

    @c_2("method")
    public HttpMethod method;

    @c_2("params")
    private o params;

    @c_2("response")
    public o response;

    @c_2("status_code")
    public int statusCode;

    private String path;

    public ApiRequest(ApiEndpoint endpoint, HttpMethod method, o params){
        api = endpoint;
        this.params = params;
        this.method = method;
    }

    /**
     * Segments add up. On FILES, appendPath("local") and then appendPath("a.gcode") give the URL
     * "/api/files/local/a.gcode".
     */
    public void appendPath(String path){
        this.path = this.path != null ? String.format( "%s/%s", this.path, path) : path;
        buildUrl( );
    }

    public String buildUrl(){
        // Without a path, the URL is the endpoint path alone.
        url = this.path != null ? api.getApiPath( ) + String.format("/%s", this.path) : api.getApiPath( );
        return url;
    }

    /**
     * The URL is rebuilt first so that it matches the current path. If parsing throws, an empty
     * JSONObject is returned.
     */
    public JSONObject toJson(){
        buildUrl( );
        f_2 gson = new f_2();
        String data = gson.a( this);
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject( data);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    public o getParams(){
        return params;
    }
}
