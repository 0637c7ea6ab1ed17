/*
 * Recomputes suma_netto and suma_vat of each invoice from its header bucket columns and stores
 * them where they differ from the saved values. migrate reads every invoice and skips the excluded
 * kinds. It then asks sumyZNaglowka for the sums and compares them at two decimals through rozne.
 * The collected changes are written in one batch after the select is closed. An invoice keeps its
 * stored values when its buckets are not numbers, when kwota_ogol is missing or zero, or when the
 * sums do not add up to kwota_ogol.
 */
package changelog.sqlite.migrations;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

// @formatter:off
/**
 * Nadpisuje {@code suma_netto}/{@code suma_vat} sumami kolumn naglowka faktury
 * (kubelki netto i VAT, netto powiekszone o {@code suma_brutto_marza}).
 *
 * <p>Pomija faktury KOR/KOR_ZAL/KOR_ROZ/ROZ, faktury bez lub z zerowa {@code kwota_ogol},
 * z kolumna niebedaca liczba oraz te, w ktorych netto + marza + vat nie daje {@code kwota_ogol}.
 */
@Slf4j
public class V20261031120000__sumy_netto_vat_z_naglowka extends BaseJavaMigration {

    /**
     * Kinds are skipped by exact match only; an invoice with a NULL kind is processed.
     */
    private static final Set<String> POMIJANE = Set.of("KOR", "KOR_ZAL", "KOR_ROZ", "ROZ");

    /**
     * Eleven net buckets; suma_brutto_marza is not listed here but is added separately in
     * sumyZNaglowka.
     */
    private static final List<String> NETTO = List.of("netto_23", "netto_8", "netto_5", "netto_taxi",
                "netto_marza", "netto_zw", "netto_np", "netto_oo", "netto_0_kraj", "netto_wdt", "netto_eksport");
    private static final List<String> VAT = List.of("vat_23", "vat_8", "vat_5", "vat_taxi", "vat_marza");

    private record Sumy(long id, BigDecimal netto, BigDecimal vat) {}

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();
        List<Sumy> zmiany = new ArrayList<>();

        String kolumny = String.join(", ", NETTO) + ", " + String.join(", ", VAT);
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, rodzaj_faktury, kwota_ogol, suma_brutto_marza, suma_netto, suma_vat, "
                        + kolumny + " FROM faktury");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String rodzaj = rs.getString("rodzaj_faktury");
                if (rodzaj != null && POMIJANE.contains(rodzaj)) {
                    continue;
                }
                Sumy sumy = sumyZNaglowka(rs);
                if (sumy == null) {
                    continue;
                }
                // porownanie po wartosci w groszach
                if (rozne(rs, "suma_netto", sumy.netto()) || rozne(rs, "suma_vat", sumy.vat())) {
                    zmiany.add(sumy);
                }
            }
        }

        // Updates run only after the read loop and its result set are closed, all in one batch.
        try (PreparedStatement upd = c.prepareStatement("UPDATE faktury SET suma_netto = ?, suma_vat = ? WHERE id = ?")) {
            for (Sumy s : zmiany) {
                upd.setBigDecimal(1, s.netto());
                upd.setBigDecimal(2, s.vat());
                upd.setLong(3, s.id());
                upd.addBatch();
            }
            upd.executeBatch();
        }
        log.info("#287: suma netto i VAT z nagłówka dokumentu — zmienione faktury: {}", zmiany.size());
    }

    /**
     * Sumy z naglowka albo {@code null}: brak lub zerowa kwota_ogol, kolumna niebedaca liczba
     * albo netto + marza + vat rozne od kwota_ogol. netto = suma kubelkow netto + suma_brutto_marza.
     */
    private Sumy sumyZNaglowka(ResultSet rs) throws SQLException {
        BigDecimal kwotaOgol = kwota(rs, "kwota_ogol");
        if (kwotaOgol == null || kwotaOgol.signum() == 0) {
            return null;
        }
        BigDecimal netto = suma(rs, NETTO);
        BigDecimal vat = suma(rs, VAT);
        BigDecimal marza = kwota(rs, "suma_brutto_marza");
        // && binds tighter than ||, so a NULL suma_brutto_marza is accepted and only a stored
        // value that is not a number rejects the invoice.
        if (netto == null || vat == null || marza == null && rs.getString("suma_brutto_marza") != null) {
            return null; // ktorakolwiek kolumna nie jest liczba
        }
        BigDecimal nettoZMarza = netto.add(marza == null ? BigDecimal.ZERO : marza);
        // netto z marza + vat musi dac kwota_ogol
        if (grosze(nettoZMarza.add(vat)).compareTo(grosze(kwotaOgol)) != 0) {
            return null;
        }
        return new Sumy(rs.getLong("id"), grosze(nettoZMarza), grosze(vat));
    }

    /** Suma kolumn; {@code null} gdy ktorakolwiek nie jest liczba (NULL = 0). */
    private BigDecimal suma(ResultSet rs, List<String> kolumny) throws SQLException {
        BigDecimal suma = BigDecimal.ZERO;
        for (String kolumna : kolumny) {
            BigDecimal wartosc = kwota(rs, kolumna);
            // getString tells a NULL column, which counts as 0, apart from a value that
            // getBigDecimal could not read.
            if (wartosc == null && rs.getString(kolumna) != null) {
                return null;
            }
            suma = suma.add(wartosc == null ? BigDecimal.ZERO : wartosc);
        }
        return suma;
    }

    private boolean rozne(ResultSet rs, String kolumna, BigDecimal oczekiwana) throws SQLException {
        BigDecimal zapisana = kwota(rs, kolumna);
        return zapisana == null || grosze(zapisana).compareTo(oczekiwana) != 0;
    }

    /**
     * A conversion error is logged with the column and invoice id and becomes null; callers tell
     * it apart from NULL by checking the raw string.
     */
    private BigDecimal kwota(ResultSet rs, String kolumna) throws SQLException {
        try {
            return rs.getBigDecimal(kolumna);
        } catch (SQLException | NumberFormatException e) {
            log.warn("#287: kwota w bazie nie jest liczbą (kolumna {}, id={}) — faktura pominięta.", kolumna, rs.getLong("id"));
            return null;
        }
    }

    /**
     * Rounds to two places HALF_UP: 10.005 becomes 10.01 and 10.004 becomes 10.00.
     */
    private static BigDecimal grosze(BigDecimal kwota) {
        return kwota.setScale(2, RoundingMode.HALF_UP);
    }
}
