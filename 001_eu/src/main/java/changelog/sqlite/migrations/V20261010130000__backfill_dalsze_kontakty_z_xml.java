/*
 * Backfills faktura_dalsze_kontakty with the second and later seller and buyer contact blocks from
 * the gzip-compressed invoice XML. migrate reads each candidate invoice and decompresses the blob.
 * blokiKontaktu then collects every DaneKontaktowe block per subject in document order, empty ones
 * included. dodajDalsze accepts a subject's later blocks only when its first block has content and
 * matches the email and phone in the invoice row, and it drops empty later blocks. The results are
 * gathered as DoDopisania, logged as counts and inserted in one batch after the SELECT is closed;
 * a failure while parsing skips the invoice.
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/**
 * Uzupełnia tabelę {@code faktura_dalsze_kontakty} dalszymi blokami
 * kontaktowymi sprzedawcy i nabywcy odczytanymi z przechowywanego XML-a.
 *
 * <p>Migracja wyprowadza bloki {@code Faktura/Podmiot1/DaneKontaktowe}
 * i {@code Faktura/Podmiot2/DaneKontaktowe} w kolejności dokumentu, pomijając
 * te bez adresu email i telefonu. Blok wyprowadzony jako pierwszy musi być
 * zgodny z rekordem faktury: gdy nie jest, dalsze bloki danego podmiotu nie
 * są dopisywane. Porównywane są same adresy.
 *
 * <p>Migracja nigdy nie przerywa startu: brak XML-a, błąd dekompresji
 * i niepoprawny XML kończą się pominięciem faktury.
 */
@Slf4j
public class V20261010130000__backfill_dalsze_kontakty_z_xml extends BaseJavaMigration {

    /**
     * Codes written to the podmiot column and used as keys of the per-subject block map.
     */
    private static final int SPRZEDAWCA = 1;
    private static final int NABYWCA = 2;
    /**
     * Maps each code to the local name of the XML element that holds that subject's contact
     * blocks.
     */
    private static final Map<Integer, String> PODMIOTY = Map.of(
        SPRZEDAWCA, "Podmiot1",
        NABYWCA, "Podmiot2");
    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    private static XMLInputFactory bezpiecznaFabryka() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Email and phone as read from one block, untrimmed; either is null when its element was
     * absent.
     */
    private record Blok(String email, String telefon) {

        /**
         * True when at least one of the two values contains non-whitespace text.
         */
        boolean maTresc() {
            return niepusty(email) || niepusty(telefon);
        }

    }

    /**
     * The further blocks of one subject on one invoice; an invoice can yield up to two of these,
     * one per subject.
     */
    private record DoDopisania(long fakturaId, int podmiot, List<Blok> bloki) { }

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();
        List<DoDopisania> doDopisania = new ArrayList<>();
        // Counts every row read; nieczytelne counts rows skipped for a missing blob, failed
        // decompression or unparsable XML.
        int sprawdzone = 0;
        int nieczytelne = 0;
        // COALESCE is non-null when at least one of the four contact columns is set, and invoices
        // already present in faktura_dalsze_kontakty are excluded.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT f.id, f.sprzedawca_email, f.sprzedawca_telefon,"
                + " f.nabywca_email, f.nabywca_telefon, x.tresc"
                + " FROM faktury f"
                + " JOIN faktury_xml x ON x.faktura_id = f.id"
                + " WHERE f.local_status = 2"
                + " AND COALESCE(f.sprzedawca_email, f.sprzedawca_telefon,"
                + " f.nabywca_email, f.nabywca_telefon) IS NOT NULL"
                + " AND NOT EXISTS (SELECT 1 FROM faktura_dalsze_kontakty d"
                + " WHERE d.faktura_id = f.id)"
                + " ORDER BY f.id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                sprawdzone++;
                byte[] blob = rs.getBytes(6);
                String xml = blob == null ? null : decompress(blob);
                // Null from either step counts as unreadable; a parsed map always holds a list for
                // both codes.
                Map<Integer, List<Blok>> bloki = xml == null ? null : blokiKontaktu(xml);
                if (bloki == null) {
                    nieczytelne++;
                    continue;
                }
                long id = rs.getLong(1);
                // Each subject is checked on its own, so a mismatch for the seller does not block
                // the buyer's further blocks.
                dodajDalsze(doDopisania, id, SPRZEDAWCA, bloki.get(SPRZEDAWCA),
                    new Blok(rs.getString(2), rs.getString(3)));
                dodajDalsze(doDopisania, id, NABYWCA, bloki.get(NABYWCA),
                    new Blok(rs.getString(4), rs.getString(5)));
            }
        }
        // The middle figure counts subject entries, not invoices, so one invoice can add two.
        log.info("#347: sprawdzono {} faktur, dalsze bloki kontaktu odzyskane dla {} podmiotów,"
            + " pominiętych przez brak albo nieczytelny XML: {}.",
            sprawdzone, doDopisania.size(), nieczytelne);
        if (doDopisania.isEmpty()) return;
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO faktura_dalsze_kontakty (faktura_id, podmiot, kolejnosc, email, telefon)"
                + " VALUES (?, ?, ?, ?, ?)")) {
            for (DoDopisania wpis : doDopisania) {
                // Numbering restarts at 0 for each subject entry, so the XML's second block is
                // stored with kolejnosc 0.
                int kolejnosc = 0;
                for (Blok blok : wpis.bloki()) {
                    ins.setLong(1, wpis.fakturaId());
                    ins.setInt(2, wpis.podmiot());
                    ins.setInt(3, kolejnosc++);
                    // Blank values are stored as null; the other values are trimmed.
                    ins.setString(4, przyciety(blok.email()));
                    ins.setString(5, przyciety(blok.telefon()));
                    ins.addBatch();
                }
            }
            ins.executeBatch();
        }
    }

    /**
     * Example: seller blocks {a@x, null}, {null, null} and {b@x, 123} with record {a@x, null}. The
     * first block has content and matches, the empty second block is filtered out, and one entry
     * holding {b@x, 123} is added. Fewer than two blocks, an empty first block or a mismatch adds
     * nothing.
     */
    private static void dodajDalsze(List<DoDopisania> doDopisania, long fakturaId,
            int podmiot, List<Blok> bloki, Blok rekord) {
        if (bloki == null || bloki.size() < 2) return;
        Blok pierwszy = bloki.getFirst();
        if (!pierwszy.maTresc()) return;
        if (!pierwszyBlokJestRekordem(pierwszy, rekord)) return;
        List<Blok> dalsze = bloki.subList(1, bloki.size()).stream()
            .filter(Blok::maTresc).toList();
        if (!dalsze.isEmpty()) doDopisania.add(new DoDopisania(fakturaId, podmiot, dalsze));
    }

    private static boolean pierwszyBlokJestRekordem(Blok zXml, Blok rekord) {
        // Email and phone must both match; a value absent on both sides counts as equal.
        return zgodne(zXml.email(), rekord.email()) && zgodne(zXml.telefon(), rekord.telefon());
    }

    // wartość z XML-a jest porównywana dosłownie oraz po przycięciu
    private static boolean zgodne(String zXml, String wRekordzie) {
        // Only the XML side is trimmed; Objects.equals lets two nulls match, while an empty XML
        // value never matches a null column.
        return Objects.equals(zXml, wRekordzie)
            || (zXml != null && zXml.trim().equals(wRekordzie));
    }

    private static boolean niepusty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String przyciety(String s) {
        return niepusty(s) ? s.trim() : null;
    }

    /**
     * Walks the document keeping the open element names in sciezka. A block starts at depth 3
     * under Faktura/Podmiot1 or Podmiot2, and each depth-4 child buffers its text. When a child
     * ends, an Email or Telefon value is kept and any other child is discarded; a repeated Email
     * or Telefon keeps the last value. Closing the block appends a Blok even when both values are
     * null. Any stream or runtime error yields null.
     */
    private static Map<Integer, List<Blok>> blokiKontaktu(String xml) {
        try {
            var r = FABRYKA.createXMLStreamReader(new StringReader(xml));
            try {
                Deque<String> sciezka = new ArrayDeque<>();
                // Map.of fixes the two keys, but the lists inside are mutable, so blocks are
                // appended through get.
                Map<Integer, List<Blok>> wynik =
                    Map.of(SPRZEDAWCA, new ArrayList<>(), NABYWCA, new ArrayList<>());
                Integer podmiot = null;
                String email = null;
                String telefon = null;
                StringBuilder tresc = null;
                while (r.hasNext()) {
                    switch (r.next()) {
                        case XMLStreamConstants.START_ELEMENT -> {
                            sciezka.addLast(r.getLocalName());
                            Integer blokPodmiotu = blokPodmiotu(sciezka);
                            if (blokPodmiotu != null) {
                                podmiot = blokPodmiotu;
                                // Cleared at each block start so that values never carry over from
                                // the previous block.
                                email = null;
                                telefon = null;
                            } else if (podmiot != null && sciezka.size() == 4) {
                                tresc = new StringBuilder();
                            }
                        }
                        case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA,
                                XMLStreamConstants.SPACE -> {
                            if (tresc != null) tresc.append(r.getText());
                        }
                        case XMLStreamConstants.END_ELEMENT -> {
                            if (podmiot != null && tresc != null && sciezka.size() == 4) {
                                if ("Email".equals(sciezka.getLast())) email = tresc.toString();
                                else if ("Telefon".equals(sciezka.getLast())) telefon = tresc.toString();
                                tresc = null;
                            } else if (podmiot != null && blokPodmiotu(sciezka) != null) {
                                wynik.get(podmiot).add(new Blok(email, telefon));
                                podmiot = null;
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

    private static Integer blokPodmiotu(Deque<String> sciezka) {
        // Only a depth-3 path Faktura, PodmiotN, DaneKontaktowe counts; the middle name is looked
        // up in PODMIOTY to return its code.
        if (sciezka.size() != 3) return null;
        List<String> s = List.copyOf(sciezka);
        if (!"Faktura".equals(s.get(0)) || !"DaneKontaktowe".equals(s.get(2))) return null;
        for (var p : PODMIOTY.entrySet()) {
            if (p.getValue().equals(s.get(1))) return p.getKey();
        }
        return null;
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
