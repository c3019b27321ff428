/*
 * Client for a user's printers: adding, updating, fetching and deleting them, uploading printer
 * media, listing Octoprint servers, and creating or updating a printer connection. Each request
 * method stores its callback in the inherited errorHandler field before sending. onSuccess
 * dispatches on that callback's interface and parses the response as a Printer2, a Printer2 array,
 * a Connection or a ServiceCredentials array. Requests send Printer or Connection objects
 * serialized with Gson, while answers about a single printer are parsed as Printer2.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.Printer;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.model.ServiceCredentials;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

public class PrinterApi extends ApiClient implements ApiClient.ApiCallback {
    public interface UserPrinterCallback extends ApiClient.ErrorHandler{
        public void onUserPrinter(Printer2 userPrinter);
    }
    public interface UserPrintersCallback extends ApiClient.ErrorHandler{
        public void onUserPrinters(ArrayList<Printer2> userPrinter);
    }
    public interface PrinterServersCallback extends ApiClient.ErrorHandler{
        public void onPrinterServers(ArrayList<ServiceCredentials> serverList);
    }
    public interface ConnectionCallback extends ApiClient.ErrorHandler{
        public void onConnection(Connection connection);
    }

    public PrinterApi(Context context) {
        super(context);
    }

    public void addUserPrinter(@NonNull Printer userPrinter, UserPrinterCallback errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(SampleFactory.createUserPrinter(), this)) return;
        // Only fields marked with Gson's @Expose annotation are written, so any other field of
        // Printer stays out of the request body.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        String json = gson.toJson(userPrinter);
        execute(buildPostRequest("/printer/user", json), this);
    }

    /**
     * Same body as addUserPrinter, but sent with PUT instead of POST on the same path.
     */
    public void updateUserPrinter(@NonNull Printer userPrinter, UserPrinterCallback errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(SampleFactory.createUserPrinter(), this)) return;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        String json = gson.toJson(userPrinter);
        execute(buildPutRequest("/printer/user", json), this);
    }

    /**
     * media is a single file reference wrapped in a one-element list for the multipart request;
     * the 413 mapping to FILE_TO_BIG is set just before sending.
     */
    public void uploadPrinterMedia(@NonNull String printerId, @NonNull String media, ErrorHandler errorHandler, ProgressRequestBody.ProgressListener progressListener){
        this.errorHandler = errorHandler;
        if(handleTestMode(SampleFactory.createPublication(), this)) return;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("user_printer_id", printerId);
        ArrayList<String> media3s = new ArrayList<>();
        media3s.add(media);
        if(handleTestMode(null, this)) return;
        HashMap<Integer, ErrorMapper.ErrorType> errors = new HashMap<>();
        errors.put(413, ErrorMapper.ErrorType.FILE_TO_BIG);
        setErrorMap(errors);
        execute(buildPostMultipartRequest("/printer/user/media", jsonBody, media3s, progressListener), this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    /**
     * Sends user_printer_id as a query parameter and expects a single Printer2 back.
     */
    public void fetchUserPrinter(@NonNull String printerId, UserPrinterCallback errorHandler){
        this.errorHandler = errorHandler;
        if(handleTestMode(SampleFactory.createUserPrinter(), this)) return;
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_printer_id", printerId);
        execute(buildGetRequest("/printer/user", params), this);
    }

    /**
     * Takes a plain ErrorHandler, so a successful delete yields no parsed result in onSuccess.
     */
    public void deleteUserPrinter(@NonNull String printerId, ErrorHandler errorHandler){
        this.errorHandler = errorHandler;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("user_printer_id", printerId);
        execute(buildDeleteRequest("/printer/user", jsonBody.toString()), this);
    }

    public void fetchUserPrinters(UserPrintersCallback errorHandler){
        this.errorHandler = errorHandler;
        // The sample list holds one user printer, matching the array shape parsed for
        // UserPrintersCallback.
        ArrayList<Object> testData = new ArrayList<>();
        testData.add(SampleFactory.createUserPrinter());
        if(handleTestMode(testData, this)) return;
        execute(buildGetRequest("/printer/user/all", null), this);
    }

    /**
     * Sent as POST with a null body; the answer is parsed in onSuccess as a ServiceCredentials
     * array.
     */
    public void fetchOctoprintServers(PrinterApi.PrinterServersCallback errorHandler){
        this.errorHandler = errorHandler;
        execute(buildPostRequest("/octoprint/plugin/servers", null), this);
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String response) {
        // The first matching interface wins, in the order UserPrinterCallback,
        // UserPrintersCallback, ConnectionCallback, PrinterServersCallback. A handler of none of
        // them gets no result.
        if (errorHandler instanceof UserPrinterCallback) {
            ((UserPrinterCallback) errorHandler).onUserPrinter(ApiClient.fromJson(response, Printer2.class));
        } else if (errorHandler instanceof UserPrintersCallback) {
            ArrayList<Printer2> user_printers = ApiClient.fromJsonList(response, Printer2[].class);
            ((UserPrintersCallback) errorHandler).onUserPrinters(user_printers);
        } else if (errorHandler instanceof ConnectionCallback) {
            ((ConnectionCallback) errorHandler).onConnection(ApiClient.fromJson(response, Connection.class));
        } else if (errorHandler instanceof PrinterServersCallback) {
            ArrayList<ServiceCredentials> services = ApiClient.fromJsonList(response, ServiceCredentials[].class);
            ((PrinterServersCallback) errorHandler).onPrinterServers(services);
        }
    }

    public void connectPrinter(Connection connection, ConnectionCallback errorHandler){
        this.errorHandler = errorHandler;
        Gson gson = new Gson();
        String json = gson.toJson(connection);
        String path = "/printer/user/connection/solsalor";
        // Every type other than OCTOPRINT goes to the solsalor path.
        if (connection.type == Connection.ConnectionType.OCTOPRINT) {
            path = "/printer/user/connection/octoprint";
        }
        // A connection without an id is created, an existing one is updated
        if (connection.connectionId == null) {
            execute(buildPostRequest(path, json), this);
        } else {
            execute(buildPutRequest(path, json), this);
        }
    }
}
