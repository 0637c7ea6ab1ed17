/*
 * A source of MCP tools, each of which carries its group, definition and handler.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import java.util.List;

/** Źródło narzędzi MCP. */
public interface McpToolProvider {

	List<McpTool> tools();
}
