package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.hasText;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.parseEnum;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.toXmlDate;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TGTU;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TOznaczenieProcedury;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.List;

/**
 * Mapuje pojedynczą pozycję faktury ({@link FakturaPozycja}) na
 * {@code Fa.FaWiersz} oraz udostępnia pomocnicze predykaty dat dostawy
 * dla listy pozycji.
 *
 * <p>Mapper — żadnego własnego stanu.
 */
public final class FaWierszMapper {

    /**
     * Mapuje {@link FakturaPozycja} na {@code Fa.FaWiersz}. Data dostawy
     * jest emitowana jako {@code P_6A}, gdy pozycja ma ją ustawioną i
     * włączoną emisję albo gdy wymaga tego {@code shouldEmitLineSaleDate}.
     *
     * @param fromGrossInvoice {@code true} dla faktury liczonej od brutto: cena
     *     brutto jest emitowana zawsze, gdy jest ustawiona, a cena netto tylko
     *     dla pozycji z {@code kolejnoscZrodla}.
     */
    public Faktura.Fa.FaWiersz toFaWiersz(FakturaPozycja p, BigInteger nrWiersza,
                                          boolean shouldEmitLineSaleDate, boolean stanPrzed,
                                          boolean fromGrossInvoice) {
        var w = new Faktura.Fa.FaWiersz();
        w.setNrWierszaFa(nrWiersza);

        if (hasText(p.getUuId())) w.setUUID(p.getUuId());

        // Explicit per-line emission and the caller's request are alternatives, but both need a
        // date; a line without a delivery date never gets P_6A.
        if ((p.isEmitDataDostawy() || shouldEmitLineSaleDate) && p.getDataDostawy() != null) {
            w.setP6A(toXmlDate(p.getDataDostawy()));
        }
        if (hasText(p.getNazwa())) w.setP7(p.getNazwa());
        if (hasText(p.getIndeks())) w.setIndeks(p.getIndeks());
        if (hasText(p.getGtin())) w.setGTIN(p.getGtin());
        if (hasText(p.getPkwiu())) w.setPKWiU(p.getPkwiu());
        if (hasText(p.getCn())) w.setCN(p.getCn());
        if (hasText(p.getPkob())) w.setPKOB(p.getPkob());

        if (hasText(p.getJednostkaMiary())) w.setP8A(p.getJednostkaMiary());
        if (p.isEmitIlosc() && p.getIlosc() != null) w.setP8B(p.getIlosc());

        // Przy fakturze od brutto cena netto idzie tylko dla pozycji z kolejnością źródła.
        var goToNetto = !fromGrossInvoice || p.getKolejnoscZrodla() != null;
        if (goToNetto && p.isEmitCenaNetto() && p.getCenaNetto() != null) w.setP9A(p.getCenaNetto());
        // For a gross-based invoice, the gross price is emitted whenever it is set, ignoring the
        // line's flag.
        if ((p.isEmitCenaBrutto()  || fromGrossInvoice) && p.getCenaBrutto() != null) w.setP9B(p.getCenaBrutto());

        if (p.getKwotaOpustu() != null) w.setP10(p.getKwotaOpustu());

        // P_11: wartość netto z pozycji, a gdy jej brak — ilość × cena netto.
        if (p.isEmitWartoscNetto() || !fromGrossInvoice) {
            if (p.getWartoscNetto() != null) {
                w.setP11(p.getWartoscNetto());
            } else if (p.getIlosc() != null && p.getCenaNetto() != null) {
                w.setP11(p.getIlosc().multiply(p.getCenaNetto()));
            }
        }
        if (p.isEmitWartoscBrutto() && p.getWartoscBrutto() != null) w.setP11A(p.getWartoscBrutto());
        if (p.isEmitKwotaVat() && p.getKwotaVat() != null) w.setP11Vat(p.getKwotaVat());

        if (hasText(p.getStawkaVat())) w.setP12(p.getStawkaVat());
        if (p.getStawkaVatXII() != null) w.setP12XII(p.getStawkaVatXII());
        if (p.isZalacznik15()) w.setP12Zal15((byte) 1);
        if (p.getKwotaAkcyzy() != null) w.setKwotaAkcyzy(p.getKwotaAkcyzy());

        // An unparsable GTU or procedure code is dropped without error rather than failing the
        // line, going by the Optional this returns.
        if (hasText(p.getKodGtu())) parseEnum(TGTU.class, p.getKodGtu()).ifPresent(w::setGTU);
        if (hasText(p.getProcedura())) parseEnum(TOznaczenieProcedury.class, p.getProcedura()).ifPresent(w::setProcedura);

        if (p.getKursWaluty() != null) w.setKursWaluty(p.getKursWaluty());
        if (stanPrzed) w.setStanPrzed((byte) 1);

        return w;
    }

    /**
     * Predykat: czy wiersze mają NIE-jednakowe daty dostawy? Pozycje bez
     * daty dostawy są pomijane.
     */
    public boolean hasDifferentLineSaleDates(java.util.List<FakturaPozycja> pozycje) {
        // Null lines and lines without a date are skipped, so one dated line, or none, gives
        // false.
        if (pozycje == null) return false;
        java.time.LocalDate firstDate = null;
        for (var pozycja : pozycje) {
            if (pozycja == null || pozycja.getDataDostawy() == null) continue;
            if (firstDate == null) {
                firstDate = pozycja.getDataDostawy();
            } else if (!firstDate.equals(pozycja.getDataDostawy())) {
                return true;
            }
        }
        return false;
    }

    /** @return wspólna data sprzedaży linijek, jeżeli wszystkie istniejące linie mają tę samą datę. */
    public java.time.LocalDate getCommonLineSaleDate(java.util.List<FakturaPozycja> pozycje) {
        // Returns null both when no line has a date and when dates differ; callers cannot tell
        // those cases apart.
        if (pozycje == null) return null;
        java.time.LocalDate commonDate = null;
        for (var pozycja : pozycje) {
            if (pozycja == null || pozycja.getDataDostawy() == null) continue;
            if (commonDate == null) {
                commonDate = pozycja.getDataDostawy();
            } else if (!commonDate.equals(pozycja.getDataDostawy())) {
                return null;
            }
        }
        return commonDate;
    }

}
