package eu.ixrifen.eu.ewkadesktop.model.dto.ksef;

import java.util.Objects;

/**
 * Dokument z KSeF, którego program nie zapisał lokalnie.
 *
 * @param numerKsef numer KSeF dokumentu
 * @param rodzaj    rodzaj dokumentu
 * @param przyczyna przyczyna pominięcia
 */
public record KsefPominietyDokument(
        String numerKsef,
        String rodzaj,
        PrzyczynaPominiecia przyczyna) {

    /**
     * All three fields are required, so opis() never prints "null" for them.
     */
    public KsefPominietyDokument {
        Objects.requireNonNull(numerKsef, "numerKsef");
        Objects.requireNonNull(rodzaj, "rodzaj");
        Objects.requireNonNull(przyczyna, "przyczyna");
    }

    /**
     * Jednowierszowy opis dokumentu i przyczyny pominięcia.
     */
    public String opis() {
        // Format: number — type — reason text.
        return numerKsef + " — " + rodzaj + " — " + przyczyna.tekst();
    }
}
