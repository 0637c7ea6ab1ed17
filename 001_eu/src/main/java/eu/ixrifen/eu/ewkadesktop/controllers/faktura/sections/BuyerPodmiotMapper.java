/*
 * Copies a buyer (counterparty) between the dictionary record and the buyer snapshot fields of an
 * invoice, in both directions. applyToInvoice fills the invoice from a stored counterparty, and
 * applyGusToInvoice fills it from a GUS registry lookup. toPodmiot builds a new dictionary record
 * from the invoice. toPodmiotUpdate builds on toPodmiot and merges in an existing record. All
 * methods are static and write straight into the objects passed in.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.helpers.NabywcaToPodmiotMapper;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

/**
 * Buyer snapshot fields on {@link FakturaDb} ↔ {@link Podmiot} (counterparty dictionary).
 */
public final class BuyerPodmiotMapper {

    /**
     * Compared against the stripped invoice JST/GV codes in toPodmiotUpdate; only the exact string
     * "1" counts as set.
     */
    private static final String TAK = "1";

    private BuyerPodmiotMapper() {}

    /**
     * Overwrites every buyer field on the invoice, including with nulls, so nothing from a
     * previously chosen buyer survives except the further-contacts list.
     */
    public static void applyToInvoice(Podmiot d, FakturaDb model) {
        model.setNabywcaNip(d.getNip());
        model.setNabywcaNazwa(d.getNazwa());
        model.setNabywcaPrefiksUe(d.getPrefiksUE());
        model.setNabywcaNrVatUe(d.getNrVatUE());
        model.setNabywcaNrId(d.getNrID());
        model.setNabywcaKodKrajuTin(d.getKodKrajuNadaniaTIN());
        model.setNabywcaBrakId(d.isBrakID());
        model.setNabywcaNrEori(d.getNrEori());
        model.setNabywcaIdNabywcy(d.getIdNabywcy());
        model.setNabywcaNrKlienta(d.getNrKlienta());
        model.setNabywcaAdresL1(d.getAdresL1());
        model.setNabywcaAdresL2(d.getAdresL2());
        model.setNabywcaAdresKodKraju(d.getAdresKodKraju());
        model.setNabywcaAdresGln(d.getAdresGln());
        model.setNabywcaKorespL1(d.getAdresKorespL1());
        model.setNabywcaKorespL2(d.getAdresKorespL2());
        model.setNabywcaKorespKodKraju(d.getAdresKorespKodKraju());
        model.setNabywcaKorespGln(d.getAdresKorespGln());
        // Email and phone go in together through one invoice method rather than two separate
        // setters.
        model.ustawKontaktNabywcy(d.getEmail(), d.getTelefon());
        model.setNabywcaJst(d.getJstCode());
        model.setNabywcaGv(d.getGvCode());
    }

    /**
     * Sets only name, the main address, the JST/GV codes and contacts. NIP, EU VAT and
     * correspondence fields keep whatever the invoice already had.
     */
    public static void applyGusToInvoice(PodmiotGusDto dto, FakturaDb model) {
        model.setNabywcaNazwa(dto.getNazwa());
        // Registry results are always treated as domestic, so the country code is fixed.
        model.setNabywcaAdresKodKraju("PL");

        // Builds the line as "street number/unit", e.g. ulica "Długa", nr "5", lokal "3" gives
        // "Długa 5/3". With no street and no number, lokal "3" alone yields "/3".
        StringBuilder l1 = new StringBuilder();
        if (dto.getUlica() != null && !dto.getUlica().isEmpty()) {
            l1.append(dto.getUlica()).append(" ");
        }
        if (dto.getNrNieruchomosci() != null) {
            l1.append(dto.getNrNieruchomosci());
        }
        if (dto.getNrLokalu() != null && !dto.getNrLokalu().isEmpty()) {
            l1.append("/").append(dto.getNrLokalu());
        }
        // The trim removes the trailing space left after the street when the building number is
        // null.
        model.setNabywcaAdresL1(l1.toString().trim());
        // Postcode "00-001" with a null town gives "00-001 ", which is trimmed to "00-001". Both
        // null give an empty string, not null.
        String l2 = (dto.getKodPocztowy() != null ? dto.getKodPocztowy() : "") + " "
                + (dto.getMiejscowosc() != null ? dto.getMiejscowosc() : "");
        model.setNabywcaAdresL2(l2.trim());
        // Both codes are set to "2" for every registry lookup, so any earlier value is replaced.
        model.setNabywcaJst("2");
        model.setNabywcaGv("2");
        // Clears additional contacts so those of a previously selected buyer do not stay on the
        // invoice.
        model.getDalszeKontaktyNabywcy().clear();
    }

    /**
     * kontekstNip is stored on the record as its context. The NIP is re-set from the invoice after
     * normalisation through TaxIdValidator, replacing whatever fromInvoice put there.
     */
    public static Podmiot toPodmiot(FakturaDb model, String kontekstNip) {
        Podmiot d = NabywcaToPodmiotMapper.fromInvoice(model);
        d.setKontekst(kontekstNip);
        d.setNip(TaxIdValidator.normalize(model.getNabywcaNip()));
        return d;
    }

    /**
     * Invoice data wins for name and addresses unless blank. The id, contact data, identifiers and
     * role always come from the existing record, so saving the result updates that record instead
     * of creating a new one.
     */
    public static Podmiot toPodmiotUpdate(FakturaDb model, String kontekstNip, Podmiot existing) {
        Podmiot d = toPodmiot(model, kontekstNip);
        d.setId(existing.getId());
        if (isBlank(d.getNazwa())) {
            d.setNazwa(existing.getNazwa());
        }
        // Address lines and country are restored as one group, only when both lines are blank.
        // This avoids pairing an invoice line with a stored country.
        if (isBlank(d.getAdresL1()) && isBlank(d.getAdresL2())) {
            d.setAdresL1(existing.getAdresL1());
            d.setAdresL2(existing.getAdresL2());
            d.setAdresKodKraju(existing.getAdresKodKraju());
        }
        if (isBlank(d.getAdresKorespL1()) && isBlank(d.getAdresKorespL2())) {
            d.setAdresKorespL1(existing.getAdresKorespL1());
            d.setAdresKorespL2(existing.getAdresKorespL2());
            d.setAdresKorespKodKraju(existing.getAdresKorespKodKraju());
        }
        // The flags are only ever switched on here: a stored true survives, and an invoice code of
        // "1" (whitespace ignored) adds a true.
        d.setJst(existing.isJst() || TAK.equals(strip(model.getNabywcaJst())));
        d.setGv(existing.isGv() || TAK.equals(strip(model.getNabywcaGv())));
        d.setEmail(existing.getEmail());
        d.setTelefon(existing.getTelefon());
        d.setNrEori(existing.getNrEori());
        d.setAdresGln(existing.getAdresGln());
        d.setAdresKorespGln(existing.getAdresKorespGln());
        d.setNrKlienta(existing.getNrKlienta());
        d.setIdNabywcy(existing.getIdNabywcy());
        d.setIdWew(existing.getIdWew());
        d.setRola(existing.getRola());
        d.setOpisRoliInnej(existing.getOpisRoliInnej());
        d.setUdzial(existing.getUdzial());
        d.setStatusInfoPodatnika(existing.getStatusInfoPodatnika());
        return d;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String strip(String s) {
        return s == null ? null : s.strip();
    }
}
