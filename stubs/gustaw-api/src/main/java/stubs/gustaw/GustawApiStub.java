/*
 * Stand-in for the company-lookup (GUS register by NIP) and exchange-rate API that
 * GustawServiceImpl and KursyWalutServiceImpl call. It serves, on localhost, the two calls those
 * services make, from a data file (default stubs/gustaw-api/data/gustaw-data.json):
 *   GET /api/company/{nip}                        -> 200, JSON array of PodmiotGusDto-shaped objects
 *                                                    ([] for an unknown NIP, two entries = several activities)
 *   GET /api/exchange-rates?date=yyyy-MM-dd&codes=EUR,USD
 *                                                 -> 200, JSON array of {waluta, kurs, kursZDnia};
 *                                                    404 when there is no quotation for that day
 *                                                    (no date: the latest quotation of each currency)
 * Both check the X-API-Key header against the key it was started with (401 otherwise).
 *
 * Start: java -cp <class path> stubs.gustaw.GustawApiStub <port> [apiKey] [dataFile]
 * (apiKey defaults to $GUSTAW_API, else the services' placeholder key), then run the program with
 * GUSTAW_API_URL=http://localhost:<port>.
 */
package stubs.gustaw;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class GustawApiStub implements AutoCloseable {

    public static final String DEFAULT_DATA_FILE = "stubs/gustaw-api/data/gustaw-data.json";
    /** The key the services send when GUSTAW_API is not set. */
    public static final String PLACEHOLDER_KEY = "YOUR_API_KEY";

    private static final String COMPANY_PATH = "/api/company/";
    private static final String RATES_PATH = "/api/exchange-rates";

    private final ObjectMapper mapper = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private final HttpServer server;
    private final String apiKey;
    /** Companies by NIP; a NIP with several activities has several entries. */
    private final Map<String, List<JsonNode>> podmioty = new HashMap<>();
    /** Rates: currency -> day -> PLN per unit. */
    private final Map<String, NavigableMap<LocalDate, BigDecimal>> kursy = new HashMap<>();

    private GustawApiStub(int port, String apiKey, Path dataFile) throws IOException {
        this.apiKey = apiKey;
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(COMPANY_PATH, this::company);
        server.createContext(RATES_PATH, this::rates);
        server.start();
    }

    /** Starts the stand-in on localhost; port 0 picks a free port (see {@link #port()}). */
    public static GustawApiStub start(int port, String apiKey, Path dataFile) throws IOException {
        return new GustawApiStub(port, apiKey, dataFile);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: GustawApiStub <port> [apiKey] [dataFile]");
            System.exit(2);
        }
        String env = System.getenv("GUSTAW_API");
        String key = args.length > 1 ? args[1] : env == null || env.isBlank() ? PLACEHOLDER_KEY : env;
        Path data = Path.of(args.length > 2 ? args[2] : DEFAULT_DATA_FILE);
        GustawApiStub stub = start(Integer.parseInt(args[0]), key, data);
        System.out.println("GUS/exchange-rate stand-in on " + stub.baseUrl() + " (data " + data.toAbsolutePath()
                + "); run the program with GUSTAW_API_URL=" + stub.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for GUSTAW_API_URL. */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void load(Path dataFile) throws IOException {
        JsonNode root = mapper.readTree(dataFile.toFile());
        for (JsonNode p : root.path("podmioty")) {
            podmioty.computeIfAbsent(p.path("Nip").asText(), k -> new ArrayList<>()).add(p);
        }
        for (JsonNode k : root.path("kursy")) {
            kursy.computeIfAbsent(k.path("waluta").asText().toUpperCase(), w -> new TreeMap<>())
                    .put(LocalDate.parse(k.path("kursZDnia").asText()), k.path("kurs").decimalValue());
        }
    }

    private void company(HttpExchange ex) throws IOException {
        if (!checked(ex)) {
            return;
        }
        String nip = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(COMPANY_PATH.length()),
                StandardCharsets.UTF_8).trim();
        ArrayNode body = mapper.createArrayNode();
        podmioty.getOrDefault(nip, List.of()).forEach(body::add);
        send(ex, 200, body);
    }

    private void rates(HttpExchange ex) throws IOException {
        if (!checked(ex)) {
            return;
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        LocalDate date;
        try {
            date = query.containsKey("date") ? LocalDate.parse(query.get("date")) : null;
        } catch (DateTimeParseException e) {
            send(ex, 400, error("Nieprawidłowa data: " + query.get("date")));
            return;
        }
        List<String> codes = query.containsKey("codes")
                ? List.of(query.get("codes").toUpperCase().split(","))
                : new ArrayList<>(new TreeMap<>(kursy).keySet());
        ArrayNode body = mapper.createArrayNode();
        for (String code : codes) {
            NavigableMap<LocalDate, BigDecimal> table = kursy.get(code.trim());
            if (table == null || table.isEmpty()) {
                continue;
            }
            Map.Entry<LocalDate, BigDecimal> rate = date == null ? table.lastEntry()
                    : table.containsKey(date) ? Map.entry(date, table.get(date)) : null;
            if (rate != null) {
                body.addObject().put("waluta", code.trim()).put("kurs", rate.getValue())
                        .put("kursZDnia", rate.getKey().toString());
            }
        }
        if (body.isEmpty()) {
            send(ex, 404, error("Brak notowania"));
        } else {
            send(ex, 200, body);
        }
    }

    /** Only GET with the right X-API-Key passes; the answer is sent otherwise. */
    private boolean checked(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, error("Method not allowed"));
            return false;
        }
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
            send(ex, 401, error("Invalid API key"));
            return false;
        }
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private ObjectNode error(String message) {
        return mapper.createObjectNode().put("error", message);
    }

    private void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
