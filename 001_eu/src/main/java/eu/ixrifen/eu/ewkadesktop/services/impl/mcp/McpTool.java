package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.function.Function;

/**
 * Jedno narzędzie MCP: grupa, definicja i handler.
 */
public record McpTool(McpToolGroup group, McpSchema.Tool definition, Function<McpArgs, Object> handler) {

	public String name() {
		// The name comes from the SDK definition, so there is one source of truth for it.
		return definition.name();
	}

	/** Składa narzędzie z opisu, schematu wejścia i adnotacji (bez rozsypanych obiektów SDK). */
	public static McpTool of(McpToolGroup group, String name, String title, String description,
			McpInputSchema input, McpSchema.ToolAnnotations annotations, Function<McpArgs, Object> handler) {
		McpSchema.Tool definition = McpSchema.Tool.builder()
				.name(name)
				.title(title)
				.description(description)
				.inputSchema(input.build())
				.annotations(annotations)
				.build();
		return new McpTool(group, definition, handler);
	}

	/** Adnotacje narzędzia czysto odczytowego, bez interakcji ze światem zewnętrznym. */
	public static McpSchema.ToolAnnotations readOnly() {
		// Destructive and idempotent hints are left unset; the MCP spec ignores them when
		// readOnlyHint is true.
		return McpSchema.ToolAnnotations.builder()
				.readOnlyHint(true)
				.openWorldHint(false)
				.build();
	}

	/** Adnotacje narzędzia zapisu. */
	public static McpSchema.ToolAnnotations write(boolean destructive, boolean idempotent, boolean openWorld) {
		return McpSchema.ToolAnnotations.builder()
				.readOnlyHint(false)
				.destructiveHint(destructive)
				.idempotentHint(idempotent)
				.openWorldHint(openWorld)
				.build();
	}
}
