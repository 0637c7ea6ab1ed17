/*
 * Unchecked exception reporting a failed MCP server certificate operation; one constructor also
 * carries the underlying cause.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp;

/**
 * Błąd operacji na certyfikacie serwera MCP.
 */
public class McpCertificateException extends RuntimeException {

    public McpCertificateException(String message) {
        super(message);
    }

    public McpCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
