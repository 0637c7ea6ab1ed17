/*
 * Builds the JavaFX editor for invoice line items: a catalog toolbar, a currency-rate bar and an
 * editable table bound directly to the invoice model's item list, so every edit writes straight
 * into FakturaPozycja properties. Price, quantity, VAT-rate and rate edits, along with item
 * additions and removals, funnel into recalc, which asks FakturaCalculator to recompute invoice
 * totals and then runs the poPrzeliczeniu callback. Exchange rates are either common, with one
 * value pushed to every item, or per item, fetched in currency/date groups through FakturaActions.
 * Text cells commit on focus loss and on edit end unless Escape was pressed, and dictionary cells
 * edit through a filterable combo. setActions must be called before getView for the rate-fetch
 * button to appear.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.FakturaActions;
import eu.ixrifen.eu.ewkadesktop.controls.FokusFormularza;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.controls.TablePlaceholders;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.LenientBigDecimalStringConverter;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.IntSupplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * Holds per-view state shared by the table, the rate bar and the listeners: rate mode, common
 * rate, rejected dates and the recalculation guard; the model is fixed at construction, so one
 * instance serves one invoice.
 */
public class FakturaItemsView extends FakturaView {

    // Okno dwukliku: lista słownika pokazywana dopiero po jego upływie.
    private static final Duration OKNO_DWUKLIKU = Duration.millis(300);

    /**
     * Klasy styli przypinane do komórek edytowalnych i tylko-do-odczytu.
     */
    private static final String EDITABLE_CELL_STYLE_CLASS = "invoice-items-editable-cell";
    private static final String READ_ONLY_CELL_STYLE_CLASS = "invoice-items-readonly-cell";
    private static final String PROP_LISTENERS_INSTALLED = "ewka.commit.listenersInstalled";
    private static final String PROP_ESCAPE_PRESSED = "ewka.commit.escapePressed";

    private final FakturaDb model;
    private final ProduktService produktService;
    private final SlownikService slownikService;
    private final FakturaCalculator calculator;
    private final ResourceBundle resourceBundle;
    private final boolean showStanPrzedColumn;
    /**
     * Starts true; createKursToolbar switches it off when the items do not share one rate. It is
     * read by the rate bar, column visibility, rate fetching and the added-row listener.
     */
    private final SimpleBooleanProperty kursWspolnyProperty = new SimpleBooleanProperty(true);
    /**
     * Common rate; null means none is known. Setting a non-null value while in common mode writes
     * it to every item.
     */
    private final ObjectProperty<BigDecimal> kursWspolnyValue = new SimpleObjectProperty<>();
    /**
     * Set by createTable and read by createKursToolbar, so the table has to be built before the
     * rate bar.
     */
    private SimpleBooleanProperty foreignCurrencyDetected;
    private FilterableComboBox<Produkt> productCombo;
    private FakturaActions actions;
    /**
     * IdentityHashMap keys by identity, so two items that compare equal still get separate
     * entries; the String values are supplied by KomorkaDatyDostawy.
     */
    private final ObservableMap<FakturaPozycja, String> odrzuconeDaty =
        javafx.collections.FXCollections.observableMap(new java.util.IdentityHashMap<>());

    /**
     * A single shared listener instance, so detachListeners removes exactly what attachListeners
     * added.
     */
    private final ChangeListener<Object> recalcListener = (obs, oldVal, newVal) -> recalc();
    /**
     * Re-entrancy guard for recalc: property changes fired while totals are recomputed would
     * otherwise call recalc again.
     */
    private boolean recalculating;
    /** Wywoływane po każdym przeliczeniu sum. */
    private Runnable poPrzeliczeniu = () -> {};

    /**
     * Defaults to no stanPrzed column.
     */
    public FakturaItemsView(FakturaDb model, ProduktService produktService, SlownikService slownikService, FakturaCalculator calculator, ResourceBundle resourceBundle) {
        this(model, produktService, slownikService, calculator, resourceBundle, false);
    }

    /**
     * When showStanPrzedColumn is true, createTable prepends a checkbox column bound to each
     * item's stanPrzed flag.
     */
    public FakturaItemsView(FakturaDb model, ProduktService produktService, SlownikService slownikService, FakturaCalculator calculator, ResourceBundle resourceBundle, boolean showStanPrzedColumn) {
        this.model = model;
        this.produktService = produktService;
        this.slownikService = slownikService;
        this.calculator = calculator;
        this.resourceBundle = resourceBundle;
        this.showStanPrzedColumn = showStanPrzedColumn;
    }

    /**
     * Build order matters: createTable sets foreignCurrencyDetected, which createKursToolbar
     * reads, and attachListenersToExistingRows hooks recalculation to the rows already in the
     * model. Each call builds new controls and adds new listeners to the model.
     */
    public Node getView() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));

        HBox toolbar = createToolbar();
        TableView<FakturaPozycja> table = createTable();
        attachListenersToExistingRows();

        HBox kursToolbar = createKursToolbar();
        VBox header = new VBox(10, toolbar, kursToolbar);
        VBox.setVgrow(table, Priority.ALWAYS);
        box.getChildren().addAll(header, table);
        return box;
    }

    public void setActions(FakturaActions actions) {
        this.actions = actions;
    }

    /**
     * A null callback becomes a no-op, so recalc can always run it without a check.
     */
    public void setPoPrzeliczeniu(Runnable poPrzeliczeniu) {
        this.poPrzeliczeniu = poPrzeliczeniu != null ? poPrzeliczeniu : () -> {};
    }

    /** Przeładowuje listę produktów katalogowych dla podanego kontekstu NIP. */
    public void refreshProducts(String contextNip) {
        // Does nothing until getView has created the combo; a null NIP clears the catalog instead
        // of querying the service.
        if (productCombo != null) {
            List<Produkt> products = contextNip != null
                ? produktService.getAllProdukty(contextNip)
                : Collections.emptyList();
            productCombo.setAllItems(products);
        }
    }

    private HBox createToolbar() {
        HBox toolbar = new HBox(10);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        // Kept in a field because refreshProducts and addSelectedProduct use this combo later.
        productCombo = new FilterableComboBox<>();
        productCombo.setId("productCombo");
        productCombo.setPromptText(resourceBundle.getString("prompt.selectFromCatalog"));
        productCombo.setPrefWidth(300);
        productCombo.setConverter(FakturaConverters.createProduktConverter(productCombo));

        Button btnAdd = new Button(resourceBundle.getString("button.addProduct"));
        btnAdd.setId("btnAddProduct");
        btnAdd.setOnAction(e -> addSelectedProduct());

        Button btnAddEmpty = new Button(resourceBundle.getString("button.addEmptyRow"));
        btnAddEmpty.setId("btnAddEmptyRow");
        btnAddEmpty.setOnAction(e -> addEmptyRow());

        toolbar.getChildren().addAll(
            new Label(resourceBundle.getString("label.catalog")), productCombo, btnAdd,
            new Separator(),
            btnAddEmpty
        );
        return toolbar;
    }

    /**
     * Pasek kursu waluty nad tabelą (widoczny tylko, gdy wykryto obcą walutę). Przełącznik
     * {@code cbWspolny} wybiera kurs wspólny dla wszystkich pozycji albo kurs per pozycja.
     */
    private HBox createKursToolbar() {
        HBox bar = new HBox(10);
        bar.setAlignment(Pos.CENTER_LEFT);

        // The bidirectional binding keeps the checkbox and kursWspolnyProperty in step, so the
        // listeners below fire for clicks and programmatic changes alike.
        CheckBox cbWspolny = new CheckBox(resourceBundle.getString("label.commonExchangeRate"));
        cbWspolny.setId("cbKursWspolny");
        cbWspolny.selectedProperty().bindBidirectional(kursWspolnyProperty);

        Label lblKurs = new Label();
        String prefix = resourceBundle.getString("label.exchangeRateForCurrency");
        // Rebuilt whenever the invoice currency changes; a null code gives empty parentheses, e.g.
        // prefix followed by " ():".
        lblKurs.textProperty().bind(Bindings.createStringBinding(
            () -> prefix + " ("
                    + (model.getKodWaluty() != null ? model.getKodWaluty() : "") + "):",
            model.kodWalutyProperty()));

        TextField tfKurs = new TextField();
        tfKurs.setId("tfKursWspolny");
        tfKurs.setPromptText("np. 4.5005");
        tfKurs.setPrefWidth(120);
        // Pole do ręcznej edycji kursu wspólnego; niepoprawny tekst nie zmienia wartości.
        tfKurs.textProperty().addListener((obs, oldT, newT) -> {
            // Blank text stores null, which the propagation listener ignores; text such as "4,5"
            // throws, the exception is swallowed, and the previous value stays.
            try {
                kursWspolnyValue.set(newT == null || newT.isBlank() ? null : new BigDecimal(newT.trim()));
            } catch (NumberFormatException ignored) {
            }
        });

        // Pokaż istniejący kurs (z modelu) – tryb globalny, gdy wszystkie mają tę samą wartość.
        BigDecimal detected = detectCommonRate();
        // detectCommonRate returns a value only when every item has the same non-null rate; the
        // text is set after the value, and its listener parses it back to an equal number.
        if (detected != null) {
            kursWspolnyValue.set(detected);
            tfKurs.setText(detected.toPlainString());
        } else {
            kursWspolnyProperty.set(false); // domyślnie per pozycja, gdy kursy się różnią lub brak globalnego
        }

        // Zmiana globalnego kursu → propaguj na wszystkie pozycje.
        kursWspolnyValue.addListener((obs, oldV, newV) -> {
            // In per-item mode a typed common rate is stored but not pushed to the items.
            if (newV != null && kursWspolnyProperty.get()) {
                model.getPozycje().forEach(p -> p.setKursWaluty(newV));
            }
        });

        // Włączenie trybu wspólnego kursu: propaguj walutę faktury (i kurs, jeśli znany) na wszystkie pozycje.
        kursWspolnyProperty.addListener((obs, oldV, newV) -> {
            if (Boolean.TRUE.equals(newV)) {
                String wal = model.getKodWaluty();
                BigDecimal kurs = kursWspolnyValue.get();
                // Falls back to the first item that has a rate; setting kursWspolnyValue here
                // already fires the propagation listener, and the loop below writes the same rate
                // again together with the invoice currency.
                if (kurs == null) {
                    // Brak kursu globalnego – weź pierwszy kurs z pozycji.
                    kurs = model.getPozycje().stream().map(FakturaPozycja::getKursWaluty)
                        .filter(java.util.Objects::nonNull).findFirst().orElse(null);
                    if (kurs != null) {
                        kursWspolnyValue.set(kurs);
                        tfKurs.setText(kurs.toPlainString());
                    }
                }
                // Effectively final copy needed by the lambda.
                BigDecimal finalKurs = kurs;
                model.getPozycje().forEach(p -> {
                    p.setWaluta(wal);
                    if (finalKurs != null) {
                        p.setKursWaluty(finalKurs);
                    }
                });
            }
        });

        // Pozycje dodane w trybie wspólnym dziedziczą walutę faktury i wspólny kurs.
        model.getPozycje().addListener((ListChangeListener<FakturaPozycja>) c -> {
            while (c.next()) {
                // Runs only in common mode; kurs may be null here, in which case the added item's
                // rate is cleared.
                if (kursWspolnyProperty.get() && c.wasAdded()) {
                    String wal = model.getKodWaluty();
                    BigDecimal kurs = kursWspolnyValue.get();
                    for (var added : c.getAddedSubList()) {
                        added.setWaluta(wal);
                        added.setKursWaluty(kurs);
                    }
                }
            }
        });

        // Przycisk pobierz kurs (niewidoczny, gdy akcje nie wspierają pobierania kursu).
        Button btnPobierzKurs = new Button(resourceBundle.getString("button.fetchExchangeRate"));
        btnPobierzKurs.setId("btnFetchRate");
        btnPobierzKurs.managedProperty().bind(btnPobierzKurs.visibleProperty());
        // Visibility is decided once, when the bar is built, so setActions has to be called before
        // getView for the button to show; binding managed to visible removes its space when it is
        // hidden.
        btnPobierzKurs.setVisible(actions != null && actions.supportsExchangeRate());

        // Informacja, z których dni pochodzą pobrane kursy.
        Label lblKursInfo = new Label();
        lblKursInfo.setId("lblRateInfo");
        lblKursInfo.getStyleClass().addAll("text-small", "text-muted");
        lblKursInfo.managedProperty().bind(lblKursInfo.visibleProperty());
        // The info label takes up space only after a fetch has filled in its text.
        lblKursInfo.visibleProperty().bind(lblKursInfo.textProperty().isNotEmpty());

        btnPobierzKurs.setOnAction(e -> fetchExchangeRates(tfKurs, lblKursInfo));

        bar.getChildren().addAll(cbWspolny, lblKurs, tfKurs, btnPobierzKurs, lblKursInfo);

        // Pasek pokazywany tylko, gdy faktura lub którakolwiek pozycja jest w obcej walucie.
        Runnable recomputeBarVisible = () -> {
            // foreignCurrencyDetected is non-null only when createTable ran first; otherwise the
            // bar stays hidden.
            boolean foreign = foreignCurrencyDetected != null && foreignCurrencyDetected.get();
            bar.setVisible(foreign);
            bar.setManaged(foreign);
        };
        if (foreignCurrencyDetected != null) {
            foreignCurrencyDetected.addListener((obs, oldV, newV) -> recomputeBarVisible.run());
        }
        // Applied once right away so the initial state is correct before any change fires.
        recomputeBarVisible.run();

        // Pole kursu widoczne tylko w trybie kursu wspólnego.
        Runnable recomputeInputVisible = () -> {
            // The common-rate field matters only in common mode; per-item rates are edited in the
            // table's currency and rate columns instead.
            boolean show = kursWspolnyProperty.get();
            lblKurs.setVisible(show);
            lblKurs.setManaged(show);
            tfKurs.setVisible(show);
            tfKurs.setManaged(show);
        };
        kursWspolnyProperty.addListener((obs, oldV, newV) -> recomputeInputVisible.run());
        recomputeInputVisible.run();
        return bar;
    }

    /**
     * Fetches rates through FakturaActions; results arrive in callbacks, so the text field, the
     * items and the info label are updated as each response comes back.
     */
    private void fetchExchangeRates(TextField tfKurs, Label lblKursInfo) {
        if (actions == null) {
            return;
        }
        String prefix = resourceBundle.getString("label.rateFromDay");
        // Common mode: one request for the invoice currency; storing the result in
        // kursWspolnyValue pushes it to every item through the listener set up in
        // createKursToolbar.
        if (kursWspolnyProperty.get()) {
            var waluta = model.getKodWaluty();
            actions.fetchExchangeRateForInvoice(waluta, model, kurs -> {
                if (kurs != null && kurs.getKurs() != null) {
                    kursWspolnyValue.set(kurs.getKurs());
                    tfKurs.setText(kurs.getKurs().toPlainString());
                    lblKursInfo.setText(prefix + " " + kurs.getKursZDnia());
                }
            });
        } else {
            // Grupuj pozycje w obcej walucie wg (waluta, data dostawy/sprzedaży) — jedno zapytanie o kurs na grupę.
            // Grupy muszą trzymać oryginalne pozycje (ArrayList), żeby setKursWaluty działał na nich.
            var grupy = new java.util.LinkedHashMap<String, java.util.List<FakturaPozycja>>();
            for (FakturaPozycja p : model.getPozycje()) {
                // Item currency falls back to the invoice currency, and delivery date falls back
                // to the sale date; items in PLN (any case) or with no date are skipped and keep
                // their rate. Example: two EUR items with the same delivery date and one USD item
                // form two groups, so two requests go out.
                var waluta = p.getWaluta() != null ? p.getWaluta() : model.getKodWaluty();
                var data = p.getDataDostawy() != null ? p.getDataDostawy() : model.getDataSprzedazy();
                if (waluta != null && !"PLN".equalsIgnoreCase(waluta) && data != null) {
                    // The key joins currency and date with '|'; LinkedHashMap keeps the groups in
                    // first-seen order.
                    grupy.computeIfAbsent(waluta + "|" + data, k -> new java.util.ArrayList<>()).add(p);
                }
            }
            // Etykieta info: posortowany zbiór unikalnych dni kursów.
            java.util.TreeSet<String> dniKursow = new java.util.TreeSet<>();
            // The first item stands for its group, since after the fallbacks every item in a group
            // resolves to the same currency/date pair.
            grupy.values().forEach(pozycje -> {
                var first = pozycje.get(0);
                var waluta = first.getWaluta() != null ? first.getWaluta() : model.getKodWaluty();
                var data = first.getDataDostawy() != null ? first.getDataDostawy() : model.getDataSprzedazy();
                // The requested date is CurrencyRateResolver.previousDay applied to the group's
                // date.
                actions.fetchExchangeRate(waluta, CurrencyRateResolver.previousDay(data), kurs -> {
                    // Przypisz pobrany kurs tylko do pozycji tej grupy — różne daty/waluty dostają różne kursy.
                    if (kurs != null && kurs.getKurs() != null) {
                        pozycje.forEach(p -> p.setKursWaluty(kurs.getKurs()));
                        if (kurs.getKursZDnia() != null) {
                            dniKursow.add(kurs.getKursZDnia());
                        }
                        // The label is rewritten after each response with every day collected so
                        // far, sorted as strings and joined with commas; a response without a rate
                        // leaves both the items and the label unchanged.
                        lblKursInfo.setText(prefix + " " + String.join(", ", dniKursow));
                    }
                });
            });
        }
    }


    /**
     * Returns the shared rate only if the list is non-empty and every item has a non-null rate
     * equal by compareTo to the first. E.g. 4.50 and 4.5000 count as equal and 4.50 is returned,
     * while any null or differing rate yields null.
     */
    private BigDecimal detectCommonRate() {
        java.util.List<FakturaPozycja> pozycje = model.getPozycje();
        if (pozycje == null || pozycje.isEmpty()) {
            return null;
        }
        BigDecimal first = pozycje.get(0).getKursWaluty();
        if (first == null) {
            return null;
        }
        for (FakturaPozycja p : pozycje) {
            BigDecimal k = p.getKursWaluty();
            if (k == null || k.compareTo(first) != 0) {
                return null;
            }
        }
        return first;
    }

    /**
     * Odrzucone daty dostawy pozycji (kluczem jest tożsamość pozycji). Wpisy są zdejmowane
     * razem z usuniętymi pozycjami – patrz {@link #zglaszajOdrzuconeDaty(TableView)}.
     */
    ObservableMap<FakturaPozycja, String> getOdrzuconeDaty() {
        return odrzuconeDaty;
    }

    /**
     * Udostępnia liczbę błędnych dat tabeli i zgłasza zdarzenie przy każdej zmianie mapy.
     */
    private void zglaszajOdrzuconeDaty(TableView<FakturaPozycja> table) {
        table.getStyleClass().add("zrodlo-blednych-dat");
        // Stored as an IntSupplier, so whoever reads the property gets the current map size rather
        // than a snapshot.
        table.getProperties().put("ewka.bledneDaty", (IntSupplier) odrzuconeDaty::size);
        odrzuconeDaty.addListener((MapChangeListener<FakturaPozycja, String>) zmiana -> {
            // Fired on the table for every put or remove, so handlers of PoleDaty.ZMIANA_BLEDU can
            // re-read the count.
            table.fireEvent(new javafx.event.Event(PoleDaty.ZMIANA_BLEDU));
            // Przerysuj tabelę po obsłużeniu zdarzenia, by podświetlenie odpowiadało stanowi mapy.
            Platform.runLater(table::refresh);
        });

        // Usunięte pozycje zdejmujemy z mapy, żeby nie zgłaszała błędów nieistniejących wierszy.
        model.getPozycje().addListener((ListChangeListener<FakturaPozycja>) c -> {
            while (c.next()) {
                for (FakturaPozycja usunieta : c.getRemoved()) {
                    odrzuconeDaty.remove(usunieta);
                }
            }
        });
    }

    /**
     * Every column reads from model.getPozycje() directly, so adding or removing list items
     * updates the table and the other way round.
     */
    private TableView<FakturaPozycja> createTable() {
        TableView<FakturaPozycja> table = new TableView<>();
        TablePlaceholders.ustaw(table, "faktura.items.empty");
        table.setItems(model.getPozycje());
        table.setEditable(true);
        zglaszajOdrzuconeDaty(table);
        table.setPrefHeight(400);
        // UNCONSTRAINED resize: gdy kolumn więcej niż mieści szerokość, pojawia się pasek przewijania poziomego.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<FakturaPozycja, String> colNazwa = createWrappingEditableColumn(
            resourceBundle.getString("label.name"), 200, p -> p.nazwaProperty(), (p, v) -> p.setNazwa(v), new DefaultStringConverter());
        // A quantity commit writes the value, recalculates totals and then refreshes the table
        // through FokusFormularza.
        TableColumn<FakturaPozycja, BigDecimal> colIlosc = createBigDecimalColumn(resourceBundle.getString("label.quantity"), 70, FakturaPozycja::iloscProperty,
            (p, v) -> {
                p.setIlosc(v);
                recalc();
                FokusFormularza.odswiezTabele(table);
            });

        TableColumn<FakturaPozycja, String> colJm = createEditableColumn(resourceBundle.getString("label.jm"), 50, p -> p.jednostkaMiaryProperty(), (p, v) ->
            p.setJednostkaMiary(v), new DefaultStringConverter());

        // === Waluta + kurs dla pozycji (widoczne tylko gdy dokument ma obcą walutę faktury
        // albo choć jedna pozycja ma obcą walutę, a kurs nie jest wspólny).
        TableColumn<FakturaPozycja, String> colWaluta = createEditableColumn(resourceBundle.getString("label.currency"), 70,
            p -> p.walutaProperty(), (p, v) -> p.setWaluta(v), new DefaultStringConverter());
        // The per-item rate commit recalculates at once; the property listener added by
        // attachListeners also calls recalc for the same change.
        TableColumn<FakturaPozycja, BigDecimal> colKurs = createBigDecimalColumn(resourceBundle.getString("label.exchangeRate"), 80,
            FakturaPozycja::kursWalutyProperty, (p, v) -> {
                p.setKursWaluty(v);
                recalc();
            });
        // A local property, published to the field further down for createKursToolbar.
        SimpleBooleanProperty foreignCurrencyDetected = new SimpleBooleanProperty(false);
        Runnable recomputeForeignCurrency = () -> {
            String fakturaWaluta = model.getKodWaluty();
            // Example: a PLN invoice with one item whose currency is "eur" gives fakturaNotPLN
            // false and anyPozycjaNotPLN true, so the flag is true; a null invoice currency counts
            // as not foreign.
            boolean fakturaNotPLN = fakturaWaluta != null && !"PLN".equalsIgnoreCase(fakturaWaluta);
            boolean anyPozycjaNotPLN = model.getPozycje().stream()
                .anyMatch(p -> p.getWaluta() != null && !"PLN".equalsIgnoreCase(p.getWaluta()));
            foreignCurrencyDetected.set(fakturaNotPLN || anyPozycjaNotPLN);
        };
        // Changing the invoice currency re-evaluates foreign detection and recomputes totals.
        model.kodWalutyProperty().addListener((obs, oldV, newV) -> {
            recomputeForeignCurrency.run();
            recalc();
        });
        model.kursWalutyZProperty().addListener((javafx.beans.value.ChangeListener<BigDecimal>) (obs, oldV, newV) -> recalc());
        // New items get a currency listener, so editing their currency re-evaluates the flag; the
        // check also runs after every list change, removals included.
        model.getPozycje().addListener((ListChangeListener<FakturaPozycja>) c -> {
            while (c.next()) {
                for (var added : c.getAddedSubList()) {
                    added.walutaProperty().addListener((o2, a2, b2) -> recomputeForeignCurrency.run());
                }
            }
            recomputeForeignCurrency.run();
        });
        // Items already present need the same currency listener as items added later.
        model.getPozycje().forEach(p -> p.walutaProperty().addListener((o2, a2, b2) -> recomputeForeignCurrency.run()));
        recomputeForeignCurrency.run();
        // Kolumny waluta+kurs per pozycja ukrywamy także w trybie kursu WSPÓLNEGO – pozycje dziedziczą
        // wtedy walutę i kurs.
        Runnable recomputeColumnVisible = () -> {
            // The per-item columns show only when some currency is foreign and the mode is per
            // item; e.g. an EUR invoice in common mode hides them.
            boolean visible = foreignCurrencyDetected.get() && !kursWspolnyProperty.get();
            colWaluta.setVisible(visible);
            colKurs.setVisible(visible);
        };
        foreignCurrencyDetected.addListener((obs, oldV, newV) -> recomputeColumnVisible.run());
        kursWspolnyProperty.addListener((obs, oldV, newV) -> recomputeColumnVisible.run());
        recomputeColumnVisible.run();
        // udostępnij property paskowi kursu (createKursToolbar)
        this.foreignCurrencyDetected = foreignCurrencyDetected;

        // Entering a net price switches the whole invoice to FROM_NET mode, rounds the input with
        // InvoicePriceHelper.roundToGrosz, and derives the item's gross price from net and its VAT
        // rate before recalculating.
        TableColumn<FakturaPozycja, BigDecimal> colCenaNetto = createBigDecimalColumn(resourceBundle.getString("label.netPrice"), 90,
            FakturaPozycja::cenaNettoProperty, (p, v) -> {
                v = InvoicePriceHelper.roundToGrosz(v);
                model.setVatCalculationMode(VatCalculationMode.FROM_NET);
                p.setCenaNetto(v);
                p.setCenaBruttoPoliczona(InvoicePriceHelper.grossUnitPriceFromNet(v, p.getStawkaVat()));
                recalc();
                FokusFormularza.odswiezTabele(table);
            });

        TableColumn<FakturaPozycja, String> colVat = new TableColumn<>(resourceBundle.getString("label.vat"));
        configureHeader(colVat, resourceBundle.getString("label.vat"));
        // Values come from the "TStawkaPodatku" dictionary through a combo cell, and the item
        // stores the chosen key as a string.
        colVat.setCellValueFactory(d -> d.getValue().stawkaVatProperty());
        colVat.setPrefWidth(70);

        Callback<TableColumn<FakturaPozycja, String>, TableCell<FakturaPozycja, String>> vatCellFactory =
                createDictionaryCellFactory("TStawkaPodatku");
        colVat.setCellFactory(vatCellFactory);
        // Writes the new rate first, then re-derives whichever price is not the source for the
        // current mode.
        colVat.setOnEditCommit(e -> {
            e.getRowValue().setStawkaVat(e.getNewValue());
            // Przelicz cenę pochodną z ceny źródłowej: w trybie od brutto netto z brutto,
            // w przeciwnym razie brutto z netto.
            if (model.getVatCalculationMode() == VatCalculationMode.FROM_GROSS && e.getRowValue().getCenaBrutto() != null) {
                e.getRowValue().setCenaNetto(InvoicePriceHelper.netUnitPriceFromGross(e.getRowValue().getCenaBrutto(), e.getNewValue()));
            } else if (e.getRowValue().getCenaNetto() != null) {
                e.getRowValue().setCenaBruttoPoliczona(InvoicePriceHelper.grossUnitPriceFromNet(e.getRowValue().getCenaNetto(), e.getNewValue()));
            } else if (e.getRowValue().getCenaBrutto() != null) {
                e.getRowValue().setCenaNetto(InvoicePriceHelper.netUnitPriceFromGross(e.getRowValue().getCenaBrutto(), e.getNewValue()));
            }
            recalc();
            FokusFormularza.odswiezTabele(table);
        });

        TableColumn<FakturaPozycja, BigDecimal> colKwotaVat = new TableColumn<>(resourceBundle.getString("label.vatAmount"));
        configureHeader(colKwotaVat, resourceBundle.getString("label.vatAmount"));
        colKwotaVat.setCellValueFactory(d -> d.getValue().kwotaVatProperty());
        colKwotaVat.setCellFactory(createReadOnlyCellFactory());
        colKwotaVat.setPrefWidth(80);

        // Mirror of the net column: entering a gross price switches the invoice to FROM_GROSS and
        // recomputes net from gross and the VAT rate.
        TableColumn<FakturaPozycja, BigDecimal> colCenaBrutto = createBigDecimalColumn(resourceBundle.getString("label.grossPrice"), 90,
            FakturaPozycja::cenaBruttoProperty, (p, v) -> {
                v = InvoicePriceHelper.roundToGrosz(v);
                model.setVatCalculationMode(VatCalculationMode.FROM_GROSS);
                p.setCenaBrutto(v);
                p.setCenaNetto(InvoicePriceHelper.netUnitPriceFromGross(v, p.getStawkaVat()));
                recalc();
                FokusFormularza.odswiezTabele(table);
            });

        TableColumn<FakturaPozycja, String> colWartoscNetto = new TableColumn<>(resourceBundle.getString("label.netValue"));
        configureHeader(colWartoscNetto, resourceBundle.getString("label.netValue"));
        // Not bound to a property: the calculator computes the value each time the cell value is
        // requested, using the current calculation mode, and a null result shows as "0.00".
        colWartoscNetto.setCellValueFactory(d -> {
            BigDecimal v = calculator.calculateNetto(d.getValue(), model.getVatCalculationMode());
            return new SimpleObjectProperty<>(v != null ? v.toString() : "0.00");
        });
        colWartoscNetto.setCellFactory(createReadOnlyCellFactory());
        colWartoscNetto.setPrefWidth(90);

        TableColumn<FakturaPozycja, BigDecimal> colBrutto = new TableColumn<>(resourceBundle.getString("label.gross"));
        configureHeader(colBrutto, resourceBundle.getString("label.gross"));
        colBrutto.setCellValueFactory(d -> d.getValue().wartoscBruttoProperty());
        colBrutto.setCellFactory(createReadOnlyCellFactory());
        colBrutto.setPrefWidth(90);

        TableColumn<FakturaPozycja, LocalDate> colData = new TableColumn<>(resourceBundle.getString("label.deliveryDate"));
        configureHeader(colData, resourceBundle.getString("label.deliveryDate"));
        colData.setId("dataDostawy");
        colData.setCellValueFactory(d -> d.getValue().dataDostawyProperty());
        // Each date cell gets the shared rejected-dates map, and its own converter drives the
        // commit logic added by decorateEditableCell.
        colData.setCellFactory(col -> {
            KomorkaDatyDostawy komorka = new KomorkaDatyDostawy(odrzuconeDaty);
            return decorateEditableCell(komorka, komorka.getConverter());
        });
        colData.setPrefWidth(100);
        // Writes the committed date; unlike the price columns, this handler does not call recalc.
        colData.setOnEditCommit(e -> e.getRowValue().setDataDostawy(e.getNewValue()));

        TableColumn<FakturaPozycja, String> colGtu = new TableColumn<>(resourceBundle.getString("label.gtuCode"));
        configureHeader(colGtu, resourceBundle.getString("label.gtuCode"));
        colGtu.setCellValueFactory(d -> d.getValue().kodGtuProperty());
        colGtu.setPrefWidth(80);
        Callback<TableColumn<FakturaPozycja, String>, TableCell<FakturaPozycja, String>> gtuCellFactory =
                createDictionaryCellFactory("TGTU");
        colGtu.setCellFactory(gtuCellFactory);
        colGtu.setOnEditCommit(e -> e.getRowValue().setKodGtu(e.getNewValue()));

        TableColumn<FakturaPozycja, String> colProcedura = new TableColumn<>(resourceBundle.getString("label.procedure"));
        configureHeader(colProcedura, resourceBundle.getString("label.procedure"));
        colProcedura.setCellValueFactory(d -> d.getValue().proceduraProperty());
        colProcedura.setPrefWidth(80);
        Callback<TableColumn<FakturaPozycja, String>, TableCell<FakturaPozycja, String>> procCellFactory =
                createDictionaryCellFactory("TOznaczenieProcedury");
        colProcedura.setCellFactory(procCellFactory);
        colProcedura.setOnEditCommit(e -> e.getRowValue().setProcedura(e.getNewValue()));

        // Excise edits only set the amount; neither this column nor attachListeners triggers a
        // recalc for it.
        TableColumn<FakturaPozycja, BigDecimal> colAkcyza = createBigDecimalColumn(resourceBundle.getString("label.excise"), 70,
            FakturaPozycja::kwotaAkcyzyProperty, (p, v) -> p.setKwotaAkcyzy(v));

        TableColumn<FakturaPozycja, String> colPkwiu = createEditableColumn(resourceBundle.getString("label.pkwiu"), 80,
            p -> p.pkwiuProperty(), (p, v) -> p.setPkwiu(v), new DefaultStringConverter());

        // Columns appear in this order; colWaluta and colKurs sit after the gross price and stay
        // hidden unless recomputeColumnVisible shows them.
        table.getColumns().addAll(List.of(colNazwa, colIlosc, colJm, colCenaNetto, colVat, colKwotaVat, colCenaBrutto, colWaluta, colKurs, colWartoscNetto, colBrutto, colData, colGtu, colProcedura, colAkcyza, colPkwiu));

        // The optional checkbox column goes to index 0, ahead of the name; its stanPrzed changes
        // trigger recalc through attachListeners.
        if (showStanPrzedColumn) {
            TableColumn<FakturaPozycja, Boolean> colStanPrzed = new TableColumn<>(resourceBundle.getString("label.stateBefore"));
            configureHeader(colStanPrzed, resourceBundle.getString("label.stateBefore"));
            colStanPrzed.setPrefWidth(90);
            colStanPrzed.setCellValueFactory(d -> d.getValue().stanPrzedProperty());
            colStanPrzed.setCellFactory(CheckBoxTableCell.forTableColumn(colStanPrzed));
            colStanPrzed.setEditable(true);
            table.getColumns().add(0, colStanPrzed);
        }

        ContextMenu cm = new ContextMenu();
        MenuItem miRemove = new MenuItem(resourceBundle.getString("menu.deleteItem"));
        // Acts on the single selected item, and does nothing when no row is selected. Removal also
        // makes the list listeners clear the item's rejected-date entry and detach its recalc
        // listeners.
        miRemove.setOnAction(e -> {
            FakturaPozycja sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                // Wróć fokus na tabelę pozycji przed usunięciem wiersza.
                table.requestFocus();
                model.getPozycje().remove(sel);
                recalc();
            }
        });
        cm.getItems().add(miRemove);
        table.setContextMenu(cm);

        return table;
    }

 // === Helper methods for table column creation ===

 private <T> TableColumn<FakturaPozycja, T> createEditableColumn(String title, double width,
         javafx.util.Callback<FakturaPozycja, javafx.beans.property.Property<T>> propExtractor,
         java.util.function.BiConsumer<FakturaPozycja, T> setter, StringConverter<T> converter) {
     // Shared column setup: header, property-backed cell value, a decorated TextFieldTableCell
     // using the given converter, and an onEditCommit handler that passes the row and the parsed
     // value to setter.
     TableColumn<FakturaPozycja, T> col = new TableColumn<>(title);
     configureHeader(col, title);
     col.setCellValueFactory(d -> propExtractor.call(d.getValue()));
     col.setCellFactory(column -> decorateEditableCell(new TextFieldTableCell<>(converter), converter));
     col.setPrefWidth(width);
     col.setOnEditCommit(e -> setter.accept(e.getRowValue(), e.getNewValue()));
     return col;
 }

 /**
  * Jak {@link #createEditableColumn} dla kolumn dłuższego tekstu: komórka w trybie widoku
  * zawija tekst na wiele wierszy zamiast go ucinać. Tryb edycji pozostaje jednowierszowy.
  */
 private TableColumn<FakturaPozycja, String> createWrappingEditableColumn(String title,
                                                                         double width,
                                                                         javafx.util.Callback<FakturaPozycja,
                                                                                 javafx.beans.property.Property<String>> propExtractor,
                                                                         java.util.function.BiConsumer<FakturaPozycja, String> setter,
                                                                         StringConverter<String> converter) {
     final TableColumn<FakturaPozycja, String> col = new TableColumn<>(title);
     configureHeader(col, title);
     col.setCellValueFactory(d -> propExtractor.call(d.getValue()));
     // The anonymous cell subclass replaces the plain text with a wrapping Text node whenever it
     // is not editing.
     col.setCellFactory(column -> decorateEditableCell(
             new TextFieldTableCell<FakturaPozycja, String>(converter) {
                 private final Text wrappedText = new Text();

                 {
                     // The wrap width follows the column width minus 16; e.g. a 200-wide column
                     // wraps text at 184.
                     wrappedText.wrappingWidthProperty()
                             .bind(column.widthProperty().subtract(16));
                 }

                 @Override
                 public void updateItem(String item, boolean empty) {
                     super.updateItem(item, empty);
                     // Empty rows clear both text and graphic, so reused cells show nothing.
                     if (empty) {
                         setText(null);
                         setGraphic(null);
                         return;
                     }
                     if (isEditing()) {
                         // {@code TextFieldTableCell} podmienia grafikę wewnętrznym polem –
                         // nie nadpisujemy
                         return;
                     }
                     // A null item shows as an empty string; the text is cleared so only the
                     // wrapping graphic is drawn.
                     wrappedText.setText(item != null ? item : "");
                     setText(null);
                     setGraphic(wrappedText);
                 }

                 @Override
                 public void cancelEdit() {
                     // After super.cancelEdit the wrapped Text graphic is put back with the cell's
                     // current item.
                     super.cancelEdit();
                     // Przywróć zawijany widok po anulowaniu edycji.
                     wrappedText.setText(getItem() != null ? getItem() : "");
                     setText(null);
                     setGraphic(wrappedText);
                 }
             },
             converter));
     col.setPrefWidth(width);
     col.setOnEditCommit(e -> setter.accept(e.getRowValue(), e.getNewValue()));
     return col;
 }

 private TableColumn<FakturaPozycja, BigDecimal> createBigDecimalColumn(String title, double width,
         javafx.util.Callback<FakturaPozycja, javafx.beans.value.ObservableValue<BigDecimal>> propExtractor,
         java.util.function.BiConsumer<FakturaPozycja, BigDecimal> setter) {
     // Numeric column parsed by LenientBigDecimalStringConverter; one converter instance is shared
     // by every cell of the column.
     TableColumn<FakturaPozycja, BigDecimal> col = new TableColumn<>(title);
     configureHeader(col, title);
     col.setCellValueFactory(d -> propExtractor.call(d.getValue()));
     StringConverter<BigDecimal> converter = new LenientBigDecimalStringConverter();
     col.setCellFactory(column -> decorateEditableCell(new TextFieldTableCell<>(converter), converter));
     col.setPrefWidth(width);
     col.setOnEditCommit(e -> setter.accept(e.getRowValue(), e.getNewValue()));
     return col;
 }

 /**
  * Wspólne udekorowanie komórki edytowalnej: styl + zatwierdzanie wartości przy utracie fokusu
  * i przy zakończeniu edycji (z pominięciem ESC).
  */
 private <T> TableCell<FakturaPozycja, T> decorateEditableCell(TableCell<FakturaPozycja, T> cell, StringConverter<T> converter) {
     // TextFieldTableCell installs its editor as the graphic when editing starts, so the commit
     // hooks are attached once the graphic becomes a TextField.
     applyCellStyle(cell, true);
     cell.graphicProperty().addListener((obs, oldGraphic, newGraphic) -> {
         // putIfAbsent returns null only the first time, so each TextField gets its listeners once
         // even if the cell sets the same field as its graphic again.
         if (newGraphic instanceof TextField tf &&
                 tf.getProperties().putIfAbsent("ewka.commit.listenersInstalled", Boolean.TRUE) == null) {
             // An event filter sees Escape before the field's own handlers, and the marker lets
             // maybeCommitOnEditingEnd tell a cancel apart from other ways editing ends.
             tf.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
                 if (evt.getCode() == KeyCode.ESCAPE) {
                     tf.getProperties().put("ewka.commit.escapePressed", Boolean.TRUE);
                 }
             });
             tf.focusedProperty().addListener((o, wasFocused, isFocused) -> {
                 // Utrata fokusu w trakcie edycji zatwierdza wpisaną wartość.
                 if (Boolean.FALSE.equals(isFocused) && cell.isEditing()) {
                     commitOnFocusLost(cell, tf, converter);
                 }
             });
             // Handles the true-to-false transition of editing, whatever ended it.
             cell.editingProperty().addListener((o, wasEditing, isEditing) -> {
                 if (Boolean.TRUE.equals(wasEditing) && Boolean.FALSE.equals(isEditing)) {
                     maybeCommitOnEditingEnd(cell, tf, converter);
                 }
             });
         }
     });
     return cell;
 }

 /**
  * Zatwierdza wartość z pola edycji. Błąd parsowania traktujemy jak anulowanie edycji.
  */
 static <T> void commitOnFocusLost(TableCell<?, T> cell, TextField tf, StringConverter<T> converter) {
     // A converter exception, e.g. unparseable number text, cancels the edit and keeps the old
     // value instead of propagating.
     T newValue;
     try {
         newValue = converter.fromString(tf.getText());
     } catch (RuntimeException ex) {
         cell.cancelEdit();
         return;
     }
     cell.commitEdit(newValue);
 }

 /**
  * Po zakończeniu edycji zgłasza commit, jeśli wartość w polu różni się od wartości komórki.
  * Zakończenie przez ESC pomija commit.
  */
 static <T> void maybeCommitOnEditingEnd(TableCell<?, T> cell, TextField tf, StringConverter<T> converter) {
     // remove both reads and clears the Escape marker, so the next edit starts without it.
     if (Boolean.TRUE.equals(tf.getProperties().remove("ewka.commit.escapePressed"))) {
         return;
     }
     T newValue;
     try {
         // A parse failure drops the edit without any commit or cancel.
         newValue = converter.fromString(tf.getText());
     } catch (RuntimeException ex) {
         return;
     }
     // Porównywanie BigDecimal po compareTo, nie equals: equals() jest zależne od skali.
     if (valuesEqual(newValue, cell.getItem())) {
         return;
     }
     fireEditCommit(cell, newValue);
 }

 /**
  * Example: 1.0 and 1.00 differ under BigDecimal.equals but compare as 0, so they count as equal
  * here; other types and nulls go through Objects.equals.
  */
 private static boolean valuesEqual(Object a, Object b) {
     if (a instanceof BigDecimal abd && b instanceof BigDecimal bbd) {
         return abd.compareTo(bbd) == 0;
     }
     return Objects.equals(a, b);
 }

 /**
  * Buduje CellEditEvent commitu i odpala go na kolumnie komórki.
  */
 @SuppressWarnings("unchecked")
 private static <T> void fireEditCommit(TableCell<?, T> cell, T newValue) {
     // Editing has already ended when this runs, so the commit is delivered as an edit-commit
     // event fired straight at the column, which runs its onEditCommit handler.
     TableView<?> table = cell.getTableView();
     TableColumn<FakturaPozycja, T> column = (TableColumn<FakturaPozycja, T>) cell.getTableColumn();
     int index = cell.getIndex();
     // Skips cells that have no table or column, or whose index no longer points at an item.
     if (table == null || column == null || index < 0 || index >= table.getItems().size()) {
         return;
     }
     TablePosition<FakturaPozycja, T> pos = new TablePosition<>(
             (TableView<FakturaPozycja>) table, index, column);
     TableColumn.CellEditEvent<FakturaPozycja, T> event = new TableColumn.CellEditEvent<>(
             (TableView<FakturaPozycja>) table, pos, TableColumn.editCommitEvent(), newValue);
     javafx.event.Event.fireEvent(column, event);
 }

 /**
  * Display-only cells: text from item.toString(), a null item shows as empty, there is no editor,
  * and the cell gets the read-only style.
  */
 private <T> Callback<TableColumn<FakturaPozycja, T>, TableCell<FakturaPozycja, T>> createReadOnlyCellFactory() {
     return col -> {
         TableCell<FakturaPozycja, T> cell = new TableCell<>() {
             @Override
             protected void updateItem(T item, boolean empty) {
                 super.updateItem(item, empty);
                 if (empty) {
                     setText(null);
                     setGraphic(null);
                 } else {
                     setText(item != null ? item.toString() : "");
                     setGraphic(null);
                 }
             }
         };
         applyCellStyle(cell, false);
         return cell;
     };
 }

 /**
  * Przełącza klasę stylu komórki: edytowalna albo tylko do odczytu.
  */
 private void applyCellStyle(TableCell<?, ?> cell, boolean editable) {
     // Both classes are removed first, so a cell never carries the two at once.
     cell.getStyleClass().removeAll(EDITABLE_CELL_STYLE_CLASS, READ_ONLY_CELL_STYLE_CLASS);
     cell.getStyleClass().add(editable ? EDITABLE_CELL_STYLE_CLASS : READ_ONLY_CELL_STYLE_CLASS);
 }

 /**
  * Nagłówek kolumny jako zawijany, wyśrodkowany Label.
  */
 private void configureHeader(TableColumn<FakturaPozycja, ?> col, String title) {
     // The title goes into a wrapping Label graphic; the column text is cleared so it is not drawn
     // twice.
     Label header = new Label(formatHeaderTitle(title));
     header.setWrapText(true);
     header.setAlignment(Pos.CENTER);
     header.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
     header.setMaxWidth(Double.MAX_VALUE);
     col.setText(null);
     col.setGraphic(header);
     col.setStyle("-fx-alignment: CENTER;");
 }

 private String formatHeaderTitle(String title) {
     if (title == null) {
         return "";
     }
     String trimmed = title.trim();
     // Splits on runs of whitespace; exactly two words become two lines, e.g. "Net price" becomes
     // "Net\nprice", while one word or three or more stay as the trimmed text.
     String[] parts = trimmed.split("\\s+");
     if (parts.length == 2) {
         return parts[0] + "\n" + parts[1];
     }
     return trimmed;
 }

 /**
  * Cell factory for dictionary-coded string columns: the cell holds dictionary keys as strings,
  * and editing shows a FilterableComboBox of WartoscSlownikowa values for dictCode.
  */
 private Callback<TableColumn<FakturaPozycja, String>, TableCell<FakturaPozycja, String>>
 createDictionaryCellFactory(String dictCode) {
     return col -> new TableCell<>() {
         private final FilterableComboBox<WartoscSlownikowa> combo = new FilterableComboBox<>();

         {
             applyCellStyle(this, true);
             combo.setConverter(FakturaConverters.createDictionaryConverter(combo));
             // Values are fetched from slownikService each time a cell is created, not once per
             // column.
             combo.setAllItems(slownikService.getAllValues(dictCode));
             // Both choosing an entry and leaving the combo commit; commitOrCancel does nothing
             // once editing has ended, so whichever trigger comes second has no effect.
             combo.setOnAction(e -> commitOrCancel());
             combo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                 if (!isFocused) {
                     commitOrCancel();
                 }
             });
         }

         private void commitOrCancel() {
             if (isEditing()) {
                 // Brak wybranej wartości zatwierdza null (wyczyszczenie pola).
                 commitEdit(combo.getValue() != null ? combo.getValue().getKlucz() : null);
             }
         }

         @Override
         public void startEdit() {
             super.startEdit();
             if (!isEmpty()) {
                 String val = getItem();
                 if (val != null) {
                     // Preselects the entry whose key matches the cell text ignoring case, after
                     // dropping '%' and surrounding spaces; e.g. "23%" selects key "23".
                     combo.getItems().stream()
                             .filter(w -> w.getKlucz().equalsIgnoreCase(val.replace("%", "").trim()))
                             .findFirst()
                             .ifPresent(combo::setValue);
                 } else {
                     combo.setValue(null);
                 }
                 setGraphic(combo);
                 setText(null);
                 combo.requestFocus();
                 // Opening the list is deferred to pokazListe instead of calling show right here.
                 pokazListe();
             }
         }

         /**
          * Pokazuje listę combo po upływie okna dwukliku, dopiero po najbliższym pulsie układu sceny.
          */
         private void pokazListe() {
             PauseTransition oknoDwukliku = new PauseTransition(OKNO_DWUKLIKU);
             // Stan sceny (combo.getScene() != null) testujemy w MOMENCIE odpalenia, nie z góry:
             // wiersz mógł zniknąć między zdarzeniem i końcem pauzy.
             oknoDwukliku.setOnFinished(e -> {
                 Scene scena = combo.getScene();
                 if (scena == null || !isEditing()) {
                     return;
                 }
                 // Jednorazowy nasłuchiwacz po pulsie układu – pokazuje listę, jeśli edycja nadal trwa.
                 Runnable[] poUkladzie = new Runnable[1];
                 poUkladzie[0] = () -> Platform.runLater(() -> {
                     scena.removePostLayoutPulseListener(poUkladzie[0]);
                     // Checked again when it runs: editing may have ended or the cell may have
                     // left the scene during the wait.
                     if (isEditing() && combo.getScene() != null && !combo.isShowing()) {
                         combo.show();
                     }
                 });
                 scena.addPostLayoutPulseListener(poUkladzie[0]);
                 // Requests a pulse so the listener runs even when nothing else on screen is
                 // changing.
                 Platform.requestNextPulse();
             });
             oknoDwukliku.play();
         }

         @Override
         public void cancelEdit() {
             super.cancelEdit();
             // Cancelling shows the stored key as text again.
             setText(getItem());
             setGraphic(null);
         }

         @Override
         public void updateItem(String item, boolean empty) {
             super.updateItem(item, empty);
             if (empty) {
                 setText(null);
                 setGraphic(null);
             } else if (isEditing()) {
                 setText(null);
                 setGraphic(combo);
             } else {
                 setText(item);
                 setGraphic(null);
             }
         }
     };
 }

    /**
     * Copies catalog fields into a new item with a random UUID, the invoice currency, quantity 1
     * and a delivery date equal to the sale date; nothing happens when no product is selected.
     */
    private void addSelectedProduct() {
        Produkt selected = productCombo.getValue();
        if (selected != null) {
            FakturaPozycja p = new FakturaPozycja();
            p.setUuId(UUID.randomUUID().toString());
            p.setNazwa(selected.getNazwa());
            p.setIndeks(selected.getIndeks());
            p.setGtin(selected.getGtin());
            p.setPkwiu(selected.getPkwiu());
            p.setCn(selected.getCn());
            p.setPkob(selected.getPkob());
            p.setJednostkaMiary(selected.getJednostkaMiary());
            p.setKodGtu(selected.getKodGtu());
            p.setWaluta(model.getKodWaluty());
            p.setStawkaVat(selected.getStawkaVat());
            // Cena katalogowa jest NETTO – brutto wyliczamy z netto i stawki VAT.
            model.setVatCalculationMode(VatCalculationMode.FROM_NET);
            // The catalog net price is rounded to grosz before gross is derived from it and the
            // product's VAT rate.
            p.setCenaNetto(InvoicePriceHelper.roundToGrosz(selected.getCenaNetto()));
            p.setCenaBruttoPoliczona(InvoicePriceHelper.grossUnitPriceFromNet(p.getCenaNetto(), p.getStawkaVat()));
            p.setIlosc(BigDecimal.ONE);
            // Data dostawy domyślnie = data sprzedaży.
            p.setDataDostawy(model.getDataSprzedazy());
            // Attaching here and again in the list listener gives one set of listeners, because
            // attachListeners detaches first.
            attachListeners(p);
            model.getPozycje().add(p);
            recalc();
            // Clears the combo selection once the item is added.
            productCombo.setValue(null);
        }
    }

    private void addEmptyRow() {
        FakturaPozycja p = new FakturaPozycja();
        p.setUuId(UUID.randomUUID().toString());
        p.setNazwa(resourceBundle.getString("label.newItem"));
        p.setIlosc(BigDecimal.ONE);
        p.setCenaNetto(BigDecimal.ZERO);
        p.setCenaBruttoPoliczona(BigDecimal.ZERO);
        // New rows start at VAT rate "23" with zero net and gross prices.
        p.setStawkaVat("23");
        p.setWaluta(model.getKodWaluty());
        // Pusta pozycja startuje od Netto.
        model.setVatCalculationMode(VatCalculationMode.FROM_NET);
        // Data dostawy domyślnie = data sprzedaży.
        p.setDataDostawy(model.getDataSprzedazy());
        attachListeners(p);
        model.getPozycje().add(p);
        recalc();
    }

    private void attachListeners(FakturaPozycja p) {
        // Unikaj duplikatów: odepnij przed podpięciem. Idempotentne.
        detachListeners(p);
        p.iloscProperty().addListener(recalcListener);
        p.cenaNettoProperty().addListener(recalcListener);
        p.cenaBruttoProperty().addListener(recalcListener);
        p.stawkaVatProperty().addListener(recalcListener);
        p.kwotaOpustuProperty().addListener(recalcListener);
        p.stanPrzedProperty().addListener(recalcListener);
        // Kurs waluty pozycji wpływa na przeliczenie, więc też wyzwala recalc.
        p.kursWalutyProperty().addListener(recalcListener);
    }

    private void detachListeners(FakturaPozycja p) {
        p.iloscProperty().removeListener(recalcListener);
        p.cenaNettoProperty().removeListener(recalcListener);
        p.cenaBruttoProperty().removeListener(recalcListener);
        p.stawkaVatProperty().removeListener(recalcListener);
        p.kwotaOpustuProperty().removeListener(recalcListener);
        p.stanPrzedProperty().removeListener(recalcListener);
        p.kursWalutyProperty().removeListener(recalcListener);
    }

    /**
     * Podpina nasłuchiwacze przeliczeń do pozycji już obecnych w modelu oraz do zmian listy
     * pozycji (odpina je od usuniętych, podpina do dodanych).
     */
    private void attachListenersToExistingRows() {
        // Returns at once for a null list; otherwise it hooks existing items now and later changes
        // through the list listener.
        if (model.getPozycje() == null) return;
        for (var p : model.getPozycje()) {
            attachListeners(p);
        }
        model.getPozycje().addListener((javafx.collections.ListChangeListener<FakturaPozycja>) c -> {
            while (c.next()) {
                for (var removed : c.getRemoved()) detachListeners(removed);
                for (var added : c.getAddedSubList()) attachListeners(added);
            }
            // One recalc per list change, after every sub-change has been processed.
            recalc();
        });
    }

    /**
     * Przelicza sumy faktury; flaga chroni przed ponownym wejściem.
     */
    private void recalc() {
        // Nested calls made by property changes during recalculateTotals return here; finally
        // resets the flag even when the calculator throws.
        if (recalculating) return;
        recalculating = true;
        try {
            calculator.recalculateTotals(model);
        } finally {
            recalculating = false;
        }
        // Runs after the flag is cleared, outside the guarded block, and is skipped when the
        // calculator throws.
        poPrzeliczeniu.run();
    }

}
