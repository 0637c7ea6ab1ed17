package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.LicenseContextGuard;
import eu.ixrifen.eu.ewkadesktop.helpers.LicenseFeatureGuard;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFeature;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.license.LicenseVerifierService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

/**
 * Kontrola licencji serwera MCP oraz wybór kontekstu (firmy), którego dotyczy wywołanie narzędzia.
 * Licencja jest odczytywana z weryfikatora przy każdym sprawdzeniu.
 */
@Singleton
public class McpAccess {

	/** Nazwa parametru narzędzi wskazującego kontekst (NIP firmy). */
	static final String CONTEXT_PARAM = "kontekst";
	static final String CONTEXT_DESCRIPTION = "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.";

	/** Format daty wygaśnięcia licencji w komunikacie. */
	private static final DateTimeFormatter EXPIRY_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

	private final LicenseVerifier licenseVerifier;
	private final KontekstService kontekstService;
	private final UstawieniaService ustawieniaService;

	private final Clock clock;

	@Inject
	public McpAccess(LicenseVerifier licenseVerifier, KontekstService kontekstService,
			UstawieniaService ustawieniaService) {
		// The system clock decides trial expiry and the zone of the expiry date; the
		// package-private constructor allows a fixed clock.
		this(licenseVerifier, kontekstService, ustawieniaService, Clock.systemDefaultZone());
	}

	McpAccess(LicenseVerifier licenseVerifier, KontekstService kontekstService, UstawieniaService ustawieniaService,
			Clock clock) {
		this.licenseVerifier = licenseVerifier;
		this.kontekstService = kontekstService;
		this.ustawieniaService = ustawieniaService;
		this.clock = clock;
	}

	/**
	 * Czy licencja zezwala na serwer MCP — obejmuje moduł MCP i licencja TRIAL nie wygasła
	 * w tym momencie.
	 */
	public boolean licensed() {
		var license = licenseVerifier.getLicense();
		return LicenseFeatureGuard.isFeatureAllowed(license, LicenseFeature.MCP)
				&& !LicenseVerifierService.trialWygasla(license, clock.instant());
	}

	/**
	 * Czy licencja obejmuje moduł MCP, ale licencja TRIAL już wygasła. Pozwala odróżnić
	 * wygaśnięcie trialu od licencji, która w ogóle nie obejmuje MCP.
	 */
	public boolean trialExpired() {
		var license = licenseVerifier.getLicense();
		return LicenseFeatureGuard.isFeatureAllowed(license, LicenseFeature.MCP)
				&& LicenseVerifierService.trialWygasla(license, clock.instant());
	}

	/**
	 * Rzuca {@link McpToolException}, gdy serwer MCP nie jest dostępny. Komunikat rozróżnia
	 * wygaśnięcie trialu od licencji nieobejmującej MCP.
	 */
	public void requireLicense() {
		// Trial expiry is checked before licensed(), because licensed() is also false for an
		// expired trial and would hide the more specific message.
		if (trialExpired()) {
			var expiresAtSeconds = licenseVerifier.getLicense().getExpiresAt();
			// getExpiresAt is read as epoch seconds and shown in the clock's zone, so a test clock
			// also fixes the zone of the printed date.
			var expiryDate = Instant.ofEpochSecond(expiresAtSeconds).atZone(clock.getZone());
			throw new McpToolException("Licencja TRIAL programu ELFiK wygasła " + EXPIRY_FORMAT.format(expiryDate)
					+ ". Serwer MCP jest niedostępny do czasu zainstalowania nowej licencji.");
		}
		if (!licensed()) {
			throw new McpToolException("Licencja programu ELFiK nie obejmuje serwera MCP.");
		}
	}

	/** Konteksty obecne w bazie programu i jednocześnie dopuszczone przez licencję. */
	public List<Kontekst> allowedContexts() {
		var license = licenseVerifier.getLicense();
		return kontekstService.getAllKonteksty().stream()
				.filter(k -> LicenseContextGuard.isContextAllowed(license, k.getNip())).toList();
	}

	/** Znormalizowany NIP kontekstu wybranego w programie, o ile jest ustawiony. */
	public Optional<String> activeContextNip() {
		// A setting that normalizes to a blank string counts as no active context.
		return ustawieniaService.getKontekstNip().map(TaxIdValidator::normalize).filter(nip -> !nip.isBlank());
	}

	/**
	 * Kontekst wskazany parametrem {@value #CONTEXT_PARAM}. Bez parametru: kontekst wybrany
	 * w programie, a gdy go brak i dostępny jest dokładnie jeden kontekst — ten jeden.
	 * W pozostałych przypadkach parametr jest wymagany.
	 */
	public Kontekst context(McpArgs args) {
		var allowed = allowedContexts();
		var requested = args.text(CONTEXT_PARAM);
		if (requested != null) {
			// The requested NIP is normalized the same way as the stored NIPs in find, so
			// formatting differences in the parameter do not cause a miss.
			return find(allowed, TaxIdValidator.normalize(requested)).orElseThrow(() -> new McpToolException(
					"Kontekst " + requested + " nie istnieje w programie albo licencja go nie obejmuje. "
							+ "Listę kontekstów zwraca konteksty_lista."));
		}
		// The active NIP only counts if it is still among the allowed contexts; a selected context
		// that the license excludes falls through to the single-context rule.
		var active = activeContextNip().flatMap(nip -> find(allowed, nip));
		if (active.isPresent()) {
			return active.get();
		}
		// With no parameter and no usable active context, a choice is made only when exactly one
		// context is allowed; zero or several contexts require the parameter.
		if (allowed.size() == 1) {
			return allowed.get(0);
		}
		throw new McpToolException("Podaj parametr " + CONTEXT_PARAM + " (NIP firmy). "
				+ "Listę kontekstów zwraca konteksty_lista.");
	}

	/**
	 * Kontekst wybrany w programie, wymagany dla operacji KSeF. Podany parametr
	 * {@value #CONTEXT_PARAM} musi wskazywać ten sam kontekst.
	 */
	public Kontekst activeContext(McpArgs args) {
		// Unlike context(), there is no fallback to a single allowed context: the context selected
		// in the program is required here.
		var active = activeContextNip().flatMap(nip -> find(allowedContexts(), nip)).orElseThrow(() -> new McpToolException(
				"W programie nie wybrano kontekstu objętego licencją. Wybierz kontekst w programie ELFiK."));
		var requested = args.text(CONTEXT_PARAM);
		// Both sides are normalized, so a parameter naming the active context in another format is
		// accepted.
		if (requested != null && !TaxIdValidator.normalize(requested).equals(TaxIdValidator.normalize(active.getNip()))) {
			throw new McpToolException("Operacje KSeF działają tylko w kontekście wybranym w programie "
					+ "(NIP " + active.getNip() + "). Przełącz kontekst w programie ELFiK.");
		}
		return active;
	}

	private static Optional<Kontekst> find(List<Kontekst> contexts, String normalizedNip) {
		// Stored NIPs are normalized on each comparison; the first match wins if two contexts
		// normalize to the same NIP.
		return contexts.stream().filter(k -> normalizedNip.equals(TaxIdValidator.normalize(k.getNip()))).findFirst();
	}
}
