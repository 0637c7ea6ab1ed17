package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;

import io.modelcontextprotocol.server.transport.DefaultServerTransportSecurityValidator;
import io.modelcontextprotocol.server.transport.HeaderAccessor;
import io.modelcontextprotocol.server.transport.ServerHttpHeaderValidator;
import io.modelcontextprotocol.server.transport.ServerTransportSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * Strażnik żądań wchodzących na serwer MCP: najpierw token dostępu Bearer (porównywany w stałym czasie),
 * potem nagłówki Origin i Host przez {@link DefaultServerTransportSecurityValidator}.
 */
final class McpRequestValidator implements ServerHttpHeaderValidator {

    private static final String BEARER = "Bearer ";
    private static final List<String> LOCAL_ORIGINS = List.of(
            "http://localhost:*",
            "http://127.0.0.1:*",
            "http://[::1]:*",
            "https://localhost:*",
            "https://127.0.0.1:*",
            "https://[::1]:*");
    private static final List<String> LOOPBACK_HOSTS = List.of(
            "localhost:*",
            "127.0.0.1:*",
            "[::1]:*");

    private final byte[] token;
    private final ServerHttpHeaderValidator originAndHost;

    McpRequestValidator(String token, String bindHost) {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("Serwer MCP wymaga tokenu dostępu");
        }
        // Kept as UTF-8 bytes so validate can compare with MessageDigest.isEqual on the header's
        // bytes.
        this.token = token.getBytes(StandardCharsets.UTF_8);
        var builder = DefaultServerTransportSecurityValidator.builder().allowedOrigins(LOCAL_ORIGINS);
        if (McpSettings.isLoopback(bindHost)) {
            // przy nasłuchu na pętli zwrotnej nagłówek Host musi wskazywać adres lokalny albo adres nasłuchu
            String hostLiteral = McpSettings.hostLiteral(bindHost);
            builder.allowedHosts(LOOPBACK_HOSTS)
                    .allowedHost((hostLiteral.contains(":")
                            ? "[" + hostLiteral + "]" : hostLiteral) + ":*");
        }
        this.originAndHost = builder.build();
    }

    @Override
    public void validate(HeaderAccessor headers) throws ServerTransportSecurityException {
        List<String> authorization = headers.getHeader("Authorization");
        String naglowek = authorization.isEmpty() ? null : authorization.get(0);
        // Only the first Authorization value is used. The prefix match ignores case, so "bearer
        // abc" passes, and the remainder is trimmed before its bytes are compared.
        boolean tokenDostepu = naglowek != null
                && naglowek.regionMatches(true, 0, BEARER, 0, BEARER.length())
                && MessageDigest.isEqual(token,
                naglowek.substring(BEARER.length()).trim().getBytes(StandardCharsets.UTF_8));
        if (!tokenDostepu) {
            throw new ServerTransportSecurityException(401, "Brak albo niepoprawny token dostępu");
        }
        // Runs only after the token check, so a request without a valid token gets 401 whatever
        // its Origin or Host.
        originAndHost.validate(headers);
    }
}
