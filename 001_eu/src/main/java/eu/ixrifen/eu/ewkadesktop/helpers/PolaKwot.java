package eu.ixrifen.eu.ewkadesktop.helpers;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Spina pole tekstowe z właściwością {@link BigDecimal} w modelu.
 *
 * <p>Filtr przepuszcza każdy tekst, który jest prawidłowym <i>początkiem</i>
 * liczby (np. {@code "1112."}), więc da się wpisać część ułamkową. Model
 * dostaje wartość tylko wtedy, gdy tekst da się sparsować przez
 * {@link LenientBigDecimalStringConverter}; puste pole oznacza {@code null}
 * w modelu. Po opuszczeniu pola niepełny zapis jest zastępowany wartością
 * z modelu.
 */
public final class PolaKwot {

    /** Dopuszcza każdy początek liczby, np. {@code -}, {@code 1.}, {@code ,5}. */
    private static final Pattern POCZATEK_LICZBY =
            Pattern.compile("-?\\d*([.,]\\d*)?");

    /**
     * One shared converter serves every bound field, so it must hold no per-field state.
     */
    private static final LenientBigDecimalStringConverter LAGODNY =
            new LenientBigDecimalStringConverter();

    private PolaKwot() {
    }

    /**
     * Spina {@code pole} z właściwością {@code wartosc} w obu kierunkach.
     *
     * @param pole pole tekstowe formularza
     * @param wartosc właściwość modelu
     */
    public static void zwiaz(TextField pole, ObjectProperty<BigDecimal> wartosc) {
        // The formatter goes in before the initial setText so the model's text is also filtered;
        // text the pattern rejects is refused, as with "1e5".
        pole.setTextFormatter(new TextFormatter<>(PolaKwot::filtruj));

        // Początkowy tekst z modelu.
        pole.setText(LAGODNY.toString(wartosc.get()));

        // The binding is made after the first setText, so that text does not feed back into the
        // model.
        Wiazanie wiazanie = new Wiazanie(pole, wartosc);
        // Pole trzyma wiązanie, dzięki czemu żyje ono tak długo jak pole
        // i da się je odnaleźć w poOpuszczeniu(TextField).
        pole.getProperties().put(Wiazanie.class, wiazanie);

        // Model trzyma słuchacza tylko słabo, żeby nie przytrzymywać pola.
        wartosc.addListener(new WeakChangeListener<>(wiazanie.zModelu));
        // A strong listener is fine here, since the field owns the binding anyway.
        pole.textProperty().addListener(wiazanie.zPola);

        // Po utracie fokusu porządkujemy niepełny zapis.
        pole.focusedProperty().addListener((obs, mialFokus, maFokus) -> {
            if (!maFokus) {
                // Runs only on losing focus; gaining focus leaves a partial entry as typed.
                wiazanie.poOpuszczeniu();
            }
        });
    }

    static TextFormatter.Change filtruj(TextFormatter.Change zmiana) {
        // Returning null rejects the whole edit, so the field keeps its previous text; the empty
        // string matches, so clearing is allowed.
        return jestPoczatkiemLiczby(zmiana.getControlNewText()) ? zmiana : null;
    }

    static boolean jestPoczatkiemLiczby(String tekst) {
        return POCZATEK_LICZBY.matcher(tekst).matches();
    }

    /**
     * Porządkuje tekst pola spiętego wcześniej przez {@link #zwiaz}, tak jak
     * po opuszczeniu pola.
     */
    static void poOpuszczeniu(TextField pole) {
        ((Wiazanie) pole.getProperties().get(Wiazanie.class)).poOpuszczeniu();
    }

    /**
     * A prefix such as "-" or "1." passes the filter but may fail parsing; it yields null here and
     * the model is left unchanged.
     */
    private static BigDecimal parsuj(String tekst) {
        try {
            return LAGODNY.fromString(tekst);
        } catch (NumberFormatException e) {
            // Tekst nie jest jeszcze pełną liczbą.
            return null;
        }
    }

    private static boolean pusty(String tekst) {
        return tekst == null || tekst.isEmpty();
    }

    private static final class Wiazanie {

        private final TextField pole;
        private final ObjectProperty<BigDecimal> wartosc;
        /** Prawda, gdy model ustawiamy z pola, żeby słuchacz modelu nie nadpisał tekstu. */
        private boolean zapisZPola;

        /**
         * Kept as a field so the same instance stays reachable for as long as the binding lives.
         */
        final ChangeListener<String> zPola = (obs, stary, tekst) -> naTekst(tekst);

        /** Silna referencja; model trzyma tego słuchacza tylko słabo. */
        final ChangeListener<BigDecimal> zModelu = (obs, stara, nowa) -> naWartosc(nowa);

        Wiazanie(TextField pole, ObjectProperty<BigDecimal> wartosc) {
            this.pole = pole;
            this.wartosc = wartosc;
        }

        /** Puste pole ustawia w modelu {@code null}; niepełny zapis nie zmienia modelu. */
        private void naTekst(String tekst) {
            if (pusty(tekst)) {
                ustaw(null);
                return;
            }
            BigDecimal liczba = parsuj(tekst);
            if (liczba != null) {
                ustaw(liczba);
            }
        }

        private void ustaw(BigDecimal liczba) {
            // The flag must be set before set() because the model listener fires synchronously
            // inside it.
            zapisZPola = true;
            try {
                wartosc.set(liczba);
            } finally {
                // Reset in finally so a throwing listener cannot leave the field deaf to later
                // model changes.
                zapisZPola = false;
            }
        }

        /**
         * Przepisuje wartość z modelu do pola, chyba że tekst już ją wyraża
         * (porównanie bez względu na skalę).
         */
        private void naWartosc(BigDecimal nowa) {
            if (zapisZPola) {
                return; // zmiana pochodzi z tego pola
            }
            String tekst = pole.getText();
            BigDecimal wTekscie = pusty(tekst) ? null : parsuj(tekst);
            // Compared by compareTo, so "1.5" in the field and 1.50 in the model count as equal
            // and the user's text is kept.
            boolean taSama = nowa == null
                    ? pusty(tekst)
                    : wTekscie != null && wTekscie.compareTo(nowa) == 0;
            if (!taSama) {
                pole.setText(LAGODNY.toString(nowa));
            }
        }

        /** Przywraca tekst z modelu, gdy w polu został niepełny zapis (np. sama kropka). */
        void poOpuszczeniu() {
            String tekst = pole.getText();
            // Only unparseable text is replaced; an empty field already matches a null model.
            if (!pusty(tekst) && parsuj(tekst) == null) {
                pole.setText(LAGODNY.toString(wartosc.get()));
            }
        }
    }
}
