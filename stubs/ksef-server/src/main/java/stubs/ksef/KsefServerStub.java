/*
 * Stand-in for the KSeF API 2.0 government server (which cannot be had here), on localhost, for the
 * KSeF client SDK replacement in stubs/ksef-sdk (pl.akmf.ksef.sdk.api.DefaultKsefClient) and
 * ExtendedKsefClientImpl. It does the work for real: its own RSA keys and certificates
 * (security/public-key-certificates), challenges, KSeF-token authentication (the token the client
 * encrypted with the server's key is decrypted and compared with the one the server was started
 * with; a wrong one ends with status 450), certificate login (signed XAdES request checked against
 * the certificate in it), access/refresh tokens, online and batch sessions whose
 * invoices are decrypted with the session's AES key (wrapped with the server's key), KSeF numbers,
 * UPO XML, session/invoice status, metadata queries, encrypted ZIP exports and their download,
 * certificate enrolment (CSR signed by the server's CA key), list and revoke.
 *
 * All API paths are under /v2 (ksef.baseUri=http://localhost:<port>, ksef.suffixUri=v2);
 * batch parts are uploaded to, and export parts and UPO downloaded from, absolute /storage/... addresses
 * it hands out (no Bearer, like pre-signed storage addresses).
 *
 * Start: java -cp <class path> stubs.ksef.KsefServerStub <port> <ksefToken> [contextNip]
 * or from code: KsefServerStub.start(port, token, nip) (port 0 = a free port).
 */
package stubs.ksef;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import pl.akmf.ksef.sdk.client.ExceptionDetails;
import pl.akmf.ksef.sdk.client.model.ExceptionObject;
import pl.akmf.ksef.sdk.client.model.ExceptionResponse;
import pl.akmf.ksef.sdk.client.model.PublicKeyCertificate;
import pl.akmf.ksef.sdk.client.model.PublicKeyCertificateUsage;
import pl.akmf.ksef.sdk.client.model.StatusInfo;
import pl.akmf.ksef.sdk.client.model.auth.AuthKsefTokenRequest;
import pl.akmf.ksef.sdk.client.model.auth.AuthOperationStatusResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthStatus;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationChallengeResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationTokenRefreshResponse;
import pl.akmf.ksef.sdk.client.model.auth.SignatureResponse;
import pl.akmf.ksef.sdk.client.model.auth.TokenInfo;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentStatusResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentsInfoResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateListRequest;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateListResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateRevokeRequest;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateType;
import pl.akmf.ksef.sdk.client.model.certificate.RetrieveCertificatesListItem;
import pl.akmf.ksef.sdk.client.model.certificate.SendCertificateEnrollmentRequest;
import pl.akmf.ksef.sdk.client.model.invoice.InitAsyncInvoicesQueryResponse;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportRequest;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackage;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackagePart;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateRange;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryFilters;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicingMode;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;
import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoicesResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryResponseItem;
import pl.akmf.ksef.sdk.client.model.session.UpoPageResponse;
import pl.akmf.ksef.sdk.client.model.session.UpoResponse;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchFileInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchFilePartInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.CompressionType;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;
import pl.akmf.ksef.sdk.client.model.session.batch.PartUploadRequest;
import pl.akmf.ksef.sdk.client.model.session.online.OpenOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.online.OpenOnlineSessionResponse;
import pl.akmf.ksef.sdk.client.model.session.online.SendInvoiceOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.online.SendInvoiceResponse;

public final class KsefServerStub implements AutoCloseable {

    /** Path of the API under the server root; the client's suffixUri. */
    public static final String API_PREFIX = "/v2";

    private static final Duration ACCESS_TTL = Duration.ofMinutes(15);
    private static final Duration REFRESH_TTL = Duration.ofDays(7);
    private static final Duration AUTH_TTL = Duration.ofMinutes(10);
    private static final Duration SESSION_TTL = Duration.ofHours(12);
    /** How long the storage addresses of UPO handed out in statuses stay valid. */
    private static final Duration UPO_LINK_TTL = Duration.ofDays(3);

    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final HttpServer server;
    private final KsefServerCrypto crypto;
    private final String acceptedToken;
    /** When set, the only context the token opens. */
    private final String acceptedNip;
    private final List<Route> routes = new ArrayList<>();

    /**
     * All logins, tokens, sessions, invoices, exports and certificates live only in these
     * in-memory collections for the life of the process, so they are gone after a restart, unlike
     * the KSeF server, which keeps them.
     */
    private final Map<String, Instant> challenges = new ConcurrentHashMap<>();
    private final Map<String, AuthOperation> authOperations = new ConcurrentHashMap<>();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Every accepted invoice, in order of acceptance. */
    private final List<Invoice> accepted = new CopyOnWriteArrayList<>();
    private final Map<String, Export> exports = new ConcurrentHashMap<>();
    private final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
    private final Map<String, IssuedCertificate> certificates = new ConcurrentHashMap<>();

    private KsefServerStub(int port, String acceptedToken, String acceptedNip) throws Exception {
        this.acceptedToken = Objects.requireNonNull(acceptedToken, "acceptedToken");
        this.acceptedNip = acceptedNip == null || acceptedNip.isBlank() ? null : acceptedNip.trim();
        this.crypto = new KsefServerCrypto();
        registerRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ksef-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the stand-in on localhost (port 0 = a free port) accepting this KSeF token for any context. */
    public static KsefServerStub start(int port, String acceptedToken) throws Exception {
        return new KsefServerStub(port, acceptedToken, null);
    }

    /** Starts the stand-in accepting this KSeF token only for the context with this NIP. */
    public static KsefServerStub start(int port, String acceptedToken, String contextNip) throws Exception {
        return new KsefServerStub(port, acceptedToken, contextNip);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: KsefServerStub <port> <ksefToken> [contextNip]");
            System.exit(2);
        }
        KsefServerStub stub = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        System.out.println("KSeF stand-in on " + stub.baseUri() + API_PREFIX
                + " - put ksef-env.properties on the program's class path with ksef.baseUri=" + stub.baseUri()
                + " and ksef.suffixUri=" + API_PREFIX.substring(1));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for ksef.baseUri. */
    public String baseUri() {
        return "http://localhost:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ------------------------------------------------------------------ routing

    private interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private record Route(String method, Pattern pattern, Handler handler) {
    }

    private record Request(List<String> params, Map<String, List<String>> query,
                           HttpExchange exchange, byte[] body) {
        String param(int i) {
            return params.get(i);
        }

        String query(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }
    }

    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
    }

    /** An error answer in the KSeF ExceptionResponse form. */
    private static final class ApiError extends Exception {
        final int status;
        final int code;

        ApiError(int status, int code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    private void route(String method, String path, Handler handler) {
        // {name} matches one path segment.
        String regex = API_PREFIX + "/" + path.replaceAll("\\{[^}]+}", "([^/]+)");
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    private void registerRoutes() {
        route("GET", "security/public-key-certificates", r -> json(200, publicKeyCertificates()));
        route("POST", "auth/challenge", r -> json(200, challenge()));
        route("POST", "auth/ksef-token", this::authKsefToken);
        route("POST", "auth/xades-signature", this::authXades);
        route("POST", "auth/token/redeem", this::redeem);
        route("POST", "auth/token/refresh", this::refresh);
        route("DELETE", "auth/sessions/current", this::revokeCurrent);
        route("GET", "auth/{ref}", this::authStatus);

        route("POST", "sessions/online", r -> openSession(r, "Online"));
        route("POST", "sessions/online/{ref}/invoices", this::sendInvoice);
        route("POST", "sessions/online/{ref}/close", r -> closeSession(r, "Online"));
        route("POST", "sessions/batch", r -> openSession(r, "Batch"));
        route("POST", "sessions/batch/{ref}/close", r -> closeSession(r, "Batch"));
        route("GET", "sessions", this::listSessions);
        route("GET", "sessions/{ref}", this::sessionStatus);
        route("GET", "sessions/{ref}/invoices", r -> sessionInvoices(r, false));
        route("GET", "sessions/{ref}/invoices/failed", r -> sessionInvoices(r, true));
        route("GET", "sessions/{ref}/invoices/ksef/{ksefNumber}/upo", this::invoiceUpoByKsef);
        route("GET", "sessions/{ref}/invoices/{invoiceRef}/upo", this::invoiceUpoByRef);
        route("GET", "sessions/{ref}/invoices/{invoiceRef}", this::invoiceStatus);
        route("GET", "sessions/{ref}/upo/{upoRef}", this::sessionUpo);

        route("GET", "invoices/ksef/{ksefNumber}", this::downloadInvoice);
        route("POST", "invoices/query/metadata", this::queryMetadata);
        route("POST", "invoices/exports", this::startExport);
        route("GET", "invoices/exports/{ref}", this::exportStatus);

        route("GET", "certificates/enrollments/data", this::enrollmentData);
        route("POST", "certificates/enrollments", this::enroll);
        route("GET", "certificates/enrollments/{ref}", this::enrollmentStatus);
        route("POST", "certificates/query", this::listCertificates);
        route("POST", "certificates/{serial}/revoke", this::revokeCertificate);

        // Addresses handed out for batch part upload and export part download (no Bearer, like
        // pre-signed storage addresses).
        routes.add(new Route("PUT", Pattern.compile("/storage/batch/([^/]+)/([0-9]+)"), this::uploadPart));
        routes.add(new Route("GET", Pattern.compile("/storage/exports/([^/]+)/([0-9]+)"), this::downloadPart));
        routes.add(new Route("GET", Pattern.compile("/storage/upo/([^/]+)/([^/]+)"), this::storedUpo));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (exchange) {
            try {
                reply = dispatch(exchange);
            } catch (ApiError e) {
                reply = error(e.status, e.code, e.getMessage());
            } catch (Exception e) {
                reply = error(500, 500, "Błąd serwera zastępczego: " + e);
            }
            reply.headers().forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            if (reply.contentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            }
            byte[] body = reply.body() == null ? new byte[0] : reply.body();
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+$", "");
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern().matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method().equals(exchange.getRequestMethod())) {
                continue;
            }
            List<String> params = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) {
                params.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            return route.handler().handle(new Request(params, query(exchange.getRequestURI().getRawQuery()),
                    exchange, body));
        }
        throw pathKnown ? new ApiError(405, 405, "Metoda " + exchange.getRequestMethod() + " niedozwolona")
                : new ApiError(404, 404, "Nie ma zasobu " + path);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private Reply json(int status, Object body) throws IOException {
        return new Reply(status, "application/json; charset=utf-8", mapper.writeValueAsBytes(body), Map.of());
    }

    private static Reply empty(int status) {
        return new Reply(status, null, null, Map.of());
    }

    private static Reply xml(byte[] body, Map<String, String> headers) {
        return new Reply(200, "application/xml; charset=utf-8", body, headers);
    }

    private Reply error(int status, int code, String description) throws IOException {
        ExceptionObject exception = new ExceptionObject("KSeF-stub", null, "KSeF stand-in", ref("ER"),
                now(), List.of(new ExceptionDetails(code, description, List.of())));
        return json(status, new ExceptionResponse(exception, null));
    }

    private <T> T body(Request r, Class<T> type) throws ApiError {
        try {
            T value = r.body().length == 0 ? null : mapper.readValue(r.body(), type);
            if (value == null) {
                throw new ApiError(400, 21405, "Brak treści żądania");
            }
            return value;
        } catch (IOException e) {
            throw new ApiError(400, 21405, "Nieprawidłowa treść żądania: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ state

    private static final class AuthOperation {
        final String ref;
        final String authenticationToken;
        final OffsetDateTime startDate = now();
        final OffsetDateTime validUntil = startDate.plus(AUTH_TTL);
        final String nip;
        String method = "Token";
        int code;
        String description;
        List<String> details;
        boolean redeemed;
        /** Set when its session is revoked: every token of this login stops working. */
        boolean revoked;

        AuthOperation(String ref, String nip) {
            this.ref = ref;
            this.authenticationToken = KsefServerCrypto.token();
            this.nip = nip;
        }
    }

    private record Grant(AuthOperation auth, boolean refresh, OffsetDateTime validUntil) {
    }

    private static final class Session {
        final String ref;
        final String type;
        final String nip;
        final byte[] key;
        final byte[] iv;
        final String upoVersion;
        final OffsetDateTime created = now();
        OffsetDateTime updated = created;
        final OffsetDateTime validUntil = created.plus(SESSION_TTL);
        int code = 100;
        boolean closed;
        boolean offline;
        String authHash;
        BatchFileInfo batchFile;
        final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();
        final List<Invoice> invoices = new CopyOnWriteArrayList<>();
        String upoRef;

        Session(String ref, String type, String nip, byte[] key, byte[] iv, String upoVersion) {
            this.ref = ref;
            this.type = type;
            this.nip = nip;
            this.key = key;
            this.iv = iv;
            this.upoVersion = upoVersion;
        }

        String description() {
            boolean online = "Online".equals(type);
            return switch (code) {
                case 100 -> online ? "Sesja interaktywna otwarta" : "Sesja wsadowa rozpoczęta";
                case 170 -> online ? "Sesja interaktywna zamknięta" : "Sesja wsadowa zamknięta";
                case 200 -> online ? "Sesja interaktywna przetworzona pomyślnie" : "Sesja wsadowa przetworzona pomyślnie";
                case 405 -> "Błąd weryfikacji poprawności dostarczonych elementów paczki";
                case 415 -> "Błąd odszyfrowania dostarczonego klucza";
                case 430 -> "Błąd dekompresji pierwotnego archiwum";
                case 435 -> "Błąd odszyfrowania zaszyfrowanych części archiwum";
                case 445 -> "Błąd weryfikacji, brak poprawnych faktur";
                default -> "Status " + code;
            };
        }

        int succeeded() {
            return (int) invoices.stream().filter(i -> i.code == 200).count();
        }

        int failed() {
            return (int) invoices.stream().filter(i -> i.code >= 400).count();
        }
    }

    private static final class Invoice {
        int ordinal;
        String ref;
        Session session;
        String fileName;
        String invoiceHash;
        boolean offline;
        OffsetDateTime acquisitionDate;
        int code;
        String description;
        List<String> details;
        Map<String, String> extensions;
        KsefServerDocuments.InvoiceData data;
        byte[] xml;
        String ksefNumber;
        OffsetDateTime numberedAt;
    }

    private static final class Export {
        final String ref;
        final OffsetDateTime completed = now();
        int code;
        String description;
        InvoicePackage pkg;
        final Map<Integer, byte[]> parts = new HashMap<>();

        Export(String ref) {
            this.ref = ref;
        }
    }

    private record Enrollment(String ref, OffsetDateTime requestDate, int code, String description, String serial) {
    }

    private static final class IssuedCertificate {
        String serial;
        String name;
        CertificateType type;
        byte[] der;
        String nip;
        boolean revoked;
    }

    /** Now in Polish time, to the millisecond. */
    private static OffsetDateTime now() {
        return OffsetDateTime.now(KsefServerDocuments.WARSAW).truncatedTo(ChronoUnit.MILLIS);
    }

    /** A reference number in the KSeF form: yyyyMMdd-XX-hex10-hex10-hex2. */
    private static String ref(String kind) {
        return LocalDate.now(KsefServerDocuments.WARSAW).format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + kind + "-"
                + KsefServerCrypto.hex(5) + "-" + KsefServerCrypto.hex(5) + "-" + KsefServerCrypto.hex(1);
    }

    /** The login behind a valid access token, or 401. */
    private AuthOperation access(Request r) throws ApiError {
        String token = r.bearer();
        Grant grant = token == null ? null : grants.get(token);
        if (grant == null || grant.refresh() || grant.auth().revoked || grant.validUntil().isBefore(now())) {
            throw new ApiError(401, 21301, "Brak autoryzacji: nieprawidłowy lub wygasły token dostępowy");
        }
        return grant.auth();
    }

    private Session ownSession(Request r, AuthOperation auth) throws ApiError {
        Session s = sessions.get(r.param(0));
        if (s == null || !s.nip.equals(auth.nip)) {
            throw new ApiError(404, 21404, "Nie znaleziono sesji " + r.param(0));
        }
        return s;
    }

    // ------------------------------------------------------------------ security and authentication

    private List<PublicKeyCertificate> publicKeyCertificates() throws Exception {
        return List.of(publicKey(crypto.tokenCertificate, PublicKeyCertificateUsage.KSEFTOKENENCRYPTION),
                publicKey(crypto.symmetricCertificate, PublicKeyCertificateUsage.SYMMETRICKEYENCRYPTION));
    }

    private static PublicKeyCertificate publicKey(X509Certificate cert, PublicKeyCertificateUsage usage) throws Exception {
        return new PublicKeyCertificate(Base64.getEncoder().encodeToString(cert.getEncoded()),
                cert.getNotBefore().toInstant().atOffset(ZoneOffset.UTC),
                cert.getNotAfter().toInstant().atOffset(ZoneOffset.UTC), List.of(usage));
    }

    private AuthenticationChallengeResponse challenge() {
        String challenge = ref("CR");
        Instant timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        challenges.put(challenge, timestamp);
        return new AuthenticationChallengeResponse(challenge, timestamp);
    }

    private Reply authKsefToken(Request r) throws Exception {
        AuthKsefTokenRequest request = body(r, AuthKsefTokenRequest.class);
        Instant timestamp = takeChallenge(request.getChallenge());
        if (request.getContextIdentifier() == null || request.getContextIdentifier().getValue() == null
                || request.getEncryptedToken() == null) {
            throw new ApiError(400, 21405, "Brak identyfikatora kontekstu lub zaszyfrowanego tokenu");
        }
        String nip = request.getContextIdentifier().getValue().trim();
        AuthOperation op = new AuthOperation(ref("AU"), nip);
        // The client encrypts "token|timestampMs" with the KsefTokenEncryption key.
        String plain = null;
        try {
            plain = new String(KsefServerCrypto.rsaDecrypt(crypto.tokenKeys.getPrivate(),
                    Base64.getDecoder().decode(request.getEncryptedToken())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            op.details = List.of("Nie udało się odszyfrować tokenu kluczem KsefTokenEncryption: " + e.getMessage());
        }
        int bar = plain == null ? -1 : plain.lastIndexOf('|');
        if (plain != null && bar < 0) {
            op.details = List.of("Zaszyfrowana treść nie ma postaci token|znacznikCzasu");
        }
        if (bar >= 0) {
            String token = plain.substring(0, bar);
            String ms = plain.substring(bar + 1);
            if (!ms.equals(String.valueOf(timestamp.toEpochMilli()))) {
                op.details = List.of("Znacznik czasu w tokenie nie odpowiada wyzwaniu");
            } else if (!token.equals(acceptedToken)) {
                op.details = List.of("Nieprawidłowy token KSeF");
            } else if (acceptedNip != null && !acceptedNip.equals(nip)) {
                op.details = List.of("Token nie uprawnia do kontekstu " + nip);
            }
        }
        if (op.details != null) {
            op.code = 450;
            op.description = "Uwierzytelnianie zakończone niepowodzeniem z powodu błędnego tokenu";
        }
        return started(op);
    }

    /** The time of a live challenge, which this use spends, or 400. */
    private Instant takeChallenge(String challenge) throws ApiError {
        Instant timestamp = challenge == null ? null : challenges.remove(challenge);
        if (timestamp == null || timestamp.plus(AUTH_TTL).isBefore(Instant.now())) {
            throw new ApiError(400, 21401, "Nieznane, wykorzystane lub wygasłe wyzwanie (challenge)");
        }
        return timestamp;
    }

    /** Keeps the login (a success unless a failure code was set) and answers with its reference and token. */
    private Reply started(AuthOperation op) throws IOException {
        if (op.code == 0) {
            op.code = 200;
            op.description = "Uwierzytelnianie zakończone sukcesem";
        }
        authOperations.put(op.ref, op);
        return json(202, new SignatureResponse(op.ref, new TokenInfo(op.authenticationToken, op.validUntil)));
    }

    /**
     * Certificate login: the signed AuthTokenRequest XML (XAdES, enveloped) must answer a live
     * challenge, carry a valid XML signature made with the key of the certificate in its KeyInfo,
     * and that certificate must name the context NIP in its subject. With verifyCertificateChain
     * the certificate must also be one this server issued (and not revoked); without it any
     * certificate is taken, as in the KSeF test environment.
     */
    private Reply authXades(Request r) throws Exception {
        org.w3c.dom.Document doc;
        try {
            doc = KsefServerDocuments.xml(r.body());
        } catch (Exception e) {
            throw new ApiError(400, 21405, "Nieprawidłowy dokument XML: " + e.getMessage());
        }
        takeChallenge(KsefServerDocuments.text(doc.getDocumentElement(), "Challenge"));
        String nip = KsefServerDocuments.text(doc.getDocumentElement(), "Nip");
        if (nip == null) {
            throw new ApiError(400, 21405, "Brak ContextIdentifier/Nip");
        }
        AuthOperation op = new AuthOperation(ref("AU"), nip);
        op.method = "QualifiedSeal";
        X509Certificate[] signer = new X509Certificate[1];
        String failure = null;
        try {
            org.w3c.dom.NodeList signatures = doc.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature");
            if (signatures.getLength() != 1) {
                throw new IllegalArgumentException("Dokument musi mieć dokładnie jeden podpis");
            }
            javax.xml.crypto.KeySelector fromKeyInfo = new javax.xml.crypto.KeySelector() {
                @Override
                public javax.xml.crypto.KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo info,
                        Purpose purpose, javax.xml.crypto.AlgorithmMethod method, javax.xml.crypto.XMLCryptoContext ctx)
                        throws javax.xml.crypto.KeySelectorException {
                    for (Object item : info == null ? List.of() : info.getContent()) {
                        if (item instanceof javax.xml.crypto.dsig.keyinfo.X509Data data) {
                            for (Object x : data.getContent()) {
                                if (x instanceof X509Certificate cert) {
                                    signer[0] = cert;
                                    return cert::getPublicKey;
                                }
                            }
                        }
                    }
                    throw new javax.xml.crypto.KeySelectorException("Brak certyfikatu w KeyInfo");
                }
            };
            javax.xml.crypto.dsig.dom.DOMValidateContext context =
                    new javax.xml.crypto.dsig.dom.DOMValidateContext(fromKeyInfo, signatures.item(0));
            markIds(doc.getDocumentElement(), context);
            javax.xml.crypto.dsig.XMLSignature signature = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM")
                    .unmarshalXMLSignature(context);
            if (!signature.validate(context)) {
                throw new IllegalArgumentException("Podpis XML jest nieprawidłowy");
            }
            signer[0].checkValidity();
            IssuedCertificate issued = certificates.get(signer[0].getSerialNumber().toString(16).toUpperCase());
            boolean ours = issued != null && java.util.Arrays.equals(issued.der, signer[0].getEncoded());
            if (ours && (issued.revoked || issued.type != CertificateType.AUTHENTICATION)) {
                throw new IllegalArgumentException("Certyfikat jest unieważniony albo nie służy do uwierzytelnienia");
            }
            if ("true".equals(r.query("verifyCertificateChain")) && !ours) {
                throw new IllegalArgumentException("Certyfikat nie pochodzi z KSeF");
            }
            op.method = ours ? "InternalCertificate" : "QualifiedSeal";
            if (!signer[0].getSubjectX500Principal().getName().contains(nip)) {
                op.code = 415;
                op.description = "Brak przypisanych uprawnień";
                op.details = List.of("Certyfikat nie wskazuje kontekstu " + nip);
            }
        } catch (Exception e) {
            failure = e.getMessage();
        }
        if (failure != null) {
            op.code = 460;
            op.description = "Uwierzytelnianie zakończone niepowodzeniem z powodu błędu certyfikatu";
            op.details = List.of(failure);
        }
        return started(op);
    }

    /** Registers every Id attribute, so references like #SignedProperties-... resolve. */
    private static void markIds(org.w3c.dom.Element element, javax.xml.crypto.dsig.dom.DOMValidateContext context) {
        if (element.hasAttributeNS(null, "Id")) {
            context.setIdAttributeNS(element, null, "Id");
        }
        for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element child) {
                markIds(child, context);
            }
        }
    }

    private AuthOperation byAuthenticationToken(Request r) throws ApiError {
        String token = r.bearer();
        AuthOperation op = token == null ? null : authOperations.values().stream()
                .filter(o -> o.authenticationToken.equals(token)).findFirst().orElse(null);
        if (op == null || op.validUntil.isBefore(now())) {
            throw new ApiError(401, 21301, "Brak autoryzacji: nieprawidłowy token uwierzytelniania");
        }
        return op;
    }

    private Reply authStatus(Request r) throws Exception {
        AuthOperation op = byAuthenticationToken(r);
        if (!op.ref.equals(r.param(0))) {
            throw new ApiError(404, 21404, "Nie znaleziono operacji uwierzytelnienia " + r.param(0));
        }
        return json(200, new AuthStatus(op.startDate, op.method,
                new StatusInfo(op.code, op.description, op.details, null)));
    }

    private Reply redeem(Request r) throws Exception {
        AuthOperation op = byAuthenticationToken(r);
        if (op.code != 200) {
            throw new ApiError(400, 21304, "Uwierzytelnianie nie zakończyło się sukcesem (status " + op.code + ")");
        }
        if (op.redeemed) {
            throw new ApiError(400, 21305, "Tokeny tego uwierzytelnienia zostały już pobrane");
        }
        op.redeemed = true;
        return json(200, new AuthOperationStatusResponse(grant(op, false), grant(op, true)));
    }

    private TokenInfo grant(AuthOperation op, boolean refresh) {
        String token = KsefServerCrypto.token();
        OffsetDateTime validUntil = now().plus(refresh ? REFRESH_TTL : ACCESS_TTL);
        grants.put(token, new Grant(op, refresh, validUntil));
        return new TokenInfo(token, validUntil);
    }

    private Reply refresh(Request r) throws Exception {
        String token = r.bearer();
        Grant grant = token == null ? null : grants.get(token);
        if (grant == null || !grant.refresh() || grant.auth().revoked || grant.validUntil().isBefore(now())) {
            throw new ApiError(401, 21301, "Brak autoryzacji: nieprawidłowy lub wygasły refresh token");
        }
        return json(200, new AuthenticationTokenRefreshResponse(grant(grant.auth(), false)));
    }

    private Reply revokeCurrent(Request r) throws Exception {
        access(r).revoked = true;
        return empty(204);
    }

    // ------------------------------------------------------------------ sessions

    private Reply openSession(Request r, String type) throws Exception {
        AuthOperation auth = access(r);
        EncryptionInfo encryption;
        OpenBatchSessionRequest batch = null;
        if ("Online".equals(type)) {
            encryption = body(r, OpenOnlineSessionRequest.class).getEncryption();
        } else {
            batch = body(r, OpenBatchSessionRequest.class);
            encryption = batch.getEncryption();
            if (batch.getBatchFile() == null || batch.getBatchFile().getFileParts() == null
                    || batch.getBatchFile().getFileParts().isEmpty()) {
                throw new ApiError(400, 21405, "Brak opisu paczki (batchFile.fileParts)");
            }
        }
        if (encryption == null || encryption.getEncryptedSymmetricKey() == null || encryption.getInitializationVector() == null) {
            throw new ApiError(400, 21405, "Brak danych szyfrowania (encryption)");
        }
        byte[] key;
        byte[] iv;
        try {
            key = KsefServerCrypto.rsaDecrypt(crypto.symmetricKeys.getPrivate(),
                    Base64.getDecoder().decode(encryption.getEncryptedSymmetricKey()));
            iv = Base64.getDecoder().decode(encryption.getInitializationVector());
        } catch (Exception e) {
            throw new ApiError(400, 21415, "Błąd odszyfrowania dostarczonego klucza: " + e.getMessage());
        }
        if (key.length != 32 || iv.length != 16) {
            throw new ApiError(400, 21415, "Klucz AES musi mieć 256 bitów, a wektor 128 bitów");
        }
        String upoVersion = r.header("X-KSeF-Feature");
        Session session = new Session(ref("Online".equals(type) ? "SO" : "SB"), type, auth.nip, key, iv,
                upoVersion == null ? "upo-v4-2" : upoVersion);
        session.authHash = KsefServerCrypto.sha256(auth.ref.getBytes(StandardCharsets.UTF_8));
        sessions.put(session.ref, session);
        if (batch == null) {
            return json(201, new OpenOnlineSessionResponse(session.ref, session.validUntil));
        }
        session.batchFile = batch.getBatchFile();
        session.offline = batch.isOfflineMode();
        List<PartUploadRequest> uploads = new ArrayList<>();
        for (BatchFilePartInfo part : batch.getBatchFile().getFileParts()) {
            uploads.add(new PartUploadRequest(part.getOrdinalNumber(), "PUT",
                    baseUri() + "/storage/batch/" + session.ref + "/" + part.getOrdinalNumber(),
                    Map.of("x-ms-blob-type", "BlockBlob")));
        }
        return json(201, new OpenBatchSessionResponse(session.ref, uploads));
    }

    private Reply uploadPart(Request r) throws Exception {
        Session session = sessions.get(r.param(0));
        int ordinal = Integer.parseInt(r.param(1));
        if (session == null || session.batchFile == null || session.closed
                || session.batchFile.getFileParts().stream().noneMatch(p -> p.getOrdinalNumber() == ordinal)) {
            throw new ApiError(404, 404, "Nie ma takiej części do wysłania");
        }
        session.parts.put(ordinal, r.body());
        return empty(201);
    }

    private Reply sendInvoice(Request r) throws Exception {
        AuthOperation auth = access(r);
        Session session = ownSession(r, auth);
        if (!"Online".equals(session.type) || session.closed) {
            throw new ApiError(400, 21180, "Sesja " + session.ref + " nie jest otwartą sesją interaktywną");
        }
        SendInvoiceOnlineSessionRequest request = body(r, SendInvoiceOnlineSessionRequest.class);
        if (request.getEncryptedInvoiceContent() == null) {
            throw new ApiError(400, 21405, "Brak zaszyfrowanej treści faktury");
        }
        byte[] encrypted = Base64.getDecoder().decode(request.getEncryptedInvoiceContent());
        // In this stub the invoice is decrypted, checked and given its KSeF number inside this
        // request, so its status is already final when the 202 answer goes out. KSeF processes
        // sent invoices asynchronously, and their status can first show an in-progress code before
        // the final one.
        Invoice invoice = receive(session, encrypted, request.getEncryptedInvoiceHash(), request.getEncryptedInvoiceSize(),
                request.getInvoiceHash(), request.getInvoiceSize(), request.isOfflineMode(), null);
        return json(202, new SendInvoiceResponse(invoice.ref));
    }

    /** Decrypts, checks and numbers one invoice of an online session; a failure is kept as its status. */
    private Invoice receive(Session session, byte[] encrypted, String encryptedHash, long encryptedSize,
                            String invoiceHash, long invoiceSize, boolean offline, String fileName) {
        byte[] xml = null;
        String failure = null;
        int code = 0;
        if (encryptedHash != null && !encryptedHash.equals(KsefServerCrypto.sha256(encrypted))
                || encryptedSize != encrypted.length) {
            code = 430;
            failure = "Skrót lub rozmiar zaszyfrowanej faktury nie zgadza się z przesłaną treścią";
        } else {
            try {
                xml = KsefServerCrypto.aes(Cipher.DECRYPT_MODE, session.key, session.iv, encrypted);
            } catch (Exception e) {
                code = 435;
                failure = "Błąd odszyfrowania pliku: " + e.getMessage();
            }
        }
        if (xml != null && (invoiceHash != null && !invoiceHash.equals(KsefServerCrypto.sha256(xml))
                || invoiceSize != xml.length)) {
            code = 430;
            failure = "Skrót lub rozmiar faktury nie zgadza się z odszyfrowaną treścią";
        }
        if (failure != null) {
            return reject(session, xml, code, "Błąd weryfikacji pliku faktury", List.of(failure), fileName, offline);
        }
        return check(session, xml, fileName, offline);
    }

    private Invoice check(Session session, byte[] xml, String fileName, boolean offline) {
        KsefServerDocuments.InvoiceData data;
        try {
            data = KsefServerDocuments.parse(xml);
        } catch (IllegalArgumentException e) {
            return reject(session, xml, 450, "Błąd weryfikacji semantyki dokumentu faktury", List.of(e.getMessage()),
                    fileName, offline);
        }
        if (!data.sellerNip().equals(session.nip)) {
            return reject(session, xml, 410, "Nieprawidłowy zakres uprawnień",
                    List.of("NIP sprzedawcy " + data.sellerNip() + " nie jest kontekstem sesji " + session.nip),
                    fileName, offline);
        }
        synchronized (accepted) {
            Invoice original = accepted.stream()
                    .filter(i -> i.data.sellerNip().equals(data.sellerNip())
                            && i.data.invoiceNumber().equals(data.invoiceNumber())
                            && Objects.equals(i.data.invoiceType(), data.invoiceType()))
                    .findFirst().orElse(null);
            if (original != null) {
                Invoice duplicate = reject(session, xml, 440, "Duplikat faktury",
                        List.of("Faktura " + data.invoiceNumber() + " została już przyjęta jako " + original.ksefNumber),
                        fileName, offline);
                duplicate.data = data;
                duplicate.extensions = Map.of("originalSessionReferenceNumber", original.session.ref,
                        "originalKsefNumber", original.ksefNumber);
                return duplicate;
            }
            return accept(session, xml, data, fileName, offline);
        }
    }

    private Invoice accept(Session session, byte[] xml, KsefServerDocuments.InvoiceData data, String fileName,
                           boolean offline) {
        Invoice invoice = newInvoice(session, xml, fileName, offline);
        invoice.data = data;
        invoice.code = 200;
        invoice.description = "Sukces";
        invoice.numberedAt = now();
        invoice.ksefNumber = KsefServerDocuments.ksefNumber(data.sellerNip(),
                invoice.numberedAt.atZoneSameInstant(KsefServerDocuments.WARSAW).toLocalDate());
        accepted.add(invoice);
        return invoice;
    }

    private Invoice reject(Session session, byte[] xml, int code, String description, List<String> details,
                           String fileName, boolean offline) {
        Invoice invoice = newInvoice(session, xml, fileName, offline);
        invoice.code = code;
        invoice.description = description;
        invoice.details = details;
        return invoice;
    }

    private Invoice newInvoice(Session session, byte[] xml, String fileName, boolean offline) {
        Invoice invoice = new Invoice();
        invoice.ref = ref("EE");
        invoice.session = session;
        invoice.xml = xml;
        invoice.invoiceHash = xml == null ? null : KsefServerCrypto.sha256(xml);
        invoice.fileName = fileName;
        invoice.offline = offline;
        invoice.acquisitionDate = now();
        synchronized (session.invoices) {
            invoice.ordinal = session.invoices.size() + 1;
            session.invoices.add(invoice);
        }
        session.updated = invoice.acquisitionDate;
        return invoice;
    }

    private Reply closeSession(Request r, String type) throws Exception {
        AuthOperation auth = access(r);
        Session session = ownSession(r, auth);
        if (!type.equals(session.type) || session.closed) {
            throw new ApiError(400, 21180, "Sesja " + session.ref + " jest już zamknięta albo innego rodzaju");
        }
        session.closed = true;
        if ("Batch".equals(type)) {
            // In this stub the batch package is joined, decrypted and checked synchronously inside
            // the close request, and the session never shows a processing status. KSeF processes a
            // closed batch session asynchronously, so its status passes through in-progress codes
            // first.
            processBatch(session);
        }
        if (session.code == 100) {
            session.code = session.succeeded() > 0 ? 200 : 445;
        }
        if (session.code == 200) {
            session.upoRef = ref("UP");
        }
        session.updated = now();
        return empty(204);
    }

    /** Joins the decrypted parts, checks the package against what the session was opened with and takes its invoices. */
    private void processBatch(Session session) {
        BatchFileInfo file = session.batchFile;
        List<BatchFilePartInfo> declared = new ArrayList<>(file.getFileParts());
        declared.sort(Comparator.comparingInt(BatchFilePartInfo::getOrdinalNumber));
        List<byte[]> plainParts = new ArrayList<>();
        for (BatchFilePartInfo part : declared) {
            byte[] encrypted = session.parts.get(part.getOrdinalNumber());
            if (encrypted == null || encrypted.length != part.getFileSize()
                    || part.getFileHash() != null && !part.getFileHash().equals(KsefServerCrypto.sha256(encrypted))) {
                session.code = 405;
                return;
            }
            try {
                plainParts.add(KsefServerCrypto.aes(Cipher.DECRYPT_MODE, session.key, session.iv, encrypted));
            } catch (Exception e) {
                session.code = 435;
                return;
            }
        }
        byte[] zip = KsefServerCrypto.concat(plainParts);
        if (zip.length != file.getFileSize() || file.getFileHash() != null
                && !file.getFileHash().equals(KsefServerCrypto.sha256(zip))) {
            session.code = 405;
            return;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), in.readAllBytes());
                }
            }
        } catch (IOException e) {
            session.code = 430;
            return;
        }
        if (entries.isEmpty()) {
            session.code = 430;
            return;
        }
        entries.forEach((name, xml) -> check(session, xml, name, session.offline));
    }

    private Reply sessionStatus(Request r) throws Exception {
        Session s = ownSession(r, access(r));
        UpoResponse upo = s.upoRef == null ? null : new UpoResponse(List.of(new UpoPageResponse(s.upoRef,
                baseUri() + "/storage/upo/" + s.ref + "/" + s.upoRef, s.updated.plus(UPO_LINK_TTL))));
        return json(200, new SessionStatusResponse(new StatusInfo(s.code, s.description(), null, null), s.created,
                s.updated, s.validUntil, upo, s.invoices.size(), s.succeeded(), s.failed()));
    }

    private Reply listSessions(Request r) throws Exception {
        AuthOperation auth = access(r);
        String type = r.query("sessionType");
        String refFilter = r.query("referenceNumber");
        OffsetDateTime createdFrom = date(r.query("dateCreatedFrom"));
        OffsetDateTime createdTo = date(r.query("dateCreatedTo"));
        OffsetDateTime closedFrom = date(r.query("dateClosedFrom"));
        OffsetDateTime closedTo = date(r.query("dateClosedTo"));
        List<String> statuses = r.query().getOrDefault("statuses", List.of());
        List<Session> found = sessions.values().stream()
                .filter(s -> s.nip.equals(auth.nip))
                .filter(s -> type == null || type.equals(s.type))
                .filter(s -> refFilter == null || s.ref.contains(refFilter))
                .filter(s -> createdFrom == null || !s.created.isBefore(createdFrom))
                .filter(s -> createdTo == null || !s.created.isAfter(createdTo))
                .filter(s -> closedFrom == null || s.closed && !s.updated.isBefore(closedFrom))
                .filter(s -> closedTo == null || s.closed && !s.updated.isAfter(closedTo))
                .filter(s -> statuses.isEmpty() || statuses.contains(commonStatus(s)))
                .sorted(Comparator.comparing((Session s) -> s.created).reversed())
                .toList();
        Page<Session> page = page(found, r);
        List<SessionsQueryResponseItem> items = new ArrayList<>();
        for (Session s : page.items()) {
            items.add(new SessionsQueryResponseItem(s.ref, new StatusInfo(s.code, s.description(), null, null),
                    s.created, s.updated, s.validUntil, s.invoices.size(), s.succeeded(), s.failed()));
        }
        return json(200, new SessionsQueryResponse(page.continuation(), items));
    }

    private static String commonStatus(Session s) {
        return s.code == 100 || s.code == 170 ? "InProgress" : s.code == 200 ? "Succeeded" : "Failed";
    }

    private static OffsetDateTime date(String value) throws ApiError {
        try {
            return value == null || value.isBlank() ? null : OffsetDateTime.parse(value);
        } catch (Exception e) {
            throw new ApiError(400, 21405, "Nieprawidłowa data: " + value);
        }
    }

    private record Page<T>(List<T> items, String continuation) {
    }

    /** A page of the list: the continuation token is the offset of the next page. */
    private static <T> Page<T> page(List<T> all, Request r) throws ApiError {
        int size = 10;
        int from = 0;
        try {
            if (r.query("pageSize") != null) {
                size = Math.max(1, Math.min(1000, Integer.parseInt(r.query("pageSize"))));
            }
            String token = r.header("x-continuation-token");
            if (token != null && !token.isBlank()) {
                from = Integer.parseInt(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new ApiError(400, 21405, "Nieprawidłowy pageSize lub token kontynuacji");
        }
        int to = Math.min(all.size(), from + size);
        String next = to < all.size()
                ? Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(to).getBytes(StandardCharsets.UTF_8))
                : null;
        return new Page<>(from >= all.size() ? List.of() : all.subList(from, to), next);
    }

    private Reply sessionInvoices(Request r, boolean failedOnly) throws Exception {
        Session s = ownSession(r, access(r));
        List<Invoice> list = s.invoices.stream().filter(i -> !failedOnly || i.code >= 400).toList();
        Page<Invoice> page = page(list, r);
        return json(200, new SessionInvoicesResponse(page.continuation(),
                page.items().stream().map(this::status).collect(Collectors.toList())));
    }

    private SessionInvoiceStatusResponse status(Invoice i) {
        OffsetDateTime stored = i.code == 200 ? i.numberedAt : null;
        return new SessionInvoiceStatusResponse(i.ordinal,
                i.data == null ? null : i.data.invoiceNumber(), i.ksefNumber, i.ref, i.invoiceHash, i.fileName,
                i.acquisitionDate, stored, stored,
                i.code == 200 ? baseUri() + "/storage/upo/" + i.session.ref + "/" + i.ref : null,
                stored == null ? null : stored.plus(UPO_LINK_TTL),
                i.offline ? InvoicingMode.OFFLINE : InvoicingMode.ONLINE,
                new StatusInfo(i.code, i.description, i.details, i.extensions));
    }

    private Invoice ownInvoice(Session s, String invoiceRef) throws ApiError {
        return s.invoices.stream().filter(i -> i.ref.equals(invoiceRef)).findFirst()
                .orElseThrow(() -> new ApiError(404, 21404, "Nie znaleziono faktury " + invoiceRef + " w sesji " + s.ref));
    }

    private Reply invoiceStatus(Request r) throws Exception {
        return json(200, status(ownInvoice(ownSession(r, access(r)), r.param(1))));
    }

    private Reply invoiceUpoByRef(Request r) throws Exception {
        Session s = ownSession(r, access(r));
        return invoiceUpo(s, ownInvoice(s, r.param(1)));
    }

    private Reply invoiceUpoByKsef(Request r) throws Exception {
        Session s = ownSession(r, access(r));
        Invoice invoice = s.invoices.stream().filter(i -> r.param(1).equals(i.ksefNumber)).findFirst()
                .orElseThrow(() -> new ApiError(404, 21404, "Nie znaleziono faktury " + r.param(1) + " w sesji " + s.ref));
        return invoiceUpo(s, invoice);
    }

    private Reply invoiceUpo(Session s, Invoice invoice) throws ApiError {
        if (invoice.code != 200) {
            throw new ApiError(404, 21404, "Faktura " + invoice.ref + " nie została przyjęta, nie ma UPO");
        }
        return xml(KsefServerDocuments.upo(s.upoVersion, s.ref, s.nip, s.authHash, invoice.data.formCode(),
                List.of(upoDocument(invoice))), Map.of());
    }

    private static KsefServerDocuments.UpoDocument upoDocument(Invoice i) {
        return new KsefServerDocuments.UpoDocument(i.data.sellerNip(), i.ksefNumber, i.data.invoiceNumber(),
                i.data.issueDate(), i.acquisitionDate, i.numberedAt, i.invoiceHash);
    }

    private Reply sessionUpo(Request r) throws Exception {
        Session s = ownSession(r, access(r));
        if (s.upoRef == null || !s.upoRef.equals(r.param(1))) {
            throw new ApiError(404, 21404, "Nie ma UPO " + r.param(1) + " sesji " + s.ref);
        }
        return sessionUpo(s);
    }

    private static Reply sessionUpo(Session s) {
        List<KsefServerDocuments.UpoDocument> documents = s.invoices.stream().filter(i -> i.code == 200)
                .map(KsefServerStub::upoDocument).toList();
        return xml(KsefServerDocuments.upo(s.upoVersion, s.ref, s.nip, s.authHash, null, documents), Map.of());
    }

    /** A UPO (of a session or of one invoice) at the storage address given in a status, until it expires. */
    private Reply storedUpo(Request r) throws Exception {
        Session s = sessions.get(r.param(0));
        if (s != null && r.param(1).equals(s.upoRef) && s.updated.plus(UPO_LINK_TTL).isAfter(now())) {
            return sessionUpo(s);
        }
        Invoice invoice = s == null ? null
                : s.invoices.stream().filter(i -> i.ref.equals(r.param(1)) && i.code == 200).findFirst().orElse(null);
        if (invoice == null || invoice.numberedAt.plus(UPO_LINK_TTL).isBefore(now())) {
            throw new ApiError(404, 404, "Nie ma takiego UPO albo adres wygasł");
        }
        return invoiceUpo(s, invoice);
    }

    // ------------------------------------------------------------------ invoices

    /** Whether the logged-in context may see this invoice: as seller, as buyer. */
    private static boolean visible(Invoice i, String nip) {
        return nip.equals(i.data.sellerNip()) || nip.equals(i.data.buyerIdentifier());
    }

    private Reply downloadInvoice(Request r) throws Exception {
        AuthOperation auth = access(r);
        Invoice invoice = accepted.stream().filter(i -> i.ksefNumber.equals(r.param(0)) && visible(i, auth.nip))
                .findFirst()
                .orElseThrow(() -> new ApiError(404, 21164, "Faktura o numerze KSeF " + r.param(0) + " nie istnieje"));
        return xml(invoice.xml, Map.of("x-ms-meta-hash", invoice.invoiceHash));
    }

    private List<Invoice> matching(String nip, InvoiceQuerySubjectType subject, InvoiceQueryDateRange range,
                                   InvoiceQueryFilters filters) throws ApiError {
        if (subject == null) {
            throw new ApiError(400, 21405, "Brak subjectType");
        }
        return accepted.stream()
                .filter(i -> switch (subject) {
                    case SUBJECT1 -> nip.equals(i.data.sellerNip());
                    case SUBJECT2 -> nip.equals(i.data.buyerIdentifier());
                    // This stub gives an empty result for any subject type other than seller
                    // (SUBJECT1) and buyer (SUBJECT2), unlike KSeF, which also answers queries as
                    // third subject and as authorized subject.
                    default -> false;
                })
                .filter(i -> inRange(i, range))
                .filter(i -> filters == null || filters.getKsefNumber() == null || filters.getKsefNumber().equals(i.ksefNumber))
                .filter(i -> filters == null || filters.getInvoiceNumber() == null
                        || filters.getInvoiceNumber().equals(i.data.invoiceNumber()))
                .filter(i -> filters == null || filters.getSellerNip() == null || filters.getSellerNip().equals(i.data.sellerNip()))
                .toList();
    }

    private static boolean inRange(Invoice i, InvoiceQueryDateRange range) {
        if (range == null) {
            return true;
        }
        OffsetDateTime at = switch (range.getDateType() == null ? pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateType.ISSUE
                : range.getDateType()) {
            case ISSUE -> i.data.issueDate().atStartOfDay(KsefServerDocuments.WARSAW).toOffsetDateTime();
            case INVOICING, PERMANENTSTORAGE -> i.numberedAt;
        };
        return (range.getFrom() == null || !at.isBefore(range.getFrom())) && (range.getTo() == null || !at.isAfter(range.getTo()));
    }

    private static OffsetDateTime sortKey(Invoice i, InvoiceQueryDateRange range) {
        return range != null && range.getDateType() == pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateType.ISSUE
                ? i.data.issueDate().atStartOfDay(KsefServerDocuments.WARSAW).toOffsetDateTime() : i.numberedAt;
    }

    private static InvoiceMetadata metadata(Invoice i) {
        KsefServerDocuments.InvoiceData d = i.data;
        return new InvoiceMetadata(i.ksefNumber, d.invoiceNumber(), d.issueDate(), i.numberedAt, i.acquisitionDate,
                i.numberedAt, d.sellerNip(), d.sellerName(), d.buyerIdentifier(), d.buyerName(), d.netAmount(),
                d.grossAmount(), d.vatAmount(), d.currency(), i.offline ? InvoicingMode.OFFLINE : InvoicingMode.ONLINE,
                d.invoiceType(), i.invoiceHash);
    }

    private Reply queryMetadata(Request r) throws Exception {
        AuthOperation auth = access(r);
        InvoiceQueryFilters filters = body(r, InvoiceQueryFilters.class);
        List<Invoice> found = new ArrayList<>(matching(auth.nip, filters.getSubjectType(), filters.getDateRange(), filters));
        Comparator<Invoice> order = Comparator.comparing(i -> sortKey(i, filters.getDateRange()));
        found.sort("Desc".equals(r.query("sortOrder")) ? order.reversed() : order);
        int offset;
        int size;
        try {
            offset = r.query("pageOffset") == null ? 0 : Integer.parseInt(r.query("pageOffset"));
            size = r.query("pageSize") == null ? 10 : Math.max(10, Math.min(250, Integer.parseInt(r.query("pageSize"))));
        } catch (NumberFormatException e) {
            throw new ApiError(400, 21405, "Nieprawidłowy pageOffset lub pageSize");
        }
        // pageOffset counts pages, as in KSeF.
        int from = Math.min(found.size(), offset * size);
        int to = Math.min(found.size(), from + size);
        return json(200, new QueryInvoiceMetadataResponse(to < found.size(), false, now(),
                found.subList(from, to).stream().map(KsefServerStub::metadata).toList()));
    }

    private Reply startExport(Request r) throws Exception {
        AuthOperation auth = access(r);
        InvoiceExportRequest request = body(r, InvoiceExportRequest.class);
        // In this stub the export is built, encrypted and marked finished inside this request, and
        // the ZIP is always one part, whatever its size. KSeF prepares exports asynchronously, so
        // a status may first report the export as in progress, and a large package can be split
        // into several parts.
        Export export = new Export(ref("EX"));
        exports.put(export.ref, export);
        byte[] key;
        byte[] iv;
        try {
            key = KsefServerCrypto.rsaDecrypt(crypto.symmetricKeys.getPrivate(),
                    Base64.getDecoder().decode(request.getEncryption().getEncryptedSymmetricKey()));
            iv = Base64.getDecoder().decode(request.getEncryption().getInitializationVector());
        } catch (Exception e) {
            export.code = 415;
            export.description = "Błąd odszyfrowania dostarczonego klucza";
            return json(201, new InitAsyncInvoicesQueryResponse(export.ref));
        }
        if (request.getFilters() == null) {
            throw new ApiError(400, 21405, "Brak filtrów eksportu");
        }
        List<Invoice> found = new ArrayList<>(matching(auth.nip, request.getFilters().getSubjectType(),
                request.getFilters().getDateRange(), null));
        found.sort(Comparator.comparing(i -> i.numberedAt));
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes, StandardCharsets.UTF_8)) {
            for (Invoice i : found) {
                zip.putNextEntry(new ZipEntry(i.ksefNumber + ".xml"));
                zip.write(i.xml);
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("_metadata.json"));
            zip.write(mapper.writeValueAsBytes(Map.of("invoices", found.stream().map(KsefServerStub::metadata).toList())));
            zip.closeEntry();
        }
        byte[] plain = zipBytes.toByteArray();
        byte[] encrypted = KsefServerCrypto.aes(Cipher.ENCRYPT_MODE, key, iv, plain);
        export.parts.put(1, encrypted);
        OffsetDateTime expires = now().plusHours(1);
        InvoicePackagePart part = new InvoicePackagePart(1, export.ref + "-001.zip.aes", "GET",
                baseUri() + "/storage/exports/" + export.ref + "/1", plain.length, KsefServerCrypto.sha256(plain),
                encrypted.length, KsefServerCrypto.sha256(encrypted), expires);
        OffsetDateTime last = found.isEmpty() ? null : found.get(found.size() - 1).numberedAt;
        OffsetDateTime lastIssue = found.stream().map(i -> i.data.issueDate().atStartOfDay(KsefServerDocuments.WARSAW)
                .toOffsetDateTime()).max(Comparator.naturalOrder()).orElse(null);
        export.pkg = new InvoicePackage(found.size(), plain.length, CompressionType.Zip, List.of(part), false,
                lastIssue, last, last);
        export.code = 200;
        export.description = "Eksport faktur zakończony sukcesem";
        return json(201, new InitAsyncInvoicesQueryResponse(export.ref));
    }

    private Reply exportStatus(Request r) throws Exception {
        access(r);
        Export export = exports.get(r.param(0));
        if (export == null) {
            throw new ApiError(404, 21404, "Nie znaleziono eksportu " + r.param(0));
        }
        return json(200, new InvoiceExportStatus(new StatusInfo(export.code, export.description, null, null),
                export.code == 200 ? export.completed : null, export.pkg));
    }

    private Reply downloadPart(Request r) throws Exception {
        Export export = exports.get(r.param(0));
        byte[] part = export == null ? null : export.parts.get(Integer.parseInt(r.param(1)));
        if (part == null) {
            throw new ApiError(404, 404, "Nie ma takiej części paczki");
        }
        return new Reply(200, "application/octet-stream", part, Map.of());
    }

    // ------------------------------------------------------------------ certificates

    private Reply enrollmentData(Request r) throws Exception {
        AuthOperation auth = access(r);
        return json(200, new CertificateEnrollmentsInfoResponse("Podmiot " + auth.nip, null, null, null,
                null, "Podmiot " + auth.nip, "VATPL-" + auth.nip, "PL", null));
    }

    private Reply enroll(Request r) throws Exception {
        AuthOperation auth = access(r);
        SendCertificateEnrollmentRequest request = body(r, SendCertificateEnrollmentRequest.class);
        String ref = ref("CE");
        OffsetDateTime now = now();
        if (request.getCsr() == null || request.getCertificateType() == null) {
            throw new ApiError(400, 21405, "Brak CSR lub rodzaju certyfikatu");
        }
        // In this stub the certificate is issued inside this request, so the enrollment status is
        // final when the 202 answer goes out. KSeF handles enrollment asynchronously, and its
        // status can be in progress at first.
        try {
            BigInteger serial = new BigInteger(KsefServerCrypto.hex(8), 16);
            X509Certificate cert = crypto.issue(Base64.getDecoder().decode(request.getCsr()),
                    request.getCertificateType(), request.getValidFrom(), serial);
            IssuedCertificate issued = new IssuedCertificate();
            issued.serial = serial.toString(16).toUpperCase();
            issued.name = request.getCertificateName();
            issued.type = request.getCertificateType();
            issued.der = cert.getEncoded();
            issued.nip = auth.nip;
            certificates.put(issued.serial, issued);
            enrollments.put(ref, new Enrollment(ref, now, 200, "Żądanie wydania certyfikatu zakończone sukcesem",
                    issued.serial));
        } catch (Exception e) {
            enrollments.put(ref, new Enrollment(ref, now, 400,
                    "Żądanie wydania certyfikatu odrzucone: " + e.getMessage(), null));
        }
        return json(202, new CertificateEnrollmentResponse(ref, now));
    }

    private Reply enrollmentStatus(Request r) throws Exception {
        access(r);
        Enrollment e = enrollments.get(r.param(0));
        if (e == null) {
            throw new ApiError(404, 21404, "Nie znaleziono wniosku " + r.param(0));
        }
        return json(200, new CertificateEnrollmentStatusResponse(e.requestDate(),
                new StatusInfo(e.code(), e.description(), null, null), e.serial()));
    }

    private Reply listCertificates(Request r) throws Exception {
        AuthOperation auth = access(r);
        CertificateListRequest request = r.body().length == 0 ? new CertificateListRequest()
                : body(r, CertificateListRequest.class);
        List<String> serials = request.getCertificateSerialNumbers();
        List<RetrieveCertificatesListItem> items = new TreeMap<>(certificates).values().stream()
                .filter(c -> c.nip.equals(auth.nip) && !c.revoked)
                .filter(c -> serials == null || serials.isEmpty() || serials.contains(c.serial))
                .map(c -> new RetrieveCertificatesListItem(c.der, c.name, c.serial, c.type))
                .toList();
        return json(200, new CertificateListResponse(items));
    }

    private Reply revokeCertificate(Request r) throws Exception {
        AuthOperation auth = access(r);
        IssuedCertificate cert = certificates.get(r.param(0));
        if (cert == null || !cert.nip.equals(auth.nip) || cert.revoked) {
            throw new ApiError(404, 21404, "Nie znaleziono aktywnego certyfikatu " + r.param(0));
        }
        if (r.body().length > 0) {
            body(r, CertificateRevokeRequest.class);
        }
        cert.revoked = true;
        return empty(204);
    }
}
