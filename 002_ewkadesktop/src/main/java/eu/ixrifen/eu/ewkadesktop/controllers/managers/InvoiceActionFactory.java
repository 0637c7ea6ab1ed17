/*
 * Wraps the injected invoice services in JavaFX Tasks for XML and UPO import, XML/PDF/HTML export,
 * validation, KSeF sending, offline issuing, deferred sending and KSeF download. Each Task's
 * call() runs one or more service calls and passes its own updateMessage as the status callback,
 * so progress text reaches whatever is bound to the Task's message property. Export and preview
 * paths first load the invoice with loadForOutput, then build QR images from that loaded copy, so
 * QR data and rendered content come from the same object. Helpers prefer XML already stored for a
 * saved invoice and fall back to mapping the database model. Downloading by KSeF number needs
 * zarezerwujPobieranieKsef to succeed before createKsefPobranieTask, and an AtomicBoolean decides
 * whether the task or its cancellation owns that reservation.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.managers;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefImportRequest;
import eu.ixrifen.eu.ewkadesktop.helpers.SkrotKoduI;
import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceQrCodes;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefImportWynik;
import eu.ixrifen.eu.ewkadesktop.model.dto.UpoImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPobraniePoNumerzeWynik;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.model.validation.InvoiceValidationRunResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefImporter;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefDeferredSendService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefOfflineInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefQrService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceExporterService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceXmlImportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UpoExporterService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UpoImportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.concurrent.Task;

import lombok.extern.slf4j.Slf4j;

/**
 * Tworzy zadania JavaFX Task dla operacji na fakturach.
 * Zewnętrzne operacje potrzebne do wykonania zadań znajdują się w oddzielnych serwisach.
 */
@Slf4j
@Singleton
public class InvoiceActionFactory {

    private static final String META_KOD_I_URL = "offline.kodIUrl";
    private static final String META_KOD_II_URL = "offline.kodIIUrl";
    private static final String META_CERTYFIKAT = "offline.certyfikatSeryjny";

    /**
     * Assigned once in the constructor and never reassigned, so the only state this singleton
     * holds is these service references; per-operation data lives in each Task's captured
     * arguments.
     */
    private final InvoiceExporterService invoiceExporterService;
    private final FakturaMapperService fakturaMapperService;
    private final FakturaService fakturaService;
    private final KsefImporter ksefImporter;
    private final KsefSendInvoiceService ksefSendInvoiceService;
    private final KsefQrService ksefQrService;
    private final ExtendedInvoiceValidator extendedInvoiceValidator;
    private final KsefOfflineInvoiceService ksefOfflineInvoiceService;
    private final KsefDeferredSendService ksefDeferredSendService;
    private final InvoiceXmlImportService invoiceXmlImportService;
    private final UpoImportService upoImportService;
    private final UpoExporterService upoExporterService;

    /**
     * Tworzy fabrykę zadań JavaFX komponująca serwisy eksportu, mapowania i walidacji.
     *
     * @param invoiceExporterService serwis renderowania eksportów
     * @param fakturaMapperService   serwis mapowania i walidacji XML
     * @param fakturaService         serwis obsługi persystencji
     * @param ksefImporter           serwis importu faktur z KSeF
     * @param ksefSendInvoiceService serwis wysyłania i rozliczania faktur w KSeF
     * @param ksefQrService          generator kodów QR KSeF/KOD II
     * @param extendedInvoiceValidator validator rozszerzony semantyki i arytmetyki FA(3)
     * @param invoiceXmlImportService importer zapisanej faktury XML
     * @param upoImportService       importer potwierdzeń UPO
     * @param upoExporterService     eksporter wizualizacji potwierdzenia UPO
     * @param ksefOfflineInvoiceService serwis trybu offline KSeF
     * @param ksefDeferredSendService serwis zaległych faktur offline
     */
    @Inject
    public InvoiceActionFactory(InvoiceExporterService invoiceExporterService,
                             FakturaMapperService fakturaMapperService,
                             FakturaService fakturaService,
                             KsefImporter ksefImporter,
                             KsefSendInvoiceService ksefSendInvoiceService,
                             KsefQrService ksefQrService,
                             ExtendedInvoiceValidator extendedInvoiceValidator,
                             InvoiceXmlImportService invoiceXmlImportService,
                             UpoImportService upoImportService,
                             UpoExporterService upoExporterService,
                             KsefOfflineInvoiceService ksefOfflineInvoiceService,
                             KsefDeferredSendService ksefDeferredSendService) {
        this.invoiceExporterService = invoiceExporterService;
        this.fakturaMapperService = fakturaMapperService;
        this.fakturaService = fakturaService;
        this.ksefImporter = ksefImporter;
        this.ksefSendInvoiceService = ksefSendInvoiceService;
        this.ksefQrService = ksefQrService;
        this.extendedInvoiceValidator = extendedInvoiceValidator;
        this.ksefOfflineInvoiceService = ksefOfflineInvoiceService;
        this.ksefDeferredSendService = ksefDeferredSendService;
        this.invoiceXmlImportService = invoiceXmlImportService;
        this.upoImportService = upoImportService;
        this.upoExporterService = upoExporterService;
    }

    /**
     * Produces exactly one result per input file, in input order; an empty list yields an empty
     * result list, and the list is first read inside call(), so a null list fails the Task rather
     * than this method.
     */
    public Task<List<InvoiceImportResult>> createXmlImportTask(List<File> xmlFiles, Kontekst kontekst) {
        return new Task<>() {
            @Override
            protected List<InvoiceImportResult> call() {
                // Presized to the file count because each iteration adds exactly one entry, either
                // the import result or an error result.
                List<InvoiceImportResult> results = new ArrayList<>(xmlFiles.size());
                int total = xmlFiles.size();
                for (int i = 0; i < total; i++) {
                    File file = xmlFiles.get(i);
                    // For the second of five files named a.xml the message reads "Wczytywanie 2/5:
                    // a.xml", since i is zero-based and i + 1 is shown.
                    updateMessage(String.format("Wczytywanie %d/%d: %s", i + 1, total, file.getName()));
                    try {
                        results.add(invoiceXmlImportService.importFromFile(file, kontekst));
                    } catch (Exception e) {
                        log.error("Niespodziewany błąd importu pliku {}", file.getName(), e);
                        results.add(InvoiceImportResult.error(file.getName(), "Niespodziewany błąd: " + e.getMessage()));
                    }
                }
                return results;
            }
        };
    }

    /**
     * Unlike the XML import, one UPO file can yield several results through addAll, so the result
     * count is not tied to the file count and the list is not presized.
     */
    public Task<List<UpoImportResult>> createUpoImportTask(List<File> upoFiles, Kontekst kontekst) {
        return new Task<>() {
            @Override
            protected List<UpoImportResult> call() {
                List<UpoImportResult> results = new ArrayList<>();
                int total = upoFiles.size();
                for (int i = 0; i < total; i++) {
                    File file = upoFiles.get(i);
                    updateMessage(String.format("Wczytywanie UPO %d/%d: %s", i + 1, total, file.getName()));
                    try {
                        results.addAll(upoImportService.importFromFile(file, kontekst));
                    } catch (Exception e) {
                        log.error("Niespodziewany błąd importu UPO {}", file.getName(), e);
                        // A failing file still adds exactly one error entry carrying its name, so
                        // every input file is represented by at least one result.
                        results.add(UpoImportResult.error(file.getName(), "Niespodziewany błąd: " + e.getMessage()));
                    }
                }
                return results;
            }
        };
    }

    public Task<Void> createXmlExportTask(FakturaDb faktura, File file) {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Uses the stored XML of a saved invoice when one exists, so the exported file
                // matches what was stored rather than a fresh rendering of the current model.
                String xmlContent = getStoredOrGeneratedXmlContent(faktura, this::updateMessage);
                updateMessage("Zapisywanie do pliku...");
                // Files.writeString with no open options creates the file or truncates an existing
                // one, and writes UTF-8 explicitly instead of the platform default charset.
                Files.writeString(file.toPath(), xmlContent, StandardCharsets.UTF_8);
                return null;
            }
        };
    }

    public Task<Void> createPdfExportTask(FakturaDb faktura, String kontekstNip, File file) {
        // Convenience overload that fixes the preview language to Polish.
        return createPdfExportTask(faktura, kontekstNip, file, InvoicePreviewLanguage.PL);
    }

    public Task<Void> createPdfExportTask(FakturaDb faktura, String kontekstNip, File file, InvoicePreviewLanguage language) {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                exportToPdf(faktura, kontekstNip, file, this::updateMessage, language);
                return null;
            }
        };
    }

    /**
     * Synchronous variant for callers that already run off the FX thread; it defaults to Polish
     * like the Task overload.
     */
    public void exportToPdf(FakturaDb faktura, String kontekstNip, File file, Consumer<String> statusCallback) throws Exception {
        exportToPdf(faktura, kontekstNip, file, statusCallback, InvoicePreviewLanguage.PL);
    }

    public void exportToPdf(FakturaDb faktura, String kontekstNip, File file, Consumer<String> statusCallback,
                            InvoicePreviewLanguage language) throws Exception {
        // The loaded copy is used both for rendering and for the QR helpers; the QR arguments are
        // evaluated before the exporter is called, so an IllegalStateException from
        // kodQrIDoWizualizacji aborts before any PDF work starts.
        FakturaDb invoiceForOutput = fakturaService.loadForOutput(faktura);
        invoiceExporterService.exportToPdf(invoiceForOutput, file, statusCallback,
                kodQrIDoWizualizacji(kontekstNip, invoiceForOutput),
                kodCertyfikatuOffline(invoiceForOutput), language);
    }

    /**
     * Tworzy zadanie sprawdzające aktualny status faktury wysłanej do KSeF.
     *
     * @param faktura faktura do sprawdzenia statusu
     * @return Task zwracający FakturaDb z aktualnym statusem KSeF
     */
    public Task<FakturaDb> createStatusCheckTask(FakturaDb faktura) {
        return new Task<>() {
            @Override
            protected FakturaDb call() throws Exception {
                updateMessage("Sprawdzanie statusu faktury w KSeF...");
                // The Task's value is whatever FakturaDb the service returns, so callers should
                // use the returned object rather than the one they passed in.
                return ksefSendInvoiceService.resolveUnconfirmedStatus(faktura);
            }
        };
    }

    /**
     * Tworzy zadanie walidacji (XSD + reguły rozszerzone) faktury.
     * Reguły rozszerzone są sprawdzane tylko wtedy, gdy walidacja XSD nie zgłosiła błędów.
     *
     * @param fakturaDb faktura do walidacji
     * @return Task zwracający InvoiceValidationRunResult
     */
    public Task<InvoiceValidationRunResult> createValidationTask(FakturaDb fakturaDb) {
        return new Task<>() {
            @Override
            protected InvoiceValidationRunResult call() throws Exception {
                // Loaded once here and reused both for the XSD pass, when no stored XML exists,
                // and for the extended rules.
                FakturaDb invoiceForValidation = fakturaService.loadForOutput(fakturaDb);
                Faktura fakturaXml = getStoredOrGeneratedFakturaXml(invoiceForValidation, this::updateMessage);

                updateMessage("Weryfikacja ze schematem XSD...");
                // The XSD pass checks the parsed stored XML when present, while the extended
                // validator below always checks the loaded database model.
                List<String> xsdErrors = fakturaMapperService.validate(fakturaXml);
                // Early return with an empty extendedIssues list means the semantic and arithmetic
                // rules never run against data that already fails the schema.
                if (!xsdErrors.isEmpty()) {
                    return InvoiceValidationRunResult.builder()
                            .xsdErrors(xsdErrors)
                            .extendedIssues(List.of())
                            .build();
                }
                updateMessage("Weryfikacja semantyczna i arytmetyczna...");
                List<ExtendedValidationMessage> extendedIssues = extendedInvoiceValidator.validate(invoiceForValidation);
                return InvoiceValidationRunResult.builder()
                        .xsdErrors(List.of())
                        .extendedIssues(extendedIssues)
                        .build();
            }
        };
    }

    /**
     * Stored XML wins only for a persisted invoice (id > 0) with non-blank stored content;
     * otherwise, for example a new invoice with id 0 or a blank stored value, the XML is
     * regenerated from the loaded model.
     */
    private String getStoredOrGeneratedXmlContent(FakturaDb faktura, Consumer<String> statusCallback) throws Exception {
        if (faktura != null && faktura.getId() > 0) {
            updateStatus(statusCallback, "Odczyt zapisanej treści XML...");
            String storedXml = fakturaService.getXmlContent(faktura.getId());
            if (storedXml != null && !storedXml.isBlank()) {
                return storedXml;
            }
        }

        updateStatus(statusCallback, "Ładowanie danych faktury...");
        // The fallback loads the full invoice before mapping, because the argument may not carry
        // everything the mapper needs.
        FakturaDb invoiceForOutput = fakturaService.loadForOutput(faktura);
        updateStatus(statusCallback, "Mapowanie modelu danych...");
        Faktura fakturaXml = fakturaMapperService.mapToFakturaJAXB(invoiceForOutput);
        updateStatus(statusCallback, "Generowanie struktury XML...");
        return fakturaMapperService.toXml(fakturaXml);
    }

    /**
     * Same decision as getStoredOrGeneratedXmlContent, but returns the JAXB object: stored XML is
     * parsed with fromXml, otherwise the loaded model is mapped.
     */
    private Faktura getStoredOrGeneratedFakturaXml(FakturaDb faktura, Consumer<String> statusCallback) throws Exception {
        if (faktura != null && faktura.getId() > 0) {
            updateStatus(statusCallback, "Odczyt zapisanej treści XML...");
            String storedXml = fakturaService.getXmlContent(faktura.getId());
            if (storedXml != null && !storedXml.isBlank()) {
                updateStatus(statusCallback, "Parsowanie zapisanego XML...");
                return fakturaMapperService.fromXml(storedXml);
            }
        }
        updateStatus(statusCallback, "Ładowanie danych faktury...");
        FakturaDb invoiceForValidation = fakturaService.loadForOutput(faktura);
        updateStatus(statusCallback, "Mapowanie modelu danych...");
        return fakturaMapperService.mapToFakturaJAXB(invoiceForValidation);
    }

    /**
     * Lets helpers run with a null callback, so status messages become optional for non-Task
     * callers.
     */
    private void updateStatus(Consumer<String> statusCallback, String message) {
        if (statusCallback != null) {
            statusCallback.accept(message);
        }
    }

//    KSeF

    /**
     * Tworzy zadanie wysyłające fakturę do systemu KSeF.
     *
     * @param faktura faktura do wysłania
     * @return Task bez wyniku
     */

    public Task<Void> createKsefSendTask(FakturaDb faktura) {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                updateMessage("Wysyłanie faktury do KSeF...");
                // No result is returned, so the invoice's new state must be read back by the
                // caller, for example through createStatusCheckTask.
                ksefSendInvoiceService.sendOnlineInvoice(faktura);
                return null;
            }
        };
    }

    /**
     * Tworzy zadanie wysyłki wielu faktur do KSeF.
     *
     * @param faktury lista faktur do wysłania
     * @return Task zwracający KsefBatchSendResult
     */
    public Task<KsefBatchSendResult> createKsefBatchSendTask(List<FakturaDb> faktury) {
        return new Task<>() {
            @Override
            protected KsefBatchSendResult call() throws Exception {
                // The null check only protects the message count; the possibly null list is still
                // passed unchanged to sendInvoices.
                int total = faktury != null ? faktury.size() : 0;
                updateMessage("Przygotowywanie wysyłki " + total + " faktur do KSeF...");
                // The batch service receives updateMessage, so per-invoice progress replaces the
                // preparation message shown above.
                return ksefSendInvoiceService.sendInvoices(faktury, this::updateMessage);
            }
        };
    }

    /**
     * Generuje kod QR II (certyfikat) faktury offline z zapisanego w metadanych adresu.
     *
     * @param faktura faktura, dla której generowany jest kod
     * @return obrazek PNG kodu QR w formacie byte[] lub null, jeśli faktura nie jest offline albo brak adresu
     */
    private byte[] kodCertyfikatuOffline(FakturaDb faktura) {
        // Returns null for a missing invoice, a non-offline invoice or an invoice without
        // metadata, so online invoices never get a QR II image.
        if (faktura == null || !faktura.isTrybOffline() || faktura.getMetadata() == null) {
            return null;
        }
        String url = faktura.getMetadata().get(META_KOD_II_URL);
        // A blank stored address counts as missing; the visualization proceeds without the
        // certificate code and only a warning is logged.
        if (url == null || url.isBlank()) {
            log.warn("Faktura offline {} nie ma zapisanego adresu kodu QR II — wizualizacja wyjdzie bez kodu certyfikatu",
                    faktura.getNumerFaktury());
            return null;
        }
        // The image is built directly from the stored address with the fixed label "CERTYFIKAT",
        // not recomputed from invoice fields.
        return ksefQrService.generateQrCodeZAdresu(url, "CERTYFIKAT");
    }

    /**
     * Wybiera skrót do kodu QR I na podstawie faktury i jej zapisanej treści XML.
     */
    private SkrotKoduI.Wybor skrotKoduI(FakturaDb faktura) {
        // The stored XML is passed as a supplier, so it is read only if SkrotKoduI asks for it;
        // for an unsaved invoice (id ≤ 0) the supplier yields null without touching storage.
        return SkrotKoduI.wybierz(faktura, () -> faktura.getId() > 0
                ? fakturaService.getStoredXmlContent(faktura.getId())
                : null);
    }

    /**
     * Przygotowuje kod QR I do wizualizacji bieżącej faktury.
     * Dla faktur objętych regułą skrót musi odpowiadać bieżącemu XML — w przeciwnym razie wizualizacja jest przerywana.
     */
    private byte[] kodQrIDoWizualizacji(String kontekstNip, FakturaDb faktura) {
        if (!SkrotKoduI.objetaRegula(faktura)) {
            return ksefQrService.generateInvoiceQrCode(kontekstNip, faktura);
        }
        SkrotKoduI.Wybor skrot = skrotKoduI(faktura);
        if (skrot.brakZgodnego()) {
            log.warn("Faktura {}: brak skrótu zgodnego z bieżącym XML — wizualizacja przerwana", faktura.getNumerFaktury());
            throw new IllegalStateException("Nie przygotowano wizualizacji: żaden zapisany skrót nie odpowiada bieżącemu XML tej faktury, więc kod QR I byłby błędny. Pobierz fakturę ponownie po numerze KSeF.");
        }
        return ksefQrService.generateInvoiceQrCode(kontekstNip, faktura, skrot.skrot());
    }

    /**
     * Przygotowuje komplet kodów QR do wizualizacji faktury — gotowe PNG, adresy i etykiety.
     * Zwraca null, gdy żaden kod nie jest dostępny.
     */
    public InvoiceQrCodes kodyQr(FakturaDb faktura, String kontekstNip) {
        // A null invoice yields null immediately; otherwise the result is null only when
        // InvoiceQrCodes reports itself empty.
        if (faktura == null) {
            return null;
        }
        String etykietaKodI = faktura.getNumerKSeF() != null && !faktura.getNumerKSeF().isBlank()
                ? faktura.getNumerKSeF()
                : "OFFLINE";
        String kodIUrl = zapisanyAdres(faktura, META_KOD_I_URL);
        SkrotKoduI.Wybor skrot = kodIUrl == null && SkrotKoduI.objetaRegula(faktura) ? skrotKoduI(faktura) : null;
        if (skrot != null && skrot.brakZgodnego()) {
            throw new IllegalStateException("Żaden zapisany skrót nie odpowiada bieżącemu XML tej faktury, więc kod QR I nie jest pokazywany. Pobierz fakturę ponownie po numerze KSeF.");
        }
        byte[] kodI = null;
        // A RuntimeException here leaves kodI null but does not stop QR II and certificate data
        // from being prepared.
        try {
            if (kodIUrl != null) {
                kodI = ksefQrService.generateQrCodeZAdresu(kodIUrl, etykietaKodI);
            } else {
                // The seller's NIP is preferred; the context NIP is used only when the invoice has
                // none or a blank one.
                String sprzedawcaNip = faktura.getSprzedawcaNip() != null && !faktura.getSprzedawcaNip().isBlank()
                        ? faktura.getSprzedawcaNip()
                        : kontekstNip;
                // Hash order: the selected hash if one was chosen, otherwise the metadata value
                // under "invoiceHash", otherwise null when there is no metadata.
                String skrotKodu = skrot != null ? skrot.skrot()
                        : faktura.getMetadata() == null ? null
                        : faktura.getMetadata().get("invoiceHash");
                // Only a selected hash is passed explicitly; without one the two-argument
                // generator is used, even when an "invoiceHash" metadata value was read.
                kodI = skrot != null
                        ? ksefQrService.generateInvoiceQrCode(sprzedawcaNip, faktura, skrotKodu)
                        : ksefQrService.generateInvoiceQrCode(sprzedawcaNip, faktura);
                // A verification URL is built only when an image was produced and metadata exists;
                // otherwise kodIUrl stays null.
                if (kodI != null && faktura.getMetadata() != null) {
                    kodIUrl = ksefQrService.invoiceVerificationUrl(sprzedawcaNip, faktura.getDataWystawienia(), skrotKodu);
                }
            }
        } catch (RuntimeException e) {
            log.warn("Nie udało się przygotować kodu QR I faktury {}: {}", faktura.getNumerFaktury(), e.getMessage());
        }
        // The QR II address is read from metadata independently, so it can be shown even if
        // rebuilding the QR II image fails below.
        String kodIIUrl = zapisanyAdres(faktura, META_KOD_II_URL);
        byte[] kodII = null;
        try {
            // kodCertyfikatuOffline is wrapped here because a QR generation failure should not
            // hide the rest of the codes.
            kodII = kodCertyfikatuOffline(faktura);
        } catch (RuntimeException e) {
            log.warn("Nie udało się odtworzyć kodu QR II faktury {}: {}", faktura.getNumerFaktury(), e.getMessage());
        }
        String numerCertyfikatu = numerCertyfikatuOffline(faktura);
        InvoiceQrCodes kody = new InvoiceQrCodes(kodI, kodIUrl, etykietaKodI, kodII, kodIIUrl, numerCertyfikatu);
        return kody.puste() ? null : kody;
    }

    /**
     * Requires a non-null invoice; a missing metadata map, missing key or blank value all return
     * null, so callers test only for null.
     */
    private static String zapisanyAdres(FakturaDb faktura, String klucz) {
        if (faktura.getMetadata() == null) {
            return null;
        }
        String adres = faktura.getMetadata().get(klucz);
        return adres == null || adres.isBlank() ? null : adres;
    }

    /**
     * Numer certyfikatu offline; wartość z metadanych wygrywa nad kolumną faktury.
     */
    private static String numerCertyfikatuOffline(FakturaDb faktura) {
        // A blank metadata value counts as absent, so the invoice's own certificate column is used
        // in that case.
        String zMetadanych = zapisanyAdres(faktura, META_CERTYFIKAT);
        return zMetadanych != null ? zMetadanych : faktura.getCertyfikatOfflineNumer();
    }

    /**
     * Tworzy zadanie wystawienia faktury w trybie offline.
     */
    public Task<KsefOfflineInvoiceService.WynikWystawienia> createOfflineIssueTask(FakturaDb faktura, String kontekstNip) {
        return new Task<>() {
            @Override
            protected KsefOfflineInvoiceService.WynikWystawienia call() throws Exception {
                updateMessage("Wystawianie faktury w trybie offline...");
                // The issuing result object comes straight from the offline service; this Task
                // adds only the initial status message.
                return ksefOfflineInvoiceService.wystawOffline(faktura, kontekstNip);
            }
        };
    }

    /**
     * Tworzy zadanie wysyłki korekty technicznej faktury.
     */
    public Task<Void> createTechnicalCorrectionTask(FakturaDb faktura) {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                updateMessage("Wysyłanie korekty technicznej...");
                // Only the initial message is set here; the correction service gets no progress
                // callback.
                ksefOfflineInvoiceService.korektaTechniczna(faktura);
                return null;
            }
        };
    }

    /** Czy w danym kontekście można wystawiać faktury offline. */
    public boolean gotowyDoWystawianiaOffline(String kontekstNip) {
        // Runs synchronously on the caller's thread, unlike the Task factories around it.
        return ksefOfflineInvoiceService.gotowyDoWystawianiaOffline(kontekstNip);
    }

    /** Tworzy zadanie wysyłki zaległych faktur offline. */
    public Task<KsefBatchSendResult> createDeferredOfflineSendTask(String kontekstNip) {
        return new Task<>() {
            @Override
            protected KsefBatchSendResult call() throws Exception {
                updateMessage("Sprawdzanie zaległych faktur offline...");
                // The deferred-send service reports progress through updateMessage and returns a
                // batch result like createKsefBatchSendTask.
                return ksefDeferredSendService.wyslijZalegle(kontekstNip, this::updateMessage);
            }
        };
    }

    /** Tworzy zadanie generujące HTML podglądu UPO. */
    public Task<String> createUpoPreviewHtmlTask(FakturaDb faktura, InvoicePreviewLanguage language) {
        return new Task<>() {
            @Override
            protected String call() throws Exception {
                // The invoice is passed as given, without loadForOutput, unlike the invoice
                // preview and PDF paths.
                return upoExporterService.generateHtml(faktura, this::updateMessage, language);
            }
        };
    }

    public Task<Void> createUpoPdfExportTask(FakturaDb faktura, File file, InvoicePreviewLanguage language) {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Same as the UPO preview, but writes a PDF to the given file instead of returning
                // HTML.
                upoExporterService.exportToPdf(faktura, file, this::updateMessage, language);
                return null;
            }
        };
    }

    /**
     * Generuje sam HTML podglądu wybranej faktury, bez zapisu PDF.
     */
    public Task<String> createPreviewHtmlTask(FakturaDb faktura, String kontekstNip) {
        // Defaults the preview to Polish.
        return createPreviewHtmlTask(faktura, kontekstNip, InvoicePreviewLanguage.PL);
    }

    public Task<String> createPreviewHtmlTask(FakturaDb faktura, String kontekstNip, InvoicePreviewLanguage language) {
        return new Task<>() {
            @Override
            protected String call() throws Exception {
                // Same loading and QR preparation as exportToPdf, but returns HTML instead of
                // writing a file, so a hash mismatch also fails the preview.
                FakturaDb invoiceForOutput = fakturaService.loadForOutput(faktura);
                return invoiceExporterService.generateHtml(invoiceForOutput, this::updateMessage,
                        kodQrIDoWizualizacji(kontekstNip, invoiceForOutput),
                        kodCertyfikatuOffline(invoiceForOutput), language);
            }
        };
    }

    /**
     * Próbuje zarezerwować importer KSeF do pobierania faktury po numerze.
     */
    public boolean zarezerwujPobieranieKsef() {
        // The boolean comes straight from the importer; createKsefPobranieTask should be used only
        // after this returns true.
        return ksefImporter.zarezerwuj();
    }

    public void zwolnijPobieranieKsef() {
        // Releases the reservation directly, for callers that reserved but never create or run the
        // download task.
        ksefImporter.zwolnijRezerwacje();
    }

    /**
     * Tworzy zadanie pobrania z KSeF faktury o podanym numerze przy wcześniej zarezerwowanym importerze.
     * Anulowanie przed startem zadania zwalnia rezerwację.
     */
    public Task<KsefPobraniePoNumerzeWynik> createKsefPobranieTask(String numerKsef, boolean weryfikujKurs) {
        // Whichever of call() and cancelled() flips this flag first owns the reservation. Cancel
        // before start: cancelled() flips it and releases, and a later call() finds true and
        // throws. Start first: call() flips it and cancelled() then does nothing.
        AtomicBoolean rezerwacjaPrzejeta = new AtomicBoolean();
        return new Task<>() {
            @Override
            protected KsefPobraniePoNumerzeWynik call() {
                // Throwing CancellationException instead of returning keeps a Task cancelled
                // before it started from downloading on a reservation that was already released.
                if (!rezerwacjaPrzejeta.compareAndSet(false, true)) {
                    throw new CancellationException("Pobieranie anulowano przed startem.");
                }
                // Once call() owns the flag, this Task never releases the reservation itself, on
                // success or on cancellation.
                return ksefImporter.pobierzPoNumerzeZarezerwowane(numerKsef, weryfikujKurs, this::updateMessage);
            }

            @Override
            protected void cancelled() {
                // compareAndSet makes the release happen at most once and never after call() has
                // taken ownership.
                if (rezerwacjaPrzejeta.compareAndSet(false, true)) {
                    ksefImporter.zwolnijRezerwacje();
                }
            }
        };
    }
    
    /**
     * Tworzy zadanie pobierające faktury z systemu KSeF.
     *
     * @param request parametry importu
     * @return Task zwracający KsefImportWynik
     */
    public Task<KsefImportWynik> createKsefLoadTask(KsefImportRequest request) {
        return new Task<>() {
            @Override
            protected KsefImportWynik call() throws Exception {
                // The whole import, including progress messages, is delegated to the importer with
                // the request unchanged.
                return ksefImporter.importuj(request, this::updateMessage);
            }
        };
    }
}
