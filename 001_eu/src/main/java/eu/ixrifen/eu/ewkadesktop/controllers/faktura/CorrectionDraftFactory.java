/*
 * Builds a draft correction invoice, either blank or derived from a source invoice. newCorrection
 * seeds the currency, type and seller data from the Kontekst; fromInvoice starts from that draft
 * and copies header, payment, buyer, list, charge and deduction data from the source. It then
 * copies the positions of the post-correction state twice: as editable lines with stanPrzed false,
 * and as snapshots with stanPrzed true in pozycjePrzedKorekta. Positions, charges, deductions,
 * factor accounts and order references are rebuilt as new objects, and each list helper clears its
 * target before filling it. Last, it stores the reference to the corrected invoice, clears the
 * draft's own numbers and marks it DRAFT.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.OkresSprzedazy;
import eu.ixrifen.eu.ewkadesktop.helpers.StanPoKorektach;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaObciazenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaOdliczenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekFaktora;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieRef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Fabryka szkicu faktury korygującej.
 *
 * Kopiuje nabywcę, pozycje stanu po korektach i słowniki. Pozycje korektowe zawsze mają stanPrzed=false.
 */
public final class CorrectionDraftFactory {

    /**
     * Holds only static methods, so no instance is ever created.
     */
    private CorrectionDraftFactory() {}

    /**
     * Every draft starts as PLN with type "KOR"; with a null kontekst the seller fields, footer
     * and registers keep whatever FakturaDb sets by default. fromInvoice later overwrites the
     * currency and the type when a source is given.
     */
    public static FakturaDb newCorrection(Kontekst kontekst) {
        FakturaDb f = new FakturaDb();
        f.setKodWaluty("PLN");
        f.setRodzajFaktury("KOR");
        if (kontekst != null) {
            f.setKontekstNip(kontekst.getNip());
            applyKontekstToModel(f, kontekst);
        }
        return f;
    }

    /**
     * Convenience overload that works out the post-correction state from the source alone, passing
     * an empty list of corrections. For a null source it passes a null state, which the other
     * overload never reads because it returns before touching it.
     */
    public static FakturaDb fromInvoice(FakturaDb sourceInvoice, Kontekst kontekst, LocalDate dataWystawienia) {
        return fromInvoice(sourceInvoice,
                sourceInvoice == null ? null : StanPoKorektach.ustal(sourceInvoice, List.of()),
                kontekst, dataWystawienia);
    }

    /**
     * Precondition: when sourceInvoice is non-null, stan must be non-null, because its pozycje and
     * sumaKorekt are read below.
     */
    public static FakturaDb fromInvoice(FakturaDb sourceInvoice, StanPoKorektach.Wynik stan,
            Kontekst kontekst, LocalDate dataWystawienia) {
        // Seller data always comes from the current context through newCorrection, not from the
        // source invoice; a null source yields this blank draft.
        FakturaDb draft = newCorrection(kontekst);
        if (sourceInvoice == null) {
            return draft;
        }

        // Replaces the placeholder "KOR" with the correction type that InvoiceTypeHelper maps from
        // the source invoice's type.
        draft.setRodzajFaktury(InvoiceTypeHelper.resolveCorrectionType(sourceInvoice.getRodzajFaktury()));
        // A source without a calculation mode falls back to FROM_NET.
        draft.setVatCalculationMode(sourceInvoice.getVatCalculationMode() != null
                ? sourceInvoice.getVatCalculationMode() : VatCalculationMode.FROM_NET);
        draft.setKodWaluty(sourceInvoice.getKodWaluty());
        draft.setMiejsceWystawienia(sourceInvoice.getMiejsceWystawienia());
        // When OkresSprzedazy.wskazany is true for the source, the single sale date is left null;
        // the period bounds on the next two lines are copied in either case.
        draft.setDataSprzedazy(OkresSprzedazy.wskazany(sourceInvoice) ? null : sourceInvoice.getDataSprzedazy());
        draft.setOkresSprzedazyOd(sourceInvoice.getOkresSprzedazyOd());
        draft.setOkresSprzedazyDo(sourceInvoice.getOkresSprzedazyDo());
        draft.setRodzajObowiazkuPodatkowego(sourceInvoice.getRodzajObowiazkuPodatkowego());
        draft.setFakturaDoParagonu(sourceInvoice.isFakturaDoParagonu());
        draft.setMetodaKasowa(sourceInvoice.isMetodaKasowa());
        draft.setOdwrotneObciazenie(sourceInvoice.isOdwrotneObciazenie());
        draft.setMpp(sourceInvoice.isMpp());
        draft.setZwolnienieZpodatku(sourceInvoice.isZwolnienieZpodatku());
        draft.setPodstawaZwolnienia(sourceInvoice.getPodstawaZwolnienia());
        draft.setPodstawaZwolnieniaRodzaj(sourceInvoice.getPodstawaZwolnieniaRodzaj());
        draft.setFormaPlatnosci(sourceInvoice.getFormaPlatnosci());
        draft.setTerminPlatnosci(sourceInvoice.getTerminPlatnosci());
        draft.setOpisPlatnosci(sourceInvoice.getOpisPlatnosci());
        draft.setNumerRachunku(sourceInvoice.getNumerRachunku());
        draft.setRachunekWlasnyBanku(sourceInvoice.getRachunekWlasnyBanku());
        draft.setLinkDoPlatnosci(sourceInvoice.getLinkDoPlatnosci());
        // Order references are rebuilt as new objects holding only the number and the date, so
        // edits to the draft do not reach the source's entries.
        for (FakturaZamowienieRef src : sourceInvoice.getZamowieniaRef()) {
            FakturaZamowienieRef copy = new FakturaZamowienieRef();
            copy.setNumerZamowienia(src.getNumerZamowienia());
            copy.setDataZamowienia(src.getDataZamowienia());
            draft.getZamowieniaRef().add(copy);
        }
        draft.setWarunkiDostawy(sourceInvoice.getWarunkiDostawy());
        draft.setOpisLadunku(sourceInvoice.getOpisLadunku());
        copyBuyerData(sourceInvoice, draft);
        copySupplementaryLists(sourceInvoice, draft);
        // Editable lines come from the post-correction state, not from the source's own positions,
        // so a further correction starts from the amounts already corrected.
        copyPositions(stan.pozycje(), draft.getPozycje());
        copyCharges(sourceInvoice.getObciazenia(), draft.getObciazenia());
        copyDeductions(sourceInvoice.getOdliczenia(), draft.getOdliczenia());

        // A second, independent copy of the same positions keeps the state before this correction.
        // Each snapshot gets its own fresh UUID from copyPosition, and stanPrzed is set to true
        // only after copyPosition has forced it to false.
        for (FakturaPozycja source : stan.pozycje()) {
            FakturaPozycja snapshot = copyPosition(source);
            snapshot.setStanPrzed(true);
            draft.getPozycjePrzedKorekta().add(snapshot);
        }

        draft.setNumerFakturyKorygowanej(sourceInvoice.getNumerFaktury());
        draft.setDataFakturyKorygowanej(sourceInvoice.getDataWystawienia());
        draft.setNumerKsefFakturyKorygowanej(sourceInvoice.getNumerKSeF());
        // The corrected invoice counts as outside KSeF when its KSeF number is null or blank.
        draft.setFakturaKorygowanaPozaKsef(!hasText(sourceInvoice.getNumerKSeF()));
        // Filled only for advance-correction types with a non-null source total: the source total
        // plus the sum of earlier corrections, so 1000.00 with corrections of -200.00 gives
        // 800.00. Any other case gives null.
        draft.setP15ZK(InvoiceTypeHelper.isAdvanceCorrection(draft.getRodzajFaktury()) && sourceInvoice.getKwotaOgol() != null
                ? sourceInvoice.getKwotaOgol().add(stan.sumaKorekt()) : null);
        // The exchange rate is carried over only for advance corrections; otherwise it is cleared.
        draft.setKursWalutyZK(InvoiceTypeHelper.isAdvanceCorrection(draft.getRodzajFaktury()) ? sourceInvoice.getKursWalutyZ() : null);
        // The issue date comes from the caller, not from the source.
        draft.setDataWystawienia(dataWystawienia);
        // The invoice number and the KSeF number are cleared, so the draft carries neither of the
        // source's identifiers.
        draft.setNumerFaktury(null);
        draft.setNumerKSeF(null);
        draft.setLocalStatus(LocalStatus.DRAFT);
        return draft;
    }

    /**
     * Copies the seller's identity, address, contact and correspondence address from the context.
     * The footer and the registers are filled only when the model has none of its own.
     */
    private static void applyKontekstToModel(FakturaDb model, Kontekst kontekst) {
        model.setSprzedawcaNip(kontekst.getNip());
        model.setSprzedawcaNazwa(kontekst.getNazwa());
        model.setSprzedawcaAdresL1(kontekst.getAdresL1());
        model.setSprzedawcaAdresL2(kontekst.getAdresL2());
        model.setSprzedawcaAdresKodKraju(kontekst.getAdresKodKraju());
        model.setSprzedawcaAdresGln(kontekst.getAdresGln());
        model.ustawKontaktSprzedawcy(kontekst.getEmail(), kontekst.getTelefon());
        model.setSprzedawcaKorespL1(kontekst.getAdresKorespL1());
        model.setSprzedawcaKorespL2(kontekst.getAdresKorespL2());
        model.setSprzedawcaKorespKodKraju(kontekst.getAdresKorespKodKraju());
        // A footer that is already present (not null or blank) is kept rather than overwritten.
        if (model.getStopkaFaktury() == null || model.getStopkaFaktury().isBlank()) {
            model.setStopkaFaktury(kontekst.getStopkaFaktury());
        }
        // The register list becomes a single entry built from the context, but only if at least
        // one of the four register fields has text and the model has no registers yet.
        if (hasKontekstRejestrData(kontekst) && (model.getRejestry() == null || model.getRejestry().isEmpty())) {
            model.setRejestry(FXCollections.observableArrayList(copyRejestr(kontekst)));
        }
    }

    /**
     * Copies every buyer field one by one. The contact details go through kopiujKontaktNabywcy
     * instead of separate setters.
     */
    static void copyBuyerData(FakturaDb sourceInvoice, FakturaDb draft) {
        draft.setNabywcaNip(sourceInvoice.getNabywcaNip());
        draft.setNabywcaNazwa(sourceInvoice.getNabywcaNazwa());
        draft.setNabywcaAdresL1(sourceInvoice.getNabywcaAdresL1());
        draft.setNabywcaAdresL2(sourceInvoice.getNabywcaAdresL2());
        draft.setNabywcaAdresKodKraju(sourceInvoice.getNabywcaAdresKodKraju());
        draft.setNabywcaAdresGln(sourceInvoice.getNabywcaAdresGln());
        draft.kopiujKontaktNabywcy(sourceInvoice);
        draft.setNabywcaKorespL1(sourceInvoice.getNabywcaKorespL1());
        draft.setNabywcaKorespL2(sourceInvoice.getNabywcaKorespL2());
        draft.setNabywcaKorespKodKraju(sourceInvoice.getNabywcaKorespKodKraju());
        draft.setNabywcaKorespGln(sourceInvoice.getNabywcaKorespGln());
        draft.setNabywcaPrefiksUe(sourceInvoice.getNabywcaPrefiksUe());
        draft.setNabywcaNrVatUe(sourceInvoice.getNabywcaNrVatUe());
        draft.setNabywcaNrId(sourceInvoice.getNabywcaNrId());
        draft.setNabywcaKodKrajuTin(sourceInvoice.getNabywcaKodKrajuTin());
        draft.setNabywcaBrakId(sourceInvoice.isNabywcaBrakId());
        draft.setOsobaFizyczna(sourceInvoice.isOsobaFizyczna());
        draft.setNabywcaIdNabywcy(sourceInvoice.getNabywcaIdNabywcy());
        draft.setNabywcaNrKlienta(sourceInvoice.getNabywcaNrKlienta());
        draft.setNabywcaJst(sourceInvoice.getNabywcaJst());
        draft.setNabywcaGv(sourceInvoice.getNabywcaGv());
    }

    /**
     * setAll replaces each draft list with the source's elements, so these six lists hold the same
     * element objects as the source. Factor accounts, in contrast, are rebuilt as copies.
     */
    private static void copySupplementaryLists(FakturaDb sourceInvoice, FakturaDb draft) {
        draft.getWz().setAll(sourceInvoice.getWz());
        draft.getFakturyZaliczkowe().setAll(sourceInvoice.getFakturyZaliczkowe());
        draft.getFakturyZaliczkoweKsef().setAll(sourceInvoice.getFakturyZaliczkoweKsef());
        draft.getDodatkoweOpisy().setAll(sourceInvoice.getDodatkoweOpisy());
        draft.getNryPartiiTowaru().setAll(sourceInvoice.getNryPartiiTowaru());
        draft.getTransportyXml().setAll(sourceInvoice.getTransportyXml());
        copyFactorAccounts(sourceInvoice.getRachunkiFaktora(), draft.getRachunkiFaktora());
    }

    /**
     * The target is always cleared first, so a null source leaves it empty. Null entries are
     * skipped rather than copied.
     */
    private static void copyFactorAccounts(ObservableList<FakturaRachunekFaktora> source,
            ObservableList<FakturaRachunekFaktora> target) {
        target.clear();
        if (source == null) {
            return;
        }
        source.stream()
                .filter(Objects::nonNull)
                .map(CorrectionDraftFactory::copyFactorAccount)
                .forEach(target::add);
    }

    private static FakturaRachunekFaktora copyFactorAccount(FakturaRachunekFaktora source) {
        FakturaRachunekFaktora copy = new FakturaRachunekFaktora();
        copy.setNrRb(source.getNrRb());
        copy.setSwift(source.getSwift());
        copy.setRachunekWlasnyBanku(source.getRachunekWlasnyBanku());
        copy.setNazwaBanku(source.getNazwaBanku());
        copy.setOpisRachunku(source.getOpisRachunku());
        return copy;
    }

    /**
     * Same pattern as the other list copies: clear the target, stop on a null source, skip null
     * entries, and add a fresh copy of each position.
     */
    static void copyPositions(List<FakturaPozycja> source, ObservableList<FakturaPozycja> target) {
        target.clear();
        if (source == null) {
            return;
        }
        source.stream()
                .filter(Objects::nonNull)
                .map(CorrectionDraftFactory::copyPosition)
                .forEach(target::add);
    }

    /**
     * Each copy gets a new random UUID, so it never shares an id with its source or with another
     * copy of the same position.
     */
    private static FakturaPozycja copyPosition(FakturaPozycja source) {
        FakturaPozycja copy = new FakturaPozycja();
        copy.setUuId(UUID.randomUUID().toString());
        copy.setDataDostawy(source.getDataDostawy());
        copy.setNazwa(source.getNazwa());
        copy.setIndeks(source.getIndeks());
        copy.setGtin(source.getGtin());
        copy.setPkwiu(source.getPkwiu());
        copy.setCn(source.getCn());
        copy.setPkob(source.getPkob());
        copy.setJednostkaMiary(source.getJednostkaMiary());
        copy.setIlosc(source.getIlosc());
        copy.setKwotyNieznane(source.isKwotyNieznane());
        copy.setEmitDataDostawy(source.isEmitDataDostawy());
        copy.setEmitIlosc(source.isEmitIlosc());
        copy.setEmitCenaNetto(source.isEmitCenaNetto());
        copy.setCenaNetto(source.getCenaNetto());
        copy.setCenaBrutto(source.getCenaBrutto());
        copy.setEmitCenaBrutto(source.isEmitCenaBrutto());
        copy.setKwotaOpustu(source.getKwotaOpustu());
        copy.setWartoscNetto(source.getWartoscNetto());
        copy.setWartoscBrutto(source.getWartoscBrutto());
        copy.setEmitWartoscNetto(source.isEmitWartoscNetto());
        copy.setEmitWartoscBrutto(source.isEmitWartoscBrutto());
        copy.setKwotaVat(source.getKwotaVat());
        copy.setEmitKwotaVat(source.isEmitKwotaVat());
        copy.setStawkaVat(source.getStawkaVat());
        copy.setStawkaVatXII(source.getStawkaVatXII());
        copy.setZalacznik15(source.isZalacznik15());
        copy.setKwotaAkcyzy(source.getKwotaAkcyzy());
        copy.setKodGtu(source.getKodGtu());
        copy.setProcedura(source.getProcedura());
        copy.setKursWaluty(source.getKursWaluty());
        // Forced to false whatever the source holds; fromInvoice sets it to true afterwards only
        // for the snapshot list.
        copy.setStanPrzed(false);
        copy.setWaluta(source.getWaluta());
        return copy;
    }

    /**
     * Clears the target, then adds a copy of each non-null charge; a null source leaves the target
     * empty.
     */
    static void copyCharges(ObservableList<FakturaObciazenie> source,
            ObservableList<FakturaObciazenie> target) {
        target.clear();
        if (source == null) {
            return;
        }
        source.stream()
                .filter(Objects::nonNull)
                .map(CorrectionDraftFactory::copyCharge)
                .forEach(target::add);
    }

    /**
     * Same as copyCharges, applied to deductions.
     */
    static void copyDeductions(ObservableList<FakturaOdliczenie> source,
            ObservableList<FakturaOdliczenie> target) {
        target.clear();
        if (source == null) {
            return;
        }
        source.stream()
                .filter(Objects::nonNull)
                .map(CorrectionDraftFactory::copyDeduction)
                .forEach(target::add);
    }

    /**
     * Only the reason and the amount are carried over to the new object.
     */
    private static FakturaOdliczenie copyDeduction(FakturaOdliczenie source) {
        FakturaOdliczenie copy = new FakturaOdliczenie();
        copy.setPowod(source.getPowod());
        copy.setKwota(source.getKwota());
        return copy;
    }

    private static FakturaObciazenie copyCharge(FakturaObciazenie source) {
        FakturaObciazenie copy = new FakturaObciazenie();
        copy.setPowod(source.getPowod());
        copy.setKwota(source.getKwota());
        return copy;
    }

    /**
     * Builds one register entry from the context's four register fields, whether or not each of
     * them has text.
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
     * True as soon as any one of the four register fields has text.
     */
    private static boolean hasKontekstRejestrData(Kontekst kontekst) {
        return hasText(kontekst.getRejestrPelnaNazwa())
                || hasText(kontekst.getRejestrKrs())
                || hasText(kontekst.getRejestrRegon())
                || hasText(kontekst.getRejestrBdo());
    }

    /**
     * Null, empty and whitespace-only strings all count as having no text.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
