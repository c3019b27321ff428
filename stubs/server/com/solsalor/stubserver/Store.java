// Stands in for the app's server (api.service.example): the in-memory store of the replacement server.
package com.solsalor.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Records of every kind ("user", "group", "material", ...) as JSON objects with the wire keys, keyed by id. */
public class Store {
    public final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    /** Uploaded and seeded file contents by media id, served at /files/{id}. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** auth cookie value -> user id. */
    public final Map<String, String> sessions = new HashMap<>();
    /** The AppConfig answered by GET /config; tests may change it (e.g. login_required). */
    public JsonObject config = new JsonObject();
    public JsonObject rate = new JsonObject();
    public JsonObject printSettings = new JsonObject();

    public Map<String, JsonObject> table(String kind) {
        return tables.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    public static String id() {
        return UUID.randomUUID().toString();
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Stores o under its "id", giving it a new id and a created_at (seconds) when it has none. */
    public JsonObject add(String kind, JsonObject o) {
        if (str(o, "id") == null) o.addProperty("id", id());
        if (!o.has("created_at")) o.addProperty("created_at", now());
        table(kind).put(str(o, "id"), o);
        return o;
    }

    public JsonObject get(String kind, String id) {
        return id == null ? null : table(kind).get(id);
    }

    public JsonObject remove(String kind, String id) {
        return id == null ? null : table(kind).remove(id);
    }

    public List<JsonObject> all(String kind) {
        return new ArrayList<>(table(kind).values());
    }

    /** Records whose string fields equal the given key/value pairs (a null value matches an absent or null field). */
    public List<JsonObject> where(String kind, String... keyValues) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table(kind).values()) {
            boolean ok = true;
            for (int i = 0; ok && i < keyValues.length; i += 2)
                ok = Objects.equals(str(o, keyValues[i]), keyValues[i + 1]);
            if (ok) out.add(o);
        }
        return out;
    }

    public JsonObject first(String kind, String... keyValues) {
        List<JsonObject> l = where(kind, keyValues);
        return l.isEmpty() ? null : l.get(0);
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
