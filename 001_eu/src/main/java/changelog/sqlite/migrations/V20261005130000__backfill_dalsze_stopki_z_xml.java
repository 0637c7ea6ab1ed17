/*
 * Backfills faktura_dalsze_stopki from the gzip-compressed invoice XML kept in faktury_xml.
 * migrate reads every candidate invoice and decompresses its blob with decompress. wpisyStopki
 * then collects the non-blank StopkaFaktury texts in document order, and migrate keeps the texts
 * after the first only when pierwszyWpisJestStopka accepts that first one against the stored
 * footer. The kept texts are written in one batch only after the SELECT is closed. The helpers
 * return null instead of throwing, so an unreadable invoice is skipped rather than failing the
 * migration.
 */
package changelog.sqlite.migrations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/**
 * Uzupełnia tabelę {@code faktura_dalsze_stopki} dalszymi wpisami stopki
 * odczytanymi z przechowywanego XML-a faktury.
 *
 * <p>Migracja wyprowadza wpisy ścieżki
 * {@code Faktura/Stopka/Informacje/StopkaFaktury} w kolejności dokumentu.
 * Pierwszy wpis musi być zgodny ze stopką główną faktury i nie jest
 * dopisywany; zapisywane są tylko kolejne.
 *
 * <p>Migracja nigdy nie przerywa startu: brak XML-a, błąd dekompresji,
 * niepoprawny XML i rozbieżna stopka główna kończą się pominięciem faktury.
 * Faktury mające już wpisy w tabeli nie są brane pod uwagę.
 */
public class V20261005130000__backfill_dalsze_stopki_z_xml extends BaseJavaMigration {

    /**
     * Local names from the root down; a footer entry is recognised only at exactly this depth and
     * order, so StopkaFaktury elements elsewhere are ignored.
     */
    private static final List<String> SCIEZKA_WPISU = List.of(
        "Faktura", "Stopka", "Informacje", "StopkaFaktury");
    /**
     * Built once when the class loads and shared by every wpisyStopki call.
     */
    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    private static XMLInputFactory bezpiecznaFabryka() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTD processing and external entity resolution are switched off for the stored documents.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();
        // Keyed by invoice id; LinkedHashMap keeps the ORDER BY f.id order, so the inserts follow
        // invoice ids, and a repeated id would replace the earlier list.
        Map<Long, List<String>> doDopisania = new LinkedHashMap<>();
        // Reads only invoices with local_status 2, a non-blank footer, a stored XML row and no
        // rows yet in faktura_dalsze_stopki, so an invoice that already has entries is never
        // appended to.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT f.id, f.stopka_faktury, x.tresc"
                + " FROM faktury f"
                + " JOIN faktury_xml x ON x.faktura_id = f.id"
                + " WHERE f.local_status = 2"
                + " AND f.stopka_faktury IS NOT NULL"
                + " AND TRIM(f.stopka_faktury) <> ''"
                + " AND NOT EXISTS (SELECT 1 FROM faktura_dalsze_stopki d"
                + " WHERE d.faktura_id = f.id)"
                + " ORDER BY f.id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String stopka = rs.getString(2);
                byte[] blob = rs.getBytes(3);
                String xml = blob == null ? null : decompress(blob);
                if (xml == null) continue;
                List<String> wpisy = wpisyStopki(xml);
                // Null means the XML could not be parsed; one entry or none leaves nothing beyond
                // the main footer to add.
                if (wpisy == null || wpisy.size() <= 1) continue;
                if (pierwszyWpisJestStopka(wpisy.getFirst(), stopka)) {
                    // Only the texts after the first are kept, each trimmed; e.g. entries "A" and
                    // "B " with footer "A" store just "B".
                    doDopisania.put(rs.getLong(1),
                        wpisy.subList(1, wpisy.size()).stream().map(String::trim).toList());
                }
            }
        }
        if (doDopisania.isEmpty()) return;
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO faktura_dalsze_stopki (faktura_id, kolejnosc, tresc) VALUES (?, ?, ?)")) {
            for (var wpis : doDopisania.entrySet()) {
                // Numbering restarts at 0 for each invoice, so the XML's second entry is stored
                // with kolejnosc 0.
                int kolejnosc = 0;
                for (String tresc : wpis.getValue()) {
                    ins.setLong(1, wpis.getKey());
                    ins.setInt(2, kolejnosc++);
                    ins.setString(3, tresc);
                    ins.addBatch();
                }
            }
            ins.executeBatch();
        }
    }

    // pierwszy wpis z XML-a jest porównywany dosłownie oraz po przycięciu
    private static boolean pierwszyWpisJestStopka(String pierwszyWpis, String stopka) {
        // Only the XML text is trimmed: entry " A " matches footer "A", but entry "A" never
        // matches footer " A".
        return pierwszyWpis.equals(stopka) || pierwszyWpis.trim().equals(stopka);
    }

    /**
     * Walks the document with StAX, keeping the open element names in sciezka. Text is buffered
     * only while a StopkaFaktury at the exact path is open, including the text of any nested
     * children. Blank results are dropped, so the first list entry is the first non-blank footer.
     * Any stream or runtime error yields null.
     */
    private static List<String> wpisyStopki(String xml) {
        try {
            var r = FABRYKA.createXMLStreamReader(new StringReader(xml));
            try {
                Deque<String> sciezka = new ArrayDeque<>();
                List<String> wpisy = new ArrayList<>();
                StringBuilder tresc = null;
                while (r.hasNext()) {
                    switch (r.next()) {
                        case XMLStreamConstants.START_ELEMENT -> {
                            sciezka.addLast(r.getLocalName());
                            // List.copyOf follows the deque from head to tail, which is the
                            // addLast order, so the comparison runs root first.
                            if (List.copyOf(sciezka).equals(SCIEZKA_WPISU)) tresc = new StringBuilder();
                        }
                        case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA,
                                XMLStreamConstants.SPACE -> {
                            if (tresc != null) tresc.append(r.getText());
                        }
                        case XMLStreamConstants.END_ELEMENT -> {
                            if (tresc != null && List.copyOf(sciezka).equals(SCIEZKA_WPISU)) {
                                // Whitespace-only entries are dropped, but kept entries stay
                                // untrimmed so pierwszyWpisJestStopka can still try the literal
                                // comparison.
                                if (!tresc.toString().trim().isEmpty()) wpisy.add(tresc.toString());
                                tresc = null;
                            }
                            // Popped after the check so that the path still names the element
                            // being closed.
                            sciezka.removeLast();
                        }
                        default -> { }
                    }
                }
                return wpisy;
            } finally {
                r.close();
            }
        } catch (XMLStreamException | RuntimeException niepoprawnyXml) {
            // migrate treats null as unreadable and skips the invoice.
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
            String tekst = out.toString(StandardCharsets.UTF_8);
            // A leading U+FEFF byte-order mark is dropped so that the text handed to the parser
            // starts with the XML itself.
            return tekst.startsWith("\uFEFF") ? tekst.substring(1) : tekst;
        } catch (Exception nieGzip) {
            return null;
        }
    }
}
