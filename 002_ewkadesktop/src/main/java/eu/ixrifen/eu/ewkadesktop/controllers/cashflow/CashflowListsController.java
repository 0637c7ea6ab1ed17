/*
 * Controller for a cash-flow screen. A combo of date ranges (an overdue range first, when there is
 * one, then the forecast's weeks) drives two tree tables, one for receivables and one for
 * payables, plus a summary label. `initialize` must run first, because it stores the bundle that
 * column headers, menus and labels read. `ustawPrognoze` loads a forecast and selects a range, and
 * each selection change rebuilds both trees from `forecast.wszystkie()` through
 * `CashflowGrouping`. User actions leave through replaceable callbacks that default to no-ops, and
 * a third table lists the settlement markers passed to `ustawZnaczniki`.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.cashflow;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.IkonyOkna;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.helpers.CashflowGrouping;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowForecast;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowItem;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowWeek;
import eu.ixrifen.eu.ewkadesktop.persistance.model.RozliczenieKontrahentaDb;

import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class CashflowListsController extends AbstractController implements Initializable {

	/**
	 * Day without padding and month with two digits, so 5 March renders as "5.03".
	 */
	private static final DateTimeFormatter DZIEN_MIESIAC = DateTimeFormatter.ofPattern("d.MM");

	@FXML
	private ComboBox<CashflowWeek> weekCombo;
	@FXML
	private Label summaryLabel;
	@FXML
	private Label receivablesLabel;
	@FXML
	private Label payablesLabel;
	@FXML
	private TreeTableView<Wiersz> receivablesTable;
	@FXML
	private TreeTableView<Wiersz> payablesTable;
	@FXML
	private Label markersLabel;
	@FXML
	private TableView<RozliczenieKontrahentaDb> markersTable;

	/**
	 * Set in initialize and read later by column factories, menu items and summaries, so none of
	 * those may run before initialize.
	 */
	private ResourceBundle bundle;
	/**
	 * Starts as an empty forecast so that odswiez and the combo labels have a non-null forecast
	 * before ustawPrognoze is called.
	 */
	private CashflowForecast forecast = CashflowForecast.empty(null, null);
	/**
	 * Each callback starts as a no-op, and its setter turns null back into a no-op, so the event
	 * handlers call them without null checks.
	 */
	private Consumer<Long> onInvoiceOpen = id -> {
	};
	private BiConsumer<String, CashflowDirection> onShowCounterpartyInTable = (nazwa, kier) -> {
	};
	private Consumer<Rozliczenie> onMarkSettled = rozliczenie -> {
	};
	private LongConsumer onUndoSettlement = id -> {
	};

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.bundle = resources;
		receivablesLabel.setText(resources.getString("cashflow.lists.receivables"));
		payablesLabel.setText(resources.getString("cashflow.lists.payables"));
		markersLabel.setText(resources.getString("cashflow.lists.markers"));
		// Both table setups read the bundle, so they must come after it is stored.
		konfigurujTabeleZnacznikow();
		konfigurujTabele(receivablesTable, CashflowDirection.WPLYW);
		konfigurujTabele(payablesTable, CashflowDirection.OBCIAZENIE);
		// The converter only renders items; typed text is never turned back into a week.
		weekCombo.setConverter(new StringConverter<>() {
			@Override
			public String toString(CashflowWeek tydzien) {
				return tydzien == null ? "" : etykietaZakresu(tydzien);
			}

			@Override
			public CashflowWeek fromString(String string) {
				return null;
			}
		});
		// Every selection change rebuilds both trees and the summary for the newly selected range.
		weekCombo.getSelectionModel().selectedItemProperty().addListener((obs, stary, nowy) -> odswiez(nowy));
	}

	/** Klucze kontrahentów, których wezły są rozwinięte w podanej tabeli. */
	private static Set<String> rozwinieteKlucze(TreeTableView<Wiersz> tabela) {
		// Before the first fill the table has no root, so nothing is expanded.
		if (tabela.getRoot() == null) {
			return Set.of();
		}
		// Collects the counterparty keys of expanded top-level group nodes; rows without a value
		// or a key are skipped.
		return tabela.getRoot().getChildren().stream()
				.filter(TreeItem::isExpanded)
				.map(TreeItem::getValue)
				.filter(Objects::nonNull)
				.map(Wiersz::kluczKontrahenta)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	private void konfigurujTabeleZnacznikow() {
		// The counterparty column falls back to the key when the name is blank. The direction
		// column shows the receivables label only when the stored string equals WPLYW's name, so
		// any other value, including null, shows payables.
		markersTable.getColumns().setAll(List.of(
				kolumnaZnacznika("cashflow.lists.column.counterparty", 240,
						za -> hasText(za.getNazwaKontrahenta()) ? za.getNazwaKontrahenta() : za.getKluczKontrahenta()),
				kolumnaZnacznika("cashflow.lists.column.direction", 120,
						za -> CashflowDirection.WPLYW.name().equals(za.getKierunek())
								? bundle.getString("cashflow.lists.receivables")
								: bundle.getString("cashflow.lists.payables")),
				kolumnaZnacznika("cashflow.lists.column.settledTo", 120,
						za -> za.getRozliczonyDo() == null ? "" : za.getRozliczonyDo().toString())));

		// The undo item sends the selected marker's id. It is disabled while nothing is selected,
		// and the action checks the selection again.
		MenuItem cofnij = new MenuItem(bundle.getString("cashflow.lists.undoSettlement"));
		cofnij.setOnAction(event -> {
			RozliczenieKontrahentaDb wybrany = markersTable.getSelectionModel().getSelectedItem();
			if (wybrany != null) {
				onUndoSettlement.accept(wybrany.getId());
			}
		});
		ContextMenu menu = new ContextMenu(cofnij);
		menu.setOnShowing(event -> cofnij.setDisable(markersTable.getSelectionModel().getSelectedItem() == null));
		markersTable.setContextMenu(menu);
	}

	private TableColumn<RozliczenieKontrahentaDb, String> kolumnaZnacznika(String klucz, double szerokosc,
																		   Function<RozliczenieKontrahentaDb, String> wartosc) {
		TableColumn<RozliczenieKontrahentaDb, String> kolumna = new TableColumn<>(bundle.getString(klucz));
		kolumna.setPrefWidth(szerokosc);
		// A null row yields an empty string, so wartosc never receives null.
		kolumna.setCellValueFactory(dane ->
				new SimpleStringProperty(dane.getValue() == null ? "" : wartosc.apply(dane.getValue())));
		return kolumna;
	}

	/** Wypełnia panel znacznikami rozliczeń kontrahentów. */
	public void ustawZnaczniki(List<RozliczenieKontrahentaDb> znaczniki) {
		// Null becomes an empty list; the table always gets a fresh observable list.
		markersTable.setItems(FXCollections.observableArrayList(znaczniki == null ? List.of() : znaczniki));
	}

	public void setOnUndoSettlement(LongConsumer handler) {
		this.onUndoSettlement = handler == null ? id -> {
		} : handler;
	}

	/** Odbiera prognozę; opcjonalnie ustawia wybrany tydzień. */
	public void ustawPrognoze(CashflowForecast forecast, CashflowWeek wybrany) {
		// A null forecast is replaced by an empty one, so later calls can use it freely.
		this.forecast = forecast == null ? CashflowForecast.empty(null, null) : forecast;
		List<CashflowWeek> zakresy = new ArrayList<>();
		// The overdue range, when present, goes first and so becomes the default selection.
		CashflowWeek zalegle = this.forecast.zakresZaleglosci();
		if (zalegle != null) {
			zakresy.add(zalegle);
		}
		zakresy.addAll(this.forecast.tygodnie());
		weekCombo.setItems(FXCollections.observableArrayList(zakresy));
		// With no requested week the first range is chosen. Otherwise the range with the same od
		// and doDnia dates is matched (by dates, not by object), falling back to the first range.
		// The result is null when there are no ranges, for example reselecting 3.06–9.06 after a
		// reload keeps the user on that week.
		CashflowWeek docelowy = wybrany == null
				? zakresy.stream().findFirst().orElse(null)
				: zakresy.stream()
						.filter(tydzien -> tydzien.od().equals(wybrany.od()) && tydzien.doDnia().equals(wybrany.doDnia()))
						.findFirst()
						.orElseGet(() -> zakresy.stream().findFirst().orElse(null));
		// `select` wyzwala zmianę zakresu tylko gdy faktycznie zmienia indeks — przy
		// zachowaniu tego samego tygodnia wymuś odświeżenie listy ręcznie.
		boolean tenSamTydzien = Objects.equals(weekCombo.getSelectionModel().getSelectedItem(), docelowy);
		weekCombo.getSelectionModel().select(docelowy);
		if (tenSamTydzien) {
			odswiez(docelowy);
		}
	}

	/** Dwuklik na fakturze przekazuje jej id. */
	public void setOnInvoiceOpen(Consumer<Long> handler) {
		this.onInvoiceOpen = handler == null ? id -> {
		} : handler;
	}

	/** Prawy przycisk „Pokaż w tabeli" — kontrahent + kierunek do zastosowania w tabeli. */
	public void setOnShowCounterpartyInTable(BiConsumer<String, CashflowDirection> handler) {
		this.onShowCounterpartyInTable = handler == null ? (n, k) -> {
		} : handler;
	}

	/** Prawy przycisk „Oznacz jako rozliczone" — wywoływane po wyborze daty. */
	public void setOnMarkSettled(Consumer<Rozliczenie> handler) {
		this.onMarkSettled = handler == null ? rozliczenie -> {
		} : handler;
	}

	/**
	 * The trees are rebuilt even for a null range; only the summary is cleared.
	 */
	private void odswiez(CashflowWeek tydzien) {
		wypelnij(receivablesTable, tydzien, CashflowDirection.WPLYW);
		wypelnij(payablesTable, tydzien, CashflowDirection.OBCIAZENIE);

		if (tydzien == null) {
			summaryLabel.setText("");
			return;
		}
		// The localized pattern takes four arguments in order: receivables sum, receivables count,
		// payables sum, payables count.
		if (forecast.toZaleglosci(tydzien)) {
			// Dla zaległości osobne sumy i liczby faktur, bez salda.
			summaryLabel.setText(bundle.getString("cashflow.lists.overdueSummary").formatted(
					kwota(tydzien.wplywy()), tydzien.liczbaWplywow(),
					kwota(tydzien.obciazenia()), tydzien.liczbaObciazen()));
		} else {
			// Balance is receivables minus payables, e.g. 1500 and 2000.5 give "Saldo: -500.50".
			summaryLabel.setText("Wpływy: " + kwota(tydzien.wplywy()) + " zł   Obciążenia: "
					+ kwota(tydzien.obciazenia()) + " zł   Saldo: "
					+ kwota(tydzien.wplywy().subtract(tydzien.obciazenia())) + " zł");
		}
	}

	/**
	 * Rebuilds the tree from scratch. Each group row carries the group's PLN sum and invoice
	 * count, and each child invoice row carries its due date, its amount in its own currency (PLN
	 * when the code is null) and its PLN amount or the no-rate text. Group rows get a null
	 * fakturaId, which is what Wiersz.grupa tests.
	 */
	private void wypelnij(TreeTableView<Wiersz> tabela, CashflowWeek tydzien, CashflowDirection kierunek) {
		// Przy przebudowie drzewa zachowaj rozwinięcie węzłów, które user już rozwinął.
		Set<String> rozwinieteGrupy = rozwinieteKlucze(tabela);
		TreeItem<Wiersz> root = new TreeItem<>(null);
		root.setExpanded(true);
		List<CashflowGrouping.Grupa> grupy = CashflowGrouping.grupuj(forecast.wszystkie(), tydzien, kierunek);
		for (CashflowGrouping.Grupa grupa : grupy) {
			// A " *" marks a sum that leaves out invoices without an exchange rate, e.g. "1200.00
			// *".
			TreeItem<Wiersz> wezel = new TreeItem<>(new Wiersz(grupa.nazwa(), "", "",
					kwota(grupa.kwotaPln()) + (grupa.liczbaBezKursu() > 0 ? " *" : ""),
					String.valueOf(grupa.liczbaFaktur()), null, grupa.nazwa(), grupa.klucz()));
			for (CashflowItem faktura : grupa.faktury()) {
				wezel.getChildren().add(new TreeItem<>(new Wiersz(
						faktura.numerFaktury(),
						faktura.terminPlatnosci() == null ? "" : faktura.terminPlatnosci().toString(),
						kwota(faktura.kwota()) + " " + (faktura.kodWaluty() == null ? "PLN" : faktura.kodWaluty()),
						faktura.kwotaPln() == null ? bundle.getString("cashflow.lists.noRate") : kwota(faktura.kwotaPln()),
						"",
						faktura.fakturaId(),
						grupa.nazwa(),
						grupa.klucz()
				)));
			}
			// Only groups whose key was expanded before the rebuild are expanded again; new groups
			// start collapsed.
			wezel.setExpanded(rozwinieteGrupy.contains(grupa.klucz()));
			root.getChildren().add(wezel);
		}
		tabela.setRoot(root);
		// The root is a hidden placeholder with a null value, so groups appear as top-level rows.
		tabela.setShowRoot(false);
	}

	private void konfigurujTabele(TreeTableView<Wiersz> tabela, CashflowDirection kierunek) {
		tabela.getColumns().setAll(List.of(
				kolumna("cashflow.lists.column.counterparty", 260, Wiersz::etykieta),
				kolumna("cashflow.lists.column.dueDate", 95, Wiersz::termin),
				kolumna("cashflow.lists.column.amount", 130, Wiersz::kwota),
				kolumna("cashflow.lists.column.amountPln", 120, Wiersz::kwotaPln),
				kolumna("cashflow.lists.column.count", 70, Wiersz::liczba)));
		// Only a double click on an invoice row opens it; group rows are ignored.
		tabela.setOnMouseClicked(event -> {
			if (event.getClickCount() != 2) {
				return;
			}
			TreeItem<Wiersz> wybrany = tabela.getSelectionModel().getSelectedItem();
			if (wybrany != null && wybrany.getValue() != null && !wybrany.getValue().grupa()) {
				onInvoiceOpen.accept(wybrany.getValue().fakturaId());
			}
		});

		// Works for group and invoice rows alike, since both carry the counterparty name.
		MenuItem pokazWTabeli = new MenuItem(bundle.getString("cashflow.lists.showInTable"));
		pokazWTabeli.setOnAction(event -> {
			Wiersz wybrany = wybranyWiersz(tabela);
			if (wybrany != null && hasText(wybrany.nazwaKontrahenta())) {
				onShowCounterpartyInTable.accept(wybrany.nazwaKontrahenta(), kierunek);
			}
		});
		MenuItem oznaczRozliczone = new MenuItem(bundle.getString("cashflow.lists.markSettled"));
		// Marking as settled is only offered on group rows with a non-blank name.
		oznaczRozliczone.setOnAction(event -> {
			Wiersz wybrany = wybranyWiersz(tabela);
			if (wybrany != null && wybrany.grupa() && hasText(wybrany.nazwaKontrahenta())) {
				zapytajIOznacz(wybrany, kierunek);
			}
		});
		ContextMenu menu = new ContextMenu(pokazWTabeli, oznaczRozliczone);
		// The disabled states are recomputed each time the menu opens and mirror the checks in the
		// two actions.
		menu.setOnShowing(event -> {
			Wiersz wybrany = wybranyWiersz(tabela);
			pokazWTabeli.setDisable(wybrany == null || !hasText(wybrany.nazwaKontrahenta()));
			oznaczRozliczone.setDisable(wybrany == null || !wybrany.grupa() || !hasText(wybrany.nazwaKontrahenta()));
		});
		tabela.setContextMenu(menu);
	}

	/** Okno wyboru daty rozliczenia. */
	static Dialog<LocalDate> oknoRozliczenia(ResourceBundle bundle, String naglowek, LocalDate podpowiedz) {
		PoleDaty picker = new PoleDaty(podpowiedz);
		Label opis = new Label(bundle.getString("cashflow.lists.markSettled.prompt"));
		opis.setWrapText(true);
		opis.setMaxWidth(420);
		Dialog<LocalDate> dialog = new Dialog<>();
		IkonyOkna.ustawNaDialogu(dialog);
		dialog.setTitle(bundle.getString("cashflow.lists.markSettled"));
		dialog.setHeaderText(naglowek);
		dialog.getDialogPane().setContent(new VBox(8, opis, picker));
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, Dialogi.ANULUJ);
		picker.wstrzymujPrzycisk(dialog, ButtonType.OK);
		dialog.setResultConverter(przycisk -> przycisk == ButtonType.OK ? picker.getValue() : null);
		return dialog;
	}

	/**
	 * Groups are recomputed for the current range, not read from the tree, and matched by
	 * counterparty key.
	 */
	private void zapytajIOznacz(Wiersz grupa, CashflowDirection kierunek) {
		// Domyślna data = termin najpóźniejszej faktury kontrahenta w zakresie, a bez faktur dzisiejsza.
		LocalDate podpowiedz = CashflowGrouping.grupuj(forecast.wszystkie(), wybranyZakres(), kierunek).stream()
				.filter(g -> g.klucz().equals(grupa.kluczKontrahenta()))
				.flatMap(g -> g.faktury().stream())
				.map(CashflowItem::terminPlatnosci)
				.max(LocalDate::compareTo)
				.orElse(LocalDate.now());
		Dialog<LocalDate> dialog = oknoRozliczenia(bundle, grupa.nazwaKontrahenta(), podpowiedz);
		// An owner is set only when the table is already in a scene.
		if (receivablesTable.getScene() != null) {
			dialog.initOwner(receivablesTable.getScene().getWindow());
		}
		// The callback runs only when a date was confirmed, and gets the key, name, direction and
		// date.
		dialog.showAndWait().ifPresent(data ->
				onMarkSettled.accept(new Rozliczenie(grupa.kluczKontrahenta(), grupa.nazwaKontrahenta(), kierunek, data)));
	}

	/** Aktualnie wybrany zakres (null jeszcze przed wczytaniem prognozy). */
	public CashflowWeek wybranyZakresPubliczny() {
		return wybranyZakres();
	}

	/**
	 * Null until a forecast with at least one range has been loaded.
	 */
	private CashflowWeek wybranyZakres() {
		return weekCombo.getSelectionModel().getSelectedItem();
	}

	/** Zaznaczony wiersz tabeli (drzewa) albo null, gdy nic nie jest wybrane. */
	private static Wiersz wybranyWiersz(TreeTableView<Wiersz> tabela) {
		TreeItem<Wiersz> wybrany = tabela.getSelectionModel().getSelectedItem();
		return wybrany == null ? null : wybrany.getValue();
	}

	/**
	 * Null and whitespace-only strings both count as empty.
	 */
	private static boolean hasText(String value) {
		return value != null && !value.isBlank();
	}

	/** Rozliczenie kontrahenta w danym kierunku do wskazanej daty. */
	public record Rozliczenie(String kluczKontrahenta, String nazwaKontrahenta, CashflowDirection kierunek,
							  LocalDate rozliczonyDo) {
	}

	/** Wiersz drzewa: nagłówek grupy (fakturaId == null) albo pojedyncza faktura. */
	record Wiersz(String etykieta, String termin, String kwota, String kwotaPln, String liczba,
				  Long fakturaId, String nazwaKontrahenta, String kluczKontrahenta) {
		boolean grupa() {
			return fakturaId == null;
		}
	}

	/**
	 * Guards both a null TreeItem and the hidden root's null value before applying wartosc.
	 */
	private TreeTableColumn<Wiersz, String> kolumna(String klucz, double szerokosc,
													Function<Wiersz, String> wartosc) {
		TreeTableColumn<Wiersz, String> kolumna = new TreeTableColumn<>(bundle.getString(klucz));
		kolumna.setPrefWidth(szerokosc);
		kolumna.setCellValueFactory(dane ->
				new SimpleStringProperty(dane.getValue() == null || dane.getValue().getValue() == null
						? "" : wartosc.apply(dane.getValue().getValue())));
		return kolumna;
	}

	/**
	 * The overdue range gets its localized label; weeks render as "start–end", e.g. 2 to 8 June
	 * gives "2.06–8.06".
	 */
	private String etykietaZakresu(CashflowWeek zakres) {
		if (forecast.toZaleglosci(zakres)) {
			return bundle.getString("cashflow.lists.overdue");
		}
		return zakres.od().format(DZIEN_MIESIAC) + "–" + zakres.doDnia().format(DZIEN_MIESIAC);
	}

	/**
	 * Null counts as zero; rounds HALF_UP to two decimals and avoids exponent notation, so
	 * 1234.565 gives "1234.57" and 1E+3 gives "1000.00".
	 */
	private static String kwota(java.math.BigDecimal wartosc) {
		return (wartosc == null ? java.math.BigDecimal.ZERO : wartosc)
				.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
