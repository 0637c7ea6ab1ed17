/*
 * Shows and exports the exchange-rate discrepancies found while importing foreign-currency
 * invoices. display keeps the report, sets the window title and summary, rebuilds the table
 * columns and loads the rows; copyToClipboard turns the same stored report into tab-separated
 * text. Static helpers turn null values into empty strings and format numbers: the table uses
 * Polish grouped money format, while the exported text uses plain numbers and splits the NBP rate,
 * its date and the two VAT values into separate columns.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.imports;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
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
 * Okienko z listą rozbieżności kursu waluty wykrytych przy imporcie faktur walutowych.
 */
public class ExchangeRateReportController extends AbstractController {

    private static final String TITLE = "Weryfikacja kursu walut — rozbieżności";

    @FXML
    private Label summaryLabel;
    @FXML
    private TableView<ExchangeRateDiscrepancy> tableView;

    /**
     * Starts as an empty report, so copying before display exports only the header line.
     */
    private ExchangeRateVerificationReport report = ExchangeRateVerificationReport.empty();

    public void display(ExchangeRateVerificationReport report) {
        this.report = report;
        // The stage check lets display run when no window is attached; the labels and table are
        // still filled.
        if (getCurrentStage() != null) {
            getCurrentStage().setTitle(TITLE);
        }
        summaryLabel.setText(buildSummary(report));

        // setAll replaces the columns, so calling display again does not stack duplicates.
        tableView.getColumns().setAll(List.of(
                text("Numer faktury", ExchangeRateDiscrepancy::numerFaktury, 200),
                text("Kontrahent", ExchangeRateDiscrepancy::kontrahent, 220),
                text("Waluta", ExchangeRateDiscrepancy::waluta, 70),
                column("Kurs z dokumentu", r -> rate(r.kursDokumentu()), 130),
                column("Kurs NBP (z dnia)", ExchangeRateReportController::nbpRate, 180),
                column("Odchylenie", r -> percent(r.odchyleniePct()), 110),
                column("Wartość wg dokumentu", r -> money(r.wartoscWgDokumentu()), 160),
                column("Wartość wg NBP", r -> money(r.wartoscWgNbp()), 150),
                column("Różnica", r -> money(r.roznica()), 150),
                column("VAT w PLN: faktura / NBP", ExchangeRateReportController::vatPln, 190)));
        tableView.getItems().setAll(report.discrepancies());
    }

    /**
     * Static, so tests can call it without a window; with 3 discrepancies out of 40 checked and 2
     * unverified it reads "… w 3 z 40 … Nie zweryfikowano: 2 …", and the unverified sentence
     * appears only when that count is above zero.
     */
    static String buildSummary(ExchangeRateVerificationReport report) {
        var sb = new StringBuilder();
        sb.append("Kurs albo VAT w PLN odbiega od przeliczenia kursem NBP w ")
                .append(report.discrepancies().size())
                .append(" z ")
                .append(report.checkedCount())
                .append(" sprawdzonych faktur walutowych.");
        if (report.unverifiedCount() > 0) {
            sb.append(" Nie zweryfikowano: ")
                    .append(report.unverifiedCount())
                    .append(" (brak kursu w dokumencie albo brak notowania referencyjnego).");
        }
        sb.append(" Faktury zostały zaimportowane bez zmian — to informacja, nie blokada.");
        sb.append(" Dokumentu nie poprawiamy, bo dokument z KSeF ma skutek prawny; JPK_V7 i eksporty liczą kwoty w PLN kursem NBP.");
        return sb.toString();
    }

    @FXML
    private void copyToClipboard(ActionEvent event) {
        // Built from the stored report rather than the table.
        String text = asTsv(report);
        var content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
        // The notification is skipped when no application is set, but the clipboard is still
        // filled.
        if (getApplication() != null) {
            getApplication().showNotification("Skopiowano listę rozbieżności do schowka", "Info", "info");
        }
    }

    @FXML
    private void close(ActionEvent event) {
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }

    /**
     * Header line, then one line of twelve tab-separated fields per discrepancy, with no trailing
     * newline after the last row; an empty report gives the header followed by a single newline.
     */
    static String asTsv(ExchangeRateVerificationReport report) {
        var header = String.join("\t",
                "Numer faktury", "Kontrahent", "Waluta",
                "Kurs z dokumentu", "Kurs NBP", "Kurs NBP z dnia", "Odchylenie %",
                "Wartość wg dokumentu PLN", "Wartość wg NBP PLN", "Różnica PLN",
                "VAT w PLN z faktury", "VAT w PLN wg NBP");
        return report.discrepancies().stream()
                .map(r -> String.join("\t",
                        blankIfNull(r.numerFaktury()),
                        blankIfNull(r.kontrahent()),
                        blankIfNull(r.waluta()),
                        rate(r.kursDokumentu()),
                        rate(r.kursNbp()),
                        blankIfNull(r.kursNbpZDnia()),
                        plain(r.odchyleniePct()),
                        plain(r.wartoscWgDokumentu()),
                        plain(r.wartoscWgNbp()),
                        plain(r.roznica()),
                        plain(r.vatPlnFaktury()),
                        plain(r.vatPlnNbp())))
                .collect(Collectors.joining("\n", header + "\n", ""));
    }

    private static String vatPln(ExchangeRateDiscrepancy row) {
        // Empty when the invoice VAT is null; a null NBP VAT with invoice VAT 1234.5 gives "1
        // 234,50 / ".
        if (row.vatPlnFaktury() == null) {
            return "";
        }
        return money(row.vatPlnFaktury()) + " / " + money(row.vatPlnNbp());
    }

    private static String nbpRate(ExchangeRateDiscrepancy row) {
        String rate = rate(row.kursNbp());
        // A non-blank date is added in brackets, so rate 4.32150000 with date text D shows as
        // "4.3215 (D)".
        return row.kursNbpZDnia() == null || row.kursNbpZDnia().isBlank()
                ? rate : rate + " (" + row.kursNbpZDnia() + ")";
    }

    private static String rate(BigDecimal value) {
        // Drops trailing zeros without scientific notation: 4.2500 gives "4.25" and 1E+1 gives
        // "10".
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    private static String money(BigDecimal value) {
        // Two decimals with Polish symbols, so 1234.5 shows as "1 234,50" with a space-like
        // grouping character and a comma.
        return value == null ? "" : moneyFormat().format(value);
    }

    private static String percent(BigDecimal value) {
        // Same two-decimal format with a percent sign, so 1.5 gives "1,50%".
        return value == null ? "" : moneyFormat().format(value) + "%";
    }

    private static String plain(BigDecimal value) {
        // Full scale, a dot as decimal mark and no grouping, so 1234.50 stays "1234.50".
        return value == null ? "" : value.toPlainString();
    }

    private static String blankIfNull(String value) {
        return value == null ? "" : value;
    }

    private static DecimalFormat moneyFormat() {
        // A new format is built per call, so no DecimalFormat instance, which is not thread-safe,
        // is shared.
        var symbols = new DecimalFormatSymbols(Locale.of("pl", "PL"));
        var format = new DecimalFormat("#,##0.00", symbols);
        format.setGroupingUsed(true);
        return format;
    }

    private static TableColumn<ExchangeRateDiscrepancy, String> text(String header,
                                                                     Function<ExchangeRateDiscrepancy, String> extractor,
                                                                     int width) {
        // Text columns show null values as empty cells.
        return column(header, r -> blankIfNull(extractor.apply(r)), width);
    }

    private static TableColumn<ExchangeRateDiscrepancy, String> column(String header,
                                                                       Function<ExchangeRateDiscrepancy, String> extractor,
                                                                       int width) {
        TableColumn<ExchangeRateDiscrepancy, String> col = new TableColumn<>(header);
        // The extractor runs on each row as cells are requested; the wrapper is read-only, so the
        // cells are not editable.
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(extractor.apply(data.getValue())));
        col.setPrefWidth(width);
        return col;
    }
}
