/*
 * Immutable snapshot of the MCP server's run state; the factories set url only for RUNNING and
 * error only for ERROR.
 */
package eu.ixrifen.eu.ewkadesktop.model.mcp;

/** Stan uruchomienia serwera MCP. */
public record McpServerStatus(State state, String url, String error) {

    public enum State {STOPPED, RUNNING, ERROR}

    public static McpServerStatus stopped() { return new McpServerStatus(State.STOPPED, null, null); }

    public static McpServerStatus running(String url) { return new McpServerStatus(State.RUNNING, url, null); }

    public static McpServerStatus error(String message) { return new McpServerStatus(State.ERROR, null, message); }

    /**
     * ERROR and STOPPED both report false here.
     */
    public boolean isRunning() { return state == State.RUNNING; }
}
