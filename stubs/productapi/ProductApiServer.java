/*
 * Working replacement of the store's product API (not reachable here), part of stubs/: a small HTTP
 * server on 127.0.0.1 answering the item lookups that the app makes, from a folder of item JSON
 * files (<itemId>.json, with the fields the app reads: itemId, upc, name, salePrice, msrp,
 * customerRating, largeImage, affiliateAddToCartUrl), read at each request.
 *
 *   GET /api-proxy/service/affil/product/v2/items/{id}        the item
 *   GET /api-proxy/service/affil/product/v2/items?upc=...     {"items":[the item with that upc]}
 *   GET /api-proxy/service/affil/product/v2/items?ids=a,b,c   {"items":[each item found]}
 *
 * 401 when the WM_CONSUMER.ID header is not one of the accepted consumer ids, 404 when no item
 * is found. Run by hand: java stubs/productapi/ProductApiServer.java ITEMS_DIR PORT CONSUMER_ID...
 */
package productapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ProductApiServer {
    static final String ITEMS = "/api-proxy/service/affil/product/v2/items";
    static final Pattern UPC = Pattern.compile("\"upc\"\\s*:\\s*\"([^\"]*)\"");

    private final Path itemsDir;
    private final Set<String> consumerIds;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ProductApiServer(Path itemsDir, int port, Set<String> consumerIds) throws IOException {
        this.itemsDir = itemsDir;
        this.consumerIds = consumerIds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ITEMS, this::handle);
        server.start();
    }

    /** The base URL to save as the app's "walmartApiHost" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The request URIs answered so far, oldest first (also printed as they come). */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        System.out.println("Product API stand-in: GET " + exchange.getRequestURI());
        String consumerId = exchange.getRequestHeaders().getFirst("WM_CONSUMER.ID");
        if (consumerId == null || !consumerIds.contains(consumerId)) {
            send(exchange, 401, "{\"errors\":[{\"message\":\"Unauthorized consumer\"}]}");
            return;
        }
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        List<String> found = new ArrayList<>();
        if (path.startsWith(ITEMS + "/")) {
            String item = read(path.substring(ITEMS.length() + 1));
            if (item != null) {
                send(exchange, 200, item);
                return;
            }
        } else {
            String upc = param(uri, "upc"), ids = param(uri, "ids");
            if (upc != null) {
                try (Stream<Path> files = Files.list(itemsDir)) {
                    for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                        if (!file.toString().endsWith(".json")) continue;
                        String item = Files.readString(file);
                        Matcher m = UPC.matcher(item);
                        if (m.find() && m.group(1).equals(upc)) found.add(item);
                    }
                }
            } else if (ids != null) {
                for (String id : ids.split(",")) {
                    String item = read(id);
                    if (item != null) found.add(item);
                }
            }
        }
        if (found.isEmpty()) {
            send(exchange, 404, "{\"errors\":[{\"message\":\"Item not found\"}]}");
        } else {
            send(exchange, 200, "{\"items\":[" + String.join(",", found) + "]}");
        }
    }

    String read(String id) throws IOException {
        if (!id.matches("[0-9A-Za-z_-]+")) return null;
        Path file = itemsDir.resolve(id + ".json");
        return Files.isRegularFile(file) ? Files.readString(file) : null;
    }

    static String param(URI uri, String name) {
        if (uri.getQuery() == null) return null;
        for (String pair : uri.getQuery().split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ProductApiServer server = new ProductApiServer(Paths.get(args[0]), Integer.parseInt(args[1]),
                new HashSet<>(Arrays.asList(args).subList(2, args.length)));
        System.out.println("Product API stand-in at " + server.url() + ", items from " + args[0]);
    }
}
