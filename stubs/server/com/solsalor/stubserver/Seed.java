// Stands in for the app's server (api.service.example): loads the seed data (stubs/server/seed.json) into the store.
package com.solsalor.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class Seed {
    /** stubs/server/seed.json, looked up from the working directory and its parents. */
    public static File file() throws IOException {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/server/seed.json");
            if (f.isFile()) return f;
        }
        throw new IOException("stubs/server/seed.json not found from " + System.getProperty("user.dir"));
    }

    public static void load(Store store, String baseUrl) throws IOException {
        String text = new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8).replace("{base}", baseUrl);
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            switch (e.getKey()) {
                case "config": store.config = e.getValue().getAsJsonObject(); break;
                case "rate": store.rate = e.getValue().getAsJsonObject(); break;
                case "print_settings": store.printSettings = e.getValue().getAsJsonObject(); break;
                default:
                    if (e.getValue().isJsonArray())
                        for (JsonElement o : e.getValue().getAsJsonArray()) store.add(e.getKey(), o.getAsJsonObject());
            }
        }
        // the media of the seeded stl uploads and gcodes are files like any upload: a small model or G-code each
        for (String kind : new String[]{"upload", "gcode"})
            for (JsonObject upload : store.all(kind))
                for (JsonElement m : upload.getAsJsonArray("media")) {
                    JsonObject media = m.getAsJsonObject();
                    media.addProperty("user_id", Store.str(upload, "user_id"));
                    store.add("media", media);
                    store.files.putIfAbsent(Store.str(media, "id"), (kind.equals("upload") ? cube(media.has("edge") ? media.get("edge").getAsInt() : 20) : GCODE).getBytes(StandardCharsets.US_ASCII));
                    if (!media.has("size")) media.addProperty("size", store.files.get(Store.str(media, "id")).length);
                    String thumb = Store.str(media, "thumbnail_url");
                    if (thumb != null && thumb.startsWith(baseUrl + "/files/")) store.files.putIfAbsent(thumb.substring(baseUrl.length() + 7), png());
                }
        // seeded stl, gcode and image media of no cloud file (a publication's, a make's) are files too: a small model, G-code or PNG
        for (JsonObject media : store.all("media"))
            if ("image".equals(Store.str(media, "type")))
                store.files.putIfAbsent(Store.str(media, "id"), png());
            else if (Store.str(media, "type") != null && Store.str(media, "type").matches("stl|gcode"))
                store.files.putIfAbsent(Store.str(media, "id"), (media.get("type").getAsString().equals("stl") ? cube(20) : GCODE).getBytes(StandardCharsets.US_ASCII));
        // the link previews' pages (StubServer.ogPage) show this picture
        store.files.put("page-image", png());
        // the seeded printable items' pictures are media like any upload: a PNG each
        for (JsonObject item : store.all("printable_item"))
            for (JsonElement m : item.getAsJsonArray("media")) {
                JsonObject media = m.getAsJsonObject().deepCopy();
                media.addProperty("user_id", Store.str(item, "user_id"));
                store.add("media", media);
                store.files.putIfAbsent(Store.str(media, "id"), png());
            }
        // the seeded stories are from the last hours (age in seconds); their media are files: a PNG, or an MP4 for a video
        for (JsonObject history : store.all("history")) {
            if (history.has("age")) history.addProperty("created_at", Store.now() - history.remove("age").getAsLong());
            for (JsonElement m : history.getAsJsonArray("media")) {
                JsonObject media = m.getAsJsonObject().deepCopy();
                media.addProperty("user_id", Store.str(history, "user_id"));
                media.addProperty("target_type", "history");
                media.addProperty("target_id", Store.str(history, "id"));
                store.add("media", media);
                store.files.putIfAbsent(Store.str(media, "id"), "video".equals(Store.str(media, "type")) ? mp4() : png());
            }
        }
        // the seeded groups' pictures are files like any upload: a small PNG each
        for (JsonObject group : store.all("group")) {
            String url = Store.str(group, "image_url");
            if (url != null && url.startsWith(baseUrl + "/files/")) store.files.putIfAbsent(url.substring(baseUrl.length() + 7), png());
        }
    }

    /** A 1x1 PNG. */
    public static byte[] png() {
        return java.util.Base64.getDecoder().decode(PNG);
    }

    /** A 2-second MP4 with one H.263 video track of 16x16 (one sample). */
    public static byte[] mp4() {
        return java.util.Base64.getDecoder().decode(MP4);
    }

    static final String MP4 = "AAAAHGZ0eXBpc29tAAACAGlzb21pc28ybXA0MQAAAjRtb292AAAAbG12aGQAAAAAAAAAAAAAAAAAAAPoAAAH0AABAAABAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACAAABwHRyYWsAAABcdGtoZAAAAAMAAAAAAAAAAAAAAAEAAAAAAAAH0AAAAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAEAAAAAAEAAAABAAAAAAAVxtZGlhAAAAIG1kaGQAAAAAAAAAAAAAAAAAAAPoAAAH0FXEAAAAAAAmaGRscgAAAAAAAAAAdmlkZQAAAAAAAAAAAAAAAHZpZGVvAAAAAQ5taW5mAAAAFHZtaGQAAAABAAAAAAAAAAAAAAAkZGluZgAAABxkcmVmAAAAAAAAAAEAAAAMdXJsIAAAAAEAAADOc3RibAAAAGZzdHNkAAAAAAAAAAEAAABWSDI2MwAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAAAQABAASAAAAEgAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABj//wAAABhzdHRzAAAAAAAAAAEAAAABAAAH0AAAABxzdHNjAAAAAAAAAAEAAAABAAAAAQAAAAEAAAAYc3RzegAAAAAAAAAAAAAAAQAAABAAAAAUc3RjbwAAAAAAAAABAAACWAAAABhtZGF0AACAAgAAAAAAAAAAAAAAAA==";

    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /** A short G-code: home, then one extruding move. */
    static final String GCODE = "G28\nG1 Z0.2 F1200\nG1 X20 Y20 E1 F1500\n";

    /** An ASCII STL cube of the given edge (mm): 12 facets. */
    static String cube(int a) {
        int[][] v = {{0, 0, 0}, {a, 0, 0}, {a, a, 0}, {0, a, 0}, {0, 0, a}, {a, 0, a}, {a, a, a}, {0, a, a}};
        int[][] f = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4}, {1, 2, 6}, {1, 6, 5}, {2, 3, 7}, {2, 7, 6}, {3, 0, 4}, {3, 4, 7}};
        StringBuilder sb = new StringBuilder("solid cube\n");
        for (int[] t : f) {
            sb.append(" facet normal 0 0 0\n  outer loop\n");
            for (int i : t) sb.append("   vertex ").append(v[i][0]).append(' ').append(v[i][1]).append(' ').append(v[i][2]).append('\n');
            sb.append("  endloop\n endfacet\n");
        }
        return sb.append("endsolid cube\n").toString();
    }
}
