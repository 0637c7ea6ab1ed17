package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.Podmiot2KDane;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TAdres;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TKodyKrajowUE;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot1;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot2;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapowanie podmiotów skorygowanych ({@code Podmiot1K} / {@code Podmiot2K}) między
 * {@link FakturaDb} a modelem FA(3).
 */
public final class PodmiotKMapper {

    /**
     * Used only for the preview warning in mapPodmiot2K when Podmiot2K has data but no identifier.
     */
    private static final Logger log = LoggerFactory.getLogger(PodmiotKMapper.class);

    /**
     * Once any of the seven fields has text, both the identification object and the address object
     * are attached, even if they stay mostly empty; for example, if only the GLN is stored, the
     * result has no NIP and no name.
     */
    public Faktura.Fa.Podmiot1K mapPodmiot1K(FakturaDb dbInvoice) {
        // Gdy żadne pole nie ma danych — pomijamy blok całkowicie.
        if (!hasPodmiot1KData(dbInvoice)) {
            return null;
        }
        Faktura.Fa.Podmiot1K pp = new Faktura.Fa.Podmiot1K();

        TPodmiot1 daneIdentyfikacyjne = new TPodmiot1();
        // The NIP goes through cleanNip before it is set; blank values are skipped so the setter
        // is not called with them.
        if (MapperCommons.hasText(dbInvoice.getPodmiot1KNip())) {
            daneIdentyfikacyjne.setNIP(MapperCommons.cleanNip(dbInvoice.getPodmiot1KNip()));
        }
        if (MapperCommons.hasText(dbInvoice.getPodmiot1KNazwa())) {
            daneIdentyfikacyjne.setNazwa(dbInvoice.getPodmiot1KNazwa());
        }

        pp.setDaneIdentyfikacyjne(daneIdentyfikacyjne);

        TAdres adres = new TAdres();
        // Unlike the other address fields, KodKraju is passed to parseKodKraju even when the
        // stored value has no text.
        adres.setKodKraju(MapperCommons.parseKodKraju(dbInvoice.getPodmiot1KAdresKodKraju()));
        if (MapperCommons.hasText(dbInvoice.getPodmiot1KAdresL1())) {
            adres.setAdresL1(dbInvoice.getPodmiot1KAdresL1());
        }
        if (MapperCommons.hasText(dbInvoice.getPodmiot1KAdresL2())) {
            adres.setAdresL2(dbInvoice.getPodmiot1KAdresL2());
        }
        if (MapperCommons.hasText(dbInvoice.getPodmiot1KAdresGln())) {
            adres.setGLN(dbInvoice.getPodmiot1KAdresGln());
        }
        pp.setAdres(adres);

        if (MapperCommons.hasText(dbInvoice.getPodmiot1KPrefiksUe())) {
            // readPodmiot1K stores the enum's name(), and this line turns the text back into the
            // enum with fromValue.
            pp.setPrefiksPodatnika(TKodyKrajowUE.fromValue(dbInvoice.getPodmiot1KPrefiksUe()));
        }

        return pp;
    }

    /**
     * Uses the non-preview mode, so a Podmiot2K with data but no identifier ends in
     * IllegalStateException.
     */
    public Faktura.Fa.Podmiot2K mapPodmiot2K(FakturaDb dbInvoice) {
        return mapPodmiot2K(dbInvoice, false);
    }

    /**
     * Mapuje podmiot skorygowany (nabywca sprzed korekty).
     * Schemat FA(3) wymaga dla {@code Podmiot2K} identyfikatora: {@code NIP}, {@code KodUE}+
     * {@code NrVatUE}, {@code NrID} albo {@code BrakID=1}. Gdy żadnego brak: na podglądzie blok
     * jest pomijany (z ostrzeżeniem w logu), w pozostałych przypadkach rzucany jest wyjątek.
     */
    public Faktura.Fa.Podmiot2K mapPodmiot2K(FakturaDb dbInvoice, boolean forPreview) {
        // Presence is judged by Podmiot2KDane.niesieDane, the same test as hasPodmiot2KData.
        if (!hasPodmiot2KData(dbInvoice)) {
            return null;
        }
        // Podmiot2KDane chooses exactly one identifier, and the switch below copies only that
        // identifier's fields; for example, when NIP is chosen, any stored NrVatUe or NrID is not
        // written to the XML.
        Optional<Podmiot2KDane.Identyfikator> identyfikator = Podmiot2KDane.identyfikator(dbInvoice);
        if (identyfikator.isEmpty()) {
            String reason = "Podmiot2K (nabywca sprzed korekty) faktury " + dbInvoice.getNumerFaktury()
                    + " (id " + dbInvoice.getId()
                    + ") ma dane, ale nie ma identyfikatora: NIP, numeru VAT UE z prefiksem, NrID"
                    + " ani BrakID";
            // In preview the block is dropped so the document can still be shown; on any other
            // path the exception stops the mapping.
            if (forPreview) {
                log.warn("{} — na podglądzie blok pominięty.", reason);
                return null;
            }
            throw new IllegalStateException(reason + " — schemat FA(3) go wymaga.");
        }

        Faktura.Fa.Podmiot2K pp = new Faktura.Fa.Podmiot2K();

        TPodmiot2 daneIdentyfikacyjne = new TPodmiot2();
        switch (identyfikator.get()) {
            case BRAK_ID:
                // BrakID is written as byte 1; readPodmiot2K turns it back into a boolean with
                // isFlag1.
                daneIdentyfikacyjne.setBrakID((byte) 1);
                break;
            case NIP:
                daneIdentyfikacyjne.setNIP(MapperCommons.cleanNip(dbInvoice.getPodmiot2KNip()));
                break;
            case VAT_UE:
                daneIdentyfikacyjne.setKodUE(TKodyKrajowUE.fromValue(dbInvoice.getPodmiot2KPrefiksUe()));
                daneIdentyfikacyjne.setNrVatUE(dbInvoice.getPodmiot2KNrVatUe());
                break;
            case NR_ID:
                // KodKraju ustawiany tylko, gdy został podany.
                daneIdentyfikacyjne.setNrID(dbInvoice.getPodmiot2KNrId());
                if (MapperCommons.hasText(dbInvoice.getPodmiot2KKodKrajuTin())) {
                    daneIdentyfikacyjne.setKodKraju(
                            MapperCommons.parseKodKraju(dbInvoice.getPodmiot2KKodKrajuTin()));
                }
                break;
            // Any identifier constant not handled by the cases above ends here as
            // IllegalStateException instead of producing a block with no identifier.
            default:
                throw new IllegalStateException(
                        "nieobsłużony identyfikator Podmiot2K: "
                                + identyfikator.get());
        }
        // The name is set independently of the identifier case, so it is written for every
        // identifier kind.
        if (MapperCommons.hasText(dbInvoice.getPodmiot2KNazwa())) {
            daneIdentyfikacyjne.setNazwa(dbInvoice.getPodmiot2KNazwa());
        }
        pp.setDaneIdentyfikacyjne(daneIdentyfikacyjne);

        // Adres tylko wtedy, gdy jest AdresL1 lub AdresL2.
        if (MapperCommons.hasText(dbInvoice.getPodmiot2KAdresL1())
                || MapperCommons.hasText(dbInvoice.getPodmiot2KAdresL2())) {
            TAdres adres = new TAdres();
            adres.setKodKraju(MapperCommons.parseKodKraju(dbInvoice.getPodmiot2KAdresKodKraju()));
            if (MapperCommons.hasText(dbInvoice.getPodmiot2KAdresL1())) {
                adres.setAdresL1(dbInvoice.getPodmiot2KAdresL1());
            }
            if (MapperCommons.hasText(dbInvoice.getPodmiot2KAdresL2())) {
                adres.setAdresL2(dbInvoice.getPodmiot2KAdresL2());
            }
            if (MapperCommons.hasText(dbInvoice.getPodmiot2KAdresGln())) {
                adres.setGLN(dbInvoice.getPodmiot2KAdresGln());
            }
            pp.setAdres(adres);
        }

        // IDNabywcy sits outside DaneIdentyfikacyjne and is set only when it has text.
        if (MapperCommons.hasText(dbInvoice.getPodmiot2KIdNabywcy())) {
            pp.setIDNabywcy(dbInvoice.getPodmiot2KIdNabywcy());
        }

        return pp;
    }

    /**
     * Clearing first makes sure values missing from p do not keep stale data; for example, an XML
     * object without Adres leaves all four address fields null. The enums are stored by name().
     */
    public void readPodmiot1K(FakturaDb dbInvoice, Faktura.Fa.Podmiot1K p) {
        // Resetuj wszystkie pola.
        clearPodmiot1K(dbInvoice);
        if (p.getDaneIdentyfikacyjne() != null) {
            dbInvoice.setPodmiot1KNip(p.getDaneIdentyfikacyjne().getNIP());
            dbInvoice.setPodmiot1KNazwa(p.getDaneIdentyfikacyjne().getNazwa());
        }
        if (p.getPrefiksPodatnika() != null) {
            dbInvoice.setPodmiot1KPrefiksUe(p.getPrefiksPodatnika().name());
        }
        if (p.getAdres() != null) {
            dbInvoice.setPodmiot1KAdresKodKraju(p.getAdres().getKodKraju() != null
                    ? p.getAdres().getKodKraju().name() : null);
            dbInvoice.setPodmiot1KAdresL1(p.getAdres().getAdresL1());
            dbInvoice.setPodmiot1KAdresL2(p.getAdres().getAdresL2());
            dbInvoice.setPodmiot1KAdresGln(p.getAdres().getGLN());
        }
    }

    /**
     * Clears first, then copies every identifier field whether or not it is set, so the stored set
     * mirrors the XML object. IdNabywcy is copied even when the XML value is null.
     */
    public void readPodmiot2K(FakturaDb dbInvoice, Faktura.Fa.Podmiot2K p) {
        // Resetuj wszystkie pola.
        clearPodmiot2K(dbInvoice);
        if (p.getDaneIdentyfikacyjne() != null) {
            TPodmiot2 dane = p.getDaneIdentyfikacyjne();
            dbInvoice.setPodmiot2KNip(dane.getNIP());
            dbInvoice.setPodmiot2KNazwa(dane.getNazwa());
            dbInvoice.setPodmiot2KPrefiksUe(dane.getKodUE() != null ? dane.getKodUE().name() : null);
            dbInvoice.setPodmiot2KNrVatUe(dane.getNrVatUE());
            dbInvoice.setPodmiot2KNrId(dane.getNrID());
            dbInvoice.setPodmiot2KKodKrajuTin(dane.getKodKraju() != null ? dane.getKodKraju().name() : null);
            // The byte flag becomes a boolean through isFlag1.
            dbInvoice.setPodmiot2KBrakId(MapperCommons.isFlag1(dane.getBrakID()));
        }
        if (p.getAdres() != null) {
            dbInvoice.setPodmiot2KAdresKodKraju(p.getAdres().getKodKraju() != null
                    ? p.getAdres().getKodKraju().name() : null);
            dbInvoice.setPodmiot2KAdresL1(p.getAdres().getAdresL1());
            dbInvoice.setPodmiot2KAdresL2(p.getAdres().getAdresL2());
            dbInvoice.setPodmiot2KAdresGln(p.getAdres().getGLN());
        }
        dbInvoice.setPodmiot2KIdNabywcy(p.getIDNabywcy());
    }

    /** Wyzerowuje wszystkie pola {@code Podmiot1K} (NIP/nazwa/prefiks UE/adres). */
    public void clearPodmiot1K(FakturaDb dbInvoice) {
        dbInvoice.setPodmiot1KNip(null);
        dbInvoice.setPodmiot1KNazwa(null);
        dbInvoice.setPodmiot1KPrefiksUe(null);
        dbInvoice.setPodmiot1KAdresKodKraju(null);
        dbInvoice.setPodmiot1KAdresL1(null);
        dbInvoice.setPodmiot1KAdresL2(null);
        dbInvoice.setPodmiot1KAdresGln(null);
    }

    /** Wyzerowuje wszystkie pola {@code Podmiot2K} (DaneIdentyfikacyjne + adres + IDNabywcy). */
    public void clearPodmiot2K(FakturaDb dbInvoice) {
        dbInvoice.setPodmiot2KNip(null);
        dbInvoice.setPodmiot2KNazwa(null);
        dbInvoice.setPodmiot2KPrefiksUe(null);
        dbInvoice.setPodmiot2KNrVatUe(null);
        dbInvoice.setPodmiot2KNrId(null);
        dbInvoice.setPodmiot2KKodKrajuTin(null);
        // BrakId is a boolean field, so it is reset to false rather than null.
        dbInvoice.setPodmiot2KBrakId(false);
        dbInvoice.setPodmiot2KIdNabywcy(null);
        dbInvoice.setPodmiot2KAdresKodKraju(null);
        dbInvoice.setPodmiot2KAdresL1(null);
        dbInvoice.setPodmiot2KAdresL2(null);
        dbInvoice.setPodmiot2KAdresGln(null);
    }

    /**
     * True if any of the seven fields has text; a country code on its own is enough to make
     * mapPodmiot1K emit a block.
     */
    public boolean hasPodmiot1KData(FakturaDb inv) {
        return MapperCommons.hasText(inv.getPodmiot1KNip())
                || MapperCommons.hasText(inv.getPodmiot1KNazwa())
                || MapperCommons.hasText(inv.getPodmiot1KPrefiksUe())
                || MapperCommons.hasText(inv.getPodmiot1KAdresL1())
                || MapperCommons.hasText(inv.getPodmiot1KAdresL2())
                || MapperCommons.hasText(inv.getPodmiot1KAdresGln())
                || MapperCommons.hasText(inv.getPodmiot1KAdresKodKraju());
    }

    public boolean hasPodmiot2KData(FakturaDb inv) {
        // Obecność danych Podmiot2K ocenia Podmiot2KDane.
        return Podmiot2KDane.niesieDane(inv);
    }
}
