/*
 * Stand-in for the Formidable server, which can't be had here: a small HTTPS server on loopback
 * that answers the app's calls (FormidableConnection) from what it receives. It keeps each
 * uploaded strokes file as a document whose first page and name come from the upload, keeps
 * attachments and form values, and makes the page images it serves from the strokes. Basic auth
 * against the user it was started with. Its certificate for localhost is made at build time.
 */
package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FormidableServerStandIn {
    public static final String API = "/formidable/appserver/api/v1/";
    private static final List<String> STROKE_FORMATS = Arrays.asList("application/vnd.milador.pgc",
            "application/vnd.milador.stf2", "application/vnd.milador.encrypted-stf2");
    private static final int PAGE_BYTES = 512;
    private static final String[] FORM_FIELDS = { "comment", "approved", "notes" };

    /** A document the server keeps. */
    public static class Document {
        public final int id;
        /** Both follow the latest upload. */
        public volatile String name;
        public volatile List<String> pages;
        public volatile byte[] strokes;
        public volatile String contentType;
        public final Map<String, String> uploadHeaders = new ConcurrentHashMap<>();
        public final Map<String, byte[]> attachments = new ConcurrentHashMap<>();
        public final Map<String, String> fields = new ConcurrentHashMap<>();
        public volatile long lastModified;

        Document(int id) {
            this.id = id;
        }
    }

    private final HttpsServer server;
    private final String user;
    private final String password;
    private final Map<Integer, Document> documents = new ConcurrentHashMap<>();
    private int nextId = 1;
    private volatile int failStatus;
    private volatile String failRetry;

    /** Starts on a free loopback port; the key store comes from the stub.keystore property. */
    public FormidableServerStandIn(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpContext context = server.createContext(API, this::handle);
        context.setAuthenticator(new BasicAuthenticator("formidable") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return FormidableServerStandIn.this.user.equals(u) && FormidableServerStandIn.this.password.equals(p);
            }
        });
        server.start();
    }

    /** What the app's server setting takes: host and port. */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next upload is answered with this status and X-XMS-AutoRetry value (none when null). */
    public void failNextUpload(int status, String retryHeader) {
        failRetry = retryHeader;
        failStatus = status;
    }

    public Document document(int id) {
        return documents.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(API.length());
            String[] parts = path.split("/", -1);
            String method = exchange.getRequestMethod();
            if (path.equals("ping") && method.equals("GET")) {
                send(exchange, 200, "text/plain", "pong");
            } else if (path.equals("documents") && method.equals("POST")) {
                upload(exchange);
            } else if (parts.length == 4 && parts[0].equals("documents") && parts[2].equals("attachments") && method.equals("POST")) {
                attachment(exchange, documents.get(toInt(parts[1])), URLDecoder.decode(parts[3], "UTF-8"));
            } else if (parts.length == 3 && parts[0].equals("documents") && parts[2].isEmpty() && method.equals("POST")) {
                form(exchange, documents.get(toInt(parts[1])));
            } else if (parts.length == 3 && parts[0].equals("documents") && parts[2].endsWith("png.zip") && method.equals("GET")) {
                pageImages(exchange, documents.get(toInt(parts[1])), parts[2].equals("textpng.zip"));
            } else {
                send(exchange, 404, "text/plain", "No such call: " + method + " " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int status = failStatus;
        if (status != 0) {
            failStatus = 0;
            refuse(exchange, status, failRetry, "The upload failed on the server");
        } else if (type == null || !STROKE_FORMATS.contains(type)) {
            refuse(exchange, 415, "-1", "Not a strokes format: " + type);
        } else if (body.length == 0) {
            refuse(exchange, 400, "60", "The strokes file is empty");
        } else {
            Document document = store(body, type);
            for (String header : new String[] { "X-XMS-DeviceTime", "X-XMS-LocationAtPenSubmit", "Accept" }) {
                String value = exchange.getRequestHeaders().getFirst(header);
                if (value != null) {
                    document.uploadHeaders.put(header, value);
                }
            }
            JSONObject response = new JSONObject()
                    .put("document_id", document.id)
                    .put("name", document.name)
                    .put("message", formPage(exchange, document, null))
                    .put("message_mime", "text/html")
                    .put("document_pages", new JSONArray(document.pages));
            send(exchange, 200, "application/json", new JSONObject().put("responses", new JSONArray().put(response)).toString());
        }
    }

    /** A strokes file is a form on the pages it was written on; one written on the same pages is the same document. */
    private synchronized Document store(byte[] strokes, String type) {
        CRC32 crc = new CRC32();
        crc.update(strokes, 0, Math.min(strokes.length, PAGE_BYTES));
        long page = crc.getValue();
        List<String> pages = new ArrayList<>();
        for (int i = 0; i * PAGE_BYTES < strokes.length; i++) {
            pages.add(String.format("%d.%d.%d.%d", page >>> 24, (page >>> 16) & 0xff, (page >>> 8) & 0xff, (page + i) & 0xff));
        }
        Document document = null;
        for (Document d : documents.values()) {
            if (d.pages.get(0).equals(pages.get(0))) {
                document = d;
            }
        }
        if (document == null) {
            document = new Document(nextId++);
            documents.put(document.id, document);
        }
        document.pages = pages;
        document.name = "Form " + pages.get(0);
        document.strokes = strokes;
        document.contentType = type;
        document.lastModified = System.currentTimeMillis() / 1000 * 1000;
        return document;
    }

    private void attachment(HttpExchange exchange, Document document, String name) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject response = new JSONObject();
        if (document == null) {
            response.put("status", "error").put("message", "No such document");
        } else {
            document.attachments.put(name, body);
            response.put("status", "success").put("path", "documents/" + document.id + "/attachments/" + name);
        }
        send(exchange, 200, "application/json", response.toString());
    }

    private void form(HttpExchange exchange, Document document) throws Exception {
        if (document == null) {
            send(exchange, 404, "text/plain", "No such document");
            return;
        }
        JSONObject values = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        StringBuilder saved = new StringBuilder();
        for (String field : FORM_FIELDS) {
            if (values.has(field)) {
                document.fields.put(field, values.getString(field));
                saved.append(saved.length() == 0 ? "" : ", ").append(field).append(" = ").append(values.getString(field));
            }
        }
        send(exchange, 200, "text/html", formPage(exchange, document, "Saved: " + saved));
    }

    private String formPage(HttpExchange exchange, Document document, String savedLine) {
        String action = "https://" + exchange.getRequestHeaders().getFirst("Host") + API + "documents/" + document.id;
        StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(document.name)).append("</h1>");
        if (savedLine != null) {
            html.append("<p id=\"saved\">").append(escape(savedLine)).append("</p>");
        }
        html.append("<form action=\"").append(action).append("\" method=\"post\">")
                .append("<input type=\"text\" name=\"comment\" value=\"").append(escape(document.fields.getOrDefault("comment", ""))).append("\"/>")
                .append("<input type=\"checkbox\" name=\"approved\" value=\"yes\"").append("yes".equals(document.fields.get("approved")) ? " checked" : "").append("/>")
                .append("<textarea name=\"notes\">").append(escape(document.fields.getOrDefault("notes", ""))).append("</textarea>")
                .append("<input type=\"submit\" name=\"Submit\" value=\"Send\"/></form></body></html>");
        return html.toString();
    }

    private void pageImages(HttpExchange exchange, Document document, boolean text) throws IOException {
        if (document == null) {
            send(exchange, 404, "text/plain", "No such document");
            return;
        }
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= document.lastModified) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < document.pages.size(); i++) {
                out.putNextEntry(new ZipEntry("page" + (i + 1)));
                out.write(pagePng(document.strokes, i, text));
                out.closeEntry();
            }
        }
        exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(document.lastModified), ZoneOffset.UTC)));
        send(exchange, 200, "application/zip", zip.toByteArray());
    }

    /** One grey pixel per strokes byte of the page, 32 a row; the text rendering is its negative. */
    static byte[] pagePng(byte[] strokes, int page, boolean text) throws IOException {
        int from = page * PAGE_BYTES;
        int count = Math.min(PAGE_BYTES, strokes.length - from);
        int width = 32;
        int height = (count + width - 1) / width;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int grey = i < count ? strokes[from + i] & 0xff : 255;
                raw.write(text ? 255 - grey : grey);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 0, 0, 0, 0 });
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long c = crc.getValue();
        png.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
    }

    private void refuse(HttpExchange exchange, int status, String retry, String message) throws IOException {
        if (retry != null) {
            exchange.getResponseHeaders().add("X-XMS-AutoRetry", retry);
        }
        send(exchange, status, "text/plain", message);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
