/*
 * Exercises the date field control at two levels: the static parser's accepted and rejected text
 * forms, and, on the FX thread, a field inside a form. The form test checks that the field keeps a
 * rejected entry and fires its error-change event. It also checks that the field adds to the
 * form-wide count of bad entries alongside a table that reports its own count. The FX toolkit is
 * started once before any test, because the second test builds a Scene and runs CSS and layout
 * inside onFx.
 */
package eu.ixrifen.eu.ewkadesktop.controls;

import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramWindow;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs a display (the build runs tests under xvfb-run). */
class PoleDatyTest {

    /**
     * Runs once and statically, so the toolkit is up before any onFx call below needs it.
     */
    @BeforeAll
    static void startFx() {
        ProgramWindow.startFx();
    }

    @Test
    void readsTheAcceptedDateFormsAndRejectsImpossibleDates() {
        LocalDate data = LocalDate.of(2026, 3, 5);
        // Each of these six texts gives 5 March 2026: dotted, trimmed unpadded, ISO, dashed,
        // slashed, and eight bare digits.
        assertEquals(data, PoleDaty.odczytaj("05.03.2026"));
        assertEquals(data, PoleDaty.odczytaj(" 5.3.2026 "));
        assertEquals(data, PoleDaty.odczytaj("2026-03-05"));
        assertEquals(data, PoleDaty.odczytaj("5-3-2026"));
        assertEquals(data, PoleDaty.odczytaj("05/03/2026"));
        assertEquals(data, PoleDaty.odczytaj("05032026"));
        // Blank or null text gives null rather than an exception, so an empty field simply means
        // no date.
        assertNull(PoleDaty.odczytaj(""));
        assertNull(PoleDaty.odczytaj(null));
        // A well-formed but impossible day throws instead of rolling into March; a missing year
        // and plain words throw too.
        assertThrows(DateTimeParseException.class, () -> PoleDaty.odczytaj("31.02.2026"));
        assertThrows(DateTimeParseException.class, () -> PoleDaty.odczytaj("5.3"));
        assertThrows(DateTimeParseException.class, () -> PoleDaty.odczytaj("jutro"));
    }

    /** The form counts wrong date entries (fields and the items table) before it saves. */
    @Test
    void keepsARejectedEntryCountsItForTheFormAndClearsItOnAValidOne() throws Exception {
        onFx(() -> {
            LocalDate poprzednia = LocalDate.of(2026, 1, 31);
            PoleDaty pole = new PoleDaty(poprzednia);
            TableView<String> tabela = new TableView<>();
            // The table takes part in the form's count by carrying this style class plus an
            // IntSupplier under LICZBA_BLEDOW; it reports a fixed 2, so the form starts at 2 with
            // the field valid.
            tabela.getStyleClass().add(PoleDaty.STYL_ZRODLA);
            tabela.getProperties().put(PoleDaty.LICZBA_BLEDOW, (IntSupplier) () -> 2);
            VBox formularz = new VBox(pole, tabela);
            AtomicInteger zdarzenia = new AtomicInteger();
            // Counts ZMIANA_BLEDU events that reach the container, one per change of the field's
            // error state.
            formularz.addEventHandler(PoleDaty.ZMIANA_BLEDU, e -> zdarzenia.incrementAndGet());
            // A Scene plus CSS and layout create the skin, after which the editor shows the
            // initial value as 31.01.2026.
            new Scene(formularz);
            formularz.applyCss();
            formularz.layout();
            assertEquals("31.01.2026", pole.getEditor().getText());
            assertEquals(2, PoleDaty.policzBledne(formularz));

            // 30 February is rejected: the field is marked, its value stays 31 January, one event
            // fires, and the count becomes 2 + 1 = 3.
            pole.getEditor().setText("30.02.2026");
            PoleDaty.zatwierdzWszystkie(formularz);
            assertTrue(pole.isBlednyWpis());
            assertEquals(poprzednia, pole.getValue());
            assertEquals(1, zdarzenia.get());
            assertEquals(3, PoleDaty.policzBledne(formularz));
            // Committing through the skin redraws the text, which must still show the entry.
            pole.commitValue();
            assertEquals("30.02.2026", pole.getEditor().getText());

            // A valid ISO entry clears the mark and fires the second event, and the count drops
            // back to the table's 2.
            pole.getEditor().setText("2026-02-28");
            pole.zatwierdzWpis();
            assertFalse(pole.isBlednyWpis());
            assertEquals(LocalDate.of(2026, 2, 28), pole.getValue());
            assertEquals(2, zdarzenia.get());
            assertEquals(2, PoleDaty.policzBledne(formularz));

            // Cancelling a rejected entry clears the mark and puts the last valid value back in
            // the editor in dotted form.
            pole.getEditor().setText("nie data");
            pole.zatwierdzWpis();
            pole.anulujWpis();
            assertFalse(pole.isBlednyWpis());
            assertEquals("28.02.2026", pole.getEditor().getText());
            return null;
        });
    }
}
