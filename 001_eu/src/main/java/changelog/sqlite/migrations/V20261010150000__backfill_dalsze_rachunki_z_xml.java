/*
 * Backfills faktura_dalsze_rachunki with the second and later bank accounts from the
 * gzip-compressed invoice XML. migrate reads each candidate invoice and decompresses its blob.
 * rachunki then collects every RachunekBankowy at the fixed path as a Rachunek of raw child texts,
 * in document order. The later accounts are kept only when the first account's number equals
 * faktury.numer_rachunku once all whitespace is removed, and later accounts without a number are
 * dropped. Counts are logged, then rows are inserted in one batch after the SELECT is closed, with
 * text trimmed, blanks stored as null and RachunekWlasnyBanku converted by liczba.
 */
package changelog.sqlite.migrations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/**
 * Uzupełnia {@code faktura_dalsze_rachunki} dalszymi rachunkami bankowymi
 * odczytanymi z przechowywanego XML-a faktury.
 *
 * <p>Migracja Javowa, nie SQL: rachunki są odczytywane ze skompresowanego
 * blobu XML w {@code faktury_xml}, a nie z kolumn wiersza.
 *
 * <p>Migracja wyprowadza elementy {@code Faktura/Fa/Platnosc/RachunekBankowy}
 * w kolejności dokumentu. Pierwszy rachunek musi być zgodny z
 * {@code faktury.numer_rachunku} (porównanie bez białych znaków); dopisywane
 * są kolejne rachunki z niepustym numerem.
 *
 * <p>Migracja nigdy nie przerywa startu: brak XML-a, błąd dekompresji,
 * niepoprawny XML i inny pierwszy rachunek kończą się pominięciem faktury.
 * Faktury mające już wpisy w tabeli nie są brane pod uwagę.
 */
@Slf4j
public class V20261010150000__backfill_dalsze_rachunki_z_xml extends BaseJavaMigration {

    /**
     * Local names from the root down; only accounts at exactly this path are read, and their
     * fields sit one level deeper.
     */
    private static final List<String> SCIEZKA_RACHUNKU = List.of(
        "Faktura", "Fa", "Platnosc", "RachunekBankowy");
    /**
     * Built once when the class loads and shared by every rachunki call.
     */
    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    private static XMLInputFactory bezpiecznaFabryka() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // DTD processing and external entity resolution are switched off for the stored documents.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Raw child texts of one account, taken by child local name in rachunki; any of them is null
     * when that child is absent.
     */
    private record Rachunek(String nrRb, String swift, String rachunekWlasnyBanku,
                            String nazwaBanku, String opisRachunku) { }

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();
        // LinkedHashMap keeps the ORDER BY f.id order for the inserts; a repeated id would replace
        // the earlier list.
        Map<Long, List<Rachunek>> doDopisania = new LinkedHashMap<>();
        int sprawdzone = 0;
        int nieczytelne = 0;
        // Reads only invoices with local_status 2, a non-blank account number, a stored XML row
        // and no rows yet in faktura_dalsze_rachunki.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT f.id, f.numer_rachunku, x.tresc FROM faktury f"
                + " JOIN faktury_xml x ON x.faktura_id = f.id"
                + " WHERE f.local_status = 2 AND f.numer_rachunku IS NOT NULL"
                + " AND TRIM(f.numer_rachunku) <> ''"
                + " AND NOT EXISTS (SELECT 1 FROM faktura_dalsze_rachunki d"
                + " WHERE d.faktura_id = f.id)"
                + " ORDER BY f.id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                sprawdzone++;
                byte[] blob = rs.getBytes(3);
                String xml = blob == null ? null : decompress(blob);
                // Null from either step counts as unreadable; an empty list is valid and simply
                // adds nothing.
                List<Rachunek> rachunki = xml == null ? null : rachunki(xml);
                if (rachunki == null) {
                    nieczytelne++;
                    continue;
                }
                // pierwszy rachunek musi odpowiadać kolumnie numer_rachunku
                if (rachunki.size() > 1
                    && bezBialychZnakow(rachunki.getFirst().nrRb()).equals(bezBialychZnakow(rs.getString(2)))) {
                    // Example: accounts "PL 11 22", a blank one and "PL 33", with column "PL1122".
                    // The first account matches once whitespace is removed, the blank second one
                    // is dropped, and only "PL 33" is stored, with kolejnosc 0.
                    List<Rachunek> dalsze = rachunki.subList(1, rachunki.size()).stream()
                        .filter(r -> niepusty(r.nrRb())).toList();
                    if (!dalsze.isEmpty()) doDopisania.put(rs.getLong(1), dalsze);
                }
            }
        }
        log.info("#331: sprawdzono {} faktur, dalsze rachunki odzyskane dla {},"
            + " pominiętych przez brak albo nieczytelny XML: {}.",
            sprawdzone, doDopisania.size(), nieczytelne);
        if (doDopisania.isEmpty()) return;
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO faktura_dalsze_rachunki (faktura_id, kolejnosc, nr_rb, swift,"
                + " rachunek_wlasny_banku, nazwa_banku, opis_rachunku) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            for (var wpis : doDopisania.entrySet()) {
                int kolejnosc = 0;
                for (Rachunek r : wpis.getValue()) {
                    ins.setLong(1, wpis.getKey());
                    ins.setInt(2, kolejnosc++);
                    // nrRb is non-null here because the filter above kept only non-blank numbers.
                    ins.setString(3, r.nrRb().trim());
                    ins.setString(4, przyciety(r.swift()));
                    // A value liczba cannot read, such as "12a" or one beyond the long range, is
                    // stored as SQL NULL.
                    Long wlasny = liczba(r.rachunekWlasnyBanku());
                    if (wlasny != null) ins.setLong(5, wlasny);
                    else ins.setNull(5, Types.INTEGER);
                    ins.setString(6, przyciety(r.nazwaBanku()));
                    ins.setString(7, przyciety(r.opisRachunku()));
                    ins.addBatch();
                }
            }
            ins.executeBatch();
        }
    }

    private static String bezBialychZnakow(String s) {
        // Null becomes empty so the comparison cannot throw; the query keeps the column non-blank,
        // so a first account without NrRB never matches.
        return s == null ? "" : s.replaceAll("\\s+", "");
    }

    private static boolean niepusty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String przyciety(String s) {
        return niepusty(s) ? s.trim() : null;
    }

    // wartość pusta, nieliczbowa albo spoza zakresu long daje null
    private static Long liczba(String s) {
        String t = przyciety(s);
        if (t == null) return null;
        try {
            // BigInteger reads digits of any length, and longValueExact throws outside the long
            // range: "9223372036854775808" gives null, while " 42 " gives 42 after trimming.
            return new BigInteger(t).longValueExact();
        } catch (NumberFormatException | ArithmeticException zlaWartosc) {
            return null;
        }
    }

    /**
     * Walks the document keeping the open element names in sciezka. An account starts at the exact
     * path, and each depth-5 child buffers its text, which is stored in pola under the child's
     * local name; a repeated child keeps the last value. The account's end tag turns pola into a
     * Rachunek. Any stream or runtime error yields null.
     */
    private static List<Rachunek> rachunki(String xml) {
        try {
            var r = FABRYKA.createXMLStreamReader(new StringReader(xml));
            try {
                Deque<String> sciezka = new ArrayDeque<>();
                List<Rachunek> wynik = new ArrayList<>();
                Map<String, String> pola = null;
                StringBuilder tresc = null;
                while (r.hasNext()) {
                    switch (r.next()) {
                        case XMLStreamConstants.START_ELEMENT -> {
                            sciezka.addLast(r.getLocalName());
                            if (List.copyOf(sciezka).equals(SCIEZKA_RACHUNKU)) {
                                pola = new LinkedHashMap<>();
                            } else if (pola != null && sciezka.size() == 5) {
                                tresc = new StringBuilder();
                            }
                        }
                        case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA,
                                XMLStreamConstants.SPACE -> {
                            if (tresc != null) tresc.append(r.getText());
                        }
                        case XMLStreamConstants.END_ELEMENT -> {
                            if (pola != null && tresc != null && sciezka.size() == 5) {
                                pola.put(sciezka.getLast(), tresc.toString());
                                tresc = null;
                            } else if (pola != null && List.copyOf(sciezka).equals(SCIEZKA_RACHUNKU)) {
                                wynik.add(new Rachunek(pola.get("NrRB"), pola.get("SWIFT"),
                                    pola.get("RachunekWlasnyBanku"), pola.get("NazwaBanku"),
                                    pola.get("OpisRachunku")));
                                pola = null;
                            }
                            // Popped last so that the checks above still see the element being
                            // closed.
                            sciezka.removeLast();
                        }
                        default -> { }
                    }
                }
                return wynik;
            } finally {
                r.close();
            }
        } catch (XMLStreamException | RuntimeException niepoprawnyXml) {
            // migrate counts null as unreadable and skips the invoice.
            return null;
        }
    }

    /**
     * Any failure, including a blob that is not gzip, gives null instead of an exception.
     */
    private static String decompress(byte[] blob) {
        try (var in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            var out = new ByteArrayOutputStream();
            in.transferTo(out);
            String xml = out.toString(StandardCharsets.UTF_8);
            // A leading U+FEFF byte-order mark is dropped so that the parser receives the XML
            // itself first.
            return xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
        } catch (Exception nieGzip) {
            return null;
        }
    }

}
