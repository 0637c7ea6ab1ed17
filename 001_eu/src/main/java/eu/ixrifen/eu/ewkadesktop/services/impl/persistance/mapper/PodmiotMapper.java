/*
 * Converts the party data of an FA(3) invoice between the flat fields of FakturaDb and the JAXB
 * blocks Podmiot1, Podmiot2, PodmiotUpowazniony and Podmiot3, in both directions. The write
 * methods build new blocks from FakturaDb and attach them to a Faktura, mostly copying text only
 * when MapperCommons.hasText accepts it, so blank values become absent elements. The read methods
 * copy the blocks back, turning enums into their names and BigIntegers into strings that the
 * writers can parse again. Seller and buyer contacts are a list: the first contact lives in the
 * email/telefon fields and the rest in a separate list, and the private helpers join and split
 * them in that order. readPodmiot1 sets a flag that writePodmiot1 checks before it inserts a
 * default PL prefix.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TAdres;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TKodyKrajowUE;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot1;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot2;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot3;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontakt;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.collections.FXCollections;

/**
 * Mapper bloków podmiotów (Podmiot1/2/3) i PodmiotUpowazniony FA(3) XML ↔ {@link FakturaDb}.
 *
 * <p>Reguła prefiksu PL dla sprzedawcy siedzi w {@link SellerVatUePrefixPolicy}.
 */
public final class PodmiotMapper {

    /** Zapisuje Podmiot1 (sprzedawca) z {@link FakturaDb} do obiektu JAXB. */
    public void writePodmiot1(Faktura xml, FakturaDb db) {
        // A fresh block is built each call and attached to xml only at the end, so xml is not
        // touched if a step before that throws.
        Faktura.Podmiot1 p1 = new Faktura.Podmiot1();

        TPodmiot1 daneP1 = new TPodmiot1();
        // Unlike the name, the seller NIP has no hasText guard and always goes through
        // MapperCommons.cleanNip before it is set.
        daneP1.setNIP(MapperCommons.cleanNip(db.getSprzedawcaNip()));
        if (MapperCommons.hasText(db.getSprzedawcaNazwa())) {
            daneP1.setNazwa(db.getSprzedawcaNazwa());
        }
        p1.setDaneIdentyfikacyjne(daneP1);

        TAdres adresP1 = new TAdres();
        // The seller's main address block is always attached, even when every line is blank,
        // unlike the buyer's address, which is conditional.
        adresP1.setKodKraju(MapperCommons.parseKodKraju(db.getSprzedawcaAdresKodKraju()));
        if (MapperCommons.hasText(db.getSprzedawcaAdresL1())) {
            adresP1.setAdresL1(db.getSprzedawcaAdresL1());
        }
        if (MapperCommons.hasText(db.getSprzedawcaAdresL2())) {
            adresP1.setAdresL2(db.getSprzedawcaAdresL2());
        }
        if (MapperCommons.hasText(db.getSprzedawcaAdresGln())) {
            adresP1.setGLN(db.getSprzedawcaAdresGln());
        }
        p1.setAdres(adresP1);

        // The correspondence address exists only when its first line has text; a stored L2, GLN or
        // country code alone produces no block.
        if (MapperCommons.hasText(db.getSprzedawcaKorespL1())) {
            Faktura.Podmiot1.AdresKoresp ak1 = new Faktura.Podmiot1.AdresKoresp();
            ak1.setKodKraju(MapperCommons.parseKodKraju(db.getSprzedawcaKorespKodKraju()));
            ak1.setAdresL1(db.getSprzedawcaKorespL1());
            if (MapperCommons.hasText(db.getSprzedawcaKorespL2())) {
                ak1.setAdresL2(db.getSprzedawcaKorespL2());
            }
            if (MapperCommons.hasText(db.getSprzedawcaKorespGln())) {
                ak1.setGLN(db.getSprzedawcaKorespGln());
            }
            p1.setAdresKoresp(ak1);
        }

        // DaneKontaktowe Podmiot1 (lista)
        dodajBlokiKontaktu(p1.getDaneKontaktowes(), Faktura.Podmiot1.DaneKontaktowe::new,
                Faktura.Podmiot1.DaneKontaktowe::setEmail, Faktura.Podmiot1.DaneKontaktowe::setTelefon,
                kontakty(db.getSprzedawcaEmail(), db.getSprzedawcaTelefon(),
                        db.getDalszeKontaktySprzedawcy()));

        // PrefiksPodatnika sprzedawcy
        if (MapperCommons.hasText(db.getSprzedawcaPrefiksUe())) {
            // A stored prefix wins; if parseEnum cannot match it, no prefix is written at all,
            // because the PL fallback is in the else branch and is not reached.
            MapperCommons.parseEnum(TKodyKrajowUE.class, db.getSprzedawcaPrefiksUe())
                    .ifPresent(p1::setPrefiksPodatnika);
        } else if (!db.isSprzedawcaPrefiksZeZrodla()
                && SellerVatUePrefixPolicy.requiresPlPrefix(db)) {
            // Brak prefiksu ze źródła, a polityka wymaga PL — wstawiamy domyślny prefiks PL.
            p1.setPrefiksPodatnika(TKodyKrajowUE.PL);
        }

        // NrEORI sprzedawcy
        if (MapperCommons.hasText(db.getSprzedawcaNrEori())) {
            // The EORI number is copied as text with no format check.
            p1.setNrEORI(db.getSprzedawcaNrEori());
        }

        // The finished block is stored on the invoice at the very end.
        xml.setPodmiot1(p1);
    }

    /** Zapisuje Podmiot2 (nabywca). */
    public void writePodmiot2(Faktura xml, FakturaDb db) {
        // Built fresh on each call like Podmiot1 and attached only at the end.
        Faktura.Podmiot2 p2 = new Faktura.Podmiot2();

        TPodmiot2 daneP2 = new TPodmiot2();
        // With the no-identifier flag set, only BrakID and the name are written; NIP, NrID and the
        // EU VAT pair are ignored even if stored.
        if (db.isNabywcaBrakId()) {
            // The value 1 is the flag value that readPodmiot2 looks for when it restores
            // nabywcaBrakId.
            daneP2.setBrakID((byte) 1);
            if (MapperCommons.hasText(db.getNabywcaNazwa())) {
                daneP2.setNazwa(db.getNabywcaNazwa());
            }
        } else {
            // NIP takes precedence; NrID with its country code is used only when no NIP has text,
            // matching the order readPodmiot2 restores.
            if (MapperCommons.hasText(db.getNabywcaNip())) {
                daneP2.setNIP(MapperCommons.cleanNip(db.getNabywcaNip()));
            } else if (MapperCommons.hasText(db.getNabywcaNrId())) {
                daneP2.setNrID(db.getNabywcaNrId());
                daneP2.setKodKraju(MapperCommons.parseKodKraju(db.getNabywcaKodKrajuTin()));
            }
            if (MapperCommons.hasText(db.getNabywcaNazwa())) {
                daneP2.setNazwa(db.getNabywcaNazwa());
            }
            // Both parts must have text, and both are set inside the lambda, so KodUE and NrVatUE
            // appear together or not at all; an unknown prefix drops the pair.
            if (MapperCommons.hasText(db.getNabywcaPrefiksUe())
                    && MapperCommons.hasText(db.getNabywcaNrVatUe())) {
                MapperCommons.parseEnum(TKodyKrajowUE.class, db.getNabywcaPrefiksUe()).ifPresent(kod -> {
                    daneP2.setKodUE(kod);
                    daneP2.setNrVatUE(db.getNabywcaNrVatUe());
                });
            }
        }
        p2.setDaneIdentyfikacyjne(daneP2);

        // Unlike the seller, the buyer address is written only when at least one address line has
        // text; a country code or GLN alone is not enough.
        if (MapperCommons.hasText(db.getNabywcaAdresL1()) || MapperCommons.hasText(db.getNabywcaAdresL2())) {
            TAdres adresP2 = new TAdres();
            adresP2.setKodKraju(MapperCommons.parseKodKraju(db.getNabywcaAdresKodKraju()));
            if (MapperCommons.hasText(db.getNabywcaAdresL1())) {
                adresP2.setAdresL1(db.getNabywcaAdresL1());
            }
            if (MapperCommons.hasText(db.getNabywcaAdresL2())) {
                adresP2.setAdresL2(db.getNabywcaAdresL2());
            }
            if (MapperCommons.hasText(db.getNabywcaAdresGln())) {
                adresP2.setGLN(db.getNabywcaAdresGln());
            }
            p2.setAdres(adresP2);
        }

        // Correspondence address follows the same rule as the seller's: it is created only when
        // its first line has text.
        if (MapperCommons.hasText(db.getNabywcaKorespL1())) {
            TAdres ak2 = new TAdres();
            ak2.setKodKraju(MapperCommons.parseKodKraju(db.getNabywcaKorespKodKraju()));
            ak2.setAdresL1(db.getNabywcaKorespL1());
            if (MapperCommons.hasText(db.getNabywcaKorespL2())) {
                ak2.setAdresL2(db.getNabywcaKorespL2());
            }
            if (MapperCommons.hasText(db.getNabywcaKorespGln())) {
                ak2.setGLN(db.getNabywcaKorespGln());
            }
            p2.setAdresKoresp(ak2);
        }

        // DaneKontaktowe Podmiot2 (lista)
        dodajBlokiKontaktu(p2.getDaneKontaktowes(), Faktura.Podmiot2.DaneKontaktowe::new,
                Faktura.Podmiot2.DaneKontaktowe::setEmail, Faktura.Podmiot2.DaneKontaktowe::setTelefon,
                kontakty(db.getNabywcaEmail(), db.getNabywcaTelefon(),
                        db.getDalszeKontaktyNabywcy()));

        // The following identifiers are plain text fields, each written only when non-blank.
        if (MapperCommons.hasText(db.getNabywcaNrEori())) {
            p2.setNrEORI(db.getNabywcaNrEori());
        }
        if (MapperCommons.hasText(db.getNabywcaNrKlienta())) {
            p2.setNrKlienta(db.getNabywcaNrKlienta());
        }
        if (MapperCommons.hasText(db.getNabywcaIdNabywcy())) {
            p2.setIDNabywcy(db.getNabywcaIdNabywcy());
        }
        // JST/GV
        if (MapperCommons.hasText(db.getNabywcaJst())) {
            // new BigInteger accepts only an optional sign and decimal digits, so input such as "
            // 12" with a space or "12a" is dropped and JST is left unset.
            try {
                p2.setJST(new java.math.BigInteger(db.getNabywcaJst()));
            } catch (NumberFormatException ignored) {
                // pomijane — wartość nie jest liczbą całkowitą
            }
        }
        // GV is handled exactly like JST: parsed as a decimal integer and left unset when parsing
        // fails.
        if (MapperCommons.hasText(db.getNabywcaGv())) {
            try {
                p2.setGV(new java.math.BigInteger(db.getNabywcaGv()));
            } catch (NumberFormatException ignored) {
                // pomijane — wartość nie jest liczbą całkowitą
            }
        }

        xml.setPodmiot2(p2);
    }

    /** Zapisuje PodmiotUpowazniony. Pomija blok, gdy puste. */
    public void writePodmiotUpowazniony(Faktura xml, FakturaDb db) {
        // The whole block is written only if the name or the NIP has text; an address, EORI or
        // role stored alone produces nothing.
        if (!MapperCommons.hasText(db.getUpowaznionyNazwa())
                && !MapperCommons.hasText(db.getUpowaznionyNip())) {
            return;
        }
        Faktura.PodmiotUpowazniony pu = new Faktura.PodmiotUpowazniony();
        // The authorised party reuses the seller's identification type TPodmiot1.
        TPodmiot1 danePU = new TPodmiot1();
        if (MapperCommons.hasText(db.getUpowaznionyNazwa())) {
            danePU.setNazwa(db.getUpowaznionyNazwa());
        }
        if (MapperCommons.hasText(db.getUpowaznionyNip())) {
            danePU.setNIP(MapperCommons.cleanNip(db.getUpowaznionyNip()));
        }
        pu.setDaneIdentyfikacyjne(danePU);
        // The address needs a first line; for this block no GLN is written.
        if (MapperCommons.hasText(db.getUpowaznionyAdresL1())) {
            TAdres adresPU = new TAdres();
            adresPU.setKodKraju(MapperCommons.parseKodKraju(db.getUpowaznionyAdresKodKraju()));
            adresPU.setAdresL1(db.getUpowaznionyAdresL1());
            if (MapperCommons.hasText(db.getUpowaznionyAdresL2())) {
                adresPU.setAdresL2(db.getUpowaznionyAdresL2());
            }
            pu.setAdres(adresPU);
        }
        if (MapperCommons.hasText(db.getUpowaznionyNrEori())) {
            pu.setNrEORI(db.getUpowaznionyNrEori());
        }
        // Zero means no role: readPodmiotUpowazniony stores 0 when RolaPU is absent, so a missing
        // role round-trips as missing. A stored role of 3 becomes BigInteger 3.
        if (db.getUpowaznionyRola() != 0) {
            pu.setRolaPU(BigInteger.valueOf(db.getUpowaznionyRola()));
        }
        xml.setPodmiotUpowazniony(pu);
    }

    /**
     * Zapisuje Podmiot3s z Adresem/IDNabywcy/EORI/rolą/udziałem/NrKlienta.
     * Pola wstawiane tylko gdy są niepuste.
     */
    public void writePodmiot3s(Faktura xml, FakturaDb db) {
        // A null or empty list of third parties adds nothing to the invoice.
        if (db.getPodmiotyTrzecie() == null || db.getPodmiotyTrzecie().isEmpty()) {
            return;
        }
        // Each stored party is appended to the list from getPodmiot3s in list order, after any
        // entries already there.
        for (Podmiot p3Src : db.getPodmiotyTrzecie()) {
            Faktura.Podmiot3 p3 = new Faktura.Podmiot3();
            TPodmiot3 daneP3 = new TPodmiot3();
            // NIP albo BrakID=1 (gdy brak NIP); NrID ustawiany niezależnie
            if (MapperCommons.hasText(p3Src.getNip())) {
                daneP3.setNIP(MapperCommons.cleanNip(p3Src.getNip()));
            } else if (p3Src.isBrakID()) {
                daneP3.setBrakID((byte) 1);
            }
            if (MapperCommons.hasText(p3Src.getNrID())) {
                daneP3.setNrID(p3Src.getNrID());
            }
            // The TIN country code is written only when stored, separate from the NrID check.
            if (MapperCommons.hasText(p3Src.getKodKrajuNadaniaTIN())) {
                daneP3.setKodKraju(MapperCommons.parseKodKraju(p3Src.getKodKrajuNadaniaTIN()));
            }
            if (MapperCommons.hasText(p3Src.getPrefiksUE())) {
                // Unlike Podmiot2, KodUE and NrVatUE are set independently, so a VAT number can be
                // written without a prefix when the prefix is blank or unknown.
                MapperCommons.parseEnum(TKodyKrajowUE.class, p3Src.getPrefiksUE()).ifPresent(daneP3::setKodUE);
            }
            if (MapperCommons.hasText(p3Src.getNrVatUE())) {
                daneP3.setNrVatUE(p3Src.getNrVatUE());
            }
            if (MapperCommons.hasText(p3Src.getIdWew())) {
                daneP3.setIDWew(p3Src.getIdWew());
            }
            if (MapperCommons.hasText(p3Src.getNazwa())) {
                daneP3.setNazwa(p3Src.getNazwa());
            }
            // The identification block is attached even when none of its fields were set.
            p3.setDaneIdentyfikacyjne(daneP3);

            if (MapperCommons.hasText(p3Src.getIdNabywcy())) {
                p3.setIDNabywcy(p3Src.getIdNabywcy());
            }
            if (MapperCommons.hasText(p3Src.getNrEori())) {
                p3.setNrEORI(p3Src.getNrEori());
            }

            // Adres + AdresKoresp
            if (MapperCommons.hasText(p3Src.getAdresL1())) {
                TAdres adresP3 = new TAdres();
                adresP3.setKodKraju(MapperCommons.parseKodKraju(p3Src.getAdresKodKraju()));
                adresP3.setAdresL1(p3Src.getAdresL1());
                if (MapperCommons.hasText(p3Src.getAdresL2())) {
                    adresP3.setAdresL2(p3Src.getAdresL2());
                }
                if (MapperCommons.hasText(p3Src.getAdresGln())) {
                    adresP3.setGLN(p3Src.getAdresGln());
                }
                p3.setAdres(adresP3);
            }
            if (MapperCommons.hasText(p3Src.getAdresKorespL1())) {
                TAdres adresKorespP3 = new TAdres();
                adresKorespP3.setKodKraju(MapperCommons.parseKodKraju(p3Src.getAdresKorespKodKraju()));
                adresKorespP3.setAdresL1(p3Src.getAdresKorespL1());
                if (MapperCommons.hasText(p3Src.getAdresKorespL2())) {
                    adresKorespP3.setAdresL2(p3Src.getAdresKorespL2());
                }
                if (MapperCommons.hasText(p3Src.getAdresKorespGln())) {
                    adresKorespP3.setGLN(p3Src.getAdresKorespGln());
                }
                p3.setAdresKoresp(adresKorespP3);
            }

            // DaneKontaktowe (jeden blok)
            if (MapperCommons.hasText(p3Src.getEmail()) || MapperCommons.hasText(p3Src.getTelefon())) {
                Faktura.Podmiot3.DaneKontaktowe kontaktP3 = new Faktura.Podmiot3.DaneKontaktowe();
                if (MapperCommons.hasText(p3Src.getEmail())) {
                    kontaktP3.setEmail(p3Src.getEmail());
                }
                if (MapperCommons.hasText(p3Src.getTelefon())) {
                    kontaktP3.setTelefon(p3Src.getTelefon());
                }
                p3.getDaneKontaktowes().add(kontaktP3);
            }

            // Rola / OpisRoli (mutually exclusive)
            if (MapperCommons.hasText(p3Src.getOpisRoliInnej())) {
                p3.setRolaInna((byte) 1);
                p3.setOpisRoli(p3Src.getOpisRoliInnej());
            } else if (MapperCommons.hasText(p3Src.getRola())) {
                try {
                    // The numeric role must be a plain decimal integer; anything else leaves Rola
                    // unset.
                    p3.setRola(new BigInteger(p3Src.getRola()));
                } catch (NumberFormatException ignored) {
                    // pomijane — rola nie jest liczbą całkowitą
                }
            }

            // Udział — przenoszony tylko, gdy ustawiony
            if (p3Src.getUdzial() != null) {
                // The share is passed through unchanged; only null skips it.
                p3.setUdzial(p3Src.getUdzial());
            }

            if (MapperCommons.hasText(p3Src.getNrKlienta())) {
                p3.setNrKlienta(p3Src.getNrKlienta());
            }

            // The finished block is appended; nothing is removed from the list first.
            xml.getPodmiot3s().add(p3);
        }
    }

    // ---- Odczyty -> Db ------------------------------------------------------

    /** Wczytuje Podmiot1 do {@link FakturaDb}. */
    public void readPodmiot1(FakturaDb db, Faktura.Podmiot1 p1) {
        // Every read step is guarded by a null check; when a sub-block is absent the matching db
        // fields keep their previous values.
        if (p1.getDaneIdentyfikacyjne() != null) {
            db.setSprzedawcaNip(p1.getDaneIdentyfikacyjne().getNIP());
            db.setSprzedawcaNazwa(p1.getDaneIdentyfikacyjne().getNazwa());
        }
        if (p1.getAdres() != null) {
            TAdres adr = p1.getAdres();
            // The enum name is stored, which is the string form parseKodKraju reads back on write.
            db.setSprzedawcaAdresKodKraju(adr.getKodKraju() != null ? adr.getKodKraju().name() : null);
            db.setSprzedawcaAdresL1(adr.getAdresL1());
            db.setSprzedawcaAdresL2(adr.getAdresL2());
            db.setSprzedawcaAdresGln(adr.getGLN());
        }
        if (p1.getAdresKoresp() != null) {
            Faktura.Podmiot1.AdresKoresp adrK = p1.getAdresKoresp();
            db.setSprzedawcaKorespKodKraju(adrK.getKodKraju() != null ? adrK.getKodKraju().name() : null);
            db.setSprzedawcaKorespL1(adrK.getAdresL1());
            db.setSprzedawcaKorespL2(adrK.getAdresL2());
            db.setSprzedawcaKorespGln(adrK.getGLN());
        }
        // DaneKontaktowe Podmiot1: pierwszy kontakt do pól email/telefon, reszta do listy dalszych.
        List<FakturaKontakt> kontaktyP1 = blokiZTrescia(p1.getDaneKontaktowes(),
                Faktura.Podmiot1.DaneKontaktowe::getEmail,
                Faktura.Podmiot1.DaneKontaktowe::getTelefon);
        // With no non-blank contact, pierwszy returns a fresh FakturaKontakt, so the getters below
        // still have an object. For blocks [A, blank, C], A fills email/telefon and C goes to the
        // extra list.
        FakturaKontakt pierwszyP1 = pierwszy(kontaktyP1);
        db.setSprzedawcaEmail(pierwszyP1.getEmail());
        db.setSprzedawcaTelefon(pierwszyP1.getTelefon());
        // The extra-contact list is replaced wholesale, and blank blocks were already filtered out
        // by blokiZTrescia.
        db.getDalszeKontaktySprzedawcy().setAll(dalsze(kontaktyP1));
        // An absent prefix is stored as null, not as PL.
        db.setSprzedawcaPrefiksUe(p1.getPrefiksPodatnika() != null ? p1.getPrefiksPodatnika().name() : null);
        // Marks the prefix as coming from the source even when it is null, so writePodmiot1 will
        // not add a default PL prefix to an invoice that had none.
        db.setSprzedawcaPrefiksZeZrodla(true);
        db.setSprzedawcaNrEori(p1.getNrEORI());
    }

    /** Wczytuje Podmiot2 do {@link FakturaDb}. */
    public void readPodmiot2(FakturaDb db, Faktura.Podmiot2 p2) {
        if (p2.getDaneIdentyfikacyjne() != null) {
            TPodmiot2 id = p2.getDaneIdentyfikacyjne();
            // Mirrors the writer: NrID and its TIN country are read only when there is no NIP.
            if (id.getNIP() != null) {
                db.setNabywcaNip(id.getNIP());
            } else if (id.getNrID() != null) {
                db.setNabywcaNrId(id.getNrID());
                db.setNabywcaKodKrajuTin(id.getKodKraju() != null ? id.getKodKraju().name() : null);
            }
            // Only the value 1 sets the flag; any other value, or none, leaves nabywcaBrakId as it
            // was.
            if (id.getBrakID() != null && id.getBrakID() == 1) {
                db.setNabywcaBrakId(true);
            }
            db.setNabywcaNazwa(id.getNazwa());
            // The VAT pair is keyed on NrVatUE; the prefix may come back null if KodUE is absent.
            if (id.getNrVatUE() != null) {
                db.setNabywcaNrVatUe(id.getNrVatUE());
                db.setNabywcaPrefiksUe(id.getKodUE() != null ? id.getKodUE().name() : null);
            }
        }
        if (p2.getAdres() != null) {
            TAdres adr = p2.getAdres();
            db.setNabywcaAdresKodKraju(adr.getKodKraju() != null ? adr.getKodKraju().name() : null);
            db.setNabywcaAdresL1(adr.getAdresL1());
            db.setNabywcaAdresL2(adr.getAdresL2());
            db.setNabywcaAdresGln(adr.getGLN());
        }
        if (p2.getAdresKoresp() != null) {
            TAdres adrK = p2.getAdresKoresp();
            db.setNabywcaKorespKodKraju(adrK.getKodKraju() != null ? adrK.getKodKraju().name() : null);
            db.setNabywcaKorespL1(adrK.getAdresL1());
            db.setNabywcaKorespL2(adrK.getAdresL2());
            db.setNabywcaKorespGln(adrK.getGLN());
        }
        // DaneKontaktowe Podmiot2
        List<FakturaKontakt> kontaktyP2 = blokiZTrescia(p2.getDaneKontaktowes(),
                Faktura.Podmiot2.DaneKontaktowe::getEmail,
                Faktura.Podmiot2.DaneKontaktowe::getTelefon);
        // Same split as for the seller: first non-blank contact into the main fields, the rest
        // into the extra list.
        FakturaKontakt pierwszyP2 = pierwszy(kontaktyP2);
        db.setNabywcaEmail(pierwszyP2.getEmail());
        db.setNabywcaTelefon(pierwszyP2.getTelefon());
        db.getDalszeKontaktyNabywcy().setAll(dalsze(kontaktyP2));
        // These three are copied even when null, so absent elements clear the stored values.
        db.setNabywcaNrEori(p2.getNrEORI());
        db.setNabywcaNrKlienta(p2.getNrKlienta());
        db.setNabywcaIdNabywcy(p2.getIDNabywcy());
        // JST/GV
        db.setNabywcaJst(p2.getJST() != null ? p2.getJST().toString() : null);
        db.setNabywcaGv(p2.getGV() != null ? p2.getGV().toString() : null);
    }

    /** Wczytuje PodmiotUpowazniony do {@link FakturaDb}. */
    public void readPodmiotUpowazniony(FakturaDb db, Faktura.PodmiotUpowazniony pu) {
        // Name and NIP are read only when the identification block exists; the writer cleans the
        // NIP, the reader does not.
        if (pu.getDaneIdentyfikacyjne() != null) {
            db.setUpowaznionyNip(pu.getDaneIdentyfikacyjne().getNIP());
            db.setUpowaznionyNazwa(pu.getDaneIdentyfikacyjne().getNazwa());
        }
        if (pu.getAdres() != null) {
            // The country code is stored by enum name, like the other addresses.
            db.setUpowaznionyAdresKodKraju(pu.getAdres().getKodKraju() != null ? pu.getAdres().getKodKraju().name() : null);
            db.setUpowaznionyAdresL1(pu.getAdres().getAdresL1());
            db.setUpowaznionyAdresL2(pu.getAdres().getAdresL2());
        }
        db.setUpowaznionyNrEori(pu.getNrEORI());
        // An absent RolaPU becomes 0, the value writePodmiotUpowazniony treats as no role.
        db.setUpowaznionyRola(pu.getRolaPU() != null ? pu.getRolaPU().intValue() : 0);
    }

    /** Wczytuje Podmiot3s do {@link FakturaDb}. */
    public void readPodmiot3s(FakturaDb db, List<Faktura.Podmiot3> podmiot3s) {
        // A new list is built and then set on db, so any third parties stored before are replaced,
        // not merged.
        List<Podmiot> podmiotyTrzecie = new ArrayList<>();
        for (Faktura.Podmiot3 p3 : podmiot3s) {
            Podmiot podmiot = new Podmiot();
            if (p3.getDaneIdentyfikacyjne() != null) {
                TPodmiot3 id = p3.getDaneIdentyfikacyjne();
                // All identification fields are copied as-is, nulls included, so a party keeps
                // both NIP and NrID if the source had both.
                podmiot.setNip(id.getNIP());
                podmiot.setNazwa(id.getNazwa());
                podmiot.setNrID(id.getNrID());
                podmiot.setKodKrajuNadaniaTIN(id.getKodKraju() != null ? id.getKodKraju().name() : null);
                podmiot.setPrefiksUE(id.getKodUE() != null ? id.getKodUE().name() : null);
                podmiot.setNrVatUE(id.getNrVatUE());
                podmiot.setIdWew(id.getIDWew());
                // MapperCommons.isFlag1 turns the byte flag into a boolean for the no-identifier
                // field.
                podmiot.setBrakID(MapperCommons.isFlag1(id.getBrakID()));
            }
            podmiot.setIdNabywcy(p3.getIDNabywcy());
            podmiot.setNrEori(p3.getNrEORI());
            if (p3.getAdres() != null) {
                podmiot.setAdresKodKraju(p3.getAdres().getKodKraju() != null ? p3.getAdres().getKodKraju().name() : null);
                podmiot.setAdresL1(p3.getAdres().getAdresL1());
                podmiot.setAdresL2(p3.getAdres().getAdresL2());
                podmiot.setAdresGln(p3.getAdres().getGLN());
            }
            if (p3.getAdresKoresp() != null) {
                podmiot.setAdresKorespKodKraju(
                        p3.getAdresKoresp().getKodKraju() != null ? p3.getAdresKoresp().getKodKraju().name() : null);
                podmiot.setAdresKorespL1(p3.getAdresKoresp().getAdresL1());
                podmiot.setAdresKorespL2(p3.getAdresKoresp().getAdresL2());
                podmiot.setAdresKorespGln(p3.getAdresKoresp().getGLN());
            }
            // Only the first contact block is read, matching the single block the writer produces;
            // any further blocks are dropped.
            if (!p3.getDaneKontaktowes().isEmpty()) {
                Faktura.Podmiot3.DaneKontaktowe k = p3.getDaneKontaktowes().get(0);
                podmiot.setEmail(k.getEmail());
                podmiot.setTelefon(k.getTelefon());
            }
            // Rola wczytywana jako surowy string dla UI.
            podmiot.setRola(p3.getRola() != null ? p3.getRola().toString() : null);
            // RolaInna=1 oznacza opisową rolę w OpisRoli.
            if (MapperCommons.isFlag1(p3.getRolaInna())) {
                // OpisRoli is read only under RolaInna=1, so a description without that flag is
                // not kept.
                podmiot.setOpisRoliInnej(p3.getOpisRoli());
            }
            // The share is copied unchanged, null included.
            podmiot.setUdzial(p3.getUdzial());
            podmiot.setNrKlienta(p3.getNrKlienta());
            podmiotyTrzecie.add(podmiot);
        }
        // The list is wrapped in an observable list before it is stored on db.
        db.setPodmiotyTrzecie(FXCollections.observableArrayList(podmiotyTrzecie));
    }

    // ---- Pomocniki DaneKontaktowe ------------------------------------------

    /** Buduje listę niepustych {@link FakturaKontakt} z bloków Podmiot1 / Podmiot2. */
    @SuppressWarnings("DuplicatedCode")
    private static <K> List<FakturaKontakt> blokiZTrescia(List<K> bloki,
                                                          Function<K, String> email,
                                                          Function<K, String> telefon) {
        // Generic because the Podmiot1 and Podmiot2 contact classes are separate types; the
        // getters are passed in. Each block becomes a FakturaKontakt and is kept only if maTresc
        // accepts it, so the order of non-blank blocks is preserved.
        List<FakturaKontakt> wynik = new ArrayList<>();
        for (K blok : bloki) {
            FakturaKontakt kontakt = new FakturaKontakt(email.apply(blok), telefon.apply(blok));
            if (maTresc(kontakt)) wynik.add(kontakt);
        }
        return wynik;
    }

    /** Pierwszy kontakt listy (zapisywany w polach email/telefon podmiotu) lub pusty. */
    private static FakturaKontakt pierwszy(List<FakturaKontakt> kontakty) {
        // List.getFirst is used only on a non-empty list; an empty list yields a new
        // FakturaKontakt instead of null.
        return kontakty.isEmpty() ? new FakturaKontakt() : kontakty.getFirst();
    }

    /** Pozostałe kontakty (indeksy 1+) — trafiają do listy dalszych kontaktów w {@link FakturaDb}. */
    private static List<FakturaKontakt> dalsze(List<FakturaKontakt> kontakty) {
        // subList gives a view of index 1 onward: for three contacts, indices 1 and 2; for zero or
        // one contact, an empty list.
        return kontakty.size() > 1 ? kontakty.subList(1, kontakty.size()) : List.of();
    }

    /** Skleja główne pola kontaktowe z dalszymi wpisami FA(3) {@code DaneKontaktowe}. */
    private static List<FakturaKontakt> kontakty(String email, String telefon,
                                                 List<FakturaKontakt> dalsze) {
        // The main email/telefon pair comes first, so it returns to the main fields on read. With
        // a blank main pair and extras [A, B], the result is [A, B], and a later read moves A into
        // the main fields.
        List<FakturaKontakt> wynik = new ArrayList<>();
        FakturaKontakt pierwszy = new FakturaKontakt(email, telefon);
        if (maTresc(pierwszy)) wynik.add(pierwszy);
        // A null extra list is allowed and adds nothing; blank extras are filtered out with
        // maTresc.
        if (dalsze != null) {
            dalsze.stream().filter(PodmiotMapper::maTresc).forEach(wynik::add);
        }
        return wynik;
    }

    /** Dopisuje do listy docelowej (Podmiot1 / Podmiot2) jeden blok na każdy kontakt (nie puste pola). */
    private static <K> void dodajBlokiKontaktu(List<K> cel,
                                               Supplier<K> nowyBlok,
                                               BiConsumer<K, String> ustawEmail,
                                               BiConsumer<K, String> ustawTelefon,
                                               List<FakturaKontakt> kontakty) {
        // One block is appended per contact, in list order; inside a block, only fields that have
        // text are set, so a phone-only contact gets no email element.
        for (FakturaKontakt kontakt : kontakty) {
            K blok = nowyBlok.get();
            if (MapperCommons.hasText(kontakt.getEmail())) ustawEmail.accept(blok, kontakt.getEmail());
            if (MapperCommons.hasText(kontakt.getTelefon())) ustawTelefon.accept(blok, kontakt.getTelefon());
            cel.add(blok);
        }
    }

    /** Czy kontakt niesie jakąkolwiek informację (choć jedno niepuste pole). Null-safe. */
    private static boolean maTresc(FakturaKontakt kontakt) {
        // True when the contact is non-null and at least one of email or phone has text; a contact
        // with two blank fields is dropped.
        return kontakt != null
                && (MapperCommons.hasText(kontakt.getEmail()) || MapperCommons.hasText(kontakt.getTelefon()));
    }
}
