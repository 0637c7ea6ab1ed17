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
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.DzierzawyKontekstow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Dostęp narzędzi MCP do kontekstów. Widoczne są konteksty objęte licencją, z pominięciem
 * usuwanych ({@link DzierzawyKontekstow}).
 */
@Singleton
public class McpAccess {

    static final String CONTEXT_PARAM = "kontekst";

    static final String CONTEXT_DESCRIPTION = "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.";

    private static final DateTimeFormatter EXPIRY_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final LicenseVerifier licenseVerifier;
    private final KontekstService kontekstService;
    private final UstawieniaService ustawieniaService;
    private final DzierzawyKontekstow dzierzawy;
    private final Clock clock;

    /** Dzierżawy trzymane w otwartym zakresie bieżącego wątku; {@code null} poza zakresem. */
    private final ThreadLocal<List<DzierzawyKontekstow.Dzierzawa>> zakres = new ThreadLocal<>();

    /** Wywoływane po wyznaczeniu NIP-u, przed wzięciem dzierżawy. */
    volatile Runnable poWyznaczeniuNipu = () -> {
    };

    /** Wywoływane po wzięciu dzierżawy, przed odczytem kontekstu. */
    volatile Runnable poDzierzawie = () -> {
    };

    @Inject
    public McpAccess(LicenseVerifier licenseVerifier, KontekstService kontekstService,
                     UstawieniaService ustawieniaService, DzierzawyKontekstow dzierzawy) {
        this(licenseVerifier, kontekstService, ustawieniaService, dzierzawy, Clock.systemDefaultZone());
    }

    /** Z własnym rejestrem dzierżaw, niewspółdzielonym z innymi instancjami. */
    public McpAccess(LicenseVerifier licenseVerifier, KontekstService kontekstService,
                     UstawieniaService ustawieniaService) {
        this(licenseVerifier, kontekstService, ustawieniaService, new DzierzawyKontekstow());
    }

    McpAccess(LicenseVerifier licenseVerifier, KontekstService kontekstService,
              UstawieniaService ustawieniaService, Clock clock) {
        this(licenseVerifier, kontekstService, ustawieniaService, new DzierzawyKontekstow(), clock);
    }

    McpAccess(LicenseVerifier licenseVerifier, KontekstService kontekstService,
              UstawieniaService ustawieniaService, DzierzawyKontekstow dzierzawy, Clock clock) {
        this.licenseVerifier = licenseVerifier;
        this.kontekstService = kontekstService;
        this.ustawieniaService = ustawieniaService;
        this.dzierzawy = dzierzawy;
        this.clock = clock;
    }

    /** Czy licencja obejmuje MCP i nie jest wygasłym TRIAL-em według zegara. */
    public boolean licensed() {
        LicenseFileDto license = licenseVerifier.getLicense();
        // Licensed and trialExpired are mutually exclusive for the same clock instant: both need
        // the MCP feature and differ only in trial expiry.
        return LicenseFeatureGuard.isFeatureAllowed(license, LicenseFeature.MCP)
                && !LicenseVerifierService.trialWygasla(license, clock.instant());
    }

    /** Czy licencja obejmuje MCP, ale TRIAL już wygasł. */
    public boolean trialExpired() {
        LicenseFileDto license = licenseVerifier.getLicense();
        return LicenseFeatureGuard.isFeatureAllowed(license, LicenseFeature.MCP)
                && LicenseVerifierService.trialWygasla(license, clock.instant());
    }

    /** Sprawdza licencję przy wywołaniu narzędzia. */
    public void requireLicense() {
        // The expired-trial check runs first so the user sees the expiry time rather than the
        // generic no-MCP message.
        if (trialExpired()) {
            throw new McpToolException("Licencja TRIAL programu ELFiK wygasła "
                    + EXPIRY_FORMAT.format(Instant.ofEpochSecond(
                    licenseVerifier.getLicense().getExpiresAt().longValue())
                    .atZone(clock.getZone())) + ". "
                    + "Serwer MCP jest niedostępny do czasu zainstalowania nowej licencji.");
        }
        if (!licensed()) {
            throw new McpToolException("Licencja programu ELFiK nie obejmuje serwera MCP.");
        }
    }

    /** Konteksty widoczne przez MCP: objęte licencją i nieusuwane. */
    public List<Kontekst> allowedContexts() {
        return licencjonowane().stream().filter(k -> !dzierzawy.usuwany(k.getNip())).toList();
    }

    /** Konteksty objęte licencją, bez sprawdzania dzierżaw. */
    private List<Kontekst> licencjonowane() {
        LicenseFileDto license = licenseVerifier.getLicense();
        return kontekstService.getAllKonteksty().stream()
                .filter(k -> LicenseContextGuard.isContextAllowed(license, k.getNip()))
                .toList();
    }

    /** Kontekst objęty licencją o podanym NIP-ie; wołane już pod dzierżawą. */
    Optional<Kontekst> kontekstPodDzierzawa(String nip) {
        return find(licencjonowane(), TaxIdValidator.normalize(nip));
    }

    public Optional<String> activeContextNip() {
        return ustawieniaService.getKontekstNip()
                .map(TaxIdValidator::normalize)
                .filter(nip -> !nip.isBlank());
    }

    /**
     * Wskazywanie kontekstu dla narzędzi MCP: jawny parametr kontekst dla wszystkich narzędzi.
     *
     * <p>Bez parametru to kontekst wybrany w programie (musi należeć do widocznego zbioru);
     * gdy nie jest widoczny, ale widoczny jest tylko jeden, to on. Inaczej wymagany parametr.
     */
    public Kontekst context(McpArgs args) {
        String requested = args.text(CONTEXT_PARAM);
        String nip = wyznaczNip(requested);
        // Test hook placed between NIP resolution and taking the lease.
        poWyznaczeniuNipu.run();
        DzierzawyKontekstow.Dzierzawa dzierzawa;
        try {
            // The lease is taken before the context is read, so a context being deleted is refused
            // here and cannot vanish while the tool works on it.
            dzierzawa = dzierzawy.dzierzawa(nip);
        } catch (DzierzawyKontekstow.KontekstUsuwanyException e) {
            throw new McpToolException(e.getMessage());
        }
        try {
            poDzierzawie.run();
            // Kontekst odczytywany dopiero pod dzierżawą.
            Kontekst kontekst = kontekstPodDzierzawa(nip).orElseThrow(() -> new McpToolException(
                    "Kontekst " + (requested != null ? requested : nip)
                            + " nie istnieje w programie albo licencja go nie obejmuje. "
                            + "Listę kontekstów zwraca konteksty_lista."));
            // Ownership of the lease passes to the open scope, or it is closed at once when no
            // scope is open. Only a successful call keeps the lease.
            zachowaj(dzierzawa);
            return kontekst;
        } catch (RuntimeException e) {
            dzierzawa.close();
            throw e;
        }
    }

    private String wyznaczNip(String requested) {
        if (requested != null) {
            return TaxIdValidator.normalize(requested);
        }
        List<Kontekst> allowed = allowedContexts();
        // The context selected in the program is used only if it is visible; otherwise a single
        // visible context is chosen, and with none or several the parameter is required.
        Optional<String> active = activeContextNip().filter(nip -> find(allowed, nip).isPresent());
        if (active.isPresent()) {
            return active.get();
        }
        if (allowed.size() == 1) {
            return TaxIdValidator.normalize(allowed.get(0).getNip());
        }
        throw new McpToolException("Podaj parametr " + CONTEXT_PARAM
                + " (NIP firmy). Listę kontekstów zwraca konteksty_lista.");
    }

    /**
     * Otwiera zakres w bieżącym wątku: dzierżawy z udanych wywołań {@link #context} zostają w nim
     * zamiast być od razu zwalniane, a {@link #zamknijZakres} zwalnia je wszystkie naraz.
     */
    public void otworzZakres() {
        zakres.set(new ArrayList<>());
    }

    /** Zamyka zakres otwarty przez {@link #otworzZakres()} i zwalnia trzymane dzierżawy. */
    public void zamknijZakres() {
        List<DzierzawyKontekstow.Dzierzawa> wziete = zakres.get();
        // The ThreadLocal is cleared before closing, so a pooled thread never carries leases into
        // a later call.
        zakres.remove();
        if (wziete != null) {
            wziete.forEach(DzierzawyKontekstow.Dzierzawa::close);
        }
    }

    /**
     * Wyjmuje z zakresu dzierżawę dla podanego NIP-u i przekazuje ją wywołującemu.
     * {@code null}, gdy zakres nie jest otwarty albo nie ma w nim takiej dzierżawy.
     */
    public DzierzawyKontekstow.Dzierzawa przejmijDzierzawe(String nip) {
        List<DzierzawyKontekstow.Dzierzawa> wziete = zakres.get();
        if (wziete == null) {
            return null;
        }
        String klucz = TaxIdValidator.normalize(nip);
        for (DzierzawyKontekstow.Dzierzawa d : wziete) {
            // Compared against the normalized NIP; the first match is removed, so the caller now
            // owns it and closing the scope will not release it again.
            if (d.nip().equals(klucz)) {
                wziete.remove(d);
                return d;
            }
        }
        return null;
    }

    private void zachowaj(DzierzawyKontekstow.Dzierzawa dzierzawa) {
        List<DzierzawyKontekstow.Dzierzawa> wziete = zakres.get();
        if (wziete == null) {
            dzierzawa.close();
        } else {
            wziete.add(dzierzawa);
        }
    }

    /**
     * Kontekst dla operacji KSeF: zawsze kontekst wybrany w programie. Podanie innego
     * kontekstu w parametrze to błąd, a nie przełączenie.
     */
    public Kontekst activeContext(McpArgs args) {
        // KSeF operations ignore the single-context fallback and require a visible context
        // actually selected in the program.
        Kontekst active = activeContextNip()
                .flatMap(nip -> find(allowedContexts(), nip))
                .orElseThrow(() -> new McpToolException(
                        "W programie nie wybrano kontekstu objętego licencją. "
                                + "Wybierz kontekst w programie ELFiK."));
        String requested = args.text(CONTEXT_PARAM);
        // Both sides are normalized, so the same NIP written in another format is accepted rather
        // than treated as a switch.
        if (requested != null && !TaxIdValidator.normalize(requested).equals(
                TaxIdValidator.normalize(active.getNip()))) {
            throw new McpToolException("Operacje KSeF działają tylko w kontekście wybranym w programie "
                    + "(NIP " + active.getNip() + "). Przełącz kontekst w programie ELFiK.");
        }
        return active;
    }

    private static Optional<Kontekst> find(List<Kontekst> contexts, String normalizedNip) {
        return contexts.stream()
                .filter(k -> normalizedNip.equals(TaxIdValidator.normalize(k.getNip())))
                .findFirst();
    }
}
