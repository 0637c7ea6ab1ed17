/*
 * Shows a read-only list of exchange-rate discrepancies found during import. display stores the
 * report, sets the window title and summary text, and rebuilds the table columns from per-row
 * extractor functions before loading the rows. copyToClipboard reads the stored report and turns
 * the same discrepancies into tab-separated text through asTsv. The formatting helpers turn null
 * values into empty strings, print rates in full decimal form, and print money and percentages
 * with two decimals using Polish symbols. Until display runs, copying uses the report from
 * ExchangeRateVerificationReport.empty().
 */
package eu.ixrifen.eu.ewkadesktop.controllers.imports;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.helpers.Liczebnik;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateDiscrepancy;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateVerificationReport;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Raport weryfikacji kursu walut przy imporcie.
 *
 * <p>Pokazuje rozbieżności między kursem / VAT w PLN z dokumentu a przeliczeniem
 * kursem NBP. <b>Faktury zostały zaimportowane bez zmian</b>, więc rozbieżność to
 * <b>informacja, nie blokada</b>. Listę można skopiować do schowka.
 */
public class ExchangeRateReportController extends AbstractController {

    private static final String TITLE = "Weryfikacja kursu walut — rozbieżności";

    @FXML
    private Label summaryLabel;
    @FXML
    private TableView<ExchangeRateDiscrepancy> tableView;

    /**
     * Starts as the empty report so that copyToClipboard always has a non-null report to
     * serialise.
     */
    private ExchangeRateVerificationReport report = ExchangeRateVerificationReport.empty();

    /** Wypełnia okno raportem i ustawia tytuł okna. */
    public void display(ExchangeRateVerificationReport report) {
        // Kept so that the clipboard export covers the same discrepancies that the table shows.
        this.report = report;
        // The title is set only when a stage is attached, because calling setTitle on a missing
        // stage would throw.
        if (getCurrentStage() != null) {
            getCurrentStage().setTitle(TITLE);
        }
        summaryLabel.setText(buildSummary(report));

        // setAll replaces existing columns, so a second display call does not duplicate them. The
        // ten columns merge the NBP rate with its date and the two VAT amounts into single cells,
        // unlike the twelve TSV fields.
        tableView.getColumns().setAll(List.of(
                text("Numer faktury", ExchangeRateDiscrepancy::numerFaktury, 200),
                text("Kontrahent", ExchangeRateDiscrepancy::kontrahent, 220),
                text("Waluta", ExchangeRateDiscrepancy::waluta, 70),
                column("Kurs z dokumentu", d -> rate(d.kursDokumentu()), 130),
                column("Kurs NBP (z dnia)", ExchangeRateReportController::nbpRate, 180),
                column("Odchylenie", d -> percent(d.odchyleniePct()), 110),
                column("Wartość wg dokumentu", d -> money(d.wartoscWgDokumentu()), 160),
                column("Wartość wg NBP", d -> money(d.wartoscWgNbp()), 150),
                column("Różnica", d -> money(d.roznica()), 150),
                column("VAT w PLN: faktura / NBP", ExchangeRateReportController::vatPln, 190)
        ));
        tableView.getItems().setAll(report.discrepancies());
    }

    /**
     * Streszczenie: liczba rozbieżności wśród sprawdzonych faktur, liczba
     * niezweryfikowanych i informacja, że import poszedł bez zmian.
     */
    static String buildSummary(ExchangeRateVerificationReport report) {
        StringBuilder sb = new StringBuilder();
        // The checked count goes to Liczebnik.zLiczba together with three Polish noun forms, which
        // picks the right form for that number.
        sb.append("Kurs albo VAT w PLN odbiega od przeliczenia kursem NBP")
                .append(" w ").append(report.discrepancies().size())
                .append(" z ")
                .append(Liczebnik.zLiczba(report.checkedCount(),
                        "sprawdzonej faktury walutowej", "sprawdzonych faktur walutowych",
                        "sprawdzonych faktur walutowych"))
                .append(".");
        // The unverified sentence is added only for a positive count, so a count of zero leaves it
        // out.
        if (report.unverifiedCount() > 0) {
            sb.append(" Nie zweryfikowano: ").append(report.unverifiedCount())
                    .append(" (brak kursu w dokumencie albo brak notowania referencyjnego).");
        }
        sb.append(" Faktury zostały zaimportowane bez zmian — to informacja, nie blokada."
                + " Dokumentu nie poprawiamy, bo dokument z KSeF ma skutek prawny;"
                + " JPK_V7 i eksporty liczą kwoty w PLN kursem NBP.");
        return sb.toString();
    }

    @FXML
    private void copyToClipboard(ActionEvent event) {
        // Serialises the report stored by display, not the table's items.
        String text = asTsv(report);
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
        // The notification is skipped when no application reference is set, but the clipboard is
        // still filled.
        if (getApplication() != null) {
            getApplication().showNotification(
                    "Skopiowano listę rozbieżności do schowka", "Info", "info");
        }
    }

    @FXML
    private void close(ActionEvent event) {
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }

    /** Lista rozbieżności wiersz-per-linia, kolumny rozdzielone tabulatorem — wprost do Excela. */
    static String asTsv(ExchangeRateVerificationReport report) {
        // The twelve header fields match the row fields one to one; the NBP rate date and the two
        // VAT amounts each get their own field here.
        String header = String.join("\t",
                "Numer faktury", "Kontrahent", "Waluta", "Kurs z dokumentu", "Kurs NBP",
                "Kurs NBP z dnia", "Odchylenie %", "Wartość wg dokumentu PLN",
                "Wartość wg NBP PLN", "Różnica PLN", "VAT w PLN z faktury", "VAT w PLN wg NBP");
        // The header is the joining prefix and the suffix is empty, so the header is always
        // present and there is no trailing newline; with no discrepancies the result is just the
        // header followed by a newline.
        return report.discrepancies().stream()
                .map(d -> String.join("\t",
                        blankIfNull(d.numerFaktury()),
                        blankIfNull(d.kontrahent()),
                        blankIfNull(d.waluta()),
                        rate(d.kursDokumentu()),
                        rate(d.kursNbp()),
                        blankIfNull(d.kursNbpZDnia()),
                        plain(d.odchyleniePct()),
                        plain(d.wartoscWgDokumentu()),
                        plain(d.wartoscWgNbp()),
                        plain(d.roznica()),
                        plain(d.vatPlnFaktury()),
                        plain(d.vatPlnNbp())))
                .collect(Collectors.joining("\n", header + "\n", ""));
    }

    /**
     * When the invoice VAT is null the whole cell is empty even if the NBP VAT is known. For 23
     * and 24.5 the cell reads "23,00 / 24,50".
     */
    private static String vatPln(ExchangeRateDiscrepancy d) {
        // Kwota VAT w PLN, gdy dostępna: z faktury vs. przeliczona kursem NBP.
        return d.vatPlnFaktury() == null ? "" : money(d.vatPlnFaktury()) + " / " + money(d.vatPlnNbp());
    }

    private static String nbpRate(ExchangeRateDiscrepancy d) {
        // Dopisuje datę kursu NBP, gdy jest znana.
        String rate = rate(d.kursNbp());
        // A null or blank date leaves only the rate; otherwise the date is added in parentheses
        // after it.
        return d.kursNbpZDnia() == null || d.kursNbpZDnia().isBlank()
                ? rate : rate + " (" + d.kursNbpZDnia() + ")";
    }

    /**
     * toPlainString avoids the exponent form that stripTrailingZeros can produce, e.g. 100 becomes
     * 1E+2 and then prints as "100", while 4.2500 prints as "4.25".
     */
    private static String rate(BigDecimal value) {
        // Pełny zapis dziesiętny kursu, bez obcinania do 2 miejsc.
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    private static String money(BigDecimal value) {
        // The value is rounded half-even to two decimals with a comma and grouping, e.g. 1234.565
        // gives 1 234,56.
        return value == null ? "" : moneyFormat().format(value);
    }

    private static String percent(BigDecimal value) {
        // The value is already a percentage, so 1.5 is shown as "1,50%".
        return value == null ? "" : moneyFormat().format(value) + "%";
    }

    private static String plain(BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }

    private static String blankIfNull(String value) {
        return value == null ? "" : value;
    }

    private static DecimalFormat moneyFormat() {
        // A new format is built on each call, so no DecimalFormat instance, which is not
        // thread-safe, is shared between calls.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.of("pl", "PL"));
        DecimalFormat format = new DecimalFormat("#,##0.00", symbols);
        format.setGroupingUsed(true);
        return format;
    }

    private static TableColumn<ExchangeRateDiscrepancy, String> text(String header,
                                                                     Function<ExchangeRateDiscrepancy, String> extractor,
                                                                     int width) {
        // Raw string fields may be null, so they are blanked here; the other columns pass through
        // column directly because their formatters already return "" for null.
        return column(header, d -> blankIfNull(extractor.apply(d)), width);
    }

    private static TableColumn<ExchangeRateDiscrepancy, String> column(String header,
                                                                      Function<ExchangeRateDiscrepancy, String> extractor,
                                                                      int width) {
        TableColumn<ExchangeRateDiscrepancy, String> col = new TableColumn<>(header);
        // Each cell gets a fixed read-only value computed from the row, so a cell does not refresh
        // if the discrepancy object behind it changes.
        col.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(extractor.apply(cellData.getValue())));
        col.setPrefWidth(width);
        return col;
    }
}
