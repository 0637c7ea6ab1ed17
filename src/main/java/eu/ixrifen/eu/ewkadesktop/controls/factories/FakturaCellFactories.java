/*
 * Supplies cell factories for invoice table columns: the local status as a styled label, a
 * checkmark for paid invoices, and amounts in Polish notation, gross ones in bold. Each factory
 * returns a lambda that makes a fresh cell per call, and every cell clears its text for empty
 * rows, since JavaFX reuses cells while scrolling.
 */
package eu.ixrifen.eu.ewkadesktop.controls.factories;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceStatusLabelHelper;

import java.math.BigDecimal;
import java.util.Locale;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Fabryki komórek tabeli faktur: status lokalny, znacznik opłacenia i kwoty.
 */
public final class FakturaCellFactories {

    private FakturaCellFactories() {
    }

    /** Status lokalny jako etykieta z klasą stylu {@code status-<nazwa stałej>}. */
    public static <S> Callback<TableColumn<S, LocalStatus>, TableCell<S, LocalStatus>> createStatusCellFactory() {
        return column -> new TableCell<>() {
            @Override
            protected void updateItem(LocalStatus status, boolean empty) {
                super.updateItem(status, empty);
                // A reused cell may still carry the previous row's status class, so all status-
                // classes are removed first; otherwise it could end up with two, such as
                // status-draft and status-error.
                getStyleClass().removeIf(styl -> styl.startsWith("status-"));
                if (empty || status == null) {
                    setText(null);
                    return;
                }
                setText(InvoiceStatusLabelHelper.mapStatusLabel(status));
                // The class comes from the constant name lowercased with Locale.ROOT, so
                // SENT_UNCONFIRMED gives status-sent_unconfirmed whatever the system locale.
                getStyleClass().add("status-" + status.name().toLowerCase(Locale.ROOT));
            }
        };
    }

    /** Opłacona: znacznik ✔ dla opłaconej, puste pole dla pozostałych. */
    public static <S> Callback<TableColumn<S, Boolean>, TableCell<S, Boolean>> createOplaconaCellFactory() {
        return column -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean oplacona, boolean empty) {
                super.updateItem(oplacona, empty);
                // Only Boolean.TRUE shows the mark; false and null both leave the cell blank.
                setText(empty || !Boolean.TRUE.equals(oplacona) ? null : "✔");
            }
        };
    }

    /** Kwota w polskim zapisie (grupowanie, przecinek dziesiętny), wyrównana do prawej. */
    public static <S> Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> createMoneyCellFactory() {
        return column -> new KwotaCell<>(false);
    }

    /** Kwota brutto: jak kwota, pogrubiona. */
    public static <S> Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> createBruttoCellFactory() {
        return column -> new KwotaCell<>(true);
    }

    private static final class KwotaCell<S> extends TableCell<S, BigDecimal> {

        private KwotaCell(boolean pogrubiona) {
            // The style is set once, as it does not depend on the item; the bold flag is the only
            // difference between plain and gross amount cells.
            setStyle("-fx-alignment: CENTER-RIGHT;" + (pogrubiona ? " -fx-font-weight: bold;" : ""));
        }

        @Override
        protected void updateItem(BigDecimal kwota, boolean empty) {
            super.updateItem(kwota, empty);
            // Null amounts show as blank rather than zero, so a missing value is not mistaken for
            // 0,00.
            setText(empty || kwota == null ? null : InvoicePriceHelper.formatMoneyPl(kwota));
        }
    }
}
