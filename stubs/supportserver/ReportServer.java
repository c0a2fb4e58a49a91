// Stand-in for the support report server behind MainActivity's SUPPORT_REPORT_UPLOAD_URL, JDK only.
// It takes the app's multipart POST, stores the uploaded log zip and the form fields under the folder
// it is given, and answers 200 with a text naming the report id, or 400 when the "log" part is missing.
// Start: java stubs/supportserver/ReportServer.java PORT FOLDER
package supportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReportServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private ReportServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("report server listening on http://127.0.0.1:" + server.getAddress().getPort() + "/mobilereport.php");
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and stores each report under folder/REPORT_ID. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (IOException | RuntimeException e) {
                answer(exchange, 500, "error: " + e);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
            answer(exchange, 400, "expected a multipart/form-data POST");
            return;
        }
        Map<String, byte[]> parts = parse(exchange.getRequestBody().readAllBytes(), boundary.group(1));
        if (!parts.containsKey("log")) {
            answer(exchange, 400, "missing log part");
            return;
        }
        byte[] reportId = parts.getOrDefault("report_id", new byte[0]);
        String id = new String(reportId, StandardCharsets.UTF_8).replaceAll("[^A-Za-z0-9._-]", "_");
        if (id.isEmpty()) {
            id = "report-" + System.currentTimeMillis();
        }
        Path dir = Files.createDirectories(folder.resolve(id));
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (part.getKey().equals("log")) {
                Files.write(dir.resolve("log.zip"), part.getValue());
            } else {
                fields.append(part.getKey()).append('=').append(new String(part.getValue(), StandardCharsets.UTF_8)).append('\n');
            }
        }
        Files.write(dir.resolve("fields.txt"), fields.toString().getBytes(StandardCharsets.UTF_8));
        answer(exchange, 200, "Report received: " + id);
    }

    /** Splits a multipart body into its parts by name. */
    private static Map<String, byte[]> parse(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8));
            if (name.find()) {
                int contentStart = headersEnd + 4;
                // The part's content ends with the CRLF before the next delimiter.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, contentStart, Math.max(0, next - 2 - contentStart));
                parts.put(name.group(1), content.toByteArray());
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
