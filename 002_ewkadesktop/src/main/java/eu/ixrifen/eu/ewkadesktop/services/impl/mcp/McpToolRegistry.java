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
 * Rejestr narzędzi MCP. Każde wywołanie przechodzi tą samą drogę: otwarcie
 * zakresu → sprawdzenie licencji → dyspozycja → zamknięcie zakresu → rekord
 * audytowy. Narzędzie nie może zapomnieć o żadnym z tych kroków — trzyma je
 * jedna ścieżka w {@link #call}, a nie konwencja w każdym handlerze.
 */
@Slf4j
@Singleton
public class McpToolRegistry {

    /** Klucz adresu klienta w {@link io.modelcontextprotocol.common.McpTransportContext}. */
    static final String CLIENT_ADDRESS = "adresKlienta";

    private final Set<McpToolProvider> providers;
    private final McpAccess access;

    @Inject
    public McpToolRegistry(Set<McpToolProvider> providers, McpAccess access) {
        this.providers = providers;
        this.access = access;
    }

    /** Narzędzia widoczne dla serwera o zaznaczonych grupach, posortowane po nazwie. */
    public List<McpTool> tools(Set<McpToolGroup> groups) {
        // Providers are a set with no fixed order; sorting by name gives a stable tool list.
        // Duplicate names are not removed.
        return providers.stream()
                .flatMap(provider -> provider.tools().stream())
                .filter(tool -> groups.contains(tool.group()))
                .sorted(Comparator.comparing(McpTool::name))
                .toList();
    }

    /** Specyfikacje synchronicznego serwera stateless, gotowe do rejestracji u SDK. */
    public List<McpStatelessServerFeatures.SyncToolSpecification> specifications(Set<McpToolGroup> groups) {
        return tools(groups).stream()
                .map(tool -> new McpStatelessServerFeatures.SyncToolSpecification(
                        tool.definition(),
                        (context, request) -> call(tool, request.arguments(), context)))
                .toList();
    }

    /**
     * Ścieżka wywołania jednego narzędzia.
     */
    McpSchema.CallToolResult call(McpTool tool, Map<String, Object> arguments, McpTransportContext context) {
        // Measured before the scope opens so the audited time covers licence check, dispatch and
        // scope closing.
        long start = System.nanoTime();
        String outcome = "ok";
        // Opened outside the try, so if opening throws, the finally block does not close a scope
        // that was never opened.
        access.otworzZakres();
        try {
            // Licencja sprawdzana przy każdym wywołaniu.
            access.requireLicense();
            return McpJson.success(tool.handler().apply(new McpArgs(arguments)));
        } catch (McpToolException | IllegalArgumentException e) {
            outcome = "odrzucone";
            return McpJson.failure(e.getMessage());
        } catch (RuntimeException e) {
            // Ogólny komunikat klientowi, pełny ślad do lokalnego logu.
            outcome = "błąd";
            log.warn("MCP: narzędzie {} zakończyło się wyjątkiem", tool.name(), e);
            // Only the exception class name reaches the client; the message and trace stay in the
            // local log.
            return McpJson.failure("Błąd wewnętrzny programu ELFiK (" + e.getClass().getSimpleName()
                    + "). Szczegóły są w logu programu.");
        } finally {
            // Runs on every path, including a failed licence check, so each call ends with a
            // closed scope and one audit line.
            access.zamknijZakres();
            log.info("MCP audyt: narzędzie={} wynik={} czas={} ms klient={}",
                    tool.name(), outcome, (System.nanoTime() - start) / 1_000_000,
                    context == null ? null : context.get(CLIENT_ADDRESS));
        }
    }
}
