/*
 * Validates request headers for the MCP transport. The first Authorization header must be "Bearer
 * " followed by the configured token; otherwise the request fails with 401 before any other check.
 * Requests that pass then go through the library's default origin and host check, built once in
 * the constructor.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;

import io.modelcontextprotocol.server.transport.DefaultServerTransportSecurityValidator;
import io.modelcontextprotocol.server.transport.HeaderAccessor;
import io.modelcontextprotocol.server.transport.ServerHttpHeaderValidator;
import io.modelcontextprotocol.server.transport.ServerTransportSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

final class McpRequestValidator implements ServerHttpHeaderValidator {
    static final String BRAK_TOKENU = "Brak albo niepoprawny token dostępu";
    private static final String BEARER = "Bearer ";
    private static final List<String> LOCAL_ORIGINS = List.of("http://localhost:*", "http://127.0.0.1:*", "http://[::1]:*", "https://localhost:*", "https://127.0.0.1:*", "https://[::1]:*");
    private static final List<String> LOOPBACK_HOSTS = List.of("localhost:*", "127.0.0.1:*", "[::1]:*");
    private final byte[] token;
    private final ServerHttpHeaderValidator originAndHost;

    McpRequestValidator(String token, String bindHost) {
        // A server without a token is refused at construction rather than running open.
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("Serwer MCP wymaga tokenu dostępu");
        }
        this.token = token.getBytes(StandardCharsets.UTF_8);
        DefaultServerTransportSecurityValidator.Builder builder = DefaultServerTransportSecurityValidator.builder().allowedOrigins(LOCAL_ORIGINS);
        // Origins are always limited to local addresses; Host values are restricted only when
        // binding to loopback. There the bound literal is added, wrapped in brackets if it
        // contains a colon, as an IPv6 literal needs in a Host header.
        if (McpSettings.isLoopback(bindHost)) {
            String literal = McpSettings.hostLiteral(bindHost);
            builder.allowedHosts(LOOPBACK_HOSTS).allowedHost((literal.contains(":") ? "[" + literal + "]" : literal) + ":*");
        }
        this.originAndHost = builder.build();
    }

    @Override // io.modelcontextprotocol.server.transport.ServerHttpHeaderValidator
    public void validate(HeaderAccessor headers) throws ServerTransportSecurityException {
        List<String> atrybuty = headers.getHeader("Authorization");
        String naglowek = atrybuty.isEmpty() ? null : atrybuty.get(0);
        // The scheme word matches in any case, and the token is trimmed. MessageDigest.isEqual
        // compares the bytes in time that does not depend on where they first differ.
        if (naglowek == null || !naglowek.regionMatches(true, 0, BEARER, 0, BEARER.length()) || !MessageDigest.isEqual(this.token, naglowek.substring(BEARER.length()).trim().getBytes(StandardCharsets.UTF_8))) {
            throw new ServerTransportSecurityException(401, BRAK_TOKENU);
        }
        this.originAndHost.validate(headers);
    }
}
