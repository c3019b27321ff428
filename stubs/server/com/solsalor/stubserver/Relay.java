// Stands in for the printer relay (the socket.io namespace /octoprint/plugin/socket behind solsalor.relay) and, behind
// it, a plain OctoPrint with its Solsalor plugin: the plugin's token registration, the plugin coming online, and the
// api commands the app sends, answered from a simple printer state. The printer control commands are answered here too.
package com.solsalor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import static com.solsalor.stubserver.Store.str;

/**
 * Answers the app's events on one socket.io namespace. A plugin token registration writes an
 * octoprint connection into the store, and jr_user answers readiness. Each api_command_send goes
 * to answer(), which handles printer profiles itself and passes the rest to octoprint(); that
 * method changes a small printer state and sets changed, so the state and that event are pushed to
 * every client on the namespace after the response. Event names, answered commands and signaling
 * messages are recorded for tests.
 */
public class Relay {
    public static final String NSP = "/octoprint/plugin/socket";

    final StubServer server;
    /** Test switch: while false the plugin stand-in is offline (jr_user gets no slave_ready). */
    public volatile boolean pluginOnline = true;
    /** Tests only: every event the app sent, by name, in order, for tests that wait until the relay has one. */
    public final java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The OctoPrint stand-in's printer profiles, by id. */
    public final JsonObject profiles = new JsonObject();

    Relay(StubServer server) {
        this.server = server;
        server.socketIo.on(NSP, this::on);
    }

    /** Test switch: the plugin leaves (every relay client gets slave_disconnected). */
    public void slaveDisconnected() {
        for (SocketIo.Session s : server.socketIo.sessions.values())
            if (s.namespaces.contains(NSP)) s.emit(NSP, "slave_disconnected", null);
    }

    void on(SocketIo.Session s, String event, JsonElement data) {
        JsonObject d = data != null && data.isJsonPrimitive() ? JsonParser.parseString(data.getAsString()).getAsJsonObject()
                : data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        events.add(event);
        switch (event) {
            case "token_config" -> {
                // a known plugin token and a printer of the caller: its OctoPrint connection gets the plugin's key
                JsonObject token, printer;
                synchronized (server.store) {
                    token = server.store.get("plugin_token", str(d, "token"));
                    printer = server.store.get("user_printer", str(d, "user_printer_id"));
                    if (token != null && printer != null && s.userId != null && s.userId.equals(str(printer, "user_id"))) {
                        server.store.table("connection").values().removeIf(c -> str(printer, "id").equals(str(c, "user_printer_id")) && "octoprint".equals(str(c, "type")));
                        JsonObject c = new JsonObject();
                        c.addProperty("id", Store.id());
                        c.addProperty("connection_id", str(c, "id"));
                        c.addProperty("user_printer_id", str(printer, "id"));
                        c.addProperty("type", "octoprint");
                        c.addProperty("serial_port", "Auto");
                        c.addProperty("baudrate", "auto");
                        c.addProperty("autoconnect", true);
                        c.add("plugin_version", server.store.config.get("last_plugin_version"));
                        c.add("api_key", token.get("api_key"));
                        server.store.add("connection", c);
                    } else token = null;
                }
                if (token != null) s.emit(NSP, "connection_registered", null);
                else s.disconnect(NSP);
            }
            case "jr_user" -> {
                if (pluginOnline) {
                    s.emit(NSP, "slave_ready", null);
                    s.emit(NSP, "ready", null);
                    if ("Operational".equals(connection)) push(null);
                }
            }
            case "api_command_send" -> {
                s.emit(NSP, "api_command_response", new JsonPrimitive(answer(d).toString()));
                if (changed != null) push(changed);
                changed = null;
            }
            case "video_command_send" -> {
                if (d.has("enable") && d.get("enable").getAsBoolean()) {
                    JsonObject offer = new JsonObject();
                    offer.addProperty("type", "offer");
                    offer.addProperty("sdp", "v=0 stand-in camera offer");
                    s.emit(NSP, "signaling", offer);
                }
            }
            case "signaling" -> signals.add(d);
            default -> { }
        }
    }

    /** The OctoPrint stand-in: the request echoed with status_code and response. */
    synchronized JsonObject answer(JsonObject request) {
        JsonObject r = request.deepCopy(), params = request.has("params") && request.get("params").isJsonObject() ? request.getAsJsonObject("params") : new JsonObject();
        String api = str(request, "api"), method = str(request, "method"), url = str(request, "url");
        String last = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
        int status = 200;
        JsonObject response = new JsonObject();
        if ("printer_profiles".equals(api) && "get".equals(method)) response.add("profiles", profiles.deepCopy());
        else if ("printer_profiles".equals(api) && "post".equals(method) && params.has("profile")) {
            JsonObject p = params.getAsJsonObject("profile").deepCopy();
            if (str(p, "id") == null) p.addProperty("id", Store.id());
            profiles.add(str(p, "id"), p);
            response.add("profile", p);
        } else if ("printer_profiles".equals(api) && "patch".equals(method) && profiles.has(last) && params.has("profile")) {
            JsonObject p = profiles.getAsJsonObject(last);
            params.getAsJsonObject("profile").entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
            response.add("profile", p.deepCopy());
        } else status = octoprint(api, method, url, params, response);
        r.addProperty("status_code", status);
        r.add("response", response);
        commands.add(r);
        return r;
    }

    // ---------------------------------------------------------------- the OctoPrint stand-in's printer
    /** Test switches and state: the serial connection (Operational|Closed), the printer state text, the selected file. */
    public volatile String connection = "Operational";
    public volatile String state = "Operational", selected;
    /** The local files as OctoPrint lists them (FileInfo: name, path, type folder|machine_code, origin, children). */
    public final JsonArray files = new JsonArray();
    public volatile float bed, bedTarget, tool0, tool0Target, chamberTarget, currentZ;
    /** Every api command the stand-in answered (the request with status_code), and the app's signaling messages. */
    public final java.util.List<JsonObject> commands = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final java.util.List<JsonObject> signals = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final JsonArray logs = new JsonArray();
    /** The event to push after the answer ("" = the current state only), null when nothing changed. */
    private String changed;

    int octoprint(String api, String method, String url, JsonObject params, JsonObject response) {
        String command = str(params, "command"), path = url == null || !url.startsWith("/api/files/local") ? null : url.length() > 17 ? url.substring(17) : "";
        boolean connected = "Operational".equals(connection);
        switch (api + " " + method) {
            case "connection get" -> {
                JsonObject current = new JsonObject();
                current.addProperty("state", connection);
                // Only the state is given here; OctoPrint's connection answer also lists port,
                // baudrate and printer profile, plus the available options beside current.
                response.add("current", current);
                return 200;
            }
            case "connection post" -> {
                // Every command other than connect closes the connection here, while OctoPrint
                // also has fake_ack, which leaves the connection as it is.
                connection = "connect".equals(command) ? "Operational" : "Closed";
                state = "connect".equals(command) ? "Operational" : "Offline";
                changed = "";
                return 200;
            }
            case "printer get" -> {
                if (!connected) return 409;
                JsonObject text = new JsonObject();
                text.addProperty("text", state);
                response.add("state", text);
                return 200;
            }
            case "printer_head post", "printer_tool post", "printer_bed post", "printer_chamber post", "printer_command post" -> {
                if (!connected) return 409;
                // The target is read whatever the command, unlike OctoPrint, whose bed endpoint
                // also takes an offset command that has no target.
                if ("printer_bed".equals(api)) bedTarget = params.get("target").getAsFloat();
                if ("printer_chamber".equals(api)) chamberTarget = params.get("target").getAsFloat();
                if ("printer_tool".equals(api) && "target".equals(command) && params.getAsJsonObject("targets").has("tool0"))
                    tool0Target = params.getAsJsonObject("targets").get("tool0").getAsFloat();
                if ("printer_command".equals(api)) {
                    // Only the single command field is logged, while OctoPrint also accepts a
                    // commands list, which here is logged as Send: null.
                    logs.add("Send: " + command);
                    logs.add("Recv: ok");
                }
                changed = "";
                return 200;
            }
            case "files get" -> {
                if (path == null) {
                    // OctoPrint's listing also gives the free and total disk space, which is left
                    // out here.
                    response.add("files", files.deepCopy());
                    return 200;
                }
                JsonObject folder = file(path);
                if (folder == null) return 404;
                response.add("children", folder.has("children") ? folder.get("children").deepCopy() : new JsonArray());
                return 200;
            }
            case "files post" -> {
                if (path == null) return 404;
                JsonObject parent = path.isEmpty() ? null : file(path);
                if (!path.isEmpty() && parent == null) return 404;
                if (params.has("file_id")) {
                    // a cloud G-code uploaded by the plugin: stored and selected as tmp.gcode
                    if (file("tmp.gcode") == null) files.add(entry("tmp.gcode", "tmp.gcode", "machine_code"));
                    selected = "tmp.gcode";
                    changed = "FileSelected";
                } else if (params.has("foldername")) {
                    JsonArray into = parent == null ? files : parent.getAsJsonArray("children");
                    into.add(entry(str(params, "foldername"), (parent == null ? "" : path + "/") + str(params, "foldername"), "folder"));
                    changed = "UpdatedFiles";
                } else if ("select".equals(command)) {
                    if (parent == null || !connected) return parent == null ? 404 : 409;
                    selected = str(parent, "name");
                    changed = "FileSelected";
                } else return 400;
                return 200;
            }
            case "files delete" -> {
                // A file being printed is deleted here too, while OctoPrint answers 409 for it.
                if (path == null || !remove(files, path)) return 404;
                if (path.equals(selected)) selected = null;
                changed = "UpdatedFiles";
                return 200;
            }
            case "job post" -> {
                if (!connected || selected == null) return 409;
                String next = switch (String.valueOf(command)) {
                    case "start" -> "Operational".equals(state) ? "Printing" : null;
                    case "pause" -> "Printing".equals(state) ? "Paused" : "Paused".equals(state) ? "Printing" : null;
                    case "cancel" -> "Printing".equals(state) || "Paused".equals(state) ? "Operational" : null;
                    default -> null;
                };
                if (next == null) return 409;
                state = next;
                changed = "PrinterStateChanged";
                return 200;
            }
            default -> { return 404; }
        }
    }

    static JsonObject entry(String name, String path, String type) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("path", path);
        f.addProperty("type", type);
        f.addProperty("origin", "local");
        if ("folder".equals(type)) f.add("children", new JsonArray());
        return f;
    }

    /** The file or folder at a path ("a/b"), or null. */
    JsonObject file(String path) {
        JsonArray level = files;
        JsonObject found = null;
        for (String part : path.split("/")) {
            found = null;
            if (level == null) return null;
            for (JsonElement e : level) if (part.equals(str(e.getAsJsonObject(), "name"))) found = e.getAsJsonObject();
            if (found == null) return null;
            level = found.getAsJsonArray("children");
        }
        return found;
    }

    static boolean remove(JsonArray level, String path) {
        for (int i = 0; i < level.size(); i++) {
            JsonObject f = level.get(i).getAsJsonObject();
            if (path.equals(str(f, "path"))) { level.remove(i); return true; }
            if (f.has("children") && remove(f.getAsJsonArray("children"), path)) return true;
        }
        return false;
    }

    /** Pushes socket_event to every relay client: the current state (with temperatures and new log lines), then the event if any. */
    public synchronized void push(String event) {
        JsonObject current = new JsonObject(), text = new JsonObject(), job = new JsonObject(), file = new JsonObject(), temps = new JsonObject();
        // The pushed state carries only its text, the selected file name, currentZ, the tool0 and
        // bed temperatures and the logs; OctoPrint's current message also carries state flags,
        // progress, offsets and messages.
        text.addProperty("text", state);
        current.add("state", text);
        if (selected != null) file.addProperty("name", selected);
        job.add("file", file);
        current.add("job", job);
        if (currentZ != 0) current.addProperty("currentZ", currentZ);
        temps.add("tool0", reading(tool0, tool0Target));
        temps.add("bed", reading(bed, bedTarget));
        JsonArray t = new JsonArray();
        t.add(temps);
        current.add("temps", t);
        current.add("logs", logs.deepCopy());
        while (logs.size() > 0) logs.remove(0);
        JsonObject message = new JsonObject();
        message.add("current", current);
        emitAll(message);
        if (event != null && !event.isEmpty()) {
            JsonObject e = new JsonObject(), payload = new JsonObject();
            e.addProperty("type", event);
            if (event.equals("PrinterStateChanged")) payload.addProperty("state_id", state.toUpperCase());
            if (event.equals("FileSelected")) payload.addProperty("name", selected);
            if (event.equals("UpdatedFiles")) payload.addProperty("type", "printables");
            e.add("payload", payload);
            JsonObject m = new JsonObject();
            m.add("event", e);
            emitAll(m);
        }
    }

    static JsonObject reading(float actual, float target) {
        JsonObject r = new JsonObject();
        r.addProperty("actual", actual);
        r.addProperty("target", target);
        return r;
    }

    void emitAll(JsonObject message) {
        for (SocketIo.Session s : server.socketIo.sessions.values())
            if (s.namespaces.contains(NSP)) s.emit(NSP, "socket_event", message);
    }
}
