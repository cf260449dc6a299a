/*
 * Stand-in for the Google Drive v3 server (not to be had here): a small working HTTP server on a
 * loopback port that answers the Drive calls the app makes - list, create, resumable update,
 * media download and delete of files in a space such as appDataFolder - and keeps each file in a folder,
 * as <id>.json (metadata) and <id>.bin (content). Requests need a bearer token. Point the app at it
 * with the setting drive_root_url = getRootUrl().
 */
package localdrive;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {
    private final File folder;
    private final HttpServer server;
    private final Gson gson = new Gson();

    public LocalDriveServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The metadata of every stored file. */
    public synchronized List<JsonObject> listFiles() throws IOException {
        List<JsonObject> files = new ArrayList<>();
        File[] metas = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (metas != null) {
            Arrays.sort(metas);
            for (File meta : metas) {
                files.add(gson.fromJson(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8), JsonObject.class));
            }
        }
        return files;
    }

    private File meta(String id) {
        return new File(folder, id + ".json");
    }

    private File content(String id) {
        return new File(folder, id + ".bin");
    }

    private void writeMeta(JsonObject file) throws IOException {
        Files.write(meta(file.get("id").getAsString()).toPath(), gson.toJson(file).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendJson(HttpExchange exchange, int code, Object json) throws IOException {
        send(exchange, code, gson.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, code, body);
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private JsonObject readJson(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        JsonObject json = body.length == 0 ? null : gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        return json == null ? new JsonObject() : json;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any value after "Bearer " passes here; Drive checks the token and answers 401 to one
            // that is invalid or expired.
            if (auth == null || !auth.startsWith("Bearer ")) {
                sendError(exchange, 401, "Login Required");
                return;
            }
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange);
            boolean upload = path.startsWith("/upload/");
            // media downloads may come under /download/
            String rest = path.replaceFirst("^/(upload|download)/", "/");
            if (!rest.startsWith("/drive/v3/files")) {
                sendError(exchange, 404, "Not Found");
                return;
            }
            String id = rest.length() > "/drive/v3/files/".length() ? rest.substring("/drive/v3/files/".length()) : null;
            if (id == null && method.equals("GET")) {
                list(exchange, query);
            } else if (id == null && method.equals("POST") && !upload) {
                JsonObject file = readJson(exchange);
                file.addProperty("id", UUID.randomUUID().toString());
                writeMeta(file);
                Files.write(content(file.get("id").getAsString()).toPath(), new byte[0]);
                // Every stored field comes back here; Drive answers only id, name, mimeType and
                // kind unless the fields parameter asks for more.
                sendJson(exchange, 200, file);
            } else if (id == null || !meta(id).exists()) {
                sendError(exchange, 404, "File not found: " + id);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                send(exchange, 200, Files.readAllBytes(content(id).toPath()), "application/octet-stream");
            } else if (method.equals("GET")) {
                sendJson(exchange, 200, listFiles().stream().filter(f -> f.get("id").getAsString().equals(id)).findFirst().get());
            } else if (method.equals("DELETE")) {
                meta(id).delete();
                content(id).delete();
                send(exchange, 204, new byte[0], null);
            } else if (method.equals("PATCH")) {
                patch(exchange, id, upload, query);
            } else if (method.equals("PUT") && upload) {
                putContent(exchange, id);
            } else {
                sendError(exchange, 405, "Unsupported: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e));
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String space = query.getOrDefault("spaces", "drive");
        List<JsonObject> inSpace = new ArrayList<>();
        for (JsonObject file : listFiles()) {
            if (file.has("parents") && file.getAsJsonArray("parents").toString().contains("\"" + space + "\"")) {
                inSpace.add(file);
            }
        }
        // The page token is just the index of the next file in the list, and q and orderBy are
        // ignored; Drive's tokens are opaque, and it filters and orders by those parameters.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        int end = Math.min(inSpace.size(), start + pageSize);
        JsonObject result = new JsonObject();
        result.add("files", gson.toJsonTree(inSpace.subList(start, end)));
        if (end < inSpace.size()) {
            result.addProperty("nextPageToken", Integer.toString(end));
        }
        sendJson(exchange, 200, result);
    }

    /** Metadata update; with uploadType=resumable it also opens an upload session for the content. */
    private void patch(HttpExchange exchange, String id, boolean upload, Map<String, String> query) throws IOException {
        JsonObject file = listFiles().stream().filter(f -> f.get("id").getAsString().equals(id)).findFirst().get();
        JsonObject changes = readJson(exchange);
        // Every key is copied, id included; Drive refuses changes to read-only fields such as id.
        for (String key : changes.keySet()) {
            file.add(key, changes.get(key));
        }
        writeMeta(file);
        if (upload && "resumable".equals(query.get("uploadType"))) {
            exchange.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v3/files/" + id + "?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, new byte[0], null);
        } else {
            sendJson(exchange, 200, file);
        }
    }

    /** One chunk of a resumable upload: "Content-Range: bytes first-last/total" or "bytes * /total". */
    private void putContent(HttpExchange exchange, String id) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        byte[] chunk = readBody(exchange);
        long first = 0;
        String total = Integer.toString(chunk.length);
        if (range != null) {
            String[] parts = range.substring("bytes ".length()).split("/");
            total = parts[1];
            if (!parts[0].equals("*")) {
                first = Long.parseLong(parts[0].split("-")[0]);
            }
        }
        try (RandomAccessFile out = new RandomAccessFile(content(id), "rw")) {
            if (first == 0) {
                out.setLength(0);
            }
            out.seek(first);
            out.write(chunk);
        }
        long received = first + chunk.length;
        if (total.equals("*") || received < Long.parseLong(total)) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            send(exchange, 308, new byte[0], null);
        } else {
            sendJson(exchange, 200, listFiles().stream().filter(f -> f.get("id").getAsString().equals(id)).findFirst().get());
        }
    }
}
