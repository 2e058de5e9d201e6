/*
 * Stand-in for the app's shop server (library.example, server.example, shop.example and
 * shop-server.example, port 8000), which can't be had here. A small HTTP server on the JDK alone
 * that works from the data files in stubs/server/data and keeps what it is sent while it runs.
 * library.example, which hands out the books' keys, is served over HTTPS on 127.0.0.2 with the
 * self-signed certificate in stubs/server/shop.p12 (password "shopstand"), which the tests trust;
 * the other names over plain HTTP on 127.0.0.1.
 *
 * Run it by itself with: java stubs/server/shop/ShopServer.java [port] [data folder]
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String[] BOOK_COLUMNS = { "uid", "title", "category", "free", "section_number", "source",
            "downloaded_count", "added_at", "updated_at", "folder", "key", "secret" };
    private static final String[] NEW_BOOK_COLUMNS = { "id", "name", "vote_count" };

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final File dataDir;
    private final List<Map<String, String>> books;
    private final List<Map<String, String>> newBooks;
    private final Map<String, Long> lastVotes = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<String> registrationIds = new ArrayList<>();

    public ShopServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.books = readTable(new File(dataDir, "books.tsv"), BOOK_COLUMNS);
        this.newBooks = readTable(new File(dataDir, "new_books.tsv"), NEW_BOOK_COLUMNS);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), port), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls(new File(dataDir.getParentFile(), "shop.p12"))));
        for (HttpServer listener : new HttpServer[] { server, secureServer }) {
            listener.createContext("/", exchange -> {
                try {
                    handle(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "{\"error\": \"" + escape(String.valueOf(e)) + "\"}");
                }
            });
        }
    }

    /** The TLS context of the key store's certificate, for library.example. */
    public static SSLContext tls(File keyStoreFile) throws IOException {
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "shopstand".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "shopstand".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ShopServer shop = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        shop.start();
        System.out.println("Shop server stand-in listening on 127.0.0.1:" + shop.server.getAddress().getPort()
                + " and, over HTTPS, 127.0.0.2:" + shop.secureServer.getAddress().getPort());
    }

    public void start() {
        server.start();
        secureServer.start();
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
    }

    /** Copies of the catalogue rows, as read from books.tsv and counted since. */
    public synchronized List<Map<String, String>> books() {
        return copy(books);
    }

    public synchronized List<Map<String, String>> newBooks() {
        return copy(newBooks);
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> rows) {
        List<Map<String, String>> copies = new ArrayList<>();
        for (Map<String, String> row : rows) {
            copies.add(new LinkedHashMap<>(row));
        }
        return copies;
    }

    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<String> registrationIds() {
        return new ArrayList<>(registrationIds);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        switch (path) {
            case "/shop/books":
                send(exchange, 200, catalogue());
                break;
            case "/shop/book_url":
                bookUrl(exchange, params.get("book_id"));
                break;
            case "/shop/new_books":
                send(exchange, 200, newBooksJson());
                break;
            case "/shop/vote":
                vote(exchange, params);
                break;
            case "/shop/send_feedback":
                feedback.add(params);
                send(exchange, 200, "{\"result\": \"success\"}");
                break;
            case "/gcm/add_registration_id":
                if (!registrationIds.contains(params.get("reg_id"))) {
                    registrationIds.add(params.get("reg_id"));
                }
                send(exchange, 200, "{\"result\": \"success\"}");
                break;
            case "/gcm/remove_registration_id":
                registrationIds.remove(params.get("reg_id"));
                send(exchange, 200, "{\"result\": \"success\"}");
                break;
            default:
                if (path.startsWith("/books/") && path.endsWith(".epub")) {
                    epub(exchange, path.substring("/books/".length(), path.length() - ".epub".length()));
                } else {
                    send(exchange, 404, "{\"error\": \"not found\"}");
                }
        }
    }

    private String catalogue() {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> book : books) {
            sb.append(sb.length() > 1 ? ", " : "").append('{');
            sb.append(field("uid", book.get("uid"))).append(", ");
            sb.append(field("title", book.get("title"))).append(", ");
            sb.append(field("category", book.get("category"))).append(", ");
            sb.append("\"free\": ").append(book.get("free")).append(", ");
            sb.append("\"section_number\": ").append(book.get("section_number")).append(", ");
            sb.append(field("source", book.get("source"))).append(", ");
            sb.append("\"downloaded_count\": ").append(book.get("downloaded_count")).append(", ");
            sb.append(field("added_at", book.get("added_at"))).append(", ");
            sb.append(field("updated_at", book.get("updated_at"))).append('}');
        }
        return sb.append(']').toString();
    }

    private Map<String, String> book(String uid) {
        for (Map<String, String> book : books) {
            if (book.get("uid").equals(uid)) {
                return book;
            }
        }
        return null;
    }

    private void bookUrl(HttpExchange exchange, String uid) throws IOException {
        Map<String, String> book = book(uid);
        if (book == null) {
            send(exchange, 404, "{\"error\": \"unknown book\"}");
            return;
        }
        book.put("downloaded_count", String.valueOf(Integer.parseInt(book.get("downloaded_count")) + 1));
        String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host") + "/books/" + uid + ".epub";
        StringBuilder sb = new StringBuilder("{").append(field("url", url));
        if (!Boolean.parseBoolean(book.get("free"))) {
            sb.append(", ").append(field("key", book.get("key"))).append(", ").append(field("secret", book.get("secret")));
        }
        send(exchange, 200, sb.append('}').toString());
    }

    private void epub(HttpExchange exchange, String uid) throws IOException {
        Map<String, String> book = book(uid);
        if (book == null) {
            send(exchange, 404, "{\"error\": \"unknown book\"}");
            return;
        }
        if (!Boolean.parseBoolean(book.get("free"))) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (book.get("key") + ":" + book.get("secret")).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\": \"unauthorized\"}");
                return;
            }
        }
        byte[] epub = zip(new File(dataDir, "books/" + book.get("folder")));
        exchange.getResponseHeaders().set("Content-Type", "application/epub+zip");
        exchange.sendResponseHeaders(200, epub.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(epub);
        }
    }

    /** An EPUB container: the mimetype entry first and stored, then every other file. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = Files.readAllBytes(new File(folder, "mimetype").toPath());
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            addFiles(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addFiles(zip, file, name + "/");
            } else if (!name.equals("mimetype")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
    }

    private String newBooksJson() {
        List<Map<String, String>> sorted = new ArrayList<>(newBooks);
        sorted.sort((a, b) -> Integer.parseInt(b.get("vote_count")) - Integer.parseInt(a.get("vote_count")));
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> book : sorted) {
            sb.append(sb.length() > 1 ? ", " : "").append("{\"id\": ").append(book.get("id")).append(", ")
                    .append(field("name", book.get("name"))).append(", \"vote_count\": ")
                    .append(book.get("vote_count")).append('}');
        }
        return sb.append(']').toString();
    }

    private void vote(HttpExchange exchange, Map<String, String> params) throws IOException {
        Map<String, String> book = null;
        for (Map<String, String> candidate : newBooks) {
            if (candidate.get("id").equals(params.get("new_book_id"))) {
                book = candidate;
            }
        }
        String uid = params.get("uid");
        if (book == null || uid == null) {
            send(exchange, 200, "{\"result\": \"fail\"}");
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastVotes.get(uid);
        if (last != null && now - last < DAY_MS) {
            String next = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last + DAY_MS));
            send(exchange, 200, "{\"result\": \"retry\", " + field("next", next) + "}");
            return;
        }
        lastVotes.put(uid, now);
        int votes = Integer.parseInt(book.get("vote_count")) + Integer.parseInt(params.getOrDefault("point", "1"));
        book.put("vote_count", String.valueOf(votes));
        send(exchange, 200, "{\"result\": \"success\", \"rate\": \"" + votes + "\"}");
    }

    private static List<Map<String, String>> readTable(File file, String[] columns) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String field(String name, String value) {
        return "\"" + name + "\": \"" + escape(value) + "\"";
    }

    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
