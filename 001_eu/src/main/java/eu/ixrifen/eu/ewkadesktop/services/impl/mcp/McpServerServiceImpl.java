/*
 * Loads the MCP server settings from the global settings store, saves and verifies them, and
 * starts, restarts or stops an HTTP or HTTPS listener to match them and the licence state. Every
 * status change goes through publish, which stores it for status() and notifies the registered
 * listeners. apply always stops the running listener before starting a new one, so the old port is
 * released first. The server and runningSettings fields are changed only from synchronized
 * methods. A failed settings read or write goes through failClosed, which stops the server and
 * publishes an error status carrying READ_FAILED or SAVE_FAILED.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.KsefEnvironment;
import eu.ixrifen.eu.ewkadesktop.helpers.SrodowiskoKsef;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpCertificateInfo;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpServerStatus;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.net.BindException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Cienki wiring serwera MCP: wykonawca narzędzi, nasłuch HTTP, reakcja na zmianę
 * ustawień, token bearera i certyfikat TLS. Jedna migawka ustawień i jeden
 * lifecycle nie pozwalają uruchomić nowego TCP listenera przed zwolnieniem
 * poprzedniego portu.
 */
@Slf4j
@Singleton
public class McpServerServiceImpl implements McpServerService {

	// Klucze ustawień globalnych.
	static final String KEY_ENABLED = "mcp.enabled";
	static final String KEY_HOST = "mcp.host";
	static final String KEY_PORT = "mcp.port";
	/**
	 * Stored as the group codes joined by commas; parseGroups reads them back.
	 */
	static final String KEY_GROUPS = "mcp.groups";
	static final String KEY_TOKEN = "mcp.token";
	static final String KEY_HTTPS = "mcp.https";

	private static final String MESSAGES = "eu.ixrifen.eu.ewkadesktop.i18n.messages";
	/**
	 * These texts become IllegalStateException messages, and failClosed publishes them unchanged
	 * as the error status text.
	 */
	static final String SAVE_FAILED = "Nie udało się zapisać ustawień serwera MCP; szczegóły są w dzienniku programu.";
	static final String READ_FAILED = "Nie udało się odczytać ustawień serwera MCP, więc serwer jest zatrzymany; "
			+ "szczegóły są w dzienniku programu.";

	// Wskazówka dla klienta (instructions bloku initialize). Zdanie o eksporcie
	// dochodzi tylko wtedy, gdy włączona jest grupa EKSPORT.
	static final String INSTRUCTIONS = "ELFiK to program do faktur ustrukturyzowanych KSeF. "
			+ "Dane należą do kontekstów, czyli firm o danym NIP. "
			+ "Parametr kontekst (NIP) jest opcjonalny: bez niego narzędzia działają w kontekście wybranym w programie. "
			+ "Listę kontekstów zwraca konteksty_lista. "
			+ "Daty podawaj w formacie RRRR-MM-DD, kwoty jako liczby z kropką dziesiętną.";

	static final String INSTRUCTIONS_EKSPORT = "Eksport faktur do plików: eksport_faktur zleca w tle paczkę ZIP "
			+ "(PDF albo XML FA(3)), a o stan trzeba pytać eksport_faktur_status; przy regule daty "
			+ "wystawienia_lub_sprzedazy faktura może trafić do paczek dwóch okresów, a dokumenty "
			+ "niewystawione są domyślnie pominięte. Gotowy plik odbiera się raz przez resources/read "
			+ "z URI z resource_link, a bez odbioru wygasa po 30 minutach.";

	/**
	 * One shared generator backs every generateToken call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final UstawieniaService ustawieniaService;
	private final McpToolRegistry registry;
	private final McpAccess access;
	private final McpDataEvents events;
	private final McpCertificateStore certificates;
	private final McpEksportZasoby eksport;
	private final SrodowiskoKsef srodowiskoKsef;
	/**
	 * Copy-on-write lets publish iterate while other threads add or remove listeners, without a
	 * ConcurrentModificationException.
	 */
	private final List<Consumer<McpServerStatus>> listeners = new CopyOnWriteArrayList<>();

	/**
	 * The running listener, or null when nothing runs; set only after a successful start.
	 */
	private McpHttpServer server;
	/**
	 * Settings the current listener started with; apply compares against them to skip needless
	 * restarts.
	 */
	private McpSettings runningSettings;
	/**
	 * Volatile so the unsynchronized status() sees the most recently published value.
	 */
	private volatile McpServerStatus status = McpServerStatus.stopped();

	@Inject
	public McpServerServiceImpl(UstawieniaService ustawieniaService, McpToolRegistry registry, McpAccess access,
			McpDataEvents events, McpCertificateStore certificates, McpEksportZasoby eksport) {
		this(ustawieniaService, registry, access, events, certificates, eksport, KsefEnvironment.srodowisko());
	}

	/**
	 * Lets code in this package supply the KSeF environment instead of reading it from
	 * KsefEnvironment.
	 */
	McpServerServiceImpl(UstawieniaService ustawieniaService, McpToolRegistry registry, McpAccess access,
			McpDataEvents events, McpCertificateStore certificates, McpEksportZasoby eksport,
			SrodowiskoKsef srodowiskoKsef) {
		this.ustawieniaService = ustawieniaService;
		this.registry = registry;
		this.access = access;
		this.events = events;
		this.certificates = certificates;
		this.eksport = eksport;
		this.srodowiskoKsef = srodowiskoKsef;
	}

	/** Wskazówka dla klienta (initialize), złożona z tego, co faktycznie wystawia serwer. */
	static String instructions(SrodowiskoKsef srodowisko, Set<McpToolGroup> groups) {
		// Without the EKSPORT group the result is INSTRUCTIONS, a space, then the environment
		// sentence.
		String eksportZdanie = groups.contains(McpToolGroup.EKSPORT) ? " " + INSTRUCTIONS_EKSPORT : "";
		return INSTRUCTIONS + eksportZdanie + " " + McpSrodowiskoKsef.zdanie(srodowisko);
	}

	@Override
	public McpSettings loadSettings() {
		McpSettings defaults = McpSettings.defaults();
		// A missing or blank value means disabled, and so does any text other than "true" in any
		// letter case.
		boolean enabled = Boolean.parseBoolean(setting(KEY_ENABLED).orElse("false"));
		String host = setting(KEY_HOST).orElse(defaults.host());
		int port = parsePort(setting(KEY_PORT).orElse(null), defaults.port());
		// This uses read rather than setting, so any stored value goes to parseGroups, even a
		// blank one; only a missing key gives the default groups.
		Optional<String> groupsSetting = read(KEY_GROUPS);
		Set<McpToolGroup> groups = groupsSetting.map(McpServerServiceImpl::parseGroups).orElse(defaults.groups());
		String token = setting(KEY_TOKEN).orElse(null);
		// Unlike the other keys, an unrecognised HTTPS value throws READ_FAILED instead of falling
		// back to a default.
		boolean https = parseHttps(read(KEY_HTTPS));
		return new McpSettings(enabled, host, port, groups, token, https);
	}

	@Override
	public synchronized McpServerStatus saveSettings(McpSettings settings) {
		// A null token is replaced by a freshly generated one, so the saved settings always carry
		// a non-null token.
		McpSettings toSave = settings.token() == null ? settings.withToken(generateToken()) : settings;
		// LinkedHashMap fixes the order of the write-back check.
		Map<String, String> values = new LinkedHashMap<>();
		values.put(KEY_ENABLED, Boolean.toString(toSave.enabled()));
		values.put(KEY_HOST, toSave.host());
		values.put(KEY_PORT, Integer.toString(toSave.port()));
		values.put(KEY_GROUPS,
				toSave.groups().stream().map(McpToolGroup::code).collect(Collectors.joining(",")));
		values.put(KEY_TOKEN, toSave.token());
		values.put(KEY_HTTPS, Boolean.toString(toSave.https()));
		try {
			ustawieniaService.saveGlobalSettings(values);
			// Each value is read back through read and must match exactly; anything missing or
			// different counts as a failed save.
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (read(entry.getKey()).filter(entry.getValue()::equals).isEmpty()) {
					throw new IllegalStateException("ustawienie " + entry.getKey() + " nie zapisane");
				}
			}
		} catch (RuntimeException e) {
			// On failure the code tries to persist enabled=false, stops the server and publishes
			// the error, then rethrows so the caller also sees it.
			IllegalStateException failure = new IllegalStateException(SAVE_FAILED, e);
			disableAfterFailedSave();
			failClosed(failure);
			throw failure;
		}
		// The server is applied only after every value is confirmed stored.
		return apply(toSave);
	}

	@Override
	public synchronized McpServerStatus saveToken(String token) {
		// Other settings are kept as currently stored; a null token gets a new one generated in
		// saveSettings.
		return saveSettings(loadSettings().withToken(token));
	}

	@Override
	public synchronized McpServerStatus refresh() {
		try {
			McpSettings settings = loadSettings();
			// An enabled server needs a token, so one is generated and persisted before starting;
			// a failed save lands in the catch below.
			if (settings.enabled() && settings.token() == null) {
				return saveSettings(settings);
			}
			return apply(settings);
		} catch (IllegalStateException e) {
			// Bez poprawnie odczytanych ustawień serwer zostaje zatrzymany.
			return failClosed(e);
		}
	}

	@Override
	public synchronized void stop() {
		// Persisted settings are left unchanged, so a later refresh can start the server again.
		stopServer();
		publish(McpServerStatus.stopped());
	}

	@Override
	public McpServerStatus status() {
		return status;
	}

	@Override
	public boolean isLicensed() {
		return access.licensed();
	}

	@Override
	public boolean isTrialExpired() {
		return access.trialExpired();
	}

	@Override
	public String generateToken() {
		// 32 random bytes encode to a 43-character URL-safe Base64 string without padding.
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	@Override
	public McpCertificateInfo certificate() {
		return certificates.info();
	}

	@Override
	public Path certificatePemPath() {
		return certificates.pemPath();
	}

	@Override
	public List<String> lanAddresses() {
		return certificates.lanAddresses();
	}

	@Override
	public synchronized McpServerStatus generateCertificate(String host) {
		// If the store throws, the exception propagates and no restart happens.
		certificates.generate(host);
		return applyNewCertificate();
	}

	@Override
	public synchronized McpServerStatus importPkcs12(Path file, char[] password) {
		certificates.importPkcs12(file, password);
		return applyNewCertificate();
	}

	@Override
	public synchronized McpServerStatus importPem(Path certificateFile, Path privateKeyFile, char[] password) {
		certificates.importPem(certificateFile, privateKeyFile, password);
		return applyNewCertificate();
	}

	@Override
	public void exportCertificate(Path target) {
		certificates.exportPem(target);
	}

	@Override
	public void addStatusListener(Consumer<McpServerStatus> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeStatusListener(Consumer<McpServerStatus> listener) {
		listeners.remove(listener);
	}

	@Override
	public void addInvoicesChangedListener(Runnable listener) {
		events.addInvoicesChangedListener(listener);
	}

	@Override
	public void addRegistriesChangedListener(Runnable listener) {
		events.addRegistriesChangedListener(listener);
	}

	@Override
	public void removeRegistriesChangedListener(Runnable listener) {
		events.removeRegistriesChangedListener(listener);
	}

	/** Uruchamia, restartuje albo zatrzymuje serwer zgodnie z ustawieniami i licencją. */
	private McpServerStatus apply(McpSettings settings) {
		// When disabled or unlicensed, stopped is published even if nothing was running.
		if (!settings.enabled() || !access.licensed()) {
			stopServer();
			return publish(McpServerStatus.stopped());
		}
		// Equal settings with a live listener keep the current status without a restart.
		if (server != null && settings.equals(runningSettings)) {
			return status;
		}
		// The old listener must release its port before the new one binds.
		stopServer();
		try {
			// The certificate is requested only for HTTPS, and the tool and export specifications
			// are filtered by the enabled groups.
			McpHttpServer next = McpHttpServer.start(settings,
					settings.https() ? certificates.forServer(settings.host()) : null,
					registry.specifications(settings.groups()),
					eksport.specyfikacje(settings.groups()),
					version(), instructions(srodowiskoKsef, settings.groups()));
			// These fields and eksport.wlacz are set only after a successful start; on failure the
			// fields stay null, because stopServer already cleared them.
			server = next;
			runningSettings = settings;
			eksport.wlacz();
			log.info("MCP: serwer działa pod adresem {}", server.url());
			return publish(McpServerStatus.running(server.url()));
		} catch (Exception e) {
			log.warn("MCP: nie udało się uruchomić serwera na {}:{}", settings.host(), settings.port(), e);
			// describe turns a bind failure into a port-busy message.
			return publish(McpServerStatus.error(describe(e, settings)));
		}
	}

	/** Po zmianie certyfikatu restartuje serwer, jeśli ustawienia wskazują HTTPS. */
	private McpServerStatus applyNewCertificate() {
		McpSettings settings;
		try {
			settings = loadSettings();
		} catch (IllegalStateException e) {
			return failClosed(e);
		}
		// Over plain HTTP the new certificate is unused, so the current status is returned
		// unchanged.
		if (!settings.https()) {
			return status;
		}
		// Clearing runningSettings here stops apply from treating equal settings as a no-op, so
		// the listener restarts with the new certificate.
		stopServer();
		return apply(settings);
	}

	private void disableAfterFailedSave() {
		try {
			// Only the enabled flag is written; its own failure is just logged, so the original
			// save error is still the one reported.
			ustawieniaService.saveGlobalSettings(Map.of(KEY_ENABLED, Boolean.toString(false)));
		} catch (RuntimeException e) {
			log.warn("MCP: nie udało się wyłączyć serwera w ustawieniach po błędzie zapisu", e);
		}
	}

	private McpServerStatus failClosed(IllegalStateException e) {
		log.warn("MCP: serwer zatrzymany, bo nie udało się odczytać albo zapisać ustawień", e);
		// The error status text is the exception message, READ_FAILED or SAVE_FAILED.
		stopServer();
		return publish(McpServerStatus.error(e.getMessage()));
	}

	private void stopServer() {
		// This is safe with no listener running; the fields are cleared and export is stopped in
		// every case.
		if (server != null) {
			server.stop();
			log.info("MCP: serwer zatrzymany");
		}
		server = null;
		runningSettings = null;
		eksport.zatrzymaj();
	}

	/** Zapamiętuje stan i rozsyła go do odbiorców. */
	private McpServerStatus publish(McpServerStatus newStatus) {
		// Status is stored before notifying, so a listener calling status() sees the new value.
		this.status = newStatus;
		for (Consumer<McpServerStatus> listener : listeners) {
			try {
				listener.accept(newStatus);
			} catch (RuntimeException e) {
				// Błąd jednego odbiorcy nie przerywa powiadamiania pozostałych.
				log.warn("MCP: błąd odbiorcy stanu serwera", e);
			}
		}
		return newStatus;
	}

	private Optional<String> read(String key) {
		try {
			// Any runtime failure in the store becomes READ_FAILED, which refresh and
			// applyNewCertificate turn into a stopped server with an error status.
			return ustawieniaService.readGlobalSetting(key);
		} catch (RuntimeException e) {
			throw new IllegalStateException(READ_FAILED, e);
		}
	}

	private Optional<String> setting(String key) {
		// For example, "  " becomes empty, so callers fall back to their defaults.
		return read(key).map(String::trim).filter(value -> !value.isEmpty());
	}

	static boolean parseHttps(Optional<String> value) {
		if (value.isEmpty()) {
			return false;
		}
		// " TRUE " gives true, "yes" throws READ_FAILED, and a missing value gives false.
		return switch (value.get().trim().toLowerCase(Locale.ROOT)) {
			case "true" -> true;
			case "false" -> false;
			default -> throw new IllegalStateException(READ_FAILED);
		};
	}

	static int parsePort(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// "8080" gives 8080 if it lies within MIN_PORT..MAX_PORT; an out-of-range number or
			// text like "abc" gives defaultValue.
			int port = Integer.parseInt(value.trim());
			return port >= McpSettings.MIN_PORT && port <= McpSettings.MAX_PORT ? port : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static Set<McpToolGroup> parseGroups(String value) {
		// Duplicate codes collapse in the EnumSet, and codes fromCode does not recognise are
		// skipped.
		EnumSet<McpToolGroup> groups = EnumSet.noneOf(McpToolGroup.class);
		for (String code : value.split(",")) {
			McpToolGroup.fromCode(code).ifPresent(groups::add);
		}
		return groups;
	}

	static String describe(Exception e, McpSettings settings) {
		// The whole cause chain is searched, because the BindException may be wrapped.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof BindException) {
				ResourceBundle bundle = ResourceBundle.getBundle(MESSAGES, Locale.forLanguageTag("pl"));
				// The port is passed as a string so that MessageFormat does not apply number
				// grouping to it.
				return MessageFormat.format(bundle.getString("mcp.status.portBusy"),
						String.valueOf(settings.port()), settings.host());
			}
		}
		// When there is no message, the simple class name is shown instead.
		return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
	}

	private static String version() {
		String version = KsefEnvironment.wersjaProgramu();
		// Falls back to "dev" when no program version is available.
		return version == null ? "dev" : version;
	}
}
