/*
 * An appender filter for the MyBatis mapper loggers. It passes only lines whose message begins
 * with arrow markers followed by "Preparing:" or "Total:" and denies the rest, such as parameter
 * lines. Events from other loggers pass as NEUTRAL.
 */
package eu.ixrifen.eu.ewkadesktop.config;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MyBatisParameterLogFilter extends Filter<ILoggingEvent> {

    private static final String MAPPER_LOGGER_PREFIX = "eu.ixrifen.eu.ewkadesktop.persistance.mapper.";
    private static final List<String> BEZ_WARTOSCI = List.of("Preparing", "Total");
    /**
     * "==>  Preparing: SELECT ..." and "<==      Total: 3" match, while "==> Parameters:
     * 5(Integer)" does not.
     */
    private static final Pattern DOPUSZCZONA_LINIA = Pattern.compile(
            "[=<>]+\\s*(?:" + BEZ_WARTOSCI.stream()
                    .map(Pattern::quote)
                    .collect(Collectors.joining("|")) + "):");

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (event == null) return FilterReply.NEUTRAL;

        String loggerName = event.getLoggerName();
        String message = event.getFormattedMessage();
        if (loggerName == null || message == null || !loggerName.startsWith(MAPPER_LOGGER_PREFIX)) {
            return FilterReply.NEUTRAL;
        }

        // lookingAt anchors the match only at the start, so any text after the colon is allowed.
        return DOPUSZCZONA_LINIA.matcher(message).lookingAt() ? FilterReply.NEUTRAL : FilterReply.DENY;
    }
}
