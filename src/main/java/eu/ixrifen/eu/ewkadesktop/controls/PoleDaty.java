package eu.ixrifen.eu.ewkadesktop.controls;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Objects;
import java.util.function.IntSupplier;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.util.StringConverter;

/**
 * Pole daty formularza. Pokazuje datę jako {@code dd.MM.yyyy}, a przyjmuje też zapis
 * {@code d.M.yyyy}, {@code yyyy-MM-dd}, {@code d-M-yyyy}, {@code d/M/yyyy} i {@code ddMMyyyy}.
 * Wpisu, którego nie da się odczytać, nie zastępuje poprzednią datą: zostawia go w polu,
 * oznacza pseudoklasą {@code :bledny-wpis} i do poprawienia zgłasza jako błędny
 * ({@link #isBlednyWpis()}). Każda zmiana tego stanu wysyła w górę drzewa zdarzenie
 * {@link #ZMIANA_BLEDU}, po którym formularz przelicza błędne pola ({@link #policzBledne(Node)}).
 */
public class PoleDaty extends DatePicker {

    /** Zmiana liczby błędnych wpisów daty w formularzu. */
    public static final EventType<Event> ZMIANA_BLEDU = new EventType<>(Event.ANY, "POLE_DATY_ZMIANA_BLEDU");

    /** Klasa stylu pól daty, po której {@link #policzBledne(Node)} je odnajduje. */
    public static final String STYL = "pole-daty";

    /**
     * Klasa stylu innych źródeł błędnych dat (np. tabeli pozycji); liczbę błędów podają przez
     * {@link IntSupplier} we właściwości węzła {@link #LICZBA_BLEDOW}.
     */
    public static final String STYL_ZRODLA = "zrodlo-blednych-dat";
    /**
     * policzBledne counts a node's value under this key only if it is an IntSupplier; any other
     * value is ignored.
     */
    public static final String LICZBA_BLEDOW = "ewka.bledneDaty";

    private static final PseudoClass BLEDNY = PseudoClass.getPseudoClass("bledny-wpis");

    private static final DateTimeFormatter WYSWIETLANIE = wzor("dd.MM.uuuu");
    /**
     * Tried in order, and the first pattern that parses wins. "d.M" also accepts two-digit day and
     * month.
     */
    private static final List<DateTimeFormatter> ODCZYT = List.of(
            wzor("d.M.uuuu"), wzor("uuuu-M-d"), wzor("d-M-uuuu"), wzor("d/M/uuuu"), wzor("ddMMuuuu"));

    private final ReadOnlyBooleanWrapper blednyWpis = new ReadOnlyBooleanWrapper(this, "blednyWpis", false);

    /** Odrzucony tekst, pokazywany w polu zamiast daty, dopóki wpis nie zostanie poprawiony. */
    private String odrzuconyTekst;

    public PoleDaty() {
        this(null);
    }

    public PoleDaty(LocalDate data) {
        super(data);
        getStyleClass().add(STYL);
        setConverter(new Konwerter());
        // Fires only when the flag flips, so repeated rejected entries send no further events. The
        // event bubbles up to the form.
        blednyWpis.addListener((obs, byl, jest) -> {
            pseudoClassStateChanged(BLEDNY, jest);
            fireEvent(new Event(ZMIANA_BLEDU));
        });
        // A date set in any way replaces a rejected entry.
        valueProperty().addListener((obs, stara, nowa) -> oznacz(null));
    }

    public boolean isBlednyWpis() {
        return blednyWpis.get();
    }

    public ReadOnlyBooleanProperty blednyWpisProperty() {
        return blednyWpis.getReadOnlyProperty();
    }

    /**
     * Przenosi wpisany, niezatwierdzony tekst do wartości pola, jak przy opuszczeniu pola. Tekst
     * nieczytelny zostaje w polu i oznacza pole jako błędne; wartość się wtedy nie zmienia.
     */
    public void zatwierdzWpis() {
        // fromString sets or clears the error flag as a side effect.
        LocalDate data = getConverter().fromString(getEditor().getText());
        if (!Objects.equals(data, getValue())) {
            setValue(data);
        }
    }

    /**
     * Porzuca wpisany, niezatwierdzony tekst: pole znów pokazuje swoją wartość i nie jest błędne.
     */
    public void anulujWpis() {
        // Cleared first, so toString gives the formatted value and not the rejected text.
        oznacz(null);
        getEditor().setText(getConverter().toString(getValue()));
    }

    /**
     * Przycisk okna zatwierdza wpis pola, a gdy wpis jest błędny, nie zamyka okna (zdarzenie
     * przycisku zostaje zatrzymane).
     */
    public void wstrzymujPrzycisk(Dialog<?> dialog, ButtonType przycisk) {
        Node wezel = dialog.getDialogPane().lookupButton(przycisk);
        // If the dialog has no such button, nothing is installed.
        if (wezel == null) {
            return;
        }
        // An event filter runs before the button's own action handler, so consuming the event
        // keeps the dialog open.
        wezel.addEventFilter(ActionEvent.ACTION, zdarzenie -> {
            zatwierdzWpis();
            if (isBlednyWpis()) {
                zdarzenie.consume();
            }
        });
    }

    /** Liczba błędnych wpisów dat w węźle i jego potomkach, łącznie z innymi źródłami błędnych dat. */
    public static int policzBledne(Node korzen) {
        int bledne = 0;
        // lookupAll also returns the root itself when it carries the style class.
        for (Node wezel : korzen.lookupAll("." + STYL)) {
            if (wezel instanceof PoleDaty pole && pole.isBlednyWpis()) {
                bledne++;
            }
        }
        for (Node wezel : korzen.lookupAll("." + STYL_ZRODLA)) {
            if (wezel.getProperties().get(LICZBA_BLEDOW) instanceof IntSupplier liczba) {
                bledne += liczba.getAsInt();
            }
        }
        return bledne;
    }

    /** Zatwierdza wpisy wszystkich pól daty w węźle i jego potomkach. */
    public static void zatwierdzWszystkie(Node korzen) {
        for (Node wezel : korzen.lookupAll("." + STYL)) {
            if (wezel instanceof PoleDaty pole) {
                pole.zatwierdzWpis();
            }
        }
    }

    /**
     * Odczytuje tekst daty; pusty tekst daje {@code null}.
     *
     * @throws DateTimeParseException gdy tekstu nie da się odczytać w żadnym z przyjmowanych zapisów
     */
    static LocalDate odczytaj(String tekst) {
        // Null, empty and whitespace-only text all mean "no date", not an error.
        String t = tekst == null ? "" : tekst.strip();
        if (t.isEmpty()) {
            return null;
        }
        for (DateTimeFormatter format : ODCZYT) {
            try {
                return LocalDate.parse(t, format);
            } catch (DateTimeParseException e) {
                // następny zapis
            }
        }
        throw new DateTimeParseException("Nieprawidłowa data: " + t, t, 0);
    }

    private void oznacz(String odrzucony) {
        odrzuconyTekst = odrzucony;
        blednyWpis.set(odrzucony != null);
    }

    private static DateTimeFormatter wzor(String wzor) {
        // With STRICT, an impossible day such as 31.02 is rejected rather than moved to the
        // month's last day. The patterns use uuuu because yyyy under STRICT needs an era and would
        // make every parse fail.
        return DateTimeFormatter.ofPattern(wzor).withResolverStyle(ResolverStyle.STRICT);
    }

    /**
     * The skin and DatePicker.commitValue call fromString when the field is committed, and the skin
     * then redraws the text through toString. A rejected entry gives back the current date, so the
     * value stays as it was, and is remembered here so the redraw keeps it instead of the old date.
     */
    private final class Konwerter extends StringConverter<LocalDate> {

        @Override
        public String toString(LocalDate data) {
            // While an entry is rejected, the field keeps showing what was typed, not the old
            // date.
            if (odrzuconyTekst != null) {
                return odrzuconyTekst;
            }
            return data == null ? "" : WYSWIETLANIE.format(data);
        }

        @Override
        public LocalDate fromString(String tekst) {
            try {
                LocalDate data = odczytaj(tekst);
                oznacz(null);
                return data;
            } catch (DateTimeParseException e) {
                // tekst is never null here, because null text returns null without throwing.
                oznacz(tekst.strip());
                // Returning the current value keeps the value unchanged, so the value listener
                // does not clear the flag just set.
                return getValue();
            }
        }
    }
}
