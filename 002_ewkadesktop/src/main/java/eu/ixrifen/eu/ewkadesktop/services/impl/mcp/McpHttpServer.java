package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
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

import lombok.Generated;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class McpHttpServer {
    private static final int MAX_REQUEST_BYTES = 4194304;
    private static final int MIN_THREADS = 2;
    private static final int MAX_THREADS = 16;
    private static final long STOP_TIMEOUT_MS = 2000;
    static final Duration IDLE_TIMEOUT = Duration.ofSeconds(30);
    private final Server jetty;
    private final McpStatelessSyncServer mcp;
    private final String url;
    private final long idleTimeoutMs;
    private final int port;

    @Generated
    private static final Logger log = LoggerFactory.getLogger(McpHttpServer.class);

    static McpHttpServer start(McpSettings settings, McpCertificateStore.ServerMaterial tls, List<McpStatelessServerFeatures.SyncToolSpecification> tools, List<McpStatelessServerFeatures.SyncResourceTemplateSpecification> resources, String version, String instructions) throws Exception {
        return start(settings, tls, tools, resources, version, instructions, IDLE_TIMEOUT);
    }

    static McpHttpServer start(McpSettings settings, McpCertificateStore.ServerMaterial tls, List<McpStatelessServerFeatures.SyncToolSpecification> tools, List<McpStatelessServerFeatures.SyncResourceTemplateSpecification> resources, String version, String instructions, Duration idleTimeout) throws Exception {
        if (settings.https() != (tls != null)) {
            throw new IllegalArgumentException("HTTPS wymaga certyfikatu, a HTTP go nie przyjmuje");
        }
        McpJsonMapper jsonMapper = McpJsonDefaults.getMapper();
        HttpServletStatelessServerTransport transport = HttpServletStatelessServerTransport.builder().jsonMapper(jsonMapper).messageEndpoint("/mcp").httpHeaderValidator(new McpRequestValidator(settings.token(), settings.host())).contextExtractor(McpHttpServer::transportContext).maxRequestSize(MAX_REQUEST_BYTES).build();
        McpSchema.ServerCapabilities.Builder capabilities = McpSchema.ServerCapabilities.builder().tools(false);
        if (!resources.isEmpty()) {
            capabilities.resources(false, false);
        }
        McpServer.StatelessSyncSpecification specification = McpServer.sync(transport).jsonMapper(jsonMapper).serverInfo("ELFiK", version).instructions(instructions).capabilities(capabilities.build()).tools(tools).immediateExecution(true);
        if (!resources.isEmpty()) {
            specification.resourceTemplates(resources);
        }
        McpStatelessSyncServer mcp = specification.build();
        QueuedThreadPool threads = new QueuedThreadPool(MAX_THREADS, MIN_THREADS);
        threads.setName("mcp-http");
        threads.setDaemon(true);
        Server jetty = new Server(threads, new ScheduledExecutorScheduler("mcp-http-zegar", true), null);
        HttpConfiguration http = new HttpConfiguration();
        http.setSendServerVersion(false);
        ServerConnector connector = null;
        if (tls == null) {
            connector = new ServerConnector(jetty, 1, 1, new ConnectionFactory[]{new HttpConnectionFactory(http)});
        } else {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStore(tls.keyStore());
            ssl.setKeyStorePassword(tls.password());
            HttpConfiguration https = new HttpConfiguration(http);
            SecureRequestCustomizer secure = new SecureRequestCustomizer();
            secure.setSniHostCheck(false);
            https.addCustomizer(secure);
            connector = new ServerConnector(jetty, 1, 1, new ConnectionFactory[]{new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(https)});
        }
        connector.setHost(McpSettings.hostLiteral(settings.host()));
        connector.setPort(settings.port());
        connector.setIdleTimeout(idleTimeout.toMillis());
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder("mcp", transport), "/mcp");
        context.addFilter(new McpOdpowiedziBledow(MAX_REQUEST_BYTES), "/mcp", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new PoOdpowiedzi.Filtr(), "/mcp", EnumSet.of(DispatcherType.REQUEST));
        jetty.setErrorHandler(new McpBledyJetty.Serwera());
        context.setErrorHandler(new McpBledyJetty.Kontekstu());
        jetty.setHandler(context);
        jetty.setStopTimeout(STOP_TIMEOUT_MS);
        try {
            jetty.start();
        } catch (Exception e) {
            stopQuietly(jetty);
            mcp.close();
            throw e;
        }
        int actualPort = connector.getLocalPort();
        return new McpHttpServer(jetty, mcp, settings.url(actualPort), actualPort, connector.getIdleTimeout());
    }

    private static McpTransportContext transportContext(HttpServletRequest request) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("adresKlienta", String.valueOf(request.getRemoteAddr()));
        if (request.getAttribute("poOdpowiedzi") instanceof PoOdpowiedzi po) {
            metadata.put("poOdpowiedzi", po);
        }
        return McpTransportContext.create(metadata);
    }

    String url() {
        return this.url;
    }

    long idleTimeoutMs() {
        return this.idleTimeoutMs;
    }

    int port() {
        return this.port;
    }

    void stop() {
        this.mcp.closeGracefully();
        stopQuietly(this.jetty);
    }

    private static void stopQuietly(Server jetty) {
        try {
            jetty.stop();
        } catch (Exception e) {
            log.warn("MCP: nie udało się zatrzymać serwera HTTP", e);
        }
    }

    private McpHttpServer(Server jetty, McpStatelessSyncServer mcp, String url, int port, long idleTimeoutMs) {
        this.jetty = jetty;
        this.mcp = mcp;
        this.url = url;
        this.port = port;
        this.idleTimeoutMs = idleTimeoutMs;
    }
}
