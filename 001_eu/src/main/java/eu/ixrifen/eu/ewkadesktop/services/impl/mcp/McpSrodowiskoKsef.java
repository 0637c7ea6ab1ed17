package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.helpers.SrodowiskoKsef;

/**
 * Spójne nazywanie środowiska KSeF na granicy MCP: stabilny kod do odpowiedzi
 * narzędzi i zdanie do instructions.
 *
 * <p>Zdanie jest tylko o tym, do którego KSeF program wysyła faktury i z którego
 * je pobiera. Niczego nie mówi o pochodzeniu zapisanych faktur.
 */
final class McpSrodowiskoKsef {

	/**
	 * Shared tail for the PROD, TEST and DEV sentences; NIEZNANE words it differently.
	 */
	private static final String POCHODZENIE = "nie mówi to, skąd pochodzą faktury zapisane w programie "
			+ "(import XML, praca z innym środowiskiem).";

	/** Opis pola srodowisko_ksef w odpowiedziach narzędzi. */
	static final String OPIS_POLA = "Pole srodowisko_ksef: środowisko KSeF, do którego program wysyła "
			+ "faktury i z którego je pobiera — prod (produkcyjne), demo (DEMO według MF, w programie „KSeF: "
			+ "TEST”), dev (TEST według MF, w programie „KSeF: DEV”) albo nieznane (adres KSeF nierozpoznany, "
			+ "„KSeF: ?”). Pole nie mówi, skąd pochodzą faktury zapisane w programie.";

	private McpSrodowiskoKsef() {
	}

	/** Stabilny kod środowiska do odpowiedzi narzędzi. */
	static String kod(SrodowiskoKsef srodowisko) {
		// Note the mapping: enum TEST is reported as "demo" and DEV as "dev", matching the
		// ministry's naming rather than the enum names.
		return switch (srodowisko) {
			case PROD -> "prod";
			case TEST -> "demo";
			case DEV -> "dev";
			case NIEZNANE -> "nieznane";
		};
	}

	/** Zdanie o środowisku KSeF do instructions. */
	static String zdanie(SrodowiskoKsef srodowisko) {
		// Exhaustive switch with no default, so a new SrodowiskoKsef constant fails compilation
		// here and in kod until it is worded.
		return switch (srodowisko) {
			case PROD -> "Środowisko KSeF: prod — program wysyła i pobiera faktury w produkcyjnym KSeF; "
					+ POCHODZENIE;
			case TEST -> "Środowisko KSeF: demo (DEMO według MF, w programie „KSeF: TEST”) — program "
					+ "wysyła i pobiera faktury w KSeF DEMO, nie w produkcji; " + POCHODZENIE;
			case DEV -> "Środowisko KSeF: dev (TEST według MF, w programie „KSeF: DEV”) — program wysyła "
					+ "i pobiera faktury w KSeF TEST, nie w produkcji; " + POCHODZENIE;
			case NIEZNANE -> "Środowisko KSeF: nieznane (w programie „KSeF: ?”) — program nie rozpoznał "
					+ "adresu KSeF, więc nie wiadomo, czy to produkcja; nie mówi to też, skąd pochodzą "
					+ "faktury zapisane w programie.";
		};
	}
}
