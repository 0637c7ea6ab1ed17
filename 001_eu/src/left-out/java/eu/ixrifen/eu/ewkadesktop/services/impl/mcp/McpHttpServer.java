/*
 * Builds and runs a Jetty server whose only servlet is a stateless MCP transport at /mcp. That
 * transport feeds a synchronous MCP server holding the given tools and, when any are given,
 * resource templates. The static start method assembles the transport, MCP server, thread pool,
 * connector (plain HTTP or TLS), servlet context and error handlers, then starts Jetty and wraps
 * the pieces in an instance. The instance reports the URL, bound port and idle timeout, and stop
 * closes the MCP server and then Jetty.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.server.McpStatelessSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStatelessServerTransport;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/// Serwer HTTP z endpointem MCP `/mcp` na Jetty. Ma własną pulę wątków
/// (2..16) i zegar, które zatrzymuje razem z serwerem.
@Slf4j
final class McpHttpServer {

    private static final int MAX_THREADS = 16;
    private static final int MIN_THREADS = 2;
    private static final long STOP_TIMEOUT_MS = 2000;

    /// Największe przyjmowane żądanie MCP: 4 MiB.
    private static final int MAX_REQUEST_BYTES = 4 * 1024 * 1024;

    /// Domyślny czas bezczynności połączenia.
    static final Duration IDLE_TIMEOUT = Duration.ofSeconds(30);

    private final Server jetty;
    private final McpStatelessSyncServer mcp;
    private final String url;
    private final int port;
    private final long idleTimeoutMs;

    private McpHttpServer(Server jetty, McpStatelessSyncServer mcp, String url, int port, long idleTimeoutMs) {
        this.jetty = jetty;
        this.mcp = mcp;
        this.url = url;
        this.port = port;
        this.idleTimeoutMs = idleTimeoutMs;
    }

    /// `tls` musi być podany dokładnie wtedy, gdy ustawienia włączają HTTPS.
    static McpHttpServer start(McpSettings settings, McpCertificateStore.ServerMaterial tls,
                               List<McpStatelessServerFeatures.SyncToolSpecification> tools,
                               List<McpStatelessServerFeatures.SyncResourceTemplateSpecification> resources,
                               String version, String instrukcja) throws Exception {
        return start(settings, tls, tools, resources, version, instrukcja, IDLE_TIMEOUT);
    }

    /// Wersja z podanym czasem bezczynności połączenia.
    static McpHttpServer start(McpSettings settings, McpCertificateStore.ServerMaterial tls,
                               List<McpStatelessServerFeatures.SyncToolSpecification> tools,
                               List<McpStatelessServerFeatures.SyncResourceTemplateSpecification> resources,
                               String version, String instrukcja, Duration bezruch) throws Exception {
        // The HTTPS flag and the TLS material must agree. HTTPS with a null tls, or HTTP with a
        // non-null tls, is rejected before anything is built, so there is nothing to clean up.
        if (settings.https() != (tls != null)) {
            throw new IllegalArgumentException("HTTPS wymaga certyfikatu, a HTTP go nie przyjmuje");
        }

        var json = McpJsonDefaults.getMapper();
        // One JSON mapper serves both the transport and the MCP server. Headers go to a
        // McpRequestValidator built from the configured token and host, bodies are capped at
        // MAX_REQUEST_BYTES, and transportContext turns each servlet request into the context
        // handed to tools and resources.
        var transport = HttpServletStatelessServerTransport.builder()
                .jsonMapper(json)
                .messageEndpoint("/mcp")
                .httpHeaderValidator(new McpRequestValidator(settings.token(), settings.host()))
                .contextExtractor(McpHttpServer::transportContext)
                .maxRequestSize(MAX_REQUEST_BYTES)
                .build();

        // The tools capability is always declared, with list-change notifications off. The
        // resources capability is declared only when templates were passed, matching the
        // resourceTemplates call below.
        var mozliwosci = McpSchema.ServerCapabilities.builder().tools(false);
        if (!resources.isEmpty()) {
            mozliwosci.resources(false, false);
        }
        var builder = McpServer.sync(transport)
                .jsonMapper(json)
                .serverInfo("ELFiK", version)
                .instructions(instrukcja)
                .capabilities(mozliwosci.build())
                .tools(tools)
                // Narzędzia wykonują się od razu w wątku żądania.
                .immediateExecution(true);
        // Szablony zasobów tylko wtedy, gdy jakaś grupa je udostępnia.
        if (!resources.isEmpty()) {
            builder.resourceTemplates(resources);
        }
        var mcp = builder.build();

        // QueuedThreadPool takes the maximum first, so this allows 2 to 16 threads. The scheduler
        // is a daemon too (second argument true), and both are handed to the Server so they share
        // its lifecycle.
        var pula = new QueuedThreadPool(MAX_THREADS, MIN_THREADS);
        pula.setName("mcp-http");
        // Wątki puli nie trzymają procesu przy życiu.
        pula.setDaemon(true);
        var jetty = new Server(pula, new ScheduledExecutorScheduler("mcp-http-zegar", true), null);

        // Nagłówek Server bez wersji Jetty.
        var http = new HttpConfiguration();
        http.setSendServerVersion(false);

        ServerConnector connector;
        if (tls == null) {
            // One acceptor and one selector; their threads come from the same 16-thread pool as
            // the request handling.
            connector = new ServerConnector(jetty, 1, 1, new HttpConnectionFactory(http));
        } else {
            // The key store and password come from the caller's material. The HTTPS configuration
            // is copied from the plain one, so it also omits the server version.
            var ssl = new SslContextFactory.Server();
            ssl.setKeyStore(tls.keyStore());
            ssl.setKeyStorePassword(tls.password());

            var securedHttp = new HttpConfiguration(http);
            var secure = new SecureRequestCustomizer();
            // Bez sprawdzania nazwy hosta z SNI względem certyfikatu.
            secure.setSniHostCheck(false);
            securedHttp.addCustomizer(secure);

            connector = new ServerConnector(jetty, 1, 1,
                    new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()),
                    new HttpConnectionFactory(securedHttp));
        }
        connector.setHost(McpSettings.hostLiteral(settings.host()));
        connector.setPort(settings.port());
        connector.setIdleTimeout(bezruch.toMillis());
        jetty.addConnector(connector);

        // The servlet and the filter are both mapped to exactly /mcp. The filter runs only on
        // direct REQUEST dispatches, not on forwards, includes or error dispatches.
        var context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder("mcp", transport), "/mcp");
        // Filtr [PoOdpowiedzi] dla żądań do `/mcp`.
        context.addFilter(new PoOdpowiedzi.Filtr(), "/mcp",
                EnumSet.of(DispatcherType.REQUEST));

        // Strony błędów bez śladów stosu, i na serwerze, i w kontekście serwletów.
        var errorHandler = new ErrorHandler();
        errorHandler.setShowStacks(false);
        jetty.setErrorHandler(errorHandler);

        var servletErrorHandler = new org.eclipse.jetty.ee11.servlet.ErrorHandler();
        servletErrorHandler.setShowStacks(false);
        context.setErrorHandler(servletErrorHandler);

        jetty.setHandler(context);
        jetty.setStopTimeout(STOP_TIMEOUT_MS);

        // If start fails, for example on a port already in use, the partly started Jetty is
        // stopped and the MCP server closed before the exception is rethrown, so the pool threads
        // are not left running.
        try {
            jetty.start();
        } catch (Exception e) {
            stopQuietly(jetty);
            mcp.close();
            throw e;
        }

        // The port is read after start because settings may ask for port 0, which lets the OS pick
        // a free port (say 54321). Both url(port) and port() then report the real value. The idle
        // timeout is likewise read back from the connector.
        int port = connector.getLocalPort();
        return new McpHttpServer(jetty, mcp, settings.url(port), port, connector.getIdleTimeout());
    }

    /// Kontekst MCP z adresem klienta do audytu i [PoOdpowiedzi] z atrybutu żądania, jeśli jest.
    private static McpTransportContext transportContext(HttpServletRequest request) {
        // String.valueOf turns a null remote address into the text "null" instead of failing.
        // McpEksportZasoby reads the poOdpowiedzi entry under the same key to defer releasing its
        // semaphore.
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("adresKlienta", String.valueOf(request.getRemoteAddr()));
        if (request.getAttribute("poOdpowiedzi") instanceof PoOdpowiedzi po) {
            metadata.put("poOdpowiedzi", po);
        }
        return McpTransportContext.create(metadata);
    }

    String url() {
        return url;
    }

    /// Czas bezczynności ustawiony na konektorze.
    long idleTimeoutMs() {
        return idleTimeoutMs;
    }

    int port() {
        return port;
    }

    /// Zamyka serwer MCP, potem Jetty.
    void stop() {
        // A failure while stopping Jetty is only logged. Jetty waits at most STOP_TIMEOUT_MS for
        // the stop to finish.
        mcp.closeGracefully();
        stopQuietly(jetty);
    }

    private static void stopQuietly(Server jetty) {
        try {
            jetty.stop();
        } catch (Exception e) {
            log.warn("MCP: nie udało się zatrzymać serwera HTTP", e);
        }
    }
}
