/*
 * Copies seller data from a Kontekst configuration onto a FakturaDb invoice model, in a soft mode
 * and a forced mode. Both modes first run copySellerCoreFields, so seller identity, contact and
 * addresses always come from the configuration. The modes differ only in how they treat the footer
 * and the register list. Register data is copied only when at least one of its four configuration
 * fields has text.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import javafx.collections.FXCollections;

public final class KontekstSellerApplier {

    private KontekstSellerApplier() {}

    /**
     * Miękkie stosowanie kontekstu do modelu: pola sprzedawcy zawsze, a stopka
     * i rejestr tylko, gdy model ich jeszcze nie ma, więc ręcznie wpisane zostają.
     */
    public static void applyTo(FakturaDb model, Kontekst kontekst) {
        // Seller fields are overwritten even when the model already holds values; only the footer
        // and the register are conditional here.
        copySellerCoreFields(model, kontekst);
        if (isBlank(model.getStopkaFaktury())) {
            model.setStopkaFaktury(kontekst.getStopkaFaktury());
            // Continuation footers are cleared only when the main footer was blank, so extra lines
            // next to a hand-written footer survive.
            model.getDalszeStopkiFaktury().clear();
        }
        // Example: a configuration with only KRS set and a model with an empty register list gives
        // a new one-element list; a model that already has a register keeps it.
        if (hasKontekstRejestrData(kontekst)
                && (model.getRejestry() == null || model.getRejestry().isEmpty())) {
            model.setRejestry(FXCollections.observableArrayList(copyRejestr(kontekst)));
        }
    }

    /**
     * Twarde stosowanie kontekstu do modelu: sprzedawca, stopka i rejestr są
     * nadpisywane aktualną konfiguracją, niezależnie od tego, co model zawierał.
     */
    public static void forceApplyTo(FakturaDb model, Kontekst kontekst) {
        copySellerCoreFields(model, kontekst);
        model.setStopkaFaktury(kontekst.getStopkaFaktury());
        model.getDalszeStopkiFaktury().clear();

        if (hasKontekstRejestrData(kontekst)) {
            model.setRejestry(FXCollections.observableArrayList(copyRejestr(kontekst)));
        } else if (model.getRejestry() != null) {
            model.getRejestry().clear();
        }
    }

    private static void copySellerCoreFields(FakturaDb model, Kontekst kontekst) {
        model.setSprzedawcaNip(kontekst.getNip());
        model.setSprzedawcaNazwa(kontekst.getNazwa());
        model.setSprzedawcaPrefiksUe(kontekst.getPrefiksPodatnika());
        // Prefiks pochodzi tu z konfiguracji, nie z odczytu FA(3), więc flaga
        // pochodzenia ze źródła musi zejść.
        model.setSprzedawcaPrefiksZeZrodla(false);
        model.setSprzedawcaNrEori(kontekst.getNrEori());
        model.ustawKontaktSprzedawcy(kontekst.getEmail(), kontekst.getTelefon());
        model.setSprzedawcaAdresL1(kontekst.getAdresL1());
        model.setSprzedawcaAdresL2(kontekst.getAdresL2());
        model.setSprzedawcaAdresKodKraju(kontekst.getAdresKodKraju());
        model.setSprzedawcaAdresGln(kontekst.getAdresGln());
        model.setSprzedawcaKorespL1(kontekst.getAdresKorespL1());
        model.setSprzedawcaKorespL2(kontekst.getAdresKorespL2());
        model.setSprzedawcaKorespKodKraju(kontekst.getAdresKorespKodKraju());
        model.setSprzedawcaKorespGln(kontekst.getAdresKorespGln());
    }

    /**
     * Each call builds a new FakturaRejestr filled from four configuration getters.
     */
    private static FakturaRejestr copyRejestr(Kontekst source) {
        FakturaRejestr copy = new FakturaRejestr();
        copy.setPelnaNazwa(source.getRejestrPelnaNazwa());
        copy.setKrs(source.getRejestrKrs());
        copy.setRegon(source.getRejestrRegon());
        copy.setBdo(source.getRejestrBdo());
        return copy;
    }

    /**
     * Whitespace-only values count as missing, so a KRS of only spaces gives false.
     */
    private static boolean hasKontekstRejestrData(Kontekst kontekst) {
        return hasText(kontekst.getRejestrPelnaNazwa())
                || hasText(kontekst.getRejestrKrs())
                || hasText(kontekst.getRejestrRegon())
                || hasText(kontekst.getRejestrBdo());
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
