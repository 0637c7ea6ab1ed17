package changelog.sqlite.migrations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

// @formatter:off
/**
 * Ustawia {@code faktury.kwota_ogol} z pola P_15 XML zapisanego w {@code faktury_xml}
 * i przelicza {@code do_zaplaty}. Faktury KOR/KOR_ZAL/KOR_ROZ/ROZ sa pomijane. Zmiana tylko gdy
 * suma kolumn naglowka rozni sie od zapisanej kwota_ogol, a pola P_13_1..P_13_11 i P_14_1..P_14_5
 * z XML zgadzaja sie z kolumnami i sumuja sie do P_15. do_zaplaty jest przeliczane tylko gdy
 * wynikalo ze starej kwota_ogol z obciazeniami i odliczeniami — inaczej zostaje.
 */
@Slf4j
public class V20261031110000__kwota_ogol_z_xml extends BaseJavaMigration {

    /**
     * Kolumna faktury → pola XML (pod {@code Faktura/Fa}) skladajace sie na nia.
     */
    private static final Map<String, List<String>> KUBELKI = kubelki();

    /**
     * Fields are read only as direct children of this path.
     */
    private static final List<String> SCIEZKA_FA = List.of("Faktura", "Fa");

    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    private record Zmiana(long id, BigDecimal kwotaOgol, BigDecimal doZaplaty) {}

    /**
     * Insertion order fixes the column order in the SELECT; netto_np gathers two XML fields,
     * P_13_8 plus P_13_9.
     */
    private static Map<String, List<String>> kubelki() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        m.put("netto_23", List.of("P_13_1"));
        m.put("vat_23", List.of("P_14_1"));
        m.put("netto_8", List.of("P_13_2"));
        m.put("vat_8", List.of("P_14_2"));
        m.put("netto_5", List.of("P_13_3"));
        m.put("vat_5", List.of("P_14_3"));
        m.put("netto_taxi", List.of("P_13_4"));
        m.put("vat_taxi", List.of("P_14_4"));
        m.put("netto_marza", List.of("P_13_5"));
        m.put("vat_marza", List.of("P_14_5"));
        m.put("netto_0_kraj", List.of("P_13_6_1"));
        m.put("netto_wdt", List.of("P_13_6_2"));
        m.put("netto_eksport", List.of("P_13_6_3"));
        m.put("netto_zw", List.of("P_13_7"));
        m.put("netto_np", List.of("P_13_8", "P_13_9"));
        m.put("netto_oo", List.of("P_13_10"));
        m.put("suma_brutto_marza", List.of("P_13_11"));
        return m;
    }

    private static XMLInputFactory bezpiecznaFabryka() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();
        List<Zmiana> zmiany = new ArrayList<>();
        List<String> numery = new ArrayList<>();

        // Column names come only from the fixed map, which is why they can be joined straight into
        // the SQL.
        String kubelkiSel = String.join(", ", KUBELKI.keySet().stream().map(k -> "f." + k).toList());
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT f.id, f.numer_faktury, f.kwota_ogol, f.do_zaplaty, f.suma_obciazen, f.suma_odliczen, "
                        + kubelkiSel + ", x.tresc FROM faktury f JOIN faktury_xml x ON x.faktura_id = f.id "
                        + "WHERE COALESCE(f.rodzaj_faktury, '') NOT IN ('KOR', 'KOR_ZAL', 'KOR_ROZ', 'ROZ')");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Zmiana z = zmiana(rs);
                if (z == null) {
                    continue;
                }
                zmiany.add(z);
                // Only the first 20 invoice numbers are logged, to keep the log line short.
                if (numery.size() < 20) {
                    numery.add(rs.getString("numer_faktury"));
                }
            }
        }

        try (PreparedStatement upd = c.prepareStatement(
                "UPDATE faktury SET kwota_ogol = ?, do_zaplaty = COALESCE(?, do_zaplaty) WHERE id = ?")) {
            for (Zmiana z : zmiany) {
                upd.setBigDecimal(1, z.kwotaOgol());
                upd.setBigDecimal(2, z.doZaplaty());
                upd.setLong(3, z.id());
                upd.addBatch();
            }
            upd.executeBatch();
        }
        log.info("#385: kwota_ogol z P_15 zapisanego XML — zmienione faktury: {}{}", zmiany.size(),
                numery.isEmpty() ? "" : " (m.in. " + String.join(", ", numery) + ")");
    }

    /**
     * Zmiana faktury albo {@code null}, gdy kolumny naglowka sa juz spojne z kwota_ogol, kwota nie
     * jest liczba, XML brak, jest niepoprawny albo sprzeczny z kolumnami.
     */
    private Zmiana zmiana(ResultSet rs) throws SQLException {
        // kolumny naglowka (NULL = 0) i ich suma
        Map<String, BigDecimal> naglowek = new HashMap<>();
        BigDecimal sumaNaglowka = BigDecimal.ZERO;
        for (String kolumna : KUBELKI.keySet()) {
            BigDecimal v = kwota(rs, kolumna);
            // getString separates a real NULL (counted as 0) from a stored value that fails to
            // convert, which skips the invoice.
            if (v == null && rs.getString(kolumna) != null) {
                return null; // zapisana w SQLite wartosc nie jest liczba
            }
            naglowek.put(kolumna, zero(v));
            sumaNaglowka = sumaNaglowka.add(zero(v));
        }
        BigDecimal kwotaOgol = kwota(rs, "kwota_ogol");
        if (rs.getString("kwota_ogol") != null && kwotaOgol == null) {
            return null;
        }
        // When kwota_ogol is NULL the comparison is skipped and the invoice goes on to the XML
        // checks.
        if (kwotaOgol != null && grosze(sumaNaglowka).compareTo(grosze(kwotaOgol)) == 0) {
            return null; // kolumny juz spojne z kwota_ogol
        }
        byte[] blob = rs.getBytes("tresc");
        Map<String, BigDecimal> fa = polaFa(blob);
        BigDecimal p15 = fa == null ? null : fa.get("P_15");
        // A zero P_15 is never written, since it cannot be told apart from an empty document.
        if (p15 == null || p15.signum() == 0) {
            return null; // brak XML, XML niepoprawny albo P_15 puste lub zerowe
        }
        // kazdy kubelek z XML musi rownac sie zapisanej kolumnie, a ich suma P_15
        BigDecimal sumaXml = BigDecimal.ZERO;
        for (Map.Entry<String, List<String>> kubelek : KUBELKI.entrySet()) {
            BigDecimal zXml = BigDecimal.ZERO;
            for (String pole : kubelek.getValue()) {
                zXml = zXml.add(zero(fa.get(pole)));
            }
            // Compared at 2 decimals, so 100.004 in XML matches 100.00 in the column.
            if (grosze(zXml).compareTo(grosze(naglowek.get(kubelek.getKey()))) != 0) {
                return null; // XML sprzeczny z kolumnami naglowka
            }
            sumaXml = sumaXml.add(zXml);
        }
        // This also catches P_15 disagreeing with fields that map to no column.
        if (grosze(sumaXml).compareTo(grosze(p15)) != 0) {
            return null; // XML sprzeczny sam ze sobą
        }
        // kwota_ogol is stored at 2 decimals, rounded HALF_UP.
        return new Zmiana(rs.getLong("id"), grosze(p15), doZaplaty(rs, kwotaOgol, p15));
    }

    /**
     * Nowe do_zaplaty: P_15 + obciazenia − odliczenia, o ile dotychczasowe do_zaplaty wynikalo
     * tak samo ze starej kwota_ogol. W przeciwnym razie {@code null} — do_zaplaty zostaje.
     */
    private BigDecimal doZaplaty(ResultSet rs, BigDecimal staraKwota, BigDecimal p15) throws SQLException {
        BigDecimal doZaplaty = kwota(rs, "do_zaplaty");
        BigDecimal obciazenia = zero(kwota(rs, "suma_obciazen"));
        BigDecimal odliczenia = zero(kwota(rs, "suma_odliczen"));
        // With no old amount or no do_zaplaty there is nothing to check against, so do_zaplaty
        // stays as it is.
        if (doZaplaty == null || staraKwota == null) {
            return null;
        }
        // Example: old 100.00 + 5.00 charges − 10.00 deductions = 95.00; only if do_zaplaty is
        // 95.00 does it become P_15 + 5.00 − 10.00.
        BigDecimal zeStarej = grosze(staraKwota.add(obciazenia).subtract(odliczenia));
        if (grosze(doZaplaty).compareTo(zeStarej) != 0) {
            return null; // do_zaplaty nie wynikalo ze starej kwota_ogol — przeliczanie by je zniszczylo
        }
        return grosze(p15.add(obciazenia).subtract(odliczenia));
    }

    /**
     * Potrzebne pola kwotowe spod {@code Faktura/Fa} jako {@link BigDecimal}. {@code null} przy
     * braku lub uszkodzonym BLOB, niepoprawnym XML, korzeniu innym niz Faktura, liczbie Fa innej
     * niz 1, elemencie zagniezdzonym w polu albo zdublowanym polu.
     */
    private static Map<String, BigDecimal> polaFa(byte[] blob) {
        String xml = blob == null ? null : rozpakuj(blob);
        if (xml == null) {
            return null; // brak lub uszkodzone BLOB
        }
        // A leading BOM left after UTF-8 decoding would break the parser, so it is removed first.
        String bezBom = xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
        Map<String, BigDecimal> pola = new HashMap<>();
        try {
            XMLStreamReader r = FABRYKA.createXMLStreamReader(new StringReader(bezBom));
            try {
                List<String> sciezka = new ArrayList<>();
                int liczbaFa = 0;
                StringBuilder tresc = null;
                while (r.hasNext()) {
                    switch (r.next()) {
                        case XMLStreamConstants.START_ELEMENT -> {
                            // A tag inside a collected field makes its value ambiguous, so the
                            // whole document is rejected.
                            if (tresc != null) {
                                return null; // element zagniezdzony w wartosci pola
                            }
                            sciezka.add(r.getLocalName());
                            if (sciezka.size() == 1 && !"Faktura".equals(r.getLocalName())) {
                                return null; // korzen inny niz Faktura
                            }
                            if (sciezka.equals(SCIEZKA_FA)) {
                                liczbaFa++;
                            } else if (sciezka.size() == SCIEZKA_FA.size() + 1
                                    && sciezka.subList(0, SCIEZKA_FA.size()).equals(SCIEZKA_FA)
                                    && polePotrzebne(r.getLocalName())) {
                                tresc = new StringBuilder();
                            }
                        }
                        case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.SPACE -> {
                            if (tresc != null) {
                                tresc.append(r.getText());
                            }
                        }
                        case XMLStreamConstants.END_ELEMENT -> {
                            if (tresc != null) {
                                // A non-numeric or empty value throws NumberFormatException, which
                                // is caught below and gives null for the document.
                                BigDecimal kwota = new BigDecimal(tresc.toString().trim());
                                // Fields are keyed by local name; a second occurrence rejects the
                                // document rather than choosing one.
                                if (pola.put(sciezka.getLast(), kwota) != null) {
                                    return null; // zdublowane pole
                                }
                                tresc = null;
                            }
                            sciezka.removeLast();
                        }
                        default -> { }
                    }
                }
                // Exactly one Fa is required; with none or several the totals cannot be tied to a
                // single invoice.
                return liczbaFa == 1 ? pola : null;
            } finally {
                r.close();
            }
        } catch (XMLStreamException | RuntimeException niepoprawnyXml) {
            return null;
        }
    }

    private static boolean polePotrzebne(String nazwa) {
        return "P_15".equals(nazwa) || KUBELKI.values().stream().anyMatch(pola -> pola.contains(nazwa));
    }

    /** Kwota kolumny SQLite: {@code null} przy NULL albo przy bledzie konwersji (z ostrzezeniem w logu). */
    private BigDecimal kwota(ResultSet rs, String kolumna) throws SQLException {
        try {
            // With a NULL column the driver returns null, and callers check getString to tell this
            // from a failed conversion.
            return rs.getBigDecimal(kolumna);
        } catch (SQLException | NumberFormatException e) {
            log.warn("#385: kwota w bazie nie jest liczbą (kolumna {}, id={}) — faktura pominięta.", kolumna, rs.getLong("id"));
            return null;
        }
    }

    private static String rozpakuj(byte[] blob) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception nieGzip) {
            return null;
        }
    }

    private static BigDecimal zero(BigDecimal kwota) {
        return kwota == null ? BigDecimal.ZERO : kwota;
    }

    private static BigDecimal grosze(BigDecimal kwota) {
        // Every comparison and stored value uses 2 decimals, HALF_UP: 10.005 becomes 10.01.
        return kwota.setScale(2, RoundingMode.HALF_UP);
    }
}
