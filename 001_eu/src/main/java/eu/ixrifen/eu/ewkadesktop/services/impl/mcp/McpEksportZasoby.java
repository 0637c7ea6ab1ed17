/*
 * Serves ZIP files of finished invoice-export jobs through one MCP resource template, registered
 * only when the EKSPORT group is enabled. odczyt writes an audit line around each read, and czytaj
 * does the work. czytaj checks the license, finds the job by URI within the allowed contexts,
 * reserves its file, waits for the single send permit, checks again, then returns the file as
 * Base64 and marks it downloaded. A busy permit, a refused recheck or a read failure hands the
 * reservation back to McpEksportJobs.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/// Zasób MCP z gotowymi paczkami ZIP zakończonych zadań `eksport_faktur`.
///
/// URI pochodzi z resource_link zakończonego zadania. Plik można odebrać raz.
@Slf4j
@Singleton
public class McpEksportZasoby {

    static final String SZABLON = "elfik://eksport/{id}/{nazwa}";
    static final Duration CZEKANIE = Duration.ofSeconds(30);

    static final String NIE_MA = "Pliku eksportu nie ma: wygasł (30 minut po zakończeniu eksportu) albo program go nie zna. Zleć eksport ponownie narzędziem eksport_faktur.";
    static final String POBRANY = "Plik eksportu jest właśnie pobierany, został już pobrany albo wygasł. Plik można pobrać raz; zleć eksport ponownie narzędziem eksport_faktur.";
    static final String ZAJETY = "Trwa wysyłka innego pliku eksportu. Ponów resources/read za chwilę; plik czeka na odbiór do wygaśnięcia.";
    static final String BLAD_ODCZYTU = "Nie udało się odczytać pliku eksportu. Ponów resources/read; plik czeka na odbiór do wygaśnięcia.";
    private final McpAccess access;
    private final McpEksportJobs jobs;
    private final Duration czekanie;
    private final Czytnik czytnik;
    /// Naraz wysyłany jest tylko jeden plik eksportu.
    private final Semaphore odczyty = new Semaphore(1);

    @Inject
    public McpEksportZasoby(McpAccess access, McpEksportJobs jobs) {
        this(access, jobs, CZEKANIE, Files::readAllBytes);
    }

    McpEksportZasoby(McpAccess access, McpEksportJobs jobs, Duration czekanie, Czytnik czytnik) {
        this.access = access;
        this.jobs = jobs;
        this.czekanie = czekanie;
        this.czytnik = czytnik;
    }

    List<McpStatelessServerFeatures.SyncResourceTemplateSpecification> specyfikacje(Set<McpToolGroup> grupy) {
        if (!grupy.contains(McpToolGroup.EKSPORT)) {
            return List.of();
        }
        var szablon = McpSchema.ResourceTemplate.builder(SZABLON, "eksport")
                .title("Paczka faktur z eksportu")
                .description("Plik ZIP zakończonego zadania eksport_faktur; URI podaje resource_link w wyniku eksport_faktur_status. "
                        + "Plik odbiera się raz, a bez odbioru wygasa po 30 minutach.")
                .mimeType("application/zip")
                .build();
        // The handler is odczyt. When EKSPORT is absent, the empty list makes McpHttpServer skip
        // both the resources capability and the template.
        return List.of(new McpStatelessServerFeatures.SyncResourceTemplateSpecification(szablon, this::odczyt));
    }

    void wlacz() {
        jobs.wlaczSprzatanie();
    }

    void zatrzymaj() {
        jobs.zatrzymaj();
    }

    McpSchema.ReadResourceResult odczyt(McpTransportContext kontekst, McpSchema.ReadResourceRequest zadanie) {
        // wynik starts as "odrzucone", so an McpError thrown straight from czytaj (license,
        // unknown or taken file, busy permit, recheck) is logged as rejected. Only a BladOdczytu
        // is logged as "błąd" and unwrapped. Time is in whole milliseconds: 2,700,000 ns logs 2
        // ms.
        var start = System.nanoTime();
        var wynik = "odrzucone";
        try {
            var odpowiedz = czytaj(kontekst, zadanie.uri());
            wynik = "ok";
            return odpowiedz;
        } catch (BladOdczytu e) {
            wynik = "błąd";
            throw e.blad;
        } finally {
            log.info("MCP audyt: zasób=eksport wynik={} czas={} ms klient={}", wynik,
                    (System.nanoTime() - start) / 1_000_000, kontekst == null ? null : kontekst.get("adresKlienta"));
        }
    }

    private McpSchema.ReadResourceResult czytaj(McpTransportContext kontekst, String uri) {
        try {
            access.requireLicense();
        } catch (McpToolException e) {
            throw blad(-32600, e.getMessage());
        }
        // A malformed, unknown, wrongly named or disallowed URI all get the same NIE_MA answer.
        var z = zadanie(uri).orElseThrow(() -> blad(-32002, NIE_MA));
        // A failed reservation is explained by the file state: POBIERANY or POBRANY give the
        // POBRANY message, and any other state gives NIE_MA.
        if (!z.zarezerwuj()) {
            var stan = z.stanPliku();
            throw blad(-32002, stan == McpEksportJobs.StanPliku.POBIERANY || stan == McpEksportJobs.StanPliku.POBRANY ? POBRANY : NIE_MA);
        }
        var pozwolenie = false;
        try {
            // An interrupt during the wait restores the interrupt flag and is treated like a
            // timeout, so the file is released and ZAJETY is returned.
            pozwolenie = odczyty.tryAcquire(czekanie.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!pozwolenie) {
            jobs.zwolnij(z);
            throw blad(-32603, ZAJETY);
        }
        var zwolnieniePoOdpowiedzi = false;
        try {
            // Uprawnienia mogły się zmienić od rezerwacji pliku, więc sprawdzamy je ponownie.
            var odmowa = ponownaKontrola(z);
            if (odmowa != null) {
                jobs.zwolnij(z);
                throw odmowa;
            }
            // The whole file is held in memory and then Base64-encoded, which grows it by a third:
            // a 3 MB ZIP becomes a 4 MB string.
            var bajty = czytnik.czytaj(z.plik());
            var odpowiedz = McpSchema.ReadResourceResult.builder(List.of(new McpSchema.BlobResourceContents(
                    uri, "application/zip", Base64.getEncoder().encodeToString(bajty)))).build();
            // The file is marked downloaded only after the read and encoding succeed, so a read
            // failure leaves it reservable.
            jobs.pobrany(z);
            // Semafor zwalnia się dopiero po wysłaniu odpowiedzi.
            if (kontekst != null && kontekst.get("poOdpowiedzi") instanceof PoOdpowiedzi po) {
                po.dodaj(odczyty::release);
                zwolnieniePoOdpowiedzi = true;
            }
            return odpowiedz;
        } catch (McpError odmowa) {
            throw odmowa;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // Rezerwacja wraca, żeby plik można było odebrać ponownie.
            jobs.zwolnij(z);
            log.warn("MCP: nie udało się odczytać pliku eksportu", e);
            throw new BladOdczytu(blad(-32603, BLAD_ODCZYTU));
        } finally {
            // Without a PoOdpowiedzi in the context, the permit is released here as soon as the
            // method returns.
            if (!zwolnieniePoOdpowiedzi) {
                odczyty.release();
            }
        }
    }

    /// Zwraca błąd, jeśli uprawnienia wygasły po tym, jak plik został zarezerwowany; inaczej null.
    private McpError ponownaKontrola(McpEksportJobs.Zadanie z) {
        try {
            access.requireLicense();
        } catch (McpToolException e) {
            return blad(-32600, e.getMessage());
        }
        return dozwolony(z.kontekst()) ? null : blad(-32002, NIE_MA);
    }

    /// Szuka zadania po URI; zwraca tylko zadania z dozwolonego kontekstu.
    private Optional<McpEksportJobs.Zadanie> zadanie(String uri) {
        if (uri == null || !uri.startsWith("elfik://eksport/")) {
            return Optional.empty();
        }
        // The part after the prefix must split into exactly an id and a file name. "abc/x.zip"
        // gives two parts and is accepted. "abc/x.zip/" gives three parts, because the -1 limit
        // keeps trailing empty parts, and is rejected.
        var czesci = uri.substring("elfik://eksport/".length()).split("/", -1);
        if (czesci.length != 2) {
            return Optional.empty();
        }
        return jobs.zadanie(czesci[0]).filter(z -> z.nazwaPliku().equals(czesci[1])).filter(z -> dozwolony(z.kontekst()));
    }

    /// Sprawdza, czy NIP kontekstu jest wśród kontekstów dozwolonych dla MCP.
    private boolean dozwolony(String nip) {
        // Both NIPs are normalized the same way before comparing. With no allowed contexts the
        // result is false.
        var szukany = TaxIdValidator.normalize(nip);
        return access.allowedContexts().stream()
                .anyMatch(k -> szukany.equals(TaxIdValidator.normalize(k.getNip())));
    }

    private static McpError blad(int kod, String komunikat) {
        return McpError.builder(kod).message(komunikat).build();
    }

    /// Przenosi błąd MCP odczytu do `odczyt`, który zapisuje go w audycie i rzuca dalej.
    private static final class BladOdczytu extends RuntimeException {

        private final transient McpError blad;

        private BladOdczytu(McpError blad) {
            // No suppressed exceptions and no stack trace are recorded, since the wrapper only
            // carries the McpError.
            super(blad.getMessage(), null, false, false);
            this.blad = blad;
        }
    }

    @FunctionalInterface
    interface Czytnik {

        byte[] czytaj(Path plik) throws IOException;
    }
}
