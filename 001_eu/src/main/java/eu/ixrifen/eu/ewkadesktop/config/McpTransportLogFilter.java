/*
 * A Logback turbo filter for loggers under the MCP server transport package. It replaces each "{}"
 * placeholder with fixed text, so parameter values never reach appenders. Calls without parameters
 * return NEUTRAL and log normally.
 */
package eu.ixrifen.eu.ewkadesktop.config;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Marker;

public class McpTransportLogFilter extends TurboFilter {
    static final String TRANSPORT = "io.modelcontextprotocol.server.transport.";
    static final String POMINIETO = "(treść pominięta)";

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format,
                                Object[] params, Throwable t) {
        if (logger == null || format == null || params == null || params.length == 0) return FilterReply.NEUTRAL;
        if (!logger.getName().startsWith(TRANSPORT)) return FilterReply.NEUTRAL;

        // Turbo filters run before Logback's own level check, so the level is checked here;
        // otherwise messages below the effective level would still be written.
        if (level.isGreaterOrEqual(logger.getEffectiveLevel())) {
            // callAppenders goes straight to the appenders and skips the turbo filters, so this
            // call does not re-enter decide. No throwable is passed, so any exception on the
            // original call is not logged.
            logger.callAppenders(new LoggingEvent(Logger.class.getName(), logger, level,
                    format.replace("{}", POMINIETO), null, null));
        }
        return FilterReply.DENY; // oryginalna wiadomość nie trafia do appenderów
    }
}
