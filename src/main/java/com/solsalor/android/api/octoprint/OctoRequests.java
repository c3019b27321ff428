/*
 * Builds ApiRequest objects for the printer server's REST calls, each made of an endpoint, an HTTP
 * method and an optional JSON body. The methods only build requests and send nothing. Command
 * calls share one pattern: a "command" field plus its arguments. File and profile calls add URL
 * segments with appendPath, and where both are given the origin always comes before the path.
 * Several setters clamp values or drop them before they reach the body.
 */
package com.solsalor.android.api.octoprint;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.solsalor.android.printer.ApiRequest;
import com.solsalor.android.model.Collection2;
import com.solsalor.android.model.Connection;
import com.solsalor.android.model.printer.FileInfo;
import com.solsalor.android.model.printer.PrinterProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OctoRequests {
    public static ApiRequest getConnectionState() {
        return new ApiRequest(ApiRequest.ApiEndpoint.CONNECTION, ApiRequest.HttpMethod.GET, null);
    }

    /**
     * Sends the pause command with action "toggle" rather than a fixed pause or resume.
     */
    public static ApiRequest togglePause() {
        JsonObject params = new JsonObject();
        params.addProperty("command", "pause");
        params.addProperty("action", "toggle");
        return new ApiRequest(ApiRequest.ApiEndpoint.JOB, ApiRequest.HttpMethod.POST, params);
    }

    /**
     * Start and cancel go through sendJobCommand, which posts only the command name to the job
     * endpoint.
     */
    public static ApiRequest startJob() {
        return sendJobCommand("start");
    }

    public static ApiRequest cancelJob() {
        return sendJobCommand("cancel");
    }

    public static ApiRequest getPrinterProfile() {
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_PROFILE, ApiRequest.HttpMethod.GET, null);
    }

    public static ApiRequest connectPrinter(String profileId, String port, Connection.BaudRate baudRate, boolean saveSettings) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "connect");
        // A null port or "auto" in any casing (the form stores "Auto") leaves the key out so the
        // server picks the port.
        if (port != null && !port.equalsIgnoreCase("auto")) {
            params.addProperty("port", port);
        }
        // A null or BDRAuto baud rate is left out of the body; otherwise the enum's numeric value
        // is sent.
        if (baudRate != null && baudRate != Connection.BaudRate.BDRAuto) {
            params.addProperty("baudrate", baudRate.value);
        }
        params.addProperty("autoconnect", saveSettings);
        // Sent even when profileId is null, in which case Gson's addProperty writes a JSON null.
        params.addProperty("printerProfile", profileId);

        return new ApiRequest(ApiRequest.ApiEndpoint.CONNECTION, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest extrudeFilament(float amount) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "extrude");
        params.addProperty("amount", amount);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_TOOL, ApiRequest.HttpMethod.POST, params);
    }

    /**
     * Retracting is the extrude command with the amount negated, e.g. 5 becomes -5.0; a negative
     * argument therefore extrudes.
     */
    public static ApiRequest retractFilament(float amount) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "extrude");
        params.addProperty("amount", -amount);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_TOOL, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest selectTool(int toolId) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "select");
        // Tool ids become names such as "tool0" for id 0.
        params.addProperty("tool", String.format("tool%d", toolId));
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_TOOL, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest setFlowrate(int flowRate) {
        // The factor is clamped to 75..125 before sending, e.g. 140 is sent as 125 and 50 as 75.
        if (flowRate > 125) {
            flowRate = 125;
        }
        if (flowRate < 75) {
            flowRate = 75;
        }

        JsonObject params = new JsonObject();
        params.addProperty("command", "flowrate");
        params.addProperty("factor", flowRate);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_TOOL, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest setChamberTarget(float temp) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "target");
        params.addProperty("target", temp);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_CHAMBER, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest listFiles(String path, boolean recursive) {
        JsonObject params = new JsonObject();
        // The recursive flag goes in the JSON params even though the method is GET; a non-null
        // path is appended to the files URL.
        params.addProperty("recursive", recursive);

        ApiRequest request = new ApiRequest(ApiRequest.ApiEndpoint.FILES, ApiRequest.HttpMethod.GET, params);
        if (path != null) {
            request.appendPath(path);
        }

        return request;
    }

    public static ApiRequest sendPrinterCommand(String command) {
        JsonObject params = new JsonObject();
        params.addProperty("command", command);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_COMMAND, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest sendFileInfo(Collection2 collection, FileInfo.FileOrigin origin) {
        JsonObject params = new JsonObject();
        // The collection's title and id are posted as file_name and file_id under the files URL
        // for the origin, whose segment is the enum constant name in lower case.
        params.addProperty("file_name", collection.title);
        params.addProperty("file_id", collection.id);

        ApiRequest request = new ApiRequest(ApiRequest.ApiEndpoint.FILES, ApiRequest.HttpMethod.POST, params);
        request.appendPath(origin.name().toLowerCase());

        return request;
    }

    public static ApiRequest updatePrinterProfile(PrinterProfile profile) {
        JsonObject params = new JsonObject();
        Gson gson = new Gson();
        // The whole profile is serialized by Gson under "profile" and sent as PATCH to the
        // profile's own id path; createPrinterProfile sends the same body as POST without the id.
        params.add("profile", gson.toJsonTree(profile));

        ApiRequest request = new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_PROFILE, ApiRequest.HttpMethod.PATCH, params);
        request.appendPath(profile.id);
        return request;
    }

    public static ApiRequest selectFile(FileInfo.FileOrigin origin, String path, boolean startPrint) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "select");
        params.addProperty("print", startPrint);

        ApiRequest request = new ApiRequest(ApiRequest.ApiEndpoint.FILES, ApiRequest.HttpMethod.POST, params);
        // Segments are appended origin first, then path, and each is skipped when null, so with
        // both null the request targets the bare files endpoint.
        if (origin != null) request.appendPath(origin.name().toLowerCase());
        if (path != null) request.appendPath(path);

        return request;
    }

    public static ApiRequest deleteFile(FileInfo.FileOrigin origin, String path) {
        ApiRequest request = new ApiRequest(ApiRequest.ApiEndpoint.FILES, ApiRequest.HttpMethod.DELETE, null);
        if (origin != null) request.appendPath(origin.name().toLowerCase());
        if (path != null) request.appendPath(path);
        return request;
    }

    public static ApiRequest createFolder(FileInfo.FileOrigin origin, String path, String folderName) {
        JsonObject params = new JsonObject();
        // The new folder name goes in the body; origin and path are appended as URL segments in
        // the same way as in selectFile.
        params.addProperty("foldername", folderName);

        ApiRequest request = new ApiRequest(ApiRequest.ApiEndpoint.FILES, ApiRequest.HttpMethod.POST, params);
        if (origin != null) request.appendPath(origin.name().toLowerCase());
        if (path != null) request.appendPath(path);

        return request;
    }

    private static ApiRequest sendJobCommand(String command) {
        JsonObject params = new JsonObject();
        params.addProperty("command", command);
        return new ApiRequest(ApiRequest.ApiEndpoint.JOB, ApiRequest.HttpMethod.POST, params);
    }

    /**
     * GET to the printer endpoint, with the history flag and the entry limit in the params.
     */
    public static ApiRequest getPrintHistory(boolean includeHistory, int limit) {
        JsonObject params = new JsonObject();
        params.addProperty("history", includeHistory);
        params.addProperty("limit", limit);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER, ApiRequest.HttpMethod.GET, params);
    }

    public static ApiRequest jog(float x, float y, float z) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "jog");
        // Axes with a zero offset are left out, e.g. jog(10, 0, -2) sends x 10.0 and z -2.0 with
        // no y; -0.0 also equals 0 and is omitted.
        if (x != 0) {
            params.addProperty("x", x);
        }
        if (y != 0) {
            params.addProperty("y", y);
        }
        if (z != 0) {
            params.addProperty("z", z);
        }
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_HEAD, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest homeAxes(boolean x, boolean y, boolean z) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "home");

        // Axes are added in x, y, z order; with all three false an empty "axes" array is still
        // sent.
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        if (x) {
            array.add("x");
        }
        if (y) {
            array.add("y");
        }
        if (z) {
            array.add("z");
        }
        params.add("axes", array);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_HEAD, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest setFeedrate(int feedrate) {
        // The feedrate factor is clamped to 50..200, e.g. 300 is sent as 200 and 20 as 50.
        if (feedrate > 200) feedrate = 200;
        if (feedrate < 50) feedrate = 50;

        JsonObject params = new JsonObject();
        params.addProperty("command", "feedrate");
        params.addProperty("factor", feedrate);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_HEAD, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest setToolTargets(HashMap<Integer, Float> tools) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "target");

        JsonObject targets = new JsonObject();
        // Each entry is removed as soon as it is read, so the caller's map is empty when this
        // returns. Entries follow HashMap iteration order, e.g. {0: 210, 1: 60} gives targets
        // tool0 210.0 and tool1 60.0.
        for (Iterator<Map.Entry<Integer, Float>> it = tools.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Float> entry = it.next();
            targets.addProperty(String.format("tool%d", entry.getKey()), (float) entry.getValue());
            it.remove();
        }
        params.add("targets", targets);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_TOOL, ApiRequest.HttpMethod.POST, params);
    }

    /**
     * The bed and the chamber each take a single "target" value, unlike the tools, which take a
     * "targets" object keyed by tool name.
     */
    public static ApiRequest setBedTarget(float temperature) {
        JsonObject params = new JsonObject();
        params.addProperty("command", "target");
        params.addProperty("target", temperature);
        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_BED, ApiRequest.HttpMethod.POST, params);
    }

    public static ApiRequest createPrinterProfile(PrinterProfile profile) {
        JsonObject params = new JsonObject();
        Gson gson = new Gson();
        params.add("profile", gson.toJsonTree(profile));

        return new ApiRequest(ApiRequest.ApiEndpoint.PRINTER_PROFILE, ApiRequest.HttpMethod.POST, params);
    }
}
