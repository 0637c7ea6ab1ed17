/*
 * Shows one invoice at a time as a read-only accordion of detail sections, topped by a bar where a
 * few bookkeeping fields can be edited and saved. setInvoice is the entry point: it invalidates
 * pending exchange-rate results, moves the change-tracking listener to the new invoice, then
 * builds the edit bar and the scrollable sections. Each section is built from label/value rows,
 * rows holding only the placeholder are dropped, and a section left empty comes back as null and
 * is skipped. Handlers, predicates and resolvers arrive through setters and are read only while
 * building, so a change takes effect at the next setInvoice.
 */
package eu.ixrifen.eu.ewkadesktop.controls;

import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.DataWytworzeniaFaktury;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceStatusLabelHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpPorownanie;
import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpTekst;
import eu.ixrifen.eu.ewkadesktop.helpers.Podmiot2KDane;
import eu.ixrifen.eu.ewkadesktop.helpers.PolaKwot;
import eu.ixrifen.eu.ewkadesktop.helpers.SpojnoscPodsumowania;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceQrCodes;
import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontakt;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKorygowanaRef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaObciazenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaOdliczenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekBankowy;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekFaktora;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaTerminOpis;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUmowaRef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaliczkaCzesciowa;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieRef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaplataCzesciowa;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Setter;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignE;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

/**
 * The top slot holds the local edit bar and the center holds either the placeholder label or the
 * scrollable sections; both are rebuilt from scratch on every setInvoice rather than updated in
 * place.
 */
public class InvoiceDetailsPane extends BorderPane {

    /**
     * Only consulted in the correction section, to decide whether the header total is a delta or
     * the amount after correction, which changes both a row label and how the post-correction
     * payment is computed.
     */
    private final CorrectionDeltaCalculator correctionDeltaCalculator = new CorrectionDeltaCalculator();

    /**
     * Marker for a missing value. row() hides any row whose value equals exactly this string, so a
     * field whose real content is a single dash is hidden as well.
     */
    private static final String NO_VALUE = "-";

    /**
     * Base title of the exchange-rate section; tytulKursuNbp either returns it bare or appends a
     * status suffix once the lookup finishes.
     */
    static final String SEKCJA_KURS_NBP = "Kurs NBP";

    /**
     * Together with addNabywcaToPodmiotyHandler this decides the "Dodaj do podmiotów" button: both
     * must be set and the predicate must return false for the buyer.
     */
    @Setter
    private Predicate<FakturaDb> nabywcaInDbPredicate;

    /**
     * Returns the number of the invoice that settles a pro-forma; a null resolver, a null result
     * or a blank result all show as "nie rozliczona".
     */
    @Setter
    private Function<FakturaDb, String> proformaSettlementResolver;
    /**
     * Invoked with the displayed invoice when the add-buyer button is pressed; the button is only
     * created when this is non-null.
     */
    @Setter
    private Consumer<FakturaDb> addNabywcaToPodmiotyHandler;
    /**
     * When null the QR section is never built. It is called lazily on the first expansion of that
     * section, and runtime exceptions it throws are shown as text instead of propagating.
     */
    @Setter
    private Function<FakturaDb, InvoiceQrCodes> qrCodesResolver;
    /**
     * Supplies the rate lookup for foreign-currency invoices. A null future omits the section, and
     * an exception thrown here is turned into a failed future so it takes the same path as a
     * failed lookup.
     */
    @Setter
    private Function<FakturaDb, CompletableFuture<Optional<KursNbp>>> kursNbpResolver;
    /** Wersja wyświetlanej faktury — spóźniony wynik kursu NBP dla poprzedniej faktury jest pomijany. */
    private long wersjaKursuNbp;

    /**
     * Receives the invoice when Zapisz is pressed. It does not touch the dirty flag itself; only
     * markSaved resets the snapshot, the label and the Save button.
     */
    @Setter
    private Consumer<FakturaDb> localEditSaveHandler;

    /**
     * Title of the last section the user expanded; it survives setInvoice so the same section can
     * open again for the next invoice. Matching is by exact title text, so a section whose title
     * differs between invoices (the rate section's title carries its status) falls back to the
     * first pane.
     */
    private String lastExpandedSectionTitle;

    /**
     * Action handlers are captured by the buttons when the bar is built; a null handler yields a
     * button with no action that may still be enabled.
     */
    private Consumer<FakturaDb> editHandler;
    private Consumer<FakturaDb> previewHandler;
    private Consumer<FakturaDb> pdfHandler;
    private Consumer<FakturaDb> sendKsefHandler;
    private Consumer<FakturaDb> issueCorrectionHandler;
    private Consumer<FakturaDb> previewUpoHandler;

    /**
     * A null predicate means the matching button is always enabled.
     */
    private Predicate<FakturaDb> canEditPredicate;
    private Predicate<FakturaDb> canSendKsefPredicate;
    private Predicate<FakturaDb> canIssueCorrectionPredicate;
    private Predicate<FakturaDb> canShowUpoPredicate;

    /**
     * Created with each edit bar; null until the first invoice is shown, in which case markSaved
     * does nothing.
     */
    private Label lastSavedLabel;
    /**
     * The invoice whose five editable properties carry dirtyListener; detachDirtyListener depends
     * on it still pointing at the old invoice when it runs.
     */
    private FakturaDb currentInvoice;
    /**
     * Values captured at load or save time; updateDirtyFlag compares the live properties against
     * them.
     */
    private boolean snapshotOplacona;
    private String snapshotOpis;
    private boolean snapshotSrodekTrwaly;
    private BigDecimal snapshotKorektaNaliczonegoSt;
    private BigDecimal snapshotKorektaNaliczonegoPozostale;

    /**
     * True while any of the five editable fields differs from the snapshot; the Save button's
     * disabled state is bound to its negation.
     */
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);
    /**
     * One lambda instance is registered on all five properties, and the same instance must be kept
     * so removeListener can find it.
     */
    private ChangeListener<Object> dirtyListener;

    /**
     * 24-hour clock with minutes, e.g. a save at quarter past two in the afternoon shows "zapisano
     * 14:15".
     */
    private static final DateTimeFormatter SAVE_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Title of the banner shown above the accordion when the summary consistency check reports a
     * remark.
     */
    static final String UWAGI_DO_DOKUMENTU = "Uwagi do dokumentu";

    /**
     * Title of the lazily built QR section; buildInvoiceContent compares against the same literal
     * when choosing the initial pane.
     */
    static final String SEKCJA_KODY_QR = "Kody QR";

    /**
     * Starts with no top bar and the placeholder in the center until an invoice is set.
     */
    public InvoiceDetailsPane() {
        getStyleClass().add("invoice-details-pane");
        setCenter(buildEmptyState());
    }

    /**
     * Order matters here. The version bump comes first so any rate lookup still running for the
     * previous invoice is discarded when it completes.
     */
    public void setInvoice(FakturaDb invoice) {
        wersjaKursuNbp++;
        // Detaching must happen before currentInvoice is cleared, because the detach uses
        // currentInvoice to reach the properties that hold the listener.
        detachDirtyListener();
        currentInvoice = null;
        dirty.set(false);
        // With no invoice the edit bar is removed as well, leaving only the placeholder.
        if (invoice == null) {
            setTop(null);
            setCenter(buildEmptyState());
            return;
        }
        // The edit bar is built first because it sets currentInvoice, takes the snapshot and
        // attaches the listener before the sections are built.
        setTop(buildLocalEditBar(invoice));
        setCenter(buildInvoiceContent(invoice));
    }

    /**
     * Only stores the handlers; buttons already on screen keep the ones they captured until the
     * next setInvoice.
     */
    public void setActionHandlers(Consumer<FakturaDb> edit, Consumer<FakturaDb> preview, Consumer<FakturaDb> pdf,
                                  Consumer<FakturaDb> sendKsef, Consumer<FakturaDb> issueCorrection) {
        editHandler = edit;
        previewHandler = preview;
        pdfHandler = pdf;
        sendKsefHandler = sendKsef;
        issueCorrectionHandler = issueCorrection;
    }

    /**
     * The UPO handler and its enabling predicate are set together and, like the other actions, are
     * read only when the bar is built.
     */
    public void setUpoAction(Consumer<FakturaDb> previewUpo, Predicate<FakturaDb> canShowUpo) {
        previewUpoHandler = previewUpo;
        canShowUpoPredicate = canShowUpo;
    }

    /**
     * Stored for the next build; a predicate that is left null leaves its button enabled for every
     * invoice.
     */
    public void setActionPredicates(Predicate<FakturaDb> canEdit, Predicate<FakturaDb> canSendKsef,
                                    Predicate<FakturaDb> canIssueCorrection) {
        canEditPredicate = canEdit;
        canSendKsefPredicate = canSendKsef;
        canIssueCorrectionPredicate = canIssueCorrection;
    }

    /**
     * Stamps the save time and makes the current values the new baseline, which clears dirty and
     * disables Save.
     */
    public void markSaved() {
        if (lastSavedLabel == null) {
            return;
        }
        lastSavedLabel.setText("zapisano " + LocalTime.now().format(SAVE_TIME_FORMAT));
        rebuildSnapshot();
    }

    /**
     * A null description is stored as an empty string so that null and "" compare equal later. The
     * amounts are stored as they are; sameAmount deals with null and scale.
     */
    private void rebuildSnapshot() {
        if (currentInvoice == null) {
            dirty.set(false);
            return;
        }
        // Each field is read directly from the invoice, so the snapshot reflects whatever the
        // bound controls have already written into it.
        snapshotOplacona = currentInvoice.isOplacona();
        snapshotOpis = nullSafe(currentInvoice.getOpisDlaKsiegowej());
        snapshotSrodekTrwaly = currentInvoice.isSrodekTrwaly();
        snapshotKorektaNaliczonegoSt = currentInvoice.getKwotaKorektyNaliczonegoSt();
        snapshotKorektaNaliczonegoPozostale = currentInvoice.getKwotaKorektyNaliczonegoPozostale();
        // Resetting here keeps the Save button disabled right after load or save, even if a
        // listener fired earlier.
        dirty.set(false);
    }

    /**
     * Any change to any of the five properties re-runs the full comparison instead of tracking
     * which field changed, so editing a value back to its original clears the dirty state again.
     */
    private void attachDirtyListener() {
        if (currentInvoice == null) {
            return;
        }
        dirtyListener = (obs, was, is) -> updateDirtyFlag();
        currentInvoice.oplaconaProperty().addListener(dirtyListener);
        currentInvoice.opisDlaKsiegowejProperty().addListener(dirtyListener);
        currentInvoice.srodekTrwalyProperty().addListener(dirtyListener);
        currentInvoice.kwotaKorektyNaliczonegoStProperty().addListener(dirtyListener);
        currentInvoice.kwotaKorektyNaliczonegoPozostaleProperty().addListener(dirtyListener);
    }

    /**
     * Safe to call repeatedly: with no listener or no invoice it just clears the field.
     */
    private void detachDirtyListener() {
        if (currentInvoice != null && dirtyListener != null) {
            currentInvoice.oplaconaProperty().removeListener(dirtyListener);
            currentInvoice.opisDlaKsiegowejProperty().removeListener(dirtyListener);
            currentInvoice.srodekTrwalyProperty().removeListener(dirtyListener);
            currentInvoice.kwotaKorektyNaliczonegoStProperty().removeListener(dirtyListener);
            currentInvoice.kwotaKorektyNaliczonegoPozostaleProperty().removeListener(dirtyListener);
        }
        dirtyListener = null;
    }

    /**
     * Compares all five fields against the snapshot. Example: the snapshot description is ""
     * (stored from null); the user types "a" and then deletes it, the text becomes "" again, every
     * comparison matches and Save is disabled again.
     */
    private void updateDirtyFlag() {
        if (currentInvoice == null) {
            dirty.set(false);
            return;
        }
        boolean changed = currentInvoice.isOplacona() != snapshotOplacona
                || !nullSafe(currentInvoice.getOpisDlaKsiegowej()).equals(snapshotOpis)
                || currentInvoice.isSrodekTrwaly() != snapshotSrodekTrwaly
                || !sameAmount(currentInvoice.getKwotaKorektyNaliczonegoSt(), snapshotKorektaNaliczonegoSt)
                || !sameAmount(currentInvoice.getKwotaKorektyNaliczonegoPozostale(), snapshotKorektaNaliczonegoPozostale);
        dirty.set(changed);
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Equal when both are null; null against any number (including zero) counts as a change.
     * Non-null values use compareTo, which ignores scale, so 1.0 and 1.00 are the same amount.
     */
    private static boolean sameAmount(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b;
        }

        return a.compareTo(b) == 0;
    }

    /**
     * Six buttons in a fixed order. Preview and PDF get no predicate and no disabled text, so they
     * are always enabled and their tooltip is only the active one.
     */
    private Node buildActionBar(FakturaDb invoice) {
        Node editBtn = buildActionButton(
                new FontIcon(MaterialDesignP.PENCIL), "Edytuj", editHandler, canEditPredicate, invoice,
                "Edytuj fakturę",
                "Edycja możliwa tylko dla szkiców i faktur z błędem");
        Node previewBtn = buildActionButton(
                new FontIcon(MaterialDesignE.EYE_OUTLINE), "Podgląd", previewHandler, null, invoice,
                "Pokaż podgląd faktury", null);
        Node pdfBtn = buildActionButton(
                new FontIcon(MaterialDesignF.FILE_PDF_BOX), "PDF", pdfHandler, null, invoice,
                "Wygeneruj PDF", null);
        Node sendBtn = buildActionButton(
                new FontIcon(MaterialDesignS.SEND), "Wyślij", sendKsefHandler, canSendKsefPredicate, invoice,
                "Wyślij do KSeF",
                "Tylko szkice (sprzedaż) bez numeru KSeF mogą być wysłane");
        Node correctionBtn = buildActionButton(
                new FontIcon(MaterialDesignF.FILE_SWAP_OUTLINE), "Korekta", issueCorrectionHandler,
                canIssueCorrectionPredicate, invoice,
                "Wystaw korektę",
                "Korekta dostępna dla faktur sprzedaży wysłanych do KSeF");
        Node upoBtn = buildActionButton(
                new FontIcon(MaterialDesignF.FILE_CHECK_OUTLINE), "UPO", previewUpoHandler,
                canShowUpoPredicate, invoice,
                "Podgląd UPO",
                "UPO dostępne tylko dla faktur sprzedaży wysłanych do KSeF");

        HBox bar = new HBox(8, editBtn, previewBtn, pdfBtn, sendBtn, correctionBtn, upoBtn);
        bar.getStyleClass().add("invoice-details-action-bar");
        bar.setAlignment(Pos.CENTER);
        bar.setPadding(new Insets(4, 12, 4, 12));
        return bar;
    }

    /**
     * The icon is resized in place, so each call needs its own FontIcon instance, as the callers
     * create.
     */
    private Node buildActionButton(FontIcon icon, String label, Consumer<FakturaDb> handler,
                                   Predicate<FakturaDb> predicate, FakturaDb invoice,
                                   String activeTooltip, String disabledTooltip) {
        icon.setIconSize(22);
        Button btn = new Button(label, icon);
        btn.setContentDisplay(ContentDisplay.TOP);
        btn.setWrapText(true);
        btn.getStyleClass().add("invoice-details-action-button");
        // Without a handler the button gets no action, but its enabled state still depends only on
        // the predicate.
        if (handler != null) {
            btn.setOnAction(e -> handler.accept(invoice));
        }
        // Enabled when no predicate is given or when it accepts the invoice.
        boolean enabled = predicate == null || predicate.test(invoice);
        btn.setDisable(!enabled);

        // Disabled buttons can't fire mouse events, so the Tooltip is attached to the wrapper.
        StackPane wrapper = new StackPane(btn);
        // The same Tooltip is set on the button and installed on the wrapper, so the text appears
        // both when the button is enabled and when it is disabled.
        String tooltipText = composeTooltip(enabled, activeTooltip, disabledTooltip);
        if (tooltipText != null) {
            Tooltip tip = new Tooltip(tooltipText);
            btn.setTooltip(tip);
            Tooltip.install(wrapper, tip);
        }
        return wrapper;
    }

    /**
     * Chooses the hover text. Example: disabled edit button gives "Edytuj fakturę", a blank line,
     * then "Niedostępne: Edycja możliwa tylko dla szkiców i faktur z błędem". Returns null,
     * meaning no tooltip, only when the chosen text is itself null.
     */
    private static String composeTooltip(boolean enabled, String activeTooltip, String disabledTooltip) {
        if (enabled) {
            return activeTooltip;
        }

        // A disabled button without its own explanation falls back to the plain active text.
        if (disabledTooltip == null || disabledTooltip.isBlank()) {
            return activeTooltip;
        }

        // When there is no active text, the explanation is shown alone after the "Niedostępne:"
        // prefix.
        if (activeTooltip == null || activeTooltip.isBlank()) {
            return "Niedostępne: " + disabledTooltip;
        }

        return activeTooltip + "\n\nNiedostępne: " + disabledTooltip;
    }

    /**
     * Besides building the bar this has side effects the rest of the pane relies on: it sets
     * currentInvoice, takes the snapshot and attaches the dirty listener, in that order, so the
     * baseline is taken before any control writes to the invoice.
     */
    private Node buildLocalEditBar(FakturaDb invoice) {
        currentInvoice = invoice;
        rebuildSnapshot();
        attachDirtyListener();

        VBox bar = new VBox(8);
        bar.getStyleClass().add("invoice-details-local-edit-bar");
        bar.setPadding(new Insets(10, 12, 10, 12));

        // Invoices without a number show a fixed placeholder in the header instead of an empty
        // label.
        Label numerLabel = new Label(invoice.getNumerFaktury() != null ? invoice.getNumerFaktury() : "(brak numeru)");
        numerLabel.getStyleClass().add("invoice-details-header-number-prominent");

        CheckBox oplaconaBox = new CheckBox("Opłacona");
        oplaconaBox.getStyleClass().add("invoice-details-local-edit-oplacona");
        // bindBidirectional first copies the invoice value into the checkbox, so creating the
        // binding leaves the invoice unchanged and does not mark it dirty; later clicks write
        // straight into the invoice.
        oplaconaBox.selectedProperty().bindBidirectional(invoice.oplaconaProperty());

        CheckBox srodekTrwalyBox = new CheckBox("Środek trwały");
        srodekTrwalyBox.getStyleClass().add("invoice-details-local-edit-srodek-trwaly");
        srodekTrwalyBox.selectedProperty().bindBidirectional(invoice.srodekTrwalyProperty());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A fresh label per invoice, so the save time from the previous invoice is not carried
        // over.
        lastSavedLabel = new Label();
        lastSavedLabel.getStyleClass().addAll("invoice-details-last-saved", "text-muted");

        Button saveBtn = new Button("Zapisz", new FontIcon(MaterialDesignC.CONTENT_SAVE));
        saveBtn.getStyleClass().addAll("accent", "invoice-details-local-edit-save");
        // Bound to the shared dirty flag, so the button enables itself as soon as any bound field
        // differs from the snapshot.
        saveBtn.disableProperty().bind(dirty.not());
        // The click only hands the invoice to the save handler; the baseline is reset when
        // markSaved is called.
        saveBtn.setOnAction(e -> {
            if (localEditSaveHandler != null) {
                localEditSaveHandler.accept(invoice);
            }
        });

        HBox topRow = new HBox(8, oplaconaBox, srodekTrwalyBox, spacer, lastSavedLabel, saveBtn);
        topRow.setAlignment(Pos.CENTER_LEFT);

        // The two correction amounts edit invoice properties directly and are among the five
        // fields tracked for the dirty flag.
        VBox korektaStBox = buildKorektaField("Korekta nal. ŚT (K_44)", invoice.kwotaKorektyNaliczonegoStProperty());
        VBox korektaPozostaleBox = buildKorektaField("Korekta nal. pozostałe (K_45)", invoice.kwotaKorektyNaliczonegoPozostaleProperty());
        HBox korektaRow = new HBox(12, korektaStBox, korektaPozostaleBox);
        korektaRow.getStyleClass().add("invoice-details-local-edit-korekta-row");
        korektaRow.setAlignment(Pos.CENTER_LEFT);

        Label opisLabel = new Label("Opis dla księgowej");
        opisLabel.getStyleClass().add("invoice-details-key");
        TextArea opisArea = new TextArea();
        opisArea.getStyleClass().add("invoice-details-local-edit-opis");
        opisArea.setWrapText(true);
        opisArea.setPrefRowCount(3);
        // The description is bound both ways like the checkboxes, so every keystroke goes into the
        // invoice and re-evaluates the dirty flag.
        opisArea.textProperty().bindBidirectional(invoice.opisDlaKsiegowejProperty());

        VBox opisBox = new VBox(4, opisLabel, opisArea);

        // Order from top to bottom: number, action buttons, checkboxes with save, correction
        // amounts, description.
        bar.getChildren().addAll(numerLabel, buildActionBar(invoice), topRow, korektaRow, opisBox);
        return bar;
    }

    /**
     * Label above a narrow text field; the link between the field's text and the amount property
     * is made by PolaKwot.zwiaz.
     */
    private VBox buildKorektaField(String label, ObjectProperty<BigDecimal> property) {
        Label fieldLabel = new Label(label);
        fieldLabel.getStyleClass().add("invoice-details-key");
        TextField field = new TextField();
        field.getStyleClass().add("invoice-details-local-edit-korekta");
        field.setPrefColumnCount(8);
        PolaKwot.zwiaz(field, property);
        return new VBox(4, fieldLabel, field);
    }

    /**
     * Shown before any invoice is chosen and after setInvoice(null); the margin keeps the text off
     * the pane edge.
     */
    private Label buildEmptyState() {
        Label placeholder = new Label("Wybierz fakturę, aby wyświetlić szczegóły.");
        placeholder.getStyleClass().add("invoice-details-placeholder");
        placeholder.setWrapText(true);
        BorderPane.setMargin(placeholder, new Insets(12));
        return placeholder;
    }

    /**
     * Builds every section in a fixed order; builders return null when there is nothing to show
     * and addSectionIfPresent drops them, so the accordion only lists sections with content. Some
     * sections depend on the invoice type: advance-payment sections for advance or settlement
     * invoices, and correction sections plus a before/after item split for corrections.
     */
    private ScrollPane buildInvoiceContent(FakturaDb invoice) {
        Accordion accordion = new Accordion();
        List<TitledPane> panes = new ArrayList<>();

        // The status row uses the label helper directly rather than formatValue, so it is hidden
        // only if that helper returns the dash itself.
        addSectionIfPresent(panes, createSection("System i Status", List.of(
                row("ID Wewnętrzne", formatValue(invoice.getId())),
                row("Data Wytworzenia", formatValue(DataWytworzeniaFaktury.wCzasieKomputera(invoice))),
                row("System Info", formatValue(invoice.getSystemInfo())),
                row("Stopka Faktury", formatValue(stopkaWszystkieWpisy(invoice))),
                row("Status Lokalny", InvoiceStatusLabelHelper.mapStatusLabel(invoice.getLocalStatus())))));

        // Includes the pro-forma link row, whose label and visibility depend on whether this
        // invoice is a pro-forma; the VAT mode row shows the dash (and is hidden) when no mode is
        // set.
        addSectionIfPresent(panes, createSection("Nagłówek Faktury", List.of(
                row("Numer Faktury", formatValue(invoice.getNumerFaktury())),
                row("Numer KSeF", formatValue(invoice.getNumerKSeF())),
                row("Data wysyłki KSeF", formatValue(invoice.getDataWysylkiKsef())),
                row("Rodzaj", formatValue(InvoiceTypeHelper.displayName(invoice.getRodzajFaktury()))),
                proformaLinkRow(invoice),
                row("Waluta", formatValue(invoice.getKodWaluty())),
                row("Tryb Liczenia VAT", invoice.getVatCalculationMode() != null ? invoice.getVatCalculationMode().getLabel() : "-"),
                row("Data Wystawienia", formatValue(invoice.getDataWystawienia())),
                row("Miejsce Wystawienia", formatValue(invoice.getMiejsceWystawienia())),
                row("Data Sprzedaży", formatValue(invoice.getDataSprzedazy())),
                row("Okres Sprzedaży Od", formatValue(invoice.getOkresSprzedazyOd())),
                row("Okres Sprzedaży Do", formatValue(invoice.getOkresSprzedazyDo())))));

        // Email and phone merge the main value with the same field from every further seller
        // contact, one per line.
        addSectionIfPresent(panes, createSection("Sprzedawca", List.of(
                row("NIP", formatValue(invoice.getSprzedawcaNip())),
                row("Nazwa", formatValue(invoice.getSprzedawcaNazwa())),
                row("Adres (Ulica)", formatValue(invoice.getSprzedawcaAdresL1())),
                row("Adres (Miasto/Kod)", formatValue(invoice.getSprzedawcaAdresL2())),
                row("Kod Kraju", formatValue(invoice.getSprzedawcaAdresKodKraju())),
                row("GLN", formatValue(invoice.getSprzedawcaAdresGln())),
                row("Adres Koresp. (Ulica)", formatValue(invoice.getSprzedawcaKorespL1())),
                row("Adres Koresp. (Miasto/Kod)", formatValue(invoice.getSprzedawcaKorespL2())),
                row("Kod Kraju Koresp.", formatValue(invoice.getSprzedawcaKorespKodKraju())),
                row("GLN Koresp.", formatValue(invoice.getSprzedawcaKorespGln())),
                row("Email", formatValue(wszystkieBloki(invoice.getSprzedawcaEmail(),
                        invoice.getDalszeKontaktySprzedawcy(), FakturaKontakt::getEmail))),
                row("Telefon", formatValue(wszystkieBloki(invoice.getSprzedawcaTelefon(),
                        invoice.getDalszeKontaktySprzedawcy(), FakturaKontakt::getTelefon))),
                row("Prefiks UE", formatValue(invoice.getSprzedawcaPrefiksUe())),
                row("Nr EORI", formatValue(invoice.getSprzedawcaNrEori())))));

        // The buyer section may carry an add-to-contacts button; the authorised-party section
        // appears only with data or self-billing.
        addSectionIfPresent(panes, createNabywcaSection(invoice));
        addSectionIfPresent(panes, createUpowaznionySection(invoice));

        // Boolean rows always render "Tak" or "Nie" and are never hidden, so this section is never
        // dropped even when every other row is empty.
        addSectionIfPresent(panes, createSection("Płatności", List.of(
                row("Do Zapłaty", formatValue(invoice.getDoZaplaty())),
                row("Do Rozliczenia", formatValue(invoice.getDoRozliczenia())),
                row("Termin", formatValue(invoice.getTerminPlatnosci())),
                row("Opis terminu", formatTermDescriptions(invoice.getTerminyPlatnosciOpisy())),
                row("Forma (Kod)", formatValue(invoice.getFormaPlatnosci())),
                row("Płatność Inna", formatBoolean(invoice.isPlatnoscInna())),
                row("Opis Płatności", formatValue(invoice.getOpisPlatnosci())),
                row("Zapłacono", formatBoolean(invoice.isZaplacono())),
                row("Data Zapłaty", formatValue(invoice.getDataZaplaty())),
                row("Zapłata Częściowa", formatBoolean(invoice.isZaplataCzesciowa())),
                row("Kwota Zapłacona", formatCurrencyValue(invoice.getKwotaZaplacona(), invoice.getKodWaluty())),
                row("Nr Rachunku", formatValue(invoice.getNumerRachunku())),
                row("Bank", formatValue(invoice.getNazwaBanku())),
                row("SWIFT", formatValue(invoice.getSwift())),
                row("Opis Rachunku", formatValue(invoice.getOpisRachunku())),
                row("Link do Płatności", formatValue(invoice.getLinkDoPlatnosci())),
                row("IPKSeF", formatValue(invoice.getIpkSeF())))));

        // Partial payments are listed for every invoice type, while partial advances and
        // advance-invoice numbers are only listed for advance or settlement invoices.
        addSectionIfPresent(panes, createZaplatyCzesciowSection(invoice.getZaplatyCzesciowe()));
        if (InvoiceTypeHelper.isAdvanceOrSettlement(invoice.getRodzajFaktury())) {
            addSectionIfPresent(panes, createZaliczkiCzesciowSection(invoice.getZaliczkiCzesciowe(), invoice.getKodWaluty()));
            addSectionIfPresent(panes, createStringListSection("Faktury zaliczkowe (KSeF)", invoice.getFakturyZaliczkoweKsef()));
        }

        // Amounts carry the currency code; the rate row is a plain number formatted by
        // formatValue.
        addSectionIfPresent(panes, createSection("Podsumowanie i Kwoty", List.of(
                row("Suma Netto", formatCurrencyValue(invoice.getSumaNetto(), invoice.getKodWaluty())),
                row("Suma VAT", formatCurrencyValue(invoice.getSumaVat(), invoice.getKodWaluty())),
                row("Kwota Ogółem (Brutto)", formatCurrencyValue(invoice.getKwotaOgol(), invoice.getKodWaluty())),
                row("Suma Brutto Marża", formatCurrencyValue(invoice.getSumaBruttoMarza(), invoice.getKodWaluty())),
                row("Kurs Waluty Z", formatValue(invoice.getKursWalutyZ())))));

        // Present only for foreign-currency invoices with a resolver and a non-null lookup; its
        // title and content change once the lookup finishes.
        addSectionIfPresent(panes, createKursNbpSection(invoice));

        // VAT rows are hidden when null or zero via vatRow, while net rows are hidden only when
        // null, so a zero net amount is still listed.
        addSectionIfPresent(panes, createSection("Rozbicie VAT", List.of(
                row("Netto 23%", formatCurrencyValue(invoice.getNetto23(), invoice.getKodWaluty())),
                vatRow("VAT 23%", invoice.getVat23(), invoice.getKodWaluty()),
                vatRow("VAT 23% W", invoice.getVat23W(), invoice.getKodWaluty()),
                row("Netto 8%", formatCurrencyValue(invoice.getNetto8(), invoice.getKodWaluty())),
                vatRow("VAT 8%", invoice.getVat8(), invoice.getKodWaluty()),
                vatRow("VAT 8% W", invoice.getVat8W(), invoice.getKodWaluty()),
                row("Netto 5%", formatCurrencyValue(invoice.getNetto5(), invoice.getKodWaluty())),
                vatRow("VAT 5%", invoice.getVat5(), invoice.getKodWaluty()),
                vatRow("VAT 5% W", invoice.getVat5W(), invoice.getKodWaluty()),
                row("Netto Taxi", formatCurrencyValue(invoice.getNettoTaxi(), invoice.getKodWaluty())),
                vatRow("VAT Taxi", invoice.getVatTaxi(), invoice.getKodWaluty()),
                vatRow("VAT Taxi W", invoice.getVatTaxiW(), invoice.getKodWaluty()),
                row("Netto Marża", formatCurrencyValue(invoice.getNettoMarza(), invoice.getKodWaluty())),
                vatRow("VAT Marża", invoice.getVatMarza(), invoice.getKodWaluty()),
                row("Netto 0% Kraj", formatCurrencyValue(invoice.getNetto0Kraj(), invoice.getKodWaluty())),
                row("Netto 0% WDT", formatCurrencyValue(invoice.getNettoWdt(), invoice.getKodWaluty())),
                row("Netto 0% Eksport", formatCurrencyValue(invoice.getNettoEksport(), invoice.getKodWaluty())),
                row("Netto ZW", formatCurrencyValue(invoice.getNettoZw(), invoice.getKodWaluty())),
                row("Netto NP", formatCurrencyValue(invoice.getNettoNp(), invoice.getKodWaluty())),
                row("Netto OO", formatCurrencyValue(invoice.getNettoOo(), invoice.getKodWaluty())))));

        // Every row but two is a boolean, so this section always appears.
        addSectionIfPresent(panes, createSection("Oznaczenia i Procedury", List.of(
                row("Metoda Kasowa", formatBoolean(invoice.isMetodaKasowa())),
                row("MPP (Split Payment)", formatBoolean(invoice.isMpp())),
                row("Odwrotne Obciążenie", formatBoolean(invoice.isOdwrotneObciazenie())),
                row("Samofakturowanie", formatBoolean(invoice.isSamofakturowanie())),
                row("Zwolnienie z VAT", formatBoolean(invoice.isZwolnienieZpodatku())),
                row("Podstawa Zwolnienia", formatValue(invoice.getPodstawaZwolnienia())),
                row("Procedura Marży", formatBoolean(invoice.isProceduraMarzy())),
                row("Wariant Procedury Marży", formatValue(invoice.getPMarzyWariant())),
                row("Procedura Uproszczona", formatBoolean(invoice.isProceduraUproszczona())),
                row("Nowe Śr. Transp.", formatBoolean(invoice.isNoweSrodkiTransportu())),
                row("FP (Do Paragonu)", formatBoolean(invoice.isFakturaDoParagonu())),
                row("TP (Podmiot Powiązany)", formatBoolean(invoice.isPodmiotPowiazany())),
                row("Zwrot Akcyzy", formatBoolean(invoice.isZwrotAkcyzy())))));

        // Shown only for corrections. When the header carries a delta, the payment after
        // correction is P_15ZK plus the header total: P_15ZK 1000 and a total of -200 give 800.
        // Otherwise the header total already is the amount after correction and is shown as is; if
        // either addend is null the sum is null and that row is hidden.
        if (InvoiceTypeHelper.isCorrection(invoice.getRodzajFaktury())) {
            addSectionIfPresent(panes, createSection("Korekta", List.of(
                    row("Rodzaj Korekty", formatValue(invoice.getRodzajFaktury())),
                    row("Typ Korekty", formatValue(invoice.getTypKorekty())),
                    row("Przyczyna Korekty", formatValue(invoice.getPrzyczynaKorekty())),
                    row("Nr Faktury Pierwotnej", formatValue(invoice.getNumerFakturyKorygowanej())),
                    row("Data Faktury Pierwotnej", formatValue(invoice.getDataFakturyKorygowanej())),
                    row("Nr KSeF Faktury Korygowanej", formatValue(invoice.getNumerKsefFakturyKorygowanej())),
                    row("Faktura Korygowana Poza KSeF", formatBoolean(invoice.isFakturaKorygowanaPozaKsef())),
                    row("Okres Korygowany", formatValue(invoice.getOkresKorygowany())),
                    row("Kwota zapłaty przed korektą (P_15ZK)", formatCurrencyValue(invoice.getP15ZK(), invoice.getKodWaluty())),
                    row(correctionDeltaCalculator.headerCarriesDelta(invoice) ? "Kwota korekty (P_15)" : "P_15 (po korekcie)",
                            formatCurrencyValue(invoice.getKwotaOgol(), invoice.getKodWaluty())),
                    row("Kwota zapłaty po korekcie (P_15ZK + P_15)",
                            formatCurrencyValue(correctionDeltaCalculator.headerCarriesDelta(invoice)
                                    ? sum(invoice.getP15ZK(), invoice.getKwotaOgol())
                                    : invoice.getKwotaOgol(), invoice.getKodWaluty())),
                    row("Kurs Waluty ZK", formatValue(invoice.getKursWalutyZK())))));
            // Further corrected invoices and the pre-correction parties are nested inside their
            // own sections.
            addSectionIfPresent(panes, createDodatkoweFakturyKorygowaneSection(invoice.getDodatkoweFakturyKorygowane()));
            addSectionIfPresent(panes, createStronyKorektySection(invoice));
        }

        // Orders and contracts are collapsed into one text value each; the intermediary flag
        // always shows, so this section always appears.
        addSectionIfPresent(panes, createSection("Inne", List.of(
                row("Zamówienia", formatZamowienia(invoice.getZamowieniaRef())),
                row("Umowy", formatUmowy(invoice.getUmowyRef())),
                row("Warunki Dostawy (Incoterms)", formatValue(invoice.getWarunkiDostawy())),
                row("Opis Ładunku", formatValue(invoice.getOpisLadunku())),
                row("Podmiot Pośredniczący", formatBoolean(invoice.isPodmiotPosredniczacy())))));

        // Free-text lists drop null and blank entries; a list with nothing left produces no
        // section.
        addSectionIfPresent(panes, createStringListSection("Dokumenty WZ", invoice.getWz()));
        addSectionIfPresent(panes, createStringListSection("Faktury Zaliczkowe", invoice.getFakturyZaliczkowe()));
        addSectionIfPresent(panes, createStringListSection("Dodatkowe Opisy", invoice.getDodatkoweOpisy()));
        addSectionIfPresent(panes, createStringListSection("Numery Partii Towaru", invoice.getNryPartiiTowaru()));
        // Third parties, registers, charges, deductions and accounts each become a section of
        // numbered nested subsections.
        addSectionIfPresent(panes, createPodmiotySection("Podmioty Trzecie", invoice.getPodmiotyTrzecie()));
        addSectionIfPresent(panes, createRejestrySection("Rejestry", invoice.getRejestry()));
        addSectionIfPresent(panes, createObciazeniaSection(invoice.getObciazenia(), invoice.getKodWaluty()));
        addSectionIfPresent(panes, createOdliczeniaSection(invoice.getOdliczenia(), invoice.getKodWaluty()));
        addSectionIfPresent(panes, createDalszeRachunkiSection(invoice.getDalszeRachunkiBankowe()));
        addSectionIfPresent(panes, createRachunkiFaktoraSection(invoice.getRachunkiFaktora()));

        // Built collapsed with a hint; the codes are only produced on first expansion.
        addSectionIfPresent(panes, createKodyQrSection(invoice));

        // Corrections show items before and after the correction as two tables; other invoices
        // show one table.
        if (InvoiceTypeHelper.isCorrection(invoice.getRodzajFaktury())) {
            addSectionIfPresent(panes, createItemsTableSection("Pozycje przed korektą", invoice.getPozycjePrzedKorekta()));
            addSectionIfPresent(panes, createItemsTableSection("Pozycje po korekcie", invoice.getPozycje()));
        } else {
            addSectionIfPresent(panes, createItemsTableSection("Pozycje", invoice.getPozycje()));
        }

        // setAll replaces the accordion's panes with the built list in the order it was assembled.
        accordion.getPanes().setAll(panes);
        TitledPane initialPane = null;
        // Restoring a remembered QR section is skipped because expanding it would immediately run
        // the QR resolver for every invoice the user passes through.
        if (lastExpandedSectionTitle != null && !"Kody QR".equals(lastExpandedSectionTitle)) {
            for (TitledPane pane : panes) {
                if (lastExpandedSectionTitle.equals(pane.getText())) {
                    initialPane = pane;
                    break;
                }
            }
        }
        // With no remembered match the first section opens, e.g. a remembered "Korekta" title with
        // a non-correction invoice opens the first section instead.
        if (initialPane == null && !panes.isEmpty()) {
            initialPane = panes.get(0);
        }
        if (initialPane != null) {
            accordion.setExpandedPane(initialPane);
        }
        // Attached after the initial expansion, so the automatic fallback does not overwrite the
        // remembered title: after "Korekta" falls back to the first pane, the next correction
        // invoice opens "Korekta" again. A null new pane (everything collapsed) also keeps the
        // last title.
        accordion.expandedPaneProperty().addListener((obs, oldPane, newPane) -> {
            if (newPane != null) {
                lastExpandedSectionTitle = newPane.getText();
            }
        });

        // The consistency banner, when present, sits above the accordion inside the same scroll
        // area; horizontal scrolling is off and content is stretched to the viewport width.
        ScrollPane scrollPane = new ScrollPane(zUwagami(invoice, accordion));
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().add("invoice-details-scroll");
        return scrollPane;
    }

    /**
     * Dokleja nad akordeonem pasek „Uwagi do dokumentu”, gdy {@link SpojnoscPodsumowania} zgłasza uwagę
     * do faktury; w przeciwnym razie zwraca sam akordeon.
     */
    private static Node zUwagami(FakturaDb invoice, Accordion accordion) {
        // The check decides on its own whether there is a remark; without one the accordion is
        // returned unwrapped and no banner space is used.
        Optional<SpojnoscPodsumowania.Uwaga> uwaga = SpojnoscPodsumowania.ocen(invoice);
        if (uwaga.isEmpty()) {
            return accordion;
        }

        Label tytul = new Label(UWAGI_DO_DOKUMENTU);
        tytul.getStyleClass().add("text-bold");
        // Only the Polish text of the remark is displayed, wrapped to the pane width.
        Label tekst = new Label(uwaga.get().pl());
        tekst.setWrapText(true);
        tekst.setId("invoiceDetailsUwagiTekst");
        VBox pasek = new VBox(4, tytul, tekst);
        // The banner and its text carry fixed ids so they can be found by lookup.
        pasek.setId("invoiceDetailsUwagi");
        pasek.getStyleClass().add("invoice-details-uwagi");
        VBox.setMargin(pasek, new Insets(8, 8, 4, 8));
        return new VBox(pasek, accordion);
    }

    /**
     * Zwijana sekcja „Kody QR”. {@code null}, gdy brak resolvera albo danych do kodów.
     * Kody powstają dopiero przy pierwszym rozwinięciu sekcji.
     */
    private TitledPane createKodyQrSection(FakturaDb invoice) {
        // No section at all when there is no resolver or the invoice metadata holds neither a
        // document hash nor a stored offline code address.
        if (qrCodesResolver == null || !maDaneDoKodow(invoice)) {
            return null;
        }
        Label zachetka = new Label("Rozwiń, aby wyświetlić kody QR tej faktury.");
        zachetka.getStyleClass().add("text-muted");
        TitledPane pane = new TitledPane(SEKCJA_KODY_QR, zachetka);
        pane.setExpanded(false);

        // Mutable flag captured by the listener so the codes are built once: collapsing and
        // expanding again keeps the first result, including an error message, with no retry.
        AtomicBoolean zbudowane = new AtomicBoolean(false);
        pane.expandedProperty().addListener((obs, stary, rozwiniete) -> {
            // Only the false-to-true expansion that wins the compare-and-set builds content;
            // collapse events are ignored.
            if (Boolean.TRUE.equals(rozwiniete) && zbudowane.compareAndSet(false, true)) {
                pane.setContent(buildKodyQrContent(invoice));
            }
        });

        return pane;
    }

    /** Czy metadane faktury niosą skrót dokumentu albo zapisany adres kodu z wystawienia offline. */
    private static boolean maDaneDoKodow(FakturaDb invoice) {
        // Without metadata there is nothing the codes could be made from.
        if (invoice == null || invoice.getMetadata() == null) {
            return false;
        }

        // Any one of the three keys with non-blank text is enough to offer the section.
        return niePuste(invoice.getMetadata().get("invoiceHash"))
                || niePuste(invoice.getMetadata().get("offline.kodIUrl"))
                || niePuste(invoice.getMetadata().get("offline.kodIIUrl"));
    }

    /**
     * Null and whitespace-only values count as empty.
     */
    private static boolean niePuste(String wartosc) {
        return wartosc != null && !wartosc.isBlank();
    }

    private Node buildKodyQrContent(FakturaDb invoice) {
        InvoiceQrCodes kody;
        // A runtime exception from the resolver is shown in the section with its message rather
        // than breaking the expansion.
        try {
            kody = qrCodesResolver.apply(invoice);
        } catch (RuntimeException e) {
            Label blad = new Label("Nie udało się przygotować kodów QR: " + e.getMessage());
            blad.setWrapText(true);
            return blad;
        }

        // A null result means no codes can be produced yet; the text explains where the document
        // hash comes from.
        if (kody == null) {
            Label brak = new Label("Ta faktura nie ma jeszcze danych do kodów QR — skrót dokumentu powstaje przy wysłaniu do KSeF albo przy wystawieniu offline.");
            brak.setWrapText(true);
            brak.getStyleClass().add("text-muted");
            return brak;
        }

        VBox box = new VBox(14);
        if (kody.kodI() != null) {
            box.getChildren().add(buildKodQrBox(
                    "KOD I — weryfikacja faktury w KSeF",
                    "Etykieta pod kodem: " + kody.etykietaKodI(),
                    kody.kodI(),
                    kody.kodIUrl()));
        }

        // The KOD II caption depends on whether a certificate number is known: with one it names
        // the certificate and says the code was recreated from the stored address, without one it
        // shows the fixed label.
        if (kody.kodII() != null) {
            box.getChildren().add(buildKodQrBox(
                    "KOD II — potwierdzenie wystawcy (certyfikat KSeF)",
                    kody.numerCertyfikatu() == null
                            ? "Etykieta pod kodem: CERTYFIKAT"
                            : "Certyfikat nr " + kody.numerCertyfikatu()
                            + ". Kod odtworzony z adresu zapisanego przy wystawieniu — identyczny z tym na wydruku.",
                    kody.kodII(),
                    kody.kodIIUrl()));
        } else {
            // Bez KOD II: inne wyjaśnienie dla faktury offline, inne dla faktury online.
            Label uwaga = new Label(invoice.isTrybOffline()
                    ? "KOD II jest niedostępny: faktura nie ma zapisanego adresu kodu certyfikatu. "
                    + "Nie da się go odtworzyć — podpis powstaje kluczem certyfikatu w chwili wystawienia."
                    : "KOD II dotyczy wyłącznie faktur wystawionych w trybie offline24 — ta faktura powstała online.");
            // The explanation for a missing KOD II differs by mode: offline invoices lack the
            // stored address, online invoices never have this code.
            uwaga.setWrapText(true);
            uwaga.getStyleClass().add("text-muted");
            box.getChildren().add(uwaga);
        }

        return box;
    }

    /** Obraz kodu, podpis i kopiowalny adres linku. */
    private Node buildKodQrBox(String tytul, String podpis, byte[] png, String url) {
        Label tytulLabel = new Label(tytul);
        tytulLabel.getStyleClass().add("text-bold");

        // The PNG bytes are decoded into an image scaled to 200 pixels wide with its aspect ratio
        // kept.
        ImageView obraz = new ImageView(new Image(new ByteArrayInputStream(png)));
        obraz.setPreserveRatio(true);
        obraz.setFitWidth(200);

        Label podpisLabel = new Label(podpis);
        podpisLabel.setWrapText(true);
        podpisLabel.getStyleClass().add("text-muted");

        VBox box = new VBox(6, tytulLabel, obraz, podpisLabel);
        // The link field is added only when there is a non-blank address; it is read-only but
        // selectable.
        if (url != null && !url.isBlank()) {
            // TextField, nie Label: link trzeba dać się zaznaczyć i skopiować.
            TextField adres = new TextField(url);
            adres.setEditable(false);
            adres.getStyleClass().add("small");
            box.getChildren().add(adres);
        }
        return box;
    }

    /**
     * Keeps only rows flagged for display, in their original order; if none remain it returns null
     * so the caller can drop the section. The content is always the grid from siatka, which
     * createNabywcaSection relies on.
     */
    private TitledPane createSection(String title, List<DetailRow> rows) {
        List<DetailRow> visibleRows = rows.stream()
                .filter(DetailRow::shouldDisplay)
                .toList();

        if (visibleRows.isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane(title, siatka(visibleRows));
        pane.setExpanded(false);
        return pane;
    }

    /** Siatka etykieta/wartość we wspólnym stylu wszystkich sekcji szczegółów faktury. */
    private GridPane siatka(List<DetailRow> visibleRows) {
        // Shared layout: fixed gaps and padding so all sections line up the same way.
        GridPane grid = new GridPane();
        grid.getStyleClass().add("invoice-details-grid");
        grid.setHgap(12);
        grid.setVgap(8);
        grid.setPadding(new Insets(10));

        // The label column stays at least 170 pixels wide so long labels do not squeeze the
        // values.
        ColumnConstraints leftColumn = new ColumnConstraints();
        leftColumn.setMinWidth(170);
        leftColumn.setPrefWidth(190);

        // The value column takes all remaining width, and value labels wrap inside it.
        ColumnConstraints rightColumn = new ColumnConstraints();
        rightColumn.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().setAll(leftColumn, rightColumn);

        // Each row gets its own grid row, in list order, with the label in column 0 and the value
        // in column 1.
        int rowIndex = 0;
        for (DetailRow row : visibleRows) {
            Label label = new Label(row.label());
            label.getStyleClass().add("invoice-details-key");

            Label value = new Label(row.value());
            value.getStyleClass().add("invoice-details-value");
            value.setWrapText(true);
            value.setMaxWidth(Double.MAX_VALUE);

            grid.add(label, 0, rowIndex);
            grid.add(value, 1, rowIndex);
            rowIndex++;
        }

        return grid;
    }

    /**
     * Sekcja kursu NBP dla faktur walutowych. Kurs dochodzi asynchronicznie; wynik, który przyjdzie
     * po przełączeniu na inną fakturę, jest pomijany.
     */
    private TitledPane createKursNbpSection(FakturaDb invoice) {
        // Only foreign-currency invoices get this section, and only when a resolver is set.
        if (kursNbpResolver == null || !CurrencyRateResolver.isForeign(invoice)) {
            return null;
        }
        CompletableFuture<Optional<KursNbp>> kurs;
        // A resolver that throws is treated like a failed lookup, so the section still appears and
        // reports that the rate was not checked.
        try {
            kurs = kursNbpResolver.apply(invoice);
        } catch (RuntimeException e) {
            kurs = CompletableFuture.failedFuture(e);
        }
        // A null future means the resolver has nothing to check, so no section is shown.
        if (kurs == null) {
            return null;
        }
        Label oczekiwanie = new Label("Sprawdzanie kursu NBP…");
        oczekiwanie.getStyleClass().add("text-muted");
        TitledPane pane = new TitledPane("Kurs NBP — sprawdzanie…", oczekiwanie);
        pane.setExpanded(false);
        // An already finished future is shown at once; join does not block here, and a failed
        // lookup is passed on as null.
        if (kurs.isDone()) {
            pokazKursNbp(pane, invoice, kurs.isCompletedExceptionally() ? null : kurs.join());
        } else {
            // The version at build time is captured. The callback runs on the FX thread and only
            // updates the pane if no setInvoice happened since: invoice A built at version 5, the
            // user switches to B (version 6), A's late result sees 5 ≠ 6 and is dropped.
            long wersja = wersjaKursuNbp;
            kurs.whenComplete((wynik, blad) -> Platform.runLater(() -> {
                if (wersja == wersjaKursuNbp) {
                    // An error and an empty result both end up as a missing rate, and the
                    // comparison reports it as not checked.
                    pokazKursNbp(pane, invoice, blad == null ? wynik : null);
                }
            }));
        }
        return pane;
    }

    /**
     * Runs the comparison and replaces both the title and the content of the waiting pane with the
     * result.
     */
    private void pokazKursNbp(TitledPane pane, FakturaDb invoice, Optional<KursNbp> kurs) {
        KursNbpPorownanie.Wynik wynik = KursNbpPorownanie.porownaj(invoice, kurs == null ? null : kurs.orElse(null));
        pane.setText(tytulKursuNbp(wynik));
        pane.setContent(trescKursuNbp(wynik));
    }

    /**
     * Checked in priority order: no rate, then any difference in the rate or the per-rate VAT,
     * then no rate on the document (plain title), otherwise agreement.
     */
    private static String tytulKursuNbp(KursNbpPorownanie.Wynik wynik) {
        if (wynik.bezNbp()) {
            return "Kurs NBP — nie sprawdzono";
        }

        if (wynik.innyKurs() || !wynik.roznice().isEmpty()) {
            return "Kurs NBP — inny niż na fakturze";
        }

        return wynik.kursDokumentu() == null ? SEKCJA_KURS_NBP : SEKCJA_KURS_NBP + " — zgodny z fakturą";
    }

    /**
     * The two rate rows are always present; per-rate VAT in PLN rows are added only when a rate
     * was obtained, because they are computed with that rate.
     */
    private Node trescKursuNbp(KursNbpPorownanie.Wynik wynik) {
        List<DetailRow> wiersze = new ArrayList<>();
        wiersze.add(row("Kurs NBP", wynik.bezNbp() ? "nie sprawdzono z NBP" : KursNbpTekst.kursNbp(wynik.nbp())));
        wiersze.add(row("Kurs na fakturze", wynik.kursDokumentu() == null
                ? "brak"
                : KursNbpTekst.kursDokumentu(wynik) + (wynik.innyKurs() ? " — inny niż NBP" : "")));
        if (!wynik.bezNbp()) {
            for (KursNbpPorownanie.RoznicaVat stawka : KursNbpPorownanie.vatWPln(wynik.faktura(),
                    wynik.nbp().kurs())) {
                wiersze.add(row("VAT " + stawka.stawka() + " w PLN", vatWPln(stawka)));
            }
        }

        // The note below the grid explains either why the rate is missing or how the rate is used
        // elsewhere in the program.
        Label uwaga = new Label(wynik.bezNbp()
                ? "Kursu NBP nie udało się pobrać (brak połączenia z serwerem kursów albo waluta spoza tabeli A NBP). "
                + "Do tego czasu program przelicza fakturę kursem z dokumentu."
                : "JPK, eksporty i sumy w programie liczą kwoty w PLN kursem NBP z ostatniego dnia "
                + "roboczego przed obowiązkiem podatkowym (korekta — kursem faktury korygowanej). "
                + "Dokument z KSeF zostaje bez zmian.");
        uwaga.setWrapText(true);
        uwaga.getStyleClass().add("text-muted");
        uwaga.setPadding(new Insets(0, 10, 10, 10));

        return new VBox(siatka(wiersze), uwaga);
    }

    /** Ile wskazana stawka VAT wynosi w PLN kursem NBP, z dopiskiem o rozjeździe z dokumentem. */
    private static String vatWPln(KursNbpPorownanie.RoznicaVat stawka) {
        // Three outcomes: the document gives no PLN VAT, so only the rate figure is shown; the
        // amounts match by compareTo, which ignores scale, so 12.30 and 12.3 count as the same;
        // otherwise both amounts are shown.
        String wgNbp = KursNbpTekst.kwota(stawka.vatPlnNbp()) + " zł wg NBP";
        if (stawka.vatPlnFaktury() == null) {
            return wgNbp;
        }

        if (stawka.vatPlnFaktury().compareTo(stawka.vatPlnNbp()) == 0) {
            return wgNbp + ", na fakturze tyle samo";
        }

        return wgNbp + ", na fakturze " + KursNbpTekst.kwota(stawka.vatPlnFaktury()) + " zł";
    }

    private TitledPane createItemsTableSection(String title, List<FakturaPozycja> pozycje) {
        // No items, null or empty, means no table section.
        if (pozycje == null || pozycje.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));

        Label count = new Label("Liczba pozycji: " + pozycje.size());
        count.getStyleClass().add("invoice-details-key");

        TableView<FakturaPozycja> table = new TableView<>();
        table.getStyleClass().add("invoice-items-table");
        table.setEditable(false);
        // Columns share the width, with the last one taking the slack; the empty-table placeholder
        // comes from the given key.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        TablePlaceholders.ustaw(table, "invoiceDetails.items.empty");

        TableColumn<FakturaPozycja, String> nazwaCol = new TableColumn<>("Nazwa");
        // Cells go through formatValue, so amounts lose trailing zeros: 100.50 is shown as 100.5
        // and 100.00 as 100, with no currency code.
        nazwaCol.setCellValueFactory(data -> new javafx.beans.property.ReadOnlyStringWrapper(formatValue(data.getValue().getNazwa())));

        TableColumn<FakturaPozycja, String> nettoCol = new TableColumn<>("Wartość netto");
        nettoCol.setCellValueFactory(data -> new javafx.beans.property.ReadOnlyStringWrapper(formatValue(data.getValue().getWartoscNetto())));

        TableColumn<FakturaPozycja, String> bruttoCol = new TableColumn<>("Wartość brutto");
        bruttoCol.setCellValueFactory(data -> new javafx.beans.property.ReadOnlyStringWrapper(formatValue(data.getValue().getWartoscBrutto())));

        table.getColumns().setAll(List.of(nazwaCol, nettoCol, bruttoCol));
        table.getItems().setAll(pozycje);
        // Fixed preferred height and no vertical growth, so long item lists scroll inside the
        // table instead of stretching the section.
        table.setPrefHeight(260);
        VBox.setVgrow(table, Priority.NEVER);

        box.getChildren().addAll(count, table);
        TitledPane pane = new TitledPane(title, box);
        pane.setExpanded(false);
        return pane;
    }

    private TitledPane createNabywcaSection(FakturaDb invoice) {
        // JST and GV are codes translated to yes or no, and the contact rows merge the further
        // buyer contacts like the seller's.
        TitledPane pane = createSection("Nabywca", List.of(
                row("NIP", formatValue(invoice.getNabywcaNip())),
                row("Nazwa", formatValue(invoice.getNabywcaNazwa())),
                row("Adres (Ulica)", formatValue(invoice.getNabywcaAdresL1())),
                row("Adres (Miasto/Kod)", formatValue(invoice.getNabywcaAdresL2())),
                row("Kod Kraju", formatValue(invoice.getNabywcaAdresKodKraju())),
                row("GLN", formatValue(invoice.getNabywcaAdresGln())),
                row("Brak ID", formatBoolean(invoice.isNabywcaBrakId())),
                row("Prefiks UE", formatValue(invoice.getNabywcaPrefiksUe())),
                row("Nr VAT UE", formatValue(invoice.getNabywcaNrVatUe())),
                row("Nr EORI", formatValue(invoice.getNabywcaNrEori())),
                row("Nr ID", formatValue(invoice.getNabywcaNrId())),
                row("Kod Kraju TIN", formatValue(invoice.getNabywcaKodKrajuTin())),
                row("Adres Koresp. (Ulica)", formatValue(invoice.getNabywcaKorespL1())),
                row("Adres Koresp. (Miasto/Kod)", formatValue(invoice.getNabywcaKorespL2())),
                row("Kod Kraju Koresp.", formatValue(invoice.getNabywcaKorespKodKraju())),
                row("GLN Koresp.", formatValue(invoice.getNabywcaKorespGln())),
                row("Email", formatValue(wszystkieBloki(invoice.getNabywcaEmail(),
                        invoice.getDalszeKontaktyNabywcy(), FakturaKontakt::getEmail))),
                row("Telefon", formatValue(wszystkieBloki(invoice.getNabywcaTelefon(),
                        invoice.getDalszeKontaktyNabywcy(), FakturaKontakt::getTelefon))),
                row("Nr Klienta", formatValue(invoice.getNabywcaNrKlienta())),
                row("ID Nabywcy", formatValue(invoice.getNabywcaIdNabywcy())),
                row("JST", formatYesNoCode(invoice.getNabywcaJst())),
                row("GV", formatYesNoCode(invoice.getNabywcaGv()))));

        if (pane == null) {
            return null;
        }

        // Without the button the plain grid section is returned unchanged.
        if (!shouldShowAddNabywcaButton(invoice)) {
            return pane;
        }

        // The cast relies on createSection putting a GridPane in the pane. Its padding moves to
        // the outer box so the spacing is not doubled once the button row is added.
        GridPane grid = (GridPane) pane.getContent();
        VBox content = new VBox(8);
        content.setPadding(new Insets(10));
        grid.setPadding(Insets.EMPTY);

        Button addButton = new Button("Dodaj do podmiotów");
        addButton.getStyleClass().add("accent");
        // The handler is non-null here because shouldShowAddNabywcaButton already required it.
        addButton.setOnAction(e -> addNabywcaToPodmiotyHandler.accept(invoice));

        HBox buttonBar = new HBox(addButton);
        buttonBar.setAlignment(Pos.CENTER_LEFT);
        content.getChildren().addAll(grid, buttonBar);

        pane.setContent(content);
        return pane;
    }

    /**
     * The button needs both callbacks, a non-blank buyer NIP, and a predicate that says the buyer
     * is not yet stored.
     */
    private boolean shouldShowAddNabywcaButton(FakturaDb invoice) {
        if (nabywcaInDbPredicate == null || addNabywcaToPodmiotyHandler == null) {
            return false;
        }

        String nip = invoice.getNabywcaNip();
        if (nip == null || nip.isBlank()) {
            return false;
        }

        return !nabywcaInDbPredicate.test(invoice);
    }

    private TitledPane createUpowaznionySection(FakturaDb invoice) {
        // Checks only NIP, name and both address lines; the EORI, role and country are not enough
        // on their own to show the section.
        boolean hasData = isNotBlank(invoice.getUpowaznionyNip())
                || isNotBlank(invoice.getUpowaznionyNazwa())
                || isNotBlank(invoice.getUpowaznionyAdresL1())
                || isNotBlank(invoice.getUpowaznionyAdresL2());
        // The self-billing flag alone also opens the section, yet createSection still returns null
        // if every row is empty.
        if (!hasData && !invoice.isSamofakturowanie()) {
            return null;
        }

        return createSection("Upoważniony (samofakturowanie)", List.of(
                row("NIP", formatValue(invoice.getUpowaznionyNip())),
                row("Nazwa", formatValue(invoice.getUpowaznionyNazwa())),
                row("Nr EORI", formatValue(invoice.getUpowaznionyNrEori())),
                row("Rola (Kod)", formatValue(invoice.getUpowaznionyRola())),
                row("Kod Kraju", formatValue(invoice.getUpowaznionyAdresKodKraju())),
                row("Adres (Ulica)", formatValue(invoice.getUpowaznionyAdresL1())),
                row("Adres (Miasto/Kod)", formatValue(invoice.getUpowaznionyAdresL2()))));
    }

    /**
     * Each advance becomes a nested collapsed subsection numbered from 1. The number advances even
     * when an entry's subsection is dropped, so with an empty second entry the list shows
     * "Zaliczka 1" and "Zaliczka 3".
     */
    private TitledPane createZaliczkiCzesciowSection(List<FakturaZaliczkaCzesciowa> zaliczki, String waluta) {
        if (zaliczki == null || zaliczki.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        int index = 1;
        for (FakturaZaliczkaCzesciowa z : zaliczki) {
            addSectionIfPresent(box.getChildren(), createSection("Zaliczka " + index, List.of(
                    row("Data zaliczki (P_6Z)", formatValue(z.getP6Z())),
                    row("Kwota zaliczki (P_15Z)", formatCurrencyValue(z.getP15Z(), waluta)),
                    row("Kurs Waluty ZW", formatValue(z.getKursWalutyZW())))));
            index++;
        }

        // If every entry was empty the outer section is dropped as well.
        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane("Zaliczki częściowe", box);
        pane.setExpanded(false);
        return pane;
    }

    /**
     * The "Płatność Inna" row is a boolean and always shows, so every payment gets its own
     * numbered subsection. The amount is formatted without a currency code.
     */
    private TitledPane createZaplatyCzesciowSection(List<FakturaZaplataCzesciowa> zaplaty) {
        if (zaplaty == null || zaplaty.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        int index = 1;
        for (FakturaZaplataCzesciowa z : zaplaty) {
            addSectionIfPresent(box.getChildren(), createSection("Zapłata " + index, List.of(
                    row("Kwota", formatValue(z.getKwota())),
                    row("Data", formatValue(z.getData())),
                    row("Forma (Kod)", formatValue(z.getFormaPlatnosci())),
                    row("Płatność Inna", formatBoolean(z.isPlatnoscInna())),
                    row("Opis Płatności", formatValue(z.getOpisPlatnosci())))));
            index++;
        }

        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane("Zapłaty częściowe", box);
        pane.setExpanded(false);
        return pane;
    }

    /**
     * Charges and deductions share one builder, differing only in titles and getters.
     */
    private TitledPane createObciazeniaSection(List<FakturaObciazenie> obciazenia, String waluta) {
        return createKwotaPowodSection("Obciążenia", "Obciążenie", obciazenia, waluta, FakturaObciazenie::getKwota, FakturaObciazenie::getPowod);
    }

    private TitledPane createOdliczeniaSection(List<FakturaOdliczenie> odliczenia, String waluta) {
        return createKwotaPowodSection("Odliczenia", "Odliczenie", odliczenia, waluta, FakturaOdliczenie::getKwota, FakturaOdliczenie::getPowod);
    }

    /**
     * Generic builder for lists of amount-and-reason items: numbered subsections from 1, amounts
     * with the invoice currency, and null when nothing is left to show.
     */
    private <T> TitledPane createKwotaPowodSection(String title, String singularPrefix, List<T> items, String waluta,
                                                   java.util.function.Function<T, BigDecimal> kwotaGetter,
                                                   java.util.function.Function<T, String> powodGetter) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        int index = 1;
        for (T item : items) {
            addSectionIfPresent(box.getChildren(), createSection(singularPrefix + " " + index, List.of(
                    row("Kwota", formatCurrencyValue(kwotaGetter.apply(item), waluta)),
                    row("Powód", formatValue(powodGetter.apply(item))))));
            index++;
        }

        // Items whose amount and reason are both missing produce no subsection, and if that holds
        // for all of them the whole section is dropped.
        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane(title, box);
        pane.setExpanded(false);
        return pane;
    }

    /**
     * Numbering starts at 2, so the first further account is "Rachunek 2", following the single
     * account already shown under Płatności.
     */
    private TitledPane createDalszeRachunkiSection(List<FakturaRachunekBankowy> rachunki) {
        if (rachunki == null || rachunki.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        int index = 2;
        for (FakturaRachunekBankowy r : rachunki) {
            // Null entries are skipped without using up a number.
            if (r == null) {
                continue;
            }
            addSectionIfPresent(box.getChildren(), createSection("Rachunek " + index, List.of(
                    row("Nr Rachunku", formatValue(r.getNrRb())),
                    row("SWIFT", formatValue(r.getSwift())),
                    row("Nazwa Banku", formatValue(r.getNazwaBanku())),
                    row("Opis Rachunku", formatValue(r.getOpisRachunku())),
                    row("Rachunek Własny Banku", formatValue(r.getRachunekWlasnyBanku())))));
            index++;
        }

        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane("Dalsze rachunki bankowe", box);
        pane.setExpanded(false);
        return pane;
    }

    /**
     * Factor accounts are numbered from 1, unlike the further accounts, and list the same five
     * fields.
     */
    private TitledPane createRachunkiFaktoraSection(List<FakturaRachunekFaktora> rachunki) {
        if (rachunki == null || rachunki.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        int index = 1;
        for (FakturaRachunekFaktora r : rachunki) {
            addSectionIfPresent(box.getChildren(), createSection("Rachunek " + index, List.of(
                    row("Nr Rachunku", formatValue(r.getNrRb())),
                    row("SWIFT", formatValue(r.getSwift())),
                    row("Nazwa Banku", formatValue(r.getNazwaBanku())),
                    row("Opis Rachunku", formatValue(r.getOpisRachunku())),
                    row("Rachunek Własny Banku", formatValue(r.getRachunekWlasnyBanku())))));
            index++;
        }

        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane("Rachunki Faktora", box);
        pane.setExpanded(false);
        return pane;
    }

    private TitledPane createStronyKorektySection(FakturaDb invoice) {
        // The pre-correction seller counts as present only by NIP, name or address lines; the
        // buyer check is left to Podmiot2KDane.
        boolean hasPodmiot1K = isNotBlank(invoice.getPodmiot1KNip())
                || isNotBlank(invoice.getPodmiot1KNazwa())
                || isNotBlank(invoice.getPodmiot1KAdresL1())
                || isNotBlank(invoice.getPodmiot1KAdresL2());
        boolean hasPodmiot2K = Podmiot2KDane.niesieDane(invoice);
        if (!hasPodmiot1K && !hasPodmiot2K) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));

        // Each party is added only when it has data, so a correction may show just one of the two.
        if (hasPodmiot1K) {
            addSectionIfPresent(box.getChildren(), createSection("Sprzedawca przed korektą (Podmiot1K)", List.of(
                    row("NIP", formatValue(invoice.getPodmiot1KNip())),
                    row("Nazwa", formatValue(invoice.getPodmiot1KNazwa())),
                    row("Prefiks UE", formatValue(invoice.getPodmiot1KPrefiksUe())),
                    row("Kod Kraju", formatValue(invoice.getPodmiot1KAdresKodKraju())),
                    row("Adres (Ulica)", formatValue(invoice.getPodmiot1KAdresL1())),
                    row("Adres (Miasto/Kod)", formatValue(invoice.getPodmiot1KAdresL2())),
                    row("GLN", formatValue(invoice.getPodmiot1KAdresGln())))));
        }

        if (hasPodmiot2K) {
            // The "Brak ID" row is a boolean and always shows, so a buyer found by the helper
            // always gets a subsection.
            addSectionIfPresent(box.getChildren(), createSection("Nabywca przed korektą (Podmiot2K)", List.of(
                    row("NIP", formatValue(invoice.getPodmiot2KNip())),
                    row("Nazwa", formatValue(invoice.getPodmiot2KNazwa())),
                    row("Prefiks UE", formatValue(invoice.getPodmiot2KPrefiksUe())),
                    row("Nr VAT UE", formatValue(invoice.getPodmiot2KNrVatUe())),
                    row("Nr ID", formatValue(invoice.getPodmiot2KNrId())),
                    row("Kod Kraju TIN", formatValue(invoice.getPodmiot2KKodKrajuTin())),
                    row("Brak ID", formatBoolean(invoice.isPodmiot2KBrakId())),
                    row("ID Nabywcy", formatValue(invoice.getPodmiot2KIdNabywcy())),
                    row("Kod Kraju", formatValue(invoice.getPodmiot2KAdresKodKraju())),
                    row("Adres (Ulica)", formatValue(invoice.getPodmiot2KAdresL1())),
                    row("Adres (Miasto/Kod)", formatValue(invoice.getPodmiot2KAdresL2())),
                    row("GLN", formatValue(invoice.getPodmiot2KAdresGln())))));
        }

        // Reached with an empty box only when the seller passed the check but every displayed
        // seller row was empty.
        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane("Strony korekty", box);
        pane.setExpanded(false);
        return pane;
    }

    private TitledPane createDodatkoweFakturyKorygowaneSection(List<FakturaKorygowanaRef> refs) {
        if (refs == null || refs.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        int index = 1;
        for (FakturaKorygowanaRef ref : refs) {
            // Numbered subsections from 1; the outside-KSeF flag always shows, so each reference
            // produces one.
            addSectionIfPresent(box.getChildren(), createSection("Faktura " + index, List.of(
                    row("Numer Faktury", formatValue(ref.getNumerFaktury())),
                    row("Data Wystawienia", formatValue(ref.getDataWystawienia())),
                    row("Numer KSeF", formatValue(ref.getNumerKsef())),
                    row("Korygowana Poza KSeF", formatBoolean(ref.isKorygowanaPozaKsef())))));
            index++;
        }

        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane("Dodatkowe faktury korygowane", box);
        pane.setExpanded(false);
        return pane;
    }

    private TitledPane createStringListSection(String title, List<String> values) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(10));

        // Null lists and blank entries are filtered out before deciding whether the section
        // exists.
        List<String> filteredValues = values == null
                ? List.of()
                : values.stream()
                .filter(value -> value != null && !value.isBlank())
                .toList();

        if (filteredValues.isEmpty()) {
            return null;
        }

        // Each remaining value becomes its own wrapping label, in list order.
        for (String value : filteredValues) {
            Label label = new Label(value);
            label.getStyleClass().add("invoice-details-value");
            label.setWrapText(true);
            box.getChildren().add(label);
        }

        TitledPane pane = new TitledPane(title, box);
        pane.setExpanded(false);
        return pane;
    }

    private TitledPane createPodmiotySection(String title, List<Podmiot> podmioty) {
        if (podmioty == null || podmioty.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        int index = 1;
        for (Podmiot podmiot : podmioty) {
            addSectionIfPresent(box.getChildren(), createSection("Podmiot " + index, List.of(
                    row("Nazwa", formatValue(podmiot.getNazwa())),
                    row("NIP", formatValue(podmiot.getNip())),
                    row("Nr ID", formatValue(podmiot.getNrID())),
                    row("Prefiks UE", formatValue(podmiot.getPrefiksUE())),
                    row("Nr VAT UE", formatValue(podmiot.getNrVatUE())),
                    row("Nr EORI", formatValue(podmiot.getNrEori())),
                    row("ID Wewnętrzne", formatValue(podmiot.getIdWew())),
                    row("Adres", joinValues(podmiot.getAdresL1(), podmiot.getAdresL2())),
                    row("Adres Koresp.", joinValues(podmiot.getAdresKorespL1(), podmiot.getAdresKorespL2())),
                    row("Email", formatValue(podmiot.getEmail())),
                    row("Telefon", formatValue(podmiot.getTelefon())),
                    row("Nr Klienta", formatValue(podmiot.getNrKlienta())),
                    row("ID Nabywcy", formatValue(podmiot.getIdNabywcy())),
                    row("Rola", formatValue(podmiot.getRola())),
                    row("Opis Roli Innej", formatValue(podmiot.getOpisRoliInnej())),
                    row("Udział", formatValue(podmiot.getUdzial())))));
            // The number advances for every entry, including ones whose subsection was dropped.
            index++;
        }

        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane(title, box);
        pane.setExpanded(false);
        return pane;
    }

    private TitledPane createRejestrySection(String title, List<FakturaRejestr> rejestry) {
        if (rejestry == null || rejestry.isEmpty()) {
            return null;
        }

        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        int index = 1;
        for (FakturaRejestr rejestr : rejestry) {
            // Each register subsection lists the full name and its register numbers; entries with
            // all four empty are dropped.
            addSectionIfPresent(box.getChildren(), createSection("Rejestr " + index, List.of(
                    row("Pełna Nazwa", formatValue(rejestr.getPelnaNazwa())),
                    row("KRS", formatValue(rejestr.getKrs())),
                    row("REGON", formatValue(rejestr.getRegon())),
                    row("BDO", formatValue(rejestr.getBdo())))));
            index++;
        }

        if (box.getChildren().isEmpty()) {
            return null;
        }

        TitledPane pane = new TitledPane(title, box);
        pane.setExpanded(false);
        return pane;
    }

    private DetailRow proformaLinkRow(FakturaDb invoice) {
        // For a pro-forma the row is always shown, with the settling invoice number or "nie
        // rozliczona".
        if (InvoiceTypeHelper.isProforma(invoice.getRodzajFaktury())) {
            String rozliczajaca = proformaSettlementResolver != null
                    ? proformaSettlementResolver.apply(invoice) : null;
            return new DetailRow("Rozliczona fakturą",
                    rozliczajaca != null && !rozliczajaca.isBlank() ? rozliczajaca : "nie rozliczona", true);
        }

        // For other invoices the source pro-forma row appears only when that number is non-blank.
        String zrodlo = invoice.getProformaZrodlowaNumer();
        return new DetailRow("Na podstawie pro-formy", formatValue(zrodlo), zrodlo != null && !zrodlo.isBlank());
    }

    /**
     * Standard row: hidden exactly when the value is the missing-value marker.
     */
    private DetailRow row(String label, String value) {
        return new DetailRow(label, value, !NO_VALUE.equals(value));
    }

    /**
     * Each description is formatted separately, blank ones are skipped and the rest are joined
     * with "; ".
     */
    private String formatTermDescriptions(List<FakturaTerminOpis> opisy) {
        if (opisy == null || opisy.isEmpty()) {
            return NO_VALUE;
        }

        List<String> parts = new ArrayList<>();
        for (FakturaTerminOpis opis : opisy) {
            String formatted = formatTermDescription(opis);
            if (!formatted.isBlank()) {
                parts.add(formatted);
            }
        }

        return parts.isEmpty() ? NO_VALUE : String.join("; ", parts);
    }

    /**
     * Each order becomes its number, its date, or "number z dnia date"; null entries and entries
     * with neither are skipped, and an empty result shows the dash so the row is hidden.
     */
    private String formatZamowienia(List<FakturaZamowienieRef> zamowienia) {
        if (zamowienia == null || zamowienia.isEmpty()) {
            return NO_VALUE;
        }

        List<String> parts = new ArrayList<>();
        for (FakturaZamowienieRef ref : zamowienia) {
            if (ref == null) {
                continue;
            }

            StringBuilder sb = new StringBuilder();
            if (ref.getNumerZamowienia() != null && !ref.getNumerZamowienia().isBlank()) {
                sb.append(ref.getNumerZamowienia());
            }
            if (ref.getDataZamowienia() != null) {
                if (sb.length() > 0) {
                    sb.append(" z dnia ");
                }
                sb.append(ref.getDataZamowienia());
            }

            if (sb.length() > 0) {
                parts.add(sb.toString());
            }
        }

        return parts.isEmpty() ? NO_VALUE : String.join("; ", parts);
    }

    /**
     * Same rules as for orders, applied to the contract number and date.
     */
    private String formatUmowy(List<FakturaUmowaRef> umowy) {
        if (umowy == null || umowy.isEmpty()) {
            return NO_VALUE;
        }

        List<String> parts = new ArrayList<>();
        for (FakturaUmowaRef ref : umowy) {
            if (ref == null) {
                continue;
            }

            StringBuilder sb = new StringBuilder();
            if (ref.getNrUmowy() != null && !ref.getNrUmowy().isBlank()) {
                sb.append(ref.getNrUmowy());
            }
            if (ref.getDataUmowy() != null) {
                if (sb.length() > 0) {
                    sb.append(" z dnia ");
                }
                sb.append(ref.getDataUmowy());
            }

            if (sb.length() > 0) {
                parts.add(sb.toString());
            }
        }

        return parts.isEmpty() ? NO_VALUE : String.join("; ", parts);
    }

    /**
     * Example: quantity 14, unit "dni" and start event "dostawa" give "14 dni od: dostawa". The "
     * od: " link is only added after existing text, so a lone start event shows by itself.
     */
    private String formatTermDescription(FakturaTerminOpis opis) {
        if (opis == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        if (opis.getIlosc() != null) {
            sb.append(opis.getIlosc());
        }
        if (opis.getJednostka() != null && !opis.getJednostka().isBlank()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(opis.getJednostka());
        }
        if (opis.getZdarzeniePoczatkowe() != null && !opis.getZdarzeniePoczatkowe().isBlank()) {
            if (sb.length() > 0) {
                sb.append(" od: ");
            }
            sb.append(opis.getZdarzeniePoczatkowe());
        }
        return sb.toString();
    }

    /**
     * VAT rows are hidden when the amount is null or zero by compareTo, so 0.00 is hidden too.
     */
    private DetailRow vatRow(String label, BigDecimal value, String currencyCode) {
        String formattedValue = formatCurrencyValue(value, currencyCode);
        return new DetailRow(label, formattedValue, value != null && value.compareTo(BigDecimal.ZERO) != 0);
    }

    /**
     * The currency code is appended after a space only when it is non-blank, so a missing code
     * leaves the bare formatted amount.
     */
    private String formatCurrencyValue(BigDecimal value, String currencyCode) {
        if (value == null) {
            return NO_VALUE;
        }

        String formattedValue = InvoicePriceHelper.formatMoneyPl(value);
        String formattedCurrency = formatValue(currencyCode);
        if (NO_VALUE.equals(formattedCurrency)) {
            return formattedValue;
        }

        return formattedValue + " " + formattedCurrency;
    }

    /**
     * Wszystkie niepuste wpisy stopki (pierwszy i dalsze) jako jedna wartość, linia po linii;
     * {@code null}, gdy żadnego nie ma.
     */
    private static String stopkaWszystkieWpisy(FakturaDb invoice) {
        // The first footer and all further footers with content are collected in order.
        List<String> wpisy = new ArrayList<>();
        if (maTresc(invoice.getStopkaFaktury())) {
            wpisy.add(invoice.getStopkaFaktury());
        }
        if (invoice.getDalszeStopkiFaktury() != null) {
            invoice.getDalszeStopkiFaktury().stream()
                    .filter(InvoiceDetailsPane::maTresc)
                    .forEach(wpisy::add);
        }
        // Null instead of an empty string, so formatValue turns it into the dash and the row is
        // hidden.
        return wpisy.isEmpty() ? null : String.join("\n", wpisy);
    }

    /**
     * A value counts as content when something remains after trimming.
     */
    private static boolean maTresc(String wpis) {
        return wpis != null && !wpis.trim().isEmpty();
    }

    /**
     * Pierwsza wartość oraz to samo pole z dalszych kontaktów, linia po linii w jednej wartości wiersza;
     * {@code null}, gdy żadnej nie ma.
     */
    private static String wszystkieBloki(String pierwszy, List<FakturaKontakt> dalsze,
                                         Function<FakturaKontakt, String> pole) {
        // Example: main email "a@x" plus two further contacts, one with "b@x" and one with a blank
        // email, give "a@x" and "b@x" on two lines. Null contacts are skipped before the field is
        // read.
        List<String> wartosci = new ArrayList<>();
        if (maTresc(pierwszy)) {
            wartosci.add(pierwszy);
        }
        if (dalsze != null) {
            dalsze.stream()
                    .filter(Objects::nonNull)
                    .map(pole)
                    .filter(InvoiceDetailsPane::maTresc)
                    .forEach(wartosci::add);
        }
        return wartosci.isEmpty() ? null : String.join("\n", wartosci);
    }

    /**
     * Turns any value into display text; null and blank strings become the dash so the row is
     * hidden.
     */
    private String formatValue(Object value) {
        if (value == null) {
            return NO_VALUE;
        }
        if (value instanceof String text) {
            return text.isBlank() ? NO_VALUE : text;
        }
        // Trailing zeros are stripped and plain notation kept, so 12.500 becomes "12.5" and a
        // scaled hundred like 1E+2 becomes "100".
        if (value instanceof BigDecimal number) {
            return number.stripTrailingZeros().toPlainString();
        }
        if (value instanceof LocalDate date) {
            return date.toString();
        }
        // ISO text with the date/time separator replaced by a space.
        if (value instanceof LocalDateTime dateTime) {
            return dateTime.toString().replace('T', ' ');
        }
        // Enums show their constant name, not a descriptive label.
        if (value instanceof Enum<?> enumValue) {
            return enumValue.name();
        }
        return String.valueOf(value);
    }

    /**
     * Never returns the dash, so boolean rows are always displayed.
     */
    private String formatBoolean(boolean value) {
        return value ? "Tak" : "Nie";
    }

    /**
     * "1" shows as Tak and "2" as Nie; any other non-blank code is shown as it is.
     */
    private String formatYesNoCode(String code) {
        if (code == null || code.isBlank()) {
            return NO_VALUE;
        }
        return switch (code) {
            case "1" -> "Tak";
            case "2" -> "Nie";
            default -> code;
        };
    }

    /**
     * Null when either side is missing, so the resulting row is hidden rather than showing a
     * partial sum.
     */
    private BigDecimal sum(BigDecimal left, BigDecimal right) {
        if (left == null || right == null) {
            return null;
        }

        return left.add(right);
    }

    private boolean isNotBlank(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Joins two parts with a comma, using whichever exists alone, or the dash when both are
     * missing or blank.
     */
    private String joinValues(String first, String second) {
        if ((first == null || first.isBlank()) && (second == null || second.isBlank())) {
            return NO_VALUE;
        }
        if (first == null || first.isBlank()) {
            return second;
        }
        if (second == null || second.isBlank()) {
            return first;
        }
        return first + ", " + second;
    }

    /**
     * Collects top-level sections for the accordion, skipping builders that returned null.
     */
    private void addSectionIfPresent(List<TitledPane> panes, TitledPane pane) {
        if (pane != null) {
            panes.add(pane);
        }
    }

    /**
     * Same skip rule for subsections nested inside a section's VBox.
     */
    private void addSectionIfPresent(ObservableList<Node> nodes, TitledPane pane) {
        if (pane != null) {
            nodes.add(pane);
        }
    }

    /**
     * One grid line; shouldDisplay is set when the row is built and is the only thing
     * createSection filters on.
     */
    private record DetailRow(String label, String value, boolean shouldDisplay) {
    }
}
