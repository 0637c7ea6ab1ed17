/*
 * Builds a new, unsaved Podmiot from the buyer fields stored on an invoice. Each field is copied
 * one to one onto the matching setter. The only change made is NIP normalization. The JST and GV
 * values go through setters that take a code.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

/**
 * Tworzy rekord kontrahenta z danych nabywcy zapisanych na fakturze. Zwraca niezapisany {@link Podmiot}.
 */
public final class NabywcaToPodmiotMapper {

    private NabywcaToPodmiotMapper() {
    }

    /** Rekord kontrahenta z podmiotu nabywcy {@code invoice}; nigdy {@code null}. */
    public static Podmiot fromInvoice(FakturaDb invoice) {
        Podmiot podmiot = new Podmiot();
        // A null invoice yields an empty record rather than null.
        if (invoice == null) {
            return podmiot;
        }
        // The null check keeps normalize from being called without a value, so a missing NIP stays
        // null.
        podmiot.setNip(invoice.getNabywcaNip() == null ? null : TaxIdValidator.normalize(invoice.getNabywcaNip()));
        podmiot.setNazwa(invoice.getNabywcaNazwa());
        podmiot.setPrefiksUE(invoice.getNabywcaPrefiksUe());
        podmiot.setNrVatUE(invoice.getNabywcaNrVatUe());
        podmiot.setNrEori(invoice.getNabywcaNrEori());
        podmiot.setNrID(invoice.getNabywcaNrId());
        podmiot.setKodKrajuNadaniaTIN(invoice.getNabywcaKodKrajuTin());
        // The flag is copied even when identifiers are present, and no consistency with those
        // fields is checked.
        podmiot.setBrakID(invoice.isNabywcaBrakId());
        podmiot.setAdresKodKraju(invoice.getNabywcaAdresKodKraju());
        podmiot.setAdresL1(invoice.getNabywcaAdresL1());
        podmiot.setAdresL2(invoice.getNabywcaAdresL2());
        podmiot.setAdresGln(invoice.getNabywcaAdresGln());
        podmiot.setAdresKorespKodKraju(invoice.getNabywcaKorespKodKraju());
        podmiot.setAdresKorespL1(invoice.getNabywcaKorespL1());
        podmiot.setAdresKorespL2(invoice.getNabywcaKorespL2());
        podmiot.setAdresKorespGln(invoice.getNabywcaKorespGln());
        podmiot.setEmail(invoice.getNabywcaEmail());
        podmiot.setTelefon(invoice.getNabywcaTelefon());
        podmiot.setNrKlienta(invoice.getNabywcaNrKlienta());
        podmiot.setIdNabywcy(invoice.getNabywcaIdNabywcy());
        // JST and GV are handed over as codes, and the Podmiot setters decide how to store them.
        podmiot.setJstFromCode(invoice.getNabywcaJst());
        podmiot.setGvFromCode(invoice.getNabywcaGv());
        return podmiot;
    }
}
