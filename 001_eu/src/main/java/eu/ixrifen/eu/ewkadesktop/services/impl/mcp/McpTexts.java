/*
 * Provides null-tolerant text helpers shared by the tool families: blank checks, trimming,
 * locale-independent case folding, joining, and copying an optional argument into a setter.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Drobne operacje na tekście i argumentach narzędzi, wspólne dla rodzin narzędzi.
 */
final class McpTexts {

	private McpTexts() {
	}

	static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	static String nullIfBlank(String value) {
		// Returns trimmed text, or null for null, empty or whitespace-only input.
		return isBlank(value) ? null : value.trim();
	}

	static String fold(String value) {
		// Null folds to an empty string.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	static String join(String separator, String... parts) {
		String joined = Stream.of(parts).filter(part -> !isBlank(part)).map(String::trim)
				.collect(Collectors.joining(separator));
		// For example, separator ", " with " a", null, "b" gives "a, b"; when every part is blank
		// the result is null.
		return joined.isEmpty() ? null : joined;
	}

	static void set(McpArgs args, String name, Consumer<String> setter) {
		// Absent arguments never reach the setter, so the target keeps its value.
		if (args.has(name)) {
			setter.accept(args.text(name));
		}
	}
}
