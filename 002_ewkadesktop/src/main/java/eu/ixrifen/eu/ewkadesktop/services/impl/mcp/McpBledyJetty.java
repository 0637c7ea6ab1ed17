package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;

/**
 * Obsługa błędów Jetty zwracająca kopertę JSON-RPC z {@link McpBladHttp}:
 * osobno dla serwera i dla kontekstu servletów EE11.
 */
final class McpBledyJetty {

    /**
     * Forcing this type makes Jetty pick writeErrorJson whatever the client's Accept header says.
     */
    private static final String JSON = "application/json";
    private static final List<Charset> UTF_8 = List.of(StandardCharsets.UTF_8);

    private McpBledyJetty() {
    }

    /** Obsługa błędów na poziomie serwera, bez stosów i przyczyn w odpowiedzi. */
    static final class Serwera extends ErrorHandler {

        Serwera() {
            // Stack traces and causes stay out of error bodies; the envelope carries only code and
            // message.
            setShowStacks(false);
            setShowCauses(false);
        }

        /** Strona błędu dla każdej metody HTTP. */
        @Override
        public boolean errorPageForMethod(String method) {
            // Without this override Jetty may skip the error body for some methods, leaving MCP
            // clients with no JSON-RPC envelope.
            return true;
        }

        /** Odpowiedź zawsze jako JSON w UTF-8, niezależnie od nagłówka Accept. */
        @Override
        protected void generateResponse(Request request, Response response, int code, String message,
                Throwable cause, Callback callback) throws IOException {
            // If no acceptable response was generated, the callback is completed here so the
            // request does not hang.
            if (!generateAcceptableResponse(request, response, callback, JSON, UTF_8, code, message, cause)) {
                callback.succeeded();
            }
        }

        @Override
        protected void writeErrorJson(Request request, PrintWriter writer, int code, String message,
                Throwable cause) {
            // Errors at this level come before the router, so only the status mapping applies, not
            // the SDK one.
            writer.write(McpBladHttp.koperta(McpBladHttp.zeStatusu(code, message)));
        }
    }

    /** Obsługa błędów na kontekście servletów EE11, bez stosów, przyczyn i źródła. */
    static final class Kontekstu extends org.eclipse.jetty.ee11.servlet.ErrorHandler {

        Kontekstu() {
            setShowStacks(false);
            setShowCauses(false);
            // Also hides the origin, which the server-level handler has no setting for.
            setShowOrigin(false);
        }

        /** Strona błędu dla każdej metody HTTP. */
        @Override
        public boolean errorPageForMethod(String method) {
            return true;
        }

        /** Odpowiedź zawsze jako JSON w UTF-8, niezależnie od nagłówka Accept. */
        @Override
        protected void generateResponse(Request request, Response response, int code, String message,
                Throwable cause, Callback callback) throws IOException {
            // Same as the server handler; the callback must complete even when nothing is written.
            if (!generateAcceptableResponse(request, response, callback, JSON, UTF_8, code, message, cause)) {
                callback.succeeded();
            }
        }

        @Override
        protected void writeErrorJson(Request request, PrintWriter writer, int code, String message,
                Throwable cause) {
            writer.write(McpBladHttp.koperta(McpBladHttp.zeStatusu(code, message)));
        }
    }
}
