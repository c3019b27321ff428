// Stands in for the app's server (api.service.example): its socket.io endpoint (Engine.IO 3 long-polling, the
// transport socket.io-client 1.0.0 starts with), served on the replacement server's HTTP port under /socket.io/.
package com.solsalor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sessions by sid; each namespace has a handler that gets "connect", "disconnect" and the client's events.
 * No websocket upgrade is offered, so clients stay on polling.
 */
public class SocketIo {
    public interface Handler { void on(Session s, String event, JsonElement data); }

    /** One Engine.IO connection: the user of the handshake's auth cookie, the namespaces it joined, its outgoing packets. */
    public class Session {
        public final String sid = Store.id(), userId;
        final Set<String> namespaces = ConcurrentHashMap.newKeySet();
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();

        Session(String userId) { this.userId = userId; }

        public void emit(String nsp, String event, JsonElement data) {
            JsonArray a = new JsonArray();
            a.add(event);
            if (data != null) a.add(data);
            out.add("42" + nsp + "," + a);
        }

        /** The server leaves the namespace (the client sees "disconnect"). */
        public void disconnect(String nsp) {
            namespaces.remove(nsp);
            out.add("41" + nsp);
        }

        /** The connection drops (Engine.IO close). */
        public void drop() {
            sessions.remove(sid);
            out.add("1");
        }
    }

    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Namespaces whose connect requests get no answer (a server that never replies); tests may set them. */
    public final Set<String> silent = ConcurrentHashMap.newKeySet();

    public void on(String nsp, Handler handler) {
        handlers.put(nsp, handler);
    }

    void handle(HttpExchange ex, String userId) throws IOException {
        String query = ex.getRequestURI().getRawQuery(), sid = null;
        if (query != null) for (String p : query.split("&")) if (p.startsWith("sid=")) sid = p.substring(4);
        int code = 200;
        String body;
        if (sid == null) {
            Session s = new Session(userId);
            sessions.put(s.sid, s);
            body = payload("0{\"sid\":\"" + s.sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}");
        } else if (!sessions.containsKey(sid) && !"GET".equals(ex.getRequestMethod())) {
            code = 400;
            body = "{\"code\":1,\"message\":\"Session ID unknown\"}";
        } else if ("GET".equals(ex.getRequestMethod())) {
            Session s = sessions.get(sid);
            StringBuilder sb = new StringBuilder();
            try {
                String first = s == null ? "1" : s.out.poll(10, TimeUnit.SECONDS);
                for (String p = first == null ? "6" : first; p != null; p = s == null ? null : s.out.poll()) sb.append(payload(p));
            } catch (InterruptedException e) {
                sb.append(payload("6"));
            }
            body = sb.toString();
        } else {
            Session s = sessions.get(sid);
            for (String p : decode(ex.getRequestBody().readAllBytes())) packet(s, p);
            body = "ok";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String payload(String packet) {
        return packet.length() + ":" + packet;
    }

    /** A polling payload: binary (0x00 length-digits 0xFF string ...) or text (length:packet ...). */
    static java.util.List<String> decode(byte[] data) {
        java.util.List<String> packets = new java.util.ArrayList<>();
        int i = 0;
        if (data.length > 0 && (data[0] == 0 || data[0] == 1)) {
            while (i < data.length) {
                int len = 0;
                for (i++; (data[i] & 0xFF) != 0xFF; i++) len = len * 10 + data[i];
                packets.add(new String(data, i + 1, len, StandardCharsets.UTF_8));
                i += 1 + len;
            }
        } else {
            String s = new String(data, StandardCharsets.UTF_8);
            while (i < s.length()) {
                int colon = s.indexOf(':', i), len = Integer.parseInt(s.substring(i, colon));
                packets.add(s.substring(colon + 1, colon + 1 + len));
                i = colon + 1 + len;
            }
        }
        return packets;
    }

    /** One Engine.IO packet from the client: close, ping or a socket.io message (connect, disconnect, event). */
    void packet(Session s, String p) {
        if (p.startsWith("1")) {
            sessions.remove(s.sid);
            for (String nsp : s.namespaces) call(s, nsp, "disconnect", null);
        } else if (p.startsWith("2")) s.out.add("3" + p.substring(1));
        else if (p.startsWith("4") && p.length() > 1) {
            char type = p.charAt(1);
            String rest = p.substring(2), nsp = "/";
            if (rest.startsWith("/")) {
                int comma = rest.indexOf(',');
                nsp = comma < 0 ? rest : rest.substring(0, comma);
                rest = comma < 0 ? "" : rest.substring(comma + 1);
            }
            if (nsp.contains("?")) nsp = nsp.substring(0, nsp.indexOf('?'));
            if (type == '0') {
                if (!handlers.containsKey(nsp)) s.out.add("44" + nsp + ",\"Invalid namespace\"");
                else if (!silent.contains(nsp)) {
                    s.namespaces.add(nsp);
                    s.out.add("40" + nsp);
                    call(s, nsp, "connect", null);
                }
            } else if (type == '1') {
                s.namespaces.remove(nsp);
                call(s, nsp, "disconnect", null);
            } else if (type == '2' && s.namespaces.contains(nsp)) {
                JsonArray a = JsonParser.parseString(rest.replaceFirst("^\\d+", "")).getAsJsonArray();
                call(s, nsp, a.get(0).getAsString(), a.size() > 1 ? a.get(1) : null);
            }
        }
    }

    void call(Session s, String nsp, String event, JsonElement data) {
        Handler h = handlers.get(nsp);
        if (h != null) h.on(s, event, data);
    }

    /** Wakes every waiting poll with a close, so a stopped server leaves no request hanging. */
    void stop() {
        for (Session s : sessions.values()) s.drop();
    }
}
