/*
 * Stand-in for the remote config server and panel: an HTTP server on 127.0.0.1 that serves the
 * files of a folder. A GET answers the file at the request path with an ETag, and 304 when the
 * client's If-None-Match is that ETag. A file whose JSON has an "error" field answers 403 with that
 * text, for GET and POST alike. Any other POST is kept under received/ in the folder and answered 200.
 * A served file may name the server itself as {{panel}}.
 */
package app.norvovo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class PanelServer implements AutoCloseable {
    public final File root;
    /** "METHOD path status" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bodies of the POSTs that were kept, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PanelServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        byte[] content = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{{panel}}", base()).getBytes(StandardCharsets.UTF_8) : null;
        String error = "";
        try {
            error = content == null ? "" : new JSONObject(new String(content, StandardCharsets.UTF_8)).optString("error");
        } catch (Exception notJson) {
            // served as it is
        }
        int status;
        byte[] reply;
        if (!error.isEmpty()) {
            status = 403;
            reply = error.getBytes(StandardCharsets.UTF_8);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(body);
            File dir = new File(root, "received");
            dir.mkdirs();
            Files.write(new File(dir, received.size() + ".bin").toPath(), body);
            status = 200;
            reply = content != null ? content : "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        } else if (content == null) {
            status = 404;
            reply = "not found".getBytes(StandardCharsets.UTF_8);
        } else {
            String etag = "\"" + sha256(content).substring(0, 16) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            status = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
            reply = status == 304 ? new byte[0] : content;
        }
        requests.add(exchange.getRequestMethod() + " " + path + " " + status);
        exchange.sendResponseHeaders(status, status == 304 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
