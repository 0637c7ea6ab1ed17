package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

/**
 * Błąd wykonania narzędzia MCP z komunikatem dla klienta.
 */
public class McpToolException extends RuntimeException {

	/**
	 * The message is meant to reach the MCP client, so it should carry no internal details.
	 */
	public McpToolException(String message) {
		super(message);
	}
}
