/*
 * Marks invoice line items whose XML row has no amount by setting kwoty_nieznane = 1, both in the
 * current items table and in the pre-correction table. migrate walks every stored invoice XML in
 * invoice-id order and decompresses it, or takes it as plain text. czytajWiersze then streams it
 * once with StAX into two lists of per-row flags, split by StanPrzed. oznacz pairs each list with
 * its table's rows ordered by id and batches updates for the flagged ones, doing nothing when the
 * counts differ. The flag is only set here, never cleared.
 */
package changelog.sqlite.migrations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

/**
 * Jednorazowe oznaczenie istniejących pozycji faktur (bieżących i sprzed korekty), które w XML
 * nie mają żadnej kwoty ({@code P_11}, {@code P_11A}, {@code P_11Vat}): ustawia im
 * {@code kwoty_nieznane = 1}.
 */
public class V20261002140000__backfill_kwoty_nieznane_z_xml extends BaseJavaMigration {

    /** Pola wiersza niosące kwotę. */
    private static final java.util.Set<String> POLA_KWOTOWE = java.util.Set.of("P_11", "P_11A", "P_11Vat");

    /** Bezpieczna fabryka StAX tworzona raz (nie per-blob); coalescing — jeden event tekstu na
     * tag. */
    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    /**
     * With DTD support and external entities switched off, DOCTYPE declarations and external
     * entity references in stored blobs are not processed.
     */
    private static XMLInputFactory bezpiecznaFabryka() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        return factory;
    }

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();
        // The outer result set stays open while oznacz runs its own SELECT and UPDATE per invoice
        // on the same connection.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT faktura_id, tresc FROM faktury_xml ORDER BY faktura_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long fakturaId = rs.getLong(1);
                byte[] blob = rs.getBytes(2);
                if (blob == null) continue;
                String xml = decompress(blob);
                if (xml == null) continue;

                List<Boolean> biezace = new ArrayList<>();
                List<Boolean> przedKorekta = new ArrayList<>();
                // A parse error can leave both lists partly filled; skipping straight past oznacz
                // means that invoice gets no marks at all.
                try {
                    czytajWiersze(xml, biezace, przedKorekta);
                } catch (XMLStreamException | RuntimeException niepoprawnyXml) {
                    // XML, który się nie parsuje: nic nie oznaczamy.
                    continue;
                }
                // Current and pre-correction rows are paired independently, each against its own
                // table.
                oznacz(c, "faktura_pozycje", fakturaId, biezace);
                oznacz(c, "faktura_pozycje_korekta_przed", fakturaId, przedKorekta);
            }
        }
    }

    /**
     * Jeden przebieg szeregowy (StAX): wiersze aktualnej wersji i wersji przed korektą, w
     * kolejności dokumentu. {@code true} = pozycja bez kwoty.
     */
    private void czytajWiersze(String xml, List<Boolean> biezace, List<Boolean> przedKorekta)
            throws XMLStreamException {
        XMLStreamReader r = FABRYKA.createXMLStreamReader(new StringReader(xml));
        try {
            // glebokosc is the depth of the current element (root = 1). glebokoscWiersza is the
            // depth of the open FaWiersz, or -1 outside a row, so a FaWiersz nested inside a row
            // does not start a new row.
            int glebokosc = 0;
            int glebokoscWiersza = -1;
            boolean maKwote = false;
            // StanPrzed=1 w wierszu kieruje go do listy sprzed korekty.
            boolean stanPrzed = false;
            // pole holds the name of the row's direct child being read, or null otherwise, and
            // tresc gathers its text.
            String pole = null;
            StringBuilder tresc = new StringBuilder();
            while (r.hasNext()) {
                switch (r.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        glebokosc++;
                        if (glebokoscWiersza < 0 && "FaWiersz".equals(r.getLocalName())) {
                            glebokoscWiersza = glebokosc;
                            maKwote = false;
                            stanPrzed = false;
                        } else if (glebokoscWiersza > 0 && glebokosc == glebokoscWiersza + 1) {
                            pole = r.getLocalName();
                            tresc.setLength(0);
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                        if (pole != null) tresc.append(r.getText());
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        // Example: <P_11A>0</P_11A> counts as an amount, because only an empty or
                        // whitespace-only value does not. <StanPrzed>1</StanPrzed> sends the row
                        // to the pre-correction list.
                        if (pole != null && glebokosc == glebokoscWiersza + 1) {
                            String wartosc = tresc.toString().trim();
                            if (!wartosc.isEmpty() && POLA_KWOTOWE.contains(pole)) maKwote = true;
                            if ("StanPrzed".equals(pole) && "1".equals(wartosc)) stanPrzed = true;
                            pole = null;
                        }
                        // Closing the row records true when no amount field had text, then resets
                        // the row depth so the next FaWiersz can open a new row.
                        if (glebokosc == glebokoscWiersza) {
                            (stanPrzed ? przedKorekta : biezace).add(!maKwote);
                            glebokoscWiersza = -1;
                        }
                        // Decremented last because both checks above need the depth of the element
                        // being closed.
                        glebokosc--;
                        break;
                    default:
                        break;
                }
            }
        } finally {
            r.close();
        }
    }

    /** Pozycje w bazie parowane z wierszami XML według kolejności id; oznaczane są te, którym
     * w XML brak kwoty. */
    private void oznacz(Connection c, String tabela, long fakturaId, List<Boolean> brakKwot) throws Exception {
        // Returns before any query when the XML had no rows or every row has an amount.
        if (brakKwot.isEmpty()) return;
        if (brakKwot.stream().noneMatch(Boolean::booleanValue)) return;

        // Ascending item ids are taken to follow the XML row order, so the i-th id receives the
        // i-th flag.
        List<Long> idy = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT id FROM " + tabela
                + " WHERE faktura_id = ? ORDER BY id")) {
            ps.setLong(1, fakturaId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) idy.add(rs.getLong(1));
            }
        }
        // Inna liczba pozycji niż wierszy w XML: parowanie niepewne, nic nie oznaczamy.
        if (idy.size() != brakKwot.size()) return;

        try (PreparedStatement up = c.prepareStatement("UPDATE " + tabela
                + " SET kwoty_nieznane = 1 WHERE id = ?")) {
            // Example: flags [false, true, false] with ids [10, 11, 12] queue only id 11.
            for (int i = 0; i < idy.size(); i++) {
                if (brakKwot.get(i)) {
                    up.setLong(1, idy.get(i));
                    up.addBatch();
                }
            }
            up.executeBatch();
        }
    }

    private static String decompress(byte[] blob) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            String xml = out.toString(StandardCharsets.UTF_8);
            // A leading U+FEFF byte order mark is removed so the text starts with the XML itself.
            return xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
        } catch (Exception gzip) {
            try {
                // A blob that is not gzip is read as raw UTF-8 XML instead of being dropped.
                String xml = new String(blob, StandardCharsets.UTF_8);
                return xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
            } catch (Exception plain) {
                return null;
            }
        }
    }
}
