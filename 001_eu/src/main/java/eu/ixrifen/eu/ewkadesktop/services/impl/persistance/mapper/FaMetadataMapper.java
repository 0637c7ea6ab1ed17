package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.OkresSprzedazy;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TKluczWartosc;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TKodWaluty;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TRodzajFaktury;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDodatkowyOpis;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;

/**
 * Mapuje elementy FA(3) na poziomie dokumentu:
 *
 * <ul>
 *   <li>scalary dokumentu (waluta, daty, numer, okres sprzedaży, P_15,
 *       kurs waluty, rodzaj faktury, flagi globalne, WZ, dodatkowy opis),
 *   <li>kubełki podsumowania VAT ({@code Fa/P_13_*}, {@code Fa/P_14_*}).
 * </ul>
 */
public final class FaMetadataMapper {

  // ─────────────────────────────────────────────────────────────────────
  // WRITE  (POJO → Fa)
  // ─────────────────────────────────────────────────────────────────────

  /**
   * Wypełnia skalary dokumentu i okres sprzedaży. Pole {@code P_6} jest
   * emitowane tylko wtedy, gdy okres sprzedaży nie jest kompletny — w
   * przeciwnym razie emitowany jest {@code OkresFa/P_6_Od} +
   * {@code OkresFa/P_6_Do}.
   */
  public void writeFaBasics(Faktura.Fa fa, FakturaDb db, LocalDate dataSprzedazy) {
    // TKodWaluty.valueOf throws IllegalArgumentException for a code that is not a constant name,
    // so an unknown currency aborts the whole write; it is not caught here, unlike the invoice
    // type.
    if (MapperCommons.hasText(db.getKodWaluty())) {
      fa.setKodWaluty(TKodWaluty.valueOf(db.getKodWaluty()));
    }
    fa.setP1(MapperCommons.toXmlDate(db.getDataWystawienia()));
    if (MapperCommons.hasText(db.getMiejsceWystawienia())) {
      fa.setP1M(db.getMiejsceWystawienia());
    }
    fa.setP2(db.getNumerFaktury());

    // A complete sale period replaces P_6: when it is complete, OkresFa is emitted and P_6 is
    // never set, even if emitDataSprzedazy is on.
    boolean okresFa = OkresSprzedazy.kompletny(db);
    // The dataSprzedazy argument is used only here, so a caller may pass null when the period is
    // complete or emission is off.
    if (db.isEmitDataSprzedazy() && !okresFa) {
      fa.setP6(MapperCommons.toXmlDate(dataSprzedazy));
    }
        if (MapperCommons.isNotNull(db.getKwotaOgol())) {
      fa.setP15(db.getKwotaOgol());
    }
    if (MapperCommons.isNotNull(db.getKursWalutyZ())) {
      fa.setKursWalutyZ(db.getKursWalutyZ());
    }
    if (okresFa) {
      Faktura.Fa.OkresFa okres = new Faktura.Fa.OkresFa();
      okres.setP6Od(MapperCommons.toXmlDate(db.getOkresSprzedazyOd()));
      okres.setP6Do(MapperCommons.toXmlDate(db.getOkresSprzedazyDo()));
      fa.setOkresFa(okres);
    }
  }

  /**
   * Zwraca kwotę VAT lub zero, gdy jej brak.
   */
  private static BigDecimal vatOrZero(BigDecimal vat) {
    return vat != null ? vat : BigDecimal.ZERO;
  }

  /**
   * Buduje listę (CSV) kubełków obecnych na FA, uzupełnioną o marker
   * {@code ZnaRozliczenie} i obecne pola bloku Rozliczenie.
   */
  private static String obecneKubelki(Faktura.Fa fa) {
    List<String> obecne = new ArrayList<>();
    if (fa.getP15() != null) {
      obecne.add("P_15");
    }
    if (fa.getP131() != null) {
      obecne.add("P_13_1");
    }
    if (fa.getP132() != null) {
      obecne.add("P_13_2");
    }
    if (fa.getP133() != null) {
      obecne.add("P_13_3");
    }
    if (fa.getP134() != null) {
      obecne.add("P_13_4");
    }
    if (fa.getP135() != null) {
      obecne.add("P_13_5");
    }
    if (fa.getP1361() != null) {
      obecne.add("P_13_6_1");
    }
    if (fa.getP1362() != null) {
      obecne.add("P_13_6_2");
    }
    if (fa.getP1363() != null) {
      obecne.add("P_13_6_3");
    }
    if (fa.getP137() != null) {
      obecne.add("P_13_7");
    }
    if (fa.getP138() != null) {
      obecne.add("P_13_8");
    }
    if (fa.getP139() != null) {
      obecne.add("P_13_9");
    }
    if (fa.getP1310() != null) {
      obecne.add("P_13_10");
    }
    if (fa.getP1311() != null) {
      obecne.add("P_13_11");
    }
    if (fa.getP141W() != null) {
      obecne.add("P_14_1W");
    }
    if (fa.getP142W() != null) {
      obecne.add("P_14_2W");
    }
    if (fa.getP143W() != null) {
      obecne.add("P_14_3W");
    }
    if (fa.getP144W() != null) {
      obecne.add("P_14_4W");
    }
    if (fa.getP145() != null) {
      obecne.add("P_14_5");
    }
    // Marker dodawany zawsze, niezależnie od obecności bloku Rozliczenie.
    obecne.add("ZnaRozliczenie");
    // Pola bloku Rozliczenie obecne na FA.
    if (fa.getRozliczenie() != null) {
      if (fa.getRozliczenie().getDoZaplaty() != null) {
        obecne.add("DoZaplaty");
      }
      if (fa.getRozliczenie().getDoRozliczenia() != null) {
        obecne.add("DoRozliczenia");
      }
      if (fa.getRozliczenie().getSumaObciazen() != null) {
        obecne.add("SumaObciazen");
      }
      if (fa.getRozliczenie().getSumaOdliczen() != null) {
        obecne.add("SumaOdliczen");
      }
    }
    // The marker ZnaRozliczenie is always added, so the list is never empty and this always
    // returns a string; even an invoice with no buckets stores a non-empty list, which makes later
    // writes follow the list instead of the non-zero rule.
    return obecne.isEmpty() ? null : String.join(",", obecne);
  }

  /** Decyzja o emisji kubełka: gdy lista kubełków źródłowych nie jest pusta,
   *  emituj, jeśli pole jest na liście; w przeciwnym razie emituj, gdy
   *  kwota jest niezerowa ({@code isNonZero(kwota)}).
   */
  private static boolean emituj(BigDecimal kwota, Set<String> zeZrodla, String pole) {
    // A non-empty source list means the invoice was read from XML, so its bucket set is reproduced
    // exactly, zero amounts included; otherwise only non-zero amounts are emitted.
    if (!zeZrodla.isEmpty()) {
      return zeZrodla.contains(pole);
    }
    return MapperCommons.isNonZero(kwota);
  }

  // P_13_8 jest emitowane, gdy jest na liście kubełków źródłowych albo gdy kwota
  // jest niezerowa — także przy niepustej liście.
  private static boolean emitujP138(BigDecimal kwota, Set<String> zeZrodla) {
    // Unlike emituj, a non-zero P_13_8 is emitted even when the source list lacks it. For example,
    // if NettoNp was edited from 0 to 100 after import, P_13_8 still appears.
    return zeZrodla.contains("P_13_8") || MapperCommons.isNonZero(kwota);
  }

  public void writeTaxTotals(Faktura.Fa fa, FakturaDb db) {
    // The set comes from the list stored by readFaBasicsAndTotals; its contents must use the same
    // field names as obecneKubelki.
    Set<String> zeZrodla = MapperCommons.kubelkiZrodla(db);

    if (emituj(db.getNetto23(), zeZrodla, "P_13_1")) {
      fa.setP131(db.getNetto23());
      // P_14_x is set whenever its P_13_x is emitted, with zero when the VAT is missing, so the
      // pair always appears together.
      fa.setP141(vatOrZero(db.getVat23()));
      if (emituj(db.getVat23W(), zeZrodla, "P_14_1W")) fa.setP141W(db.getVat23W());
    }
    if (emituj(db.getNetto8(), zeZrodla, "P_13_2")) {
      fa.setP132(db.getNetto8());
      fa.setP142(vatOrZero(db.getVat8()));
      if (emituj(db.getVat8W(), zeZrodla, "P_14_2W")) fa.setP142W(db.getVat8W());
    }
    if (emituj(db.getNetto5(), zeZrodla, "P_13_3")) {
      fa.setP133(db.getNetto5());
      fa.setP143(vatOrZero(db.getVat5()));
      if (emituj(db.getVat5W(), zeZrodla, "P_14_3W")) fa.setP143W(db.getVat5W());
    }
    if (emituj(db.getNettoTaxi(), zeZrodla, "P_13_4")) {
      fa.setP134(db.getNettoTaxi());
      fa.setP144(vatOrZero(db.getVatTaxi()));
      if (emituj(db.getVatTaxiW(), zeZrodla, "P_14_4W")) fa.setP144W(db.getVatTaxiW());
    }
    if (emituj(db.getNettoMarza(), zeZrodla, "P_13_5")) {
      fa.setP135(db.getNettoMarza());
      // P_14_5 ma własną decyzję o emisji, niezależną od P_13_5.
      if (emituj(db.getVatMarza(), zeZrodla, "P_14_5")) fa.setP145(db.getVatMarza());
    }
    if (emituj(db.getNetto0Kraj(), zeZrodla, "P_13_6_1")) {
      fa.setP1361(db.getNetto0Kraj());
    }
    if (emituj(db.getNettoWdt(), zeZrodla, "P_13_6_2")) {
      fa.setP1362(db.getNettoWdt());
    }
    if (emituj(db.getNettoEksport(), zeZrodla, "P_13_6_3")) {
      fa.setP1363(db.getNettoEksport());
    }
    if (emituj(db.getNettoZw(), zeZrodla, "P_13_7")) {
      fa.setP137(db.getNettoZw());
    }
    // P_13_8 = NettoNp pomniejszone o NettoNp2; P_13_9 = NettoNp2.
    BigDecimal nettoNpAll = db.getNettoNp() == null ? BigDecimal.ZERO : db.getNettoNp();
    BigDecimal nettoNpII = db.getNettoNp2() == null ? BigDecimal.ZERO : db.getNettoNp2();
    // Split of the combined amount, for example NettoNp 150 and NettoNp2 40 give P_13_8 = 110 and
    // P_13_9 = 40; if NettoNp2 exceeds NettoNp the result is negative and, being non-zero, is
    // emitted.
    BigDecimal nettoNpI = nettoNpAll.subtract(nettoNpII);
    if (emitujP138(nettoNpI, zeZrodla)) {
      fa.setP138(nettoNpI);
    }
    if (emituj(db.getNettoNp2(), zeZrodla, "P_13_9")) {
      fa.setP139(db.getNettoNp2());
    }
    if (emituj(db.getNettoOo(), zeZrodla, "P_13_10")) {
      fa.setP1310(db.getNettoOo());
    }
    if (emituj(db.getSumaBruttoMarza(), zeZrodla, "P_13_11")) {
      fa.setP1311(db.getSumaBruttoMarza());
    }
  }

  /** Wariant bez podglądu: naPodglad=false. */
  public void writeRodzajFaktury(Faktura.Fa fa, FakturaDb db) {
    writeRodzajFaktury(fa, db, false);
  }

  /**
   * Faktura pro-forma nie jest eksportowana do XML — to dokument handlowy,
   * nie faktura VAT. Bez podglądu rzuca IllegalStateException; przy
   * {@code naPodglad=true} ustawia VAT. Pusty lub nieznany rodzaj → VAT.
   */
  public void writeRodzajFaktury(Faktura.Fa fa, FakturaDb db, boolean naPodglad) {
    // The pro-forma check runs before the type parse, so a pro-forma value never reaches
    // TRodzajFaktury.valueOf.
    if (InvoiceTypeHelper.isProforma(db.getRodzajFaktury())) {
      if (naPodglad) {
        fa.setRodzajFaktury(TRodzajFaktury.VAT);
        return;
      }
      throw new IllegalStateException("Faktura pro-forma nie może zostać wyeksportowana do XML FA(3) — to dokument"
              + " handlowy, nie faktura VAT (numer: " + db.getNumerFaktury() + ").");
    }
    // Any parse failure, such as an unknown or misspelled type name, falls back to VAT instead of
    // failing the export.
    try {
      if (MapperCommons.hasText(db.getRodzajFaktury())) {
        fa.setRodzajFaktury(TRodzajFaktury.valueOf(db.getRodzajFaktury()));
      } else {
        fa.setRodzajFaktury(TRodzajFaktury.VAT);
      }
    } catch (Exception e) {
      fa.setRodzajFaktury(TRodzajFaktury.VAT);
    }
  }

  /**
   * Flagi: globalne {@code FP}/{@code TP}/{@code ZwrotAkcyzy} (1:1).
   */
  public void writeFaScalarFlags(Faktura.Fa fa, FakturaDb db) {
    // Flags are written only when true; a false flag leaves the element absent rather than set to
    // 0.
    if (db.isFakturaDoParagonu()) fa.setFP((byte) 1);
    if (db.isPodmiotPowiazany()) fa.setTP((byte) 1);
    if (db.isZwrotAkcyzy()) fa.setZwrotAkcyzy((byte) 1);
  }

  public void writeWz(Faktura.Fa fa, FakturaDb db) {
    if (db.getWz() != null) {
      for (String nrWz : db.getWz()) {
        if (MapperCommons.hasText(nrWz)) {
          fa.getWZS().add(nrWz);
        }
      }
    }
  }

  public void writeDodatkowyOpis(Faktura.Fa fa, FakturaDb db) {
    // A non-empty keyed list takes precedence; the plain string list is used only when the keyed
    // list is null or empty, so both are never emitted together.
    if (db.getDodatkoweOpisySzczegoly() != null && !db.getDodatkoweOpisySzczegoly().isEmpty()) {
      // Nowy model: obiekty z kluczem
      for (FakturaDodatkowyOpis opis : db.getDodatkoweOpisySzczegoly()) {
        if (opis != null && MapperCommons.hasText(opis.getWartosc())) {
          TKluczWartosc kw = new TKluczWartosc();
          // A row number of 0 or less counts as unset and NrWiersza is left out.
          if (opis.getNrWiersza() > 0) {
            kw.setNrWiersza(BigInteger.valueOf(opis.getNrWiersza()));
          }
          if (MapperCommons.hasText(opis.getKlucz())) {
            kw.setKlucz(opis.getKlucz());
          }
          kw.setWartosc(opis.getWartosc());
          fa.getDodatkowyOpises().add(kw);
        }
      }
    } else if (db.getDodatkoweOpisy() != null) {
      // Wsteczna kompatybilność: stare wartości bez klucza
      for (String opis : db.getDodatkoweOpisy()) {
        if (MapperCommons.hasText(opis)) {
          TKluczWartosc kw = new TKluczWartosc();
          // Legacy entries have no key, so each gets the fixed key "Opis".
          kw.setKlucz("Opis");
          kw.setWartosc(opis);
          fa.getDodatkowyOpises().add(kw);
        }
      }
    }
  }

  /**
   * Wypełnia skalary dokumentu z {@code Fa}: waluta, daty, numer, miejsce, okres sprzedaży,
   * P_15, kurs waluty, kubełki VAT, rodzaj faktury. Brak {@code P_6} → data sprzedaży
   * przyjmuje datę wystawienia.
   */
  public void readFaBasicsAndTotals(FakturaDb db, Faktura.Fa fa) {
    db.setKodWaluty(fa.getKodWaluty() != null ? fa.getKodWaluty().name() : null);
    LocalDate dataWystawienia = MapperCommons.toLocalDate(fa.getP1());
    LocalDate dataSprzedazy = MapperCommons.toLocalDate(fa.getP6());
    db.setDataWystawienia(dataWystawienia);
    db.setMiejsceWystawienia(fa.getP1M());
    db.setNumerFaktury(fa.getP2());
    // Without P_6 the sale date falls back to the issue date, and the emission flag is cleared so
    // a round trip does not add P_6.
    db.setDataSprzedazy(dataSprzedazy != null ? dataSprzedazy : dataWystawienia);
    db.setEmitDataSprzedazy(dataSprzedazy != null);

    if (fa.getOkresFa() != null) {
      db.setOkresSprzedazyOd(MapperCommons.toLocalDate(fa.getOkresFa().getP6Od()));
      db.setOkresSprzedazyDo(MapperCommons.toLocalDate(fa.getOkresFa().getP6Do()));
    }

    db.setKwotaOgol(fa.getP15());
    db.setKursWalutyZ(fa.getKursWalutyZ());

    // Lista kubełków obecnych na FA, czytana przy zapisie w writeTaxTotals
    db.setKubelkiZrodla(obecneKubelki(fa));

    db.setNetto23(fa.getP131());
    db.setVat23(fa.getP141());
    db.setNetto8(fa.getP132());
    db.setVat8(fa.getP142());
    db.setNetto5(fa.getP133());
    db.setVat5(fa.getP143());
    db.setNettoTaxi(fa.getP134());
    db.setVatTaxi(fa.getP144());
    db.setVatTaxiW(fa.getP144W());
    db.setNettoMarza(fa.getP135());
    db.setVatMarza(fa.getP145());
    db.setNettoZw(fa.getP137());
    db.setNetto0Kraj(fa.getP1361());
    db.setNettoEksport(fa.getP1363());
    db.setNettoWdt(fa.getP1362());

    // NettoNp = P_13_8 + P_13_9 (odwrotność podziału w writeTaxTotals).
    BigDecimal importNpI = fa.getP138() == null ? BigDecimal.ZERO : fa.getP138();
    BigDecimal importNpII = fa.getP139() == null ? BigDecimal.ZERO : fa.getP139();
    // Missing parts count as zero, so P_13_8 = 110 and P_13_9 = 40 read back as NettoNp 150 and
    // NettoNp2 40, which writeTaxTotals splits back the same way.
    db.setNettoNp(importNpI.add(importNpII));
    db.setNettoNp2(fa.getP139());
    db.setNettoOo(fa.getP1310());
    db.setSumaBruttoMarza(fa.getP1311());

    db.setVat23W(fa.getP141W());
    db.setVat8W(fa.getP142W());
    db.setVat5W(fa.getP143W());

    // A missing type is stored as VAT, matching the write-side default.
    db.setRodzajFaktury(fa.getRodzajFaktury() != null ? fa.getRodzajFaktury().name() : TRodzajFaktury.VAT.name());
  }

  /** Flagi globalne: FP (faktura do paragonu), TP (podmiot powiązany), ZwrotAkcyzy. */
  public void readFaScalarFlags(FakturaDb db, Faktura.Fa fa) {
    db.setFakturaDoParagonu(MapperCommons.isFlag1(fa.getFP()));
    db.setPodmiotPowiazany(MapperCommons.isFlag1(fa.getTP()));
    db.setZwrotAkcyzy(MapperCommons.isFlag1(fa.getZwrotAkcyzy()));
  }

  /** WZ list od {@code Fa.WZS}. */
  public void readWz(FakturaDb db, Faktura.Fa fa) {
    // An absent or empty list leaves the existing db value untouched instead of clearing it.
    if (fa.getWZS() != null && !fa.getWZS().isEmpty()) {
      db.setWz(FXCollections.observableArrayList(fa.getWZS()));
    }
  }

  /** Dodatkowe opisy z {@code Fa.DodatkowyOpis[]}. */
  public void readDodatkowyOpis(FakturaDb db, Faktura.Fa fa) {
    if (fa.getDodatkowyOpises() != null && !fa.getDodatkowyOpises().isEmpty()) {
      List<FakturaDodatkowyOpis> dodatkoweOpisy = fa.getDodatkowyOpises().stream()
              .filter(opis -> MapperCommons.hasText(opis.getWartosc()))
              .map(opis -> {
                FakturaDodatkowyOpis entry = new FakturaDodatkowyOpis();
                entry.setKlucz(opis.getKlucz());
                entry.setWartosc(opis.getWartosc());
                if (opis.getNrWiersza() != null) {
                  entry.setNrWiersza(opis.getNrWiersza().intValue());
                }
                return entry;
              })
              .collect(Collectors.toList());
      // The keyed list and the legacy plain list are filled together; on write the keyed list wins
      // because it is non-empty whenever any value has text.
      db.setDodatkoweOpisySzczegoly(FXCollections.observableArrayList(dodatkoweOpisy));
      // legacy mirror (klucz dropped)
      db.setDodatkoweOpisy(FXCollections.observableArrayList(
              fa.getDodatkowyOpises().stream()
                      .map(TKluczWartosc::getWartosc)
                      .filter(MapperCommons::hasText)
                      .collect(Collectors.toList())));
    }
  }
}
