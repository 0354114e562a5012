// Stand-in for the log upload server behind submitLog's url: an HTTP server on loopback that takes the multipart
// post at /log/upload, keeps the "logFile" zip and answers a BasicResponse {code, message, success}.
package logserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LogServer {
    private final HttpServer server;
    /** The headers of the last upload, and the entry names of the last zip that was kept. */
    public volatile Headers lastHeaders;
    public final List<String> lastZipEntries = new ArrayList<>();

    public LogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/log/upload", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log/upload";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastHeaders = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        byte[] zip = logFilePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        if (lastHeaders.getFirst("authorization").isEmpty()) {
            answer = "{\"code\":401,\"message\":\"no token\",\"success\":false}";
        } else if (zip == null) {
            answer = "{\"code\":400,\"message\":\"no logFile part\",\"success\":false}";
        } else {
            List<String> entries = new ArrayList<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    entries.add(entry.getName());
                }
            }
            if (entries.isEmpty()) {
                answer = "{\"code\":422,\"message\":\"logFile is not a zip with entries\",\"success\":false}";
            } else {
                synchronized (lastZipEntries) {
                    lastZipEntries.clear();
                    lastZipEntries.addAll(entries);
                }
                answer = "{\"code\":0,\"message\":\"ok\",\"success\":true}";
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The bytes of the multipart part named "logFile", or null when there is none. */
    private static byte[] logFilePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String delimiter = "\r\n--" + contentType.substring(b + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(delimiter); start >= 0; start = text.indexOf(delimiter, start + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf(delimiter, start + 1);
            if (headersEnd < 0 || end < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"logFile\"")) {
                return text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
