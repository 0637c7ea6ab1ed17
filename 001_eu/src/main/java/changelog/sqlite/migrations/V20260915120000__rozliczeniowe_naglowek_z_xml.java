/*
 * Recomputes the amount header of settlement invoices from their stored gzip-compressed XML and
 * writes it back where it has drifted. migrate reads each ROZ invoice joined with its XML,
 * decompresses and regex-scans the XML, and builds a 22-value target array with headerFromXml. It
 * then drops XML whose buckets do not add up to P_15 and keeps only rows where differs finds a
 * stored value that does not match. Targets are collected first and written in one batched UPDATE
 * after the SELECT is closed. The array order is shared by headerFromXml, differs (SELECT columns
 * 5 to 26) and the UPDATE parameters, so all three must change together.
 */
package changelog.sqlite.migrations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/**
 * Odtwarza nagłówek kwotowy faktur rozliczających (RodzajFaktury = ROZ) z ich XML.
 * Faktury, których XML jest wewnętrznie sprzeczny (suma kubełków P_13_x/P_14_x odbiega
 * od P_15), zostają bez zmian.
 */
@Slf4j
public class V20260915120000__rozliczeniowe_naglowek_z_xml extends BaseJavaMigration {

    /** Tolerancja przy porównaniu kwot zapisanych z odtworzonymi z XML. */
    private static final BigDecimal EPSILON = new BigDecimal("0.005");
    /** Różnica Σ kubełków względem P_15, powyżej której XML uznajemy za sprzeczny. */
    private static final BigDecimal INCONSISTENCY_THRESHOLD = new BigDecimal("0.05");
    /** Kolumna x.tresc w SELECT-cie. */
    private static final int COL_BLOB = 27;

    /** cache wzorca pojedynczego elementu. */
    private static final Map<String, Pattern> TAGS = new ConcurrentHashMap<>();

    /**
     * Compiles a pattern once per element name: an optional namespace prefix, the name, a body of
     * digits, signs and dots, and the matching close tag. Because the name must be followed
     * directly by '>', the pattern for P_13_1 does not match <P_13_11>.
     */
    private static Pattern tag(String name) {
        return TAGS.computeIfAbsent(name, n -> Pattern.compile(
                "<(?:\\w+:)?" + n + ">\\s*([-+0-9.]+)\\s*</(?:\\w+:)?" + n + ">"));
    }

    /** RodzajFaktury = ROZ — jedyne faktury, których nagłówek tu odtwarzamy. */
    private static final Pattern RODZAJ_ROZ =
            Pattern.compile("<(?:\\w+:)?RodzajFaktury>\\s*ROZ\\s*</(?:\\w+:)?RodzajFaktury>");

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();

        // Keyed by invoice id and kept in SELECT order; if the join yields the same id again, the
        // later target replaces the earlier one.
        Map<Long, BigDecimal[]> updates = new LinkedHashMap<>();
        // checked counts invoices that reached the bucket check (decompressible ROZ XML with a
        // numeric P_15), and inconsistentXml counts those the check rejected; both feed only the
        // final log line.
        int checked = 0, inconsistentXml = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT f.id, f.numer_faktury, f.suma_obciazen, f.suma_odliczen, "
                        + "f.netto_23, f.vat_23, f.netto_8, f.vat_8, "
                        + "f.netto_5, f.vat_5, f.netto_taxi, f.vat_taxi, "
                        + "f.netto_marza, f.vat_marza, f.netto_zw, f.netto_0_kraj, "
                        + "f.netto_wdt, f.netto_eksport, f.netto_np, f.netto_np2, f.netto_oo, "
                        + "f.suma_brutto_marza, f.suma_netto, f.suma_vat, f.kwota_ogol, f.do_zaplaty, "
                        + "x.tresc "
                        + "FROM faktury f JOIN faktury_xml x ON x.faktura_id = f.id "
                        + "WHERE f.rodzaj_faktury = 'ROZ'");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long id = rs.getLong(1);
                String numer = rs.getString(2);
                // Position 27 is x.tresc; a NULL blob leaves nothing to compare, so the row is
                // skipped.
                byte[] blob = rs.getBytes(COL_BLOB);
                if (blob == null) continue;
                // Returns null for anything that is not valid gzip, so such rows are skipped as
                // well.
                String xml = decompress(blob);
                // Tylko XML, który sam deklaruje RodzajFaktury = ROZ.
                if (xml == null || !RODZAJ_ROZ.matcher(xml).find()) continue;

                // Without a parsable P_15 there is no reference for the bucket check and no value
                // for kwota_ogol, so the invoice is not even counted.
                BigDecimal p15 = amount(xml, "P_15");
                if (p15 == null) continue;
                checked++;

                // Columns 3 and 4 (suma_obciazen, suma_odliczen) only feed the fallback for
                // do_zaplaty; a non-numeric value there arrives as null and counts as zero.
                BigDecimal[] target = headerFromXml(xml, p15,
                        storedAmount(rs, 3), storedAmount(rs, 4));

                // Suma kubełków (netto + VAT + brutto marży) musi zgadzać się z P_15;
                // inaczej XML jest sprzeczny i nagłówek zostaje bez zmian.
                BigDecimal brMarza = target[17];
                // Example: net 100.00 + VAT 23.00 + margin gross 0 = 123.00. With P_15 = 123.04
                // the gap of 0.04 passes. With P_15 = 123.10 the gap of 0.10 exceeds 0.05 and the
                // invoice is skipped.
                BigDecimal sumaBuckets = target[IDX_SUMA_NETTO].add(target[IDX_SUMA_VAT]).add(brMarza);
                if (sumaBuckets.subtract(p15).abs().compareTo(INCONSISTENCY_THRESHOLD) > 0) {
                    inconsistentXml++;
                    log.warn("#250: faktura rozliczająca {} (id={}) — XML jest wewnętrznie "
                                    + "sprzeczny: P_15 = {}, a suma kubełków P_13_x/P_14_x = {}. "
                                    + "Nagłówek zostawiam bez zmian (tak wygląda m.in. ROZ wystawiona "
                                    + "w programie: #253).",
                            numer, id, p15, sumaBuckets);
                    continue;
                }

                // Only invoices with at least one stored column that is NULL, non-numeric or off
                // by more than EPSILON are queued, so a rerun over matching headers writes
                // nothing.
                if (differs(rs, target)) {
                    updates.put(id, target);
                }
            }
        }

        if (updates.isEmpty()) {
            log.info("#250: sprawdzono {} faktur rozliczających, nagłówki zgodne z XML — brak "
                    + "zmian (sprzecznych XML-i: {}).", checked, inconsistentXml);
            return;
        }

        // Prepared only after the try block above has closed the SELECT statement and its result
        // set.
        try (PreparedStatement upd = c.prepareStatement(
                "UPDATE faktury SET netto_23 = ?, vat_23 = ?, netto_8 = ?, vat_8 = ?, "
                        + "netto_5 = ?, vat_5 = ?, netto_taxi = ?, vat_taxi = ?, "
                        + "netto_marza = ?, vat_marza = ?, netto_zw = ?, netto_0_kraj = ?, "
                        + "netto_wdt = ?, netto_eksport = ?, netto_np = ?, netto_np2 = ?, "
                        + "netto_oo = ?, suma_brutto_marza = ?, suma_netto = ?, suma_vat = ?, "
                        + "kwota_ogol = ?, do_zaplaty = ? WHERE id = ?")) {
            for (Map.Entry<Long, BigDecimal[]> entry : updates.entrySet()) {
                BigDecimal[] v = entry.getValue();
                // Parameters 1 to 22 follow the target array order, and the invoice id goes into
                // parameter 23 (v.length + 1).
                for (int i = 0; i < v.length; i++) upd.setBigDecimal(i + 1, v[i]);
                upd.setLong(v.length + 1, entry.getKey());
                upd.addBatch();
            }
            upd.executeBatch();
        }
        log.info("#250: sprawdzono {} faktur rozliczających, nagłówek odtworzony z XML dla {}, "
                        + "pominiętych przez sprzeczny XML: {}.",
                checked, updates.size(), inconsistentXml);
    }

    /** Indeksy sum w tablicy z headerFromXml; układ tablicy = kolejność SET w UPDATE powyżej. */
    private static final int IDX_SUMA_NETTO = 18;
    private static final int IDX_SUMA_VAT = 19;

    /** Do zapłaty: DoZaplaty z XML, inaczej DoRozliczenia ze zmienionym znakiem,
     * a bez obu P_15 + suma obciążeń − suma odliczeń. */
    private BigDecimal[] headerFromXml(String xml, BigDecimal p15,
                                       BigDecimal sumaObciazen, BigDecimal sumaOdliczen) {
        // A bucket missing from the XML or not a plain number becomes zero, so every sum below is
        // defined.
        BigDecimal n23 = zeroIfNull(amount(xml, "P_13_1")), v23 = zeroIfNull(amount(xml, "P_14_1"));
        BigDecimal n8 = zeroIfNull(amount(xml, "P_13_2")), v8 = zeroIfNull(amount(xml, "P_14_2"));
        BigDecimal n5 = zeroIfNull(amount(xml, "P_13_3")), v5 = zeroIfNull(amount(xml, "P_14_3"));
        BigDecimal nTaxi = zeroIfNull(amount(xml, "P_13_4")), vTaxi = zeroIfNull(amount(xml, "P_14_4"));
        BigDecimal nMarza = zeroIfNull(amount(xml, "P_13_5")), vMarza = zeroIfNull(amount(xml, "P_14_5"));
        BigDecimal bruttoMarza = zeroIfNull(amount(xml, "P_13_11"));
        BigDecimal nZw = zeroIfNull(amount(xml, "P_13_7"));
        BigDecimal n0Kraj = zeroIfNull(amount(xml, "P_13_6_1"));
        BigDecimal nWdt = zeroIfNull(amount(xml, "P_13_6_2"));
        BigDecimal nEksport = zeroIfNull(amount(xml, "P_13_6_3"));
        // P_13_8 and P_13_9 are summed into netto_np, while P_13_9 alone also goes to netto_np2;
        // suma_netto adds only nNp, so P_13_9 is counted once.
        BigDecimal npI = zeroIfNull(amount(xml, "P_13_8")), npII = zeroIfNull(amount(xml, "P_13_9"));
        BigDecimal nOo = zeroIfNull(amount(xml, "P_13_10"));
        BigDecimal nNp = npI.add(npII);

        // The margin gross P_13_11 is left out of suma_netto; migrate adds it separately in the
        // consistency check.
        BigDecimal sumaNetto = n23.add(n8).add(n5).add(nTaxi).add(nMarza).add(nZw).add(n0Kraj)
                .add(nWdt).add(nEksport).add(nNp).add(nOo);
        BigDecimal sumaVat = v23.add(v8).add(v5).add(vTaxi).add(vMarza);
        BigDecimal xmlDoZaplaty = amount(xml, "DoZaplaty");
        BigDecimal xmlDoRozliczenia = amount(xml, "DoRozliczenia");
        BigDecimal doZaplaty;
        // Example with neither tag present: P_15 1000.00 plus obciążenia 50.00 minus odliczenia
        // 20.00 gives 1030.00. A lone DoRozliczenia of 120.50 would give -120.50.
        if (xmlDoZaplaty != null) {
            doZaplaty = xmlDoZaplaty.setScale(2, RoundingMode.HALF_UP);
        } else if (xmlDoRozliczenia != null) {
            doZaplaty = xmlDoRozliczenia.negate().setScale(2, RoundingMode.HALF_UP);
        } else {
            doZaplaty = p15.add(zeroIfNull(sumaObciazen)).subtract(zeroIfNull(sumaOdliczen))
                    .setScale(2, RoundingMode.HALF_UP);
        }

        // Index 17 is read directly in migrate, and 18 and 19 are read through IDX_SUMA_NETTO and
        // IDX_SUMA_VAT. Bucket values keep the scale written in the XML, while the two sums and
        // do_zaplaty are rounded HALF_UP to 2 places; P_15 goes to kwota_ogol as parsed.
        return new BigDecimal[]{n23, v23, n8, v8, n5, v5, nTaxi, vTaxi, nMarza, vMarza,
                nZw, n0Kraj, nWdt, nEksport, nNp, npII, nOo, bruttoMarza,
                sumaNetto.setScale(2, RoundingMode.HALF_UP), sumaVat.setScale(2, RoundingMode.HALF_UP),
                p15, doZaplaty};
    }

    /** Kolumny SELECT-a: 3 suma_obciazen, 4 suma_odliczen, 5.. kolejność target. */
    private boolean differs(ResultSet rs, BigDecimal[] target) throws Exception {
        for (int i = 0; i < target.length; i++) {
            // Compares target[i] with SELECT column 5 + i. For example, a stored 100.00 equals
            // 100.004 within EPSILON but differs from 100.01.
            BigDecimal current = storedAmount(rs, 5 + i);
            // A NULL or non-numeric stored amount always counts as a difference, so the header
            // gets rewritten.
            if (current == null) return true;
            if (current.subtract(target[i]).abs().compareTo(EPSILON) > 0) return true;
        }
        return false;
    }

    private BigDecimal amount(String xml, String name) {
        // Takes the first match anywhere in the document. A missing tag yields null, and so does a
        // body like 1.2.3, which fits the pattern but fails BigDecimal parsing.
        Matcher m = tag(name).matcher(xml);
        if (!m.find()) return null;
        try {
            return new BigDecimal(m.group(1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Kwota z kolumny; wartość, która nie jest liczbą, jest logowana i traktowana jak pusta. */
    private BigDecimal storedAmount(ResultSet rs, int column) throws SQLException {
        try {
            return rs.getBigDecimal(column);
        } catch (SQLException | NumberFormatException e) {
            // When getBigDecimal fails on the column, the raw text is logged with the column name
            // and the row id from column 1. Text longer than 40 characters is cut to its first 40
            // plus an ellipsis.
            String raw = rs.getString(column);
            log.warn("#250: kwota w bazie nie jest liczbą (kolumna {}, id={}, wartość „{}”) "
                            + "— traktuję ją jak pustą.", rs.getMetaData().getColumnName(column),
                    rs.getLong(1), raw != null && raw.length() > 40 ? raw.substring(0, 40) + "…" : raw);
            return null;
        }
    }

    private BigDecimal zeroIfNull(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    private String decompress(byte[] blob) {
        // Any failure, including a blob that is not gzip, returns null instead of throwing.
        // Successful output is decoded as UTF-8.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
