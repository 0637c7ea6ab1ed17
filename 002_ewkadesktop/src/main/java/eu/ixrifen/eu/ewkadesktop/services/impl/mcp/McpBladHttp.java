package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jetty.http.HttpStatus;

/**
 * Koperta JSON-RPC błędu dla odrzuconego żądania MCP, w postaci
 * {@code {"jsonrpc":"2.0","id":null,"error":{...}}}, zamiast ogólnej strony
 * błędu Jetty.
 */
final class McpBladHttp {

    /**
     * Standard JSON-RPC 2.0 error codes; clients key on these numbers, so they must stay in the
     * reserved -32xxx range.
     */
    static final int PARSE_ERROR = -32700;
    static final int INVALID_REQUEST = -32600;
    static final int INTERNAL_ERROR = -32603;

    static final String PARSE_ERROR_TEKST = "Parse error";
    static final String INVALID_REQUEST_TEKST = "Invalid Request";
    static final String INTERNAL_ERROR_TEKST = "Internal error";

    /**
     * Wiadomość SDK dla żądania o niepoprawnym formacie; porównywana z całym
     * tekstem komunikatu, nie jako podciąg.
     */
    static final String SDK_ZLA_WIADOMOSC = "Invalid message format";

    /**
     * Known SDK messages passed through verbatim; the match is exact, so any change in SDK wording
     * silently falls back to the generic text.
     */
    private static final Set<String> TEKSTY_SDK = Set.of(
            "Unsupported Media Type: Content-Type must be application/json",
            "Both application/json and text/event-stream required in Accept header",
            "The server accepts either requests or notifications");

    /**
     * Validator messages allowed to reach the client; any other pre-router message is replaced, so
     * internal details are not echoed.
     */
    private static final Set<String> TEKSTY_WALIDATORA = Set.of(
            "Brak albo niepoprawny token dostępu",
            "Invalid Origin header",
            "Invalid Host header");

    private static final ObjectMapper JSON = new ObjectMapper();

    private McpBladHttp() {
    }

    /** Rozwiązana postać błędu: kod JSON-RPC i wiadomość. */
    record Blad(int kod, String komunikat) {
    }

    /** Koperta JSON-RPC błędu z pustym {@code id}. */
    static String koperta(Blad blad) {
        ObjectNode koperta = JSON.createObjectNode();
        koperta.put("jsonrpc", "2.0");
        // The id is always null because the rejected request's id is never read here.
        koperta.putNull("id");
        koperta.putObject("error")
                .put("code", blad.kod())
                .put("message", blad.komunikat());
        try {
            return JSON.writeValueAsString(koperta);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Nie udało się zapisać koperty błędu", e);
        }
    }

    /**
     * Błąd zgłoszony przed routerem. Status 5xx daje neutralny błąd wewnętrzny;
     * znane komunikaty walidatora trafiają do klienta bez zmian, pozostałe
     * zastępuje opis statusu HTTP.
     */
    static Blad zeStatusu(int status, String komunikat) {
        // Every 5xx collapses to one neutral internal error, so server-side messages never leak.
        if (status >= 500) {
            return new Blad(INTERNAL_ERROR, INTERNAL_ERROR_TEKST);
        }
        String tekst = komunikat != null && TEKSTY_WALIDATORA.contains(komunikat)
                ? komunikat
                : HttpStatus.getMessage(status);
        return new Blad(INVALID_REQUEST, tekst);
    }

    /**
     * Błąd zgłoszony wewnątrz transportu SDK. Status 5xx daje neutralny błąd
     * wewnętrzny. Dla {@link #SDK_ZLA_WIADOMOSC} treść żądania rozstrzyga:
     * poprawny JSON to {@link #INVALID_REQUEST}, niepoprawny to
     * {@link #PARSE_ERROR}. Znane komunikaty SDK trafiają do klienta bez zmian,
     * pozostałe zastępuje ogólny {@link #INVALID_REQUEST_TEKST}.
     */
    static Blad zSdk(int status, String trescSdk, byte[] trescZadania) {
        if (status >= 500) {
            return new Blad(INTERNAL_ERROR, INTERNAL_ERROR_TEKST);
        }
        String komunikat = komunikatSdk(trescSdk);
        // The SDK uses one message for both malformed JSON and a bad JSON-RPC shape, so the
        // request body is re-parsed to tell them apart.
        if (SDK_ZLA_WIADOMOSC.equals(komunikat)) {
            return poprawnyJson(trescZadania)
                    ? new Blad(INVALID_REQUEST, INVALID_REQUEST_TEKST)
                    : new Blad(PARSE_ERROR, PARSE_ERROR_TEKST);
        }
        // The null check is needed because Set.of collections throw on contains(null).
        if (komunikat != null && TEKSTY_SDK.contains(komunikat)) {
            return new Blad(INVALID_REQUEST, komunikat);
        }
        return new Blad(INVALID_REQUEST, INVALID_REQUEST_TEKST);
    }

    /**
     * Komunikat z odpowiedzi SDK o błędzie ({@code jsonRpcError.message}) albo
     * {@code null}, gdy go nie ma lub odpowiedź nie jest JSON-em.
     */
    private static String komunikatSdk(String trescSdk) {
        try {
            // path() never returns null, so a missing jsonRpcError or message yields a non-textual
            // node instead of throwing.
            JsonNode wezel = JSON.readTree(trescSdk).path("jsonRpcError").path("message");
            return wezel.isTextual() ? wezel.asText() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Czy treść to syntaktycznie poprawny, pojedynczy dokument JSON. Wystarczą
     * tokeny parsera, bez budowania drzewa. Pusta treść to {@code false}.
     */
    static boolean poprawnyJson(byte[] tresc) {
        if (tresc == null || tresc.length == 0) {
            return false;
        }
        try (JsonParser parser = JSON.createParser(tresc)) {
            // Whitespace-only input yields no token and counts as invalid.
            if (parser.nextToken() == null) {
                return false;
            }
            // Skips the whole first value; any token after it, as in "{} {}", means more than one
            // document and returns false.
            parser.skipChildren();
            return parser.nextToken() == null;
        } catch (IOException e) {
            return false;
        }
    }
}
