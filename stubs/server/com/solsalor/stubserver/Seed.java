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
        // the media of the seeded stl uploads are files like any upload: a small model each
        for (JsonObject upload : store.all("upload"))
            for (JsonElement m : upload.getAsJsonArray("media")) {
                JsonObject media = m.getAsJsonObject();
                media.addProperty("user_id", Store.str(upload, "user_id"));
                store.add("media", media);
                store.files.putIfAbsent(Store.str(media, "id"), cube(20).getBytes(StandardCharsets.US_ASCII));
                media.addProperty("size", store.files.get(Store.str(media, "id")).length);
            }
    }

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
