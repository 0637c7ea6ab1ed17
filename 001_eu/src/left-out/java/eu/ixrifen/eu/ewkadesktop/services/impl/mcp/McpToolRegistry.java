/*
 * Collects tools from every injected provider, keeps those whose group is in the requested set,
 * and turns each one into a stateless synchronous tool specification for the MCP server. Each
 * specification's handler goes through call. That method runs the license check before the tool
 * handler, converts the outcome into a success or failure result and writes the audit line.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Rejestr narzędzi MCP: wybór narzędzi według grup. Wywołanie = sprawdzenie licencji + wykonanie + wpis do logu audytu.
 */
@Slf4j
@Singleton
public class McpToolRegistry {

    /** Key of the client address in the transport context, written to the audit log. */
    static final String CLIENT_ADDRESS = "adresKlienta";

    private final Set<McpToolProvider> providers;
    private final McpAccess access;

    @Inject
    public McpToolRegistry(Set<McpToolProvider> providers, McpAccess access) {
        this.providers = providers;
        this.access = access;
    }

    /**
     * Flattens the tools of all providers, keeps only those whose group is in groups, and sorts
     * them by name. An empty groups set gives an empty list, and tools sharing a name are all
     * kept.
     */
    public List<McpTool> tools(Set<McpToolGroup> groups) {
        return providers.stream()
                .flatMap(provider -> provider.tools().stream())
                .filter(tool -> groups.contains(tool.group()))
                .sorted(Comparator.comparing(McpTool::name))
                .toList();
    }

    /**
     * The lambda captures its own tool, so each specification dispatches to that tool; the
     * transport context is passed on for the client address in the audit line.
     */
    public List<McpStatelessServerFeatures.SyncToolSpecification> specifications(Set<McpToolGroup> groups) {
        return tools(groups).stream()
                .map(tool -> new McpStatelessServerFeatures.SyncToolSpecification(
                        tool.definition(),
                        (context, request) -> call(tool, request.arguments(), context)))
                .toList();
    }

    /** License check, execution and the audit log line. Exactly one line per call, success and failure alike. */
    McpSchema.CallToolResult call(McpTool tool, Map<String, Object> arguments, McpTransportContext context) {
        // Taken before the license check, so the logged time covers the check, the handler and
        // building the result. Nanoseconds are cut to whole milliseconds, e.g. 2,700,000 ns logs
        // 2.
        var started = System.nanoTime();
        var outcome = "ok";
        try {
            // Runs before the handler, so a runtime exception thrown here stops the tool and is
            // classified by the catch blocks below.
            access.requireLicense();
            return McpJson.success(tool.handler().apply(new McpArgs(arguments)));
        } catch (McpToolException | IllegalArgumentException e) {
            // Rejected input: the exception message goes back to the client unchanged, with no
            // warning logged.
            outcome = "odrzucone";
            return McpJson.failure(e.getMessage());
        } catch (RuntimeException e) {
            // Any other runtime exception is logged with its stack trace, while the client sees
            // only the exception's simple class name.
            outcome = "błąd";
            log.warn("MCP: narzędzie {} zakończyło się wyjątkiem", tool.name(), e);
            return McpJson.failure("Błąd wewnętrzny programu ELFiK (" + e.getClass().getSimpleName()
                    + "). Szczegóły są w logu programu.");
        } finally {
            // One audit line per call, always.
            log.info("MCP audyt: narzędzie={} wynik={} czas={} ms klient={}",
                    tool.name(), outcome, (System.nanoTime() - started) / 1_000_000,
                    context == null ? null : context.get(CLIENT_ADDRESS));
        }
    }
}
