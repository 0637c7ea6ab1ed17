/*
 * Recomputes the emit_cena_brutto flag on current invoice lines (faktura_pozycje) and
 * pre-correction lines (faktura_pozycje_korekta_przed) from each invoice's stored XML. migrate
 * first clears the flag for invoices that have no XML row. It then walks every XML row: decompress
 * unpacks it, czytajWiersze splits its FaWiersz elements into current and pre-correction lists,
 * and ustaw receives each list. ustaw writes per-line values only when the XML line numbers and
 * the database line numbers match one to one. Every failure path instead goes through
 * zerujGdyNetto, which clears all lines of the invoice unless its vat_calculation_mode is
 * FROM_GROSS; in that case the existing values stay.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V20261002170000__backfill_emit_cena_brutto_z_xml extends BaseJavaMigration {
    private static final String WIERSZ = "FaWiersz";
    private static final String STAN_PRZED = "StanPrzed";
    private static final String CENA_BRUTTO = "P_9B";
    private static final String NR_WIERSZA = "NrWierszaFa";

    /**
     * One parsed FaWiersz: its NrWierszaFa as a number (null when missing or not an integer) and
     * whether a P_9B child element appeared, whatever its content.
     */
    private record WierszZrodla(Long nrWierszaFa, boolean maCeneBrutto) {}

    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    /**
     * Builds the shared StAX factory with DTD processing and external entities turned off, so the
     * parser resolves no outside content; coalescing delivers adjacent text as one event.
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

        // The query below joins faktury_xml, so it only reaches invoices that have an XML row;
        // this pass handles the remaining invoices in both tables before the loop starts.
        zerujFakturyBezZrodla(c, "faktura_pozycje");
        zerujFakturyBezZrodla(c, "faktura_pozycje_korekta_przed");

        try (PreparedStatement ps = c.prepareStatement(
                "SELECT x.faktura_id, x.tresc, f.vat_calculation_mode FROM faktury_xml x"
                        + " JOIN faktury f ON f.id = x.faktura_id ORDER BY x.faktura_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long fakturaId = rs.getLong(1);
                byte[] blob = rs.getBytes(2);
                String tryb = rs.getString(3);

                // A null blob, an undecodable blob and malformed XML are all handled alike: the
                // invoice's lines in both tables are cleared, except for FROM_GROSS invoices,
                // which keep their values.
                if (blob == null) {
                    zerujGdyNetto(c, "faktura_pozycje", fakturaId, tryb);
                    zerujGdyNetto(c, "faktura_pozycje_korekta_przed", fakturaId, tryb);
                    continue;
                }
                String xml = decompress(blob);
                if (xml == null) {
                    zerujGdyNetto(c, "faktura_pozycje", fakturaId, tryb);
                    zerujGdyNetto(c, "faktura_pozycje_korekta_przed", fakturaId, tryb);
                    continue;
                }

                List<WierszZrodla> biezace = new ArrayList<>();
                List<WierszZrodla> przedKorekta = new ArrayList<>();
                try {
                    czytajWiersze(xml, biezace, przedKorekta);
                } catch (XMLStreamException | RuntimeException niepoprawnyXml) {
                    zerujGdyNetto(c, "faktura_pozycje", fakturaId, tryb);
                    zerujGdyNetto(c, "faktura_pozycje_korekta_przed", fakturaId, tryb);
                    continue;
                }
                // Each table is settled independently, so a mismatch in the pre-correction lines
                // does not stop the current lines from getting per-line values.
                ustaw(c, "faktura_pozycje", fakturaId, biezace, tryb);
                ustaw(c, "faktura_pozycje_korekta_przed", fakturaId, przedKorekta, tryb);
            }
        }
    }

    // Invoices without a stored XML source and not computed from gross get the flag cleared.
    private void zerujFakturyBezZrodla(Connection c, String tabela) throws Exception {
        String sql = "UPDATE " + tabela + " SET emit_cena_brutto = 0 WHERE faktura_id IN ("
                + "SELECT f.id FROM faktury f LEFT JOIN faktury_xml x ON x.faktura_id = f.id "
                + "WHERE x.faktura_id IS NULL"
                + " AND (f.vat_calculation_mode IS NULL OR f.vat_calculation_mode <> 'FROM_GROSS'))";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }

    private void czytajWiersze(String xml, List<WierszZrodla> biezace, List<WierszZrodla> przedKorekta)
            throws XMLStreamException {
        XMLStreamReader r = FABRYKA.createXMLStreamReader(new StringReader(xml));
        try {
            // glebokosc is the current element depth (root = 1); glebokoscWiersza is the depth of
            // the open FaWiersz, or -1 when none is open, so a FaWiersz nested inside another is
            // not taken as a new row.
            int glebokosc = 0;
            int glebokoscWiersza = -1;
            boolean maCeneBrutto = false;
            boolean stanPrzed = false;
            Long nrWierszaFa = null;
            String pole = null;
            StringBuilder tresc = new StringBuilder();
            while (r.hasNext()) {
                switch (r.next()) {
                    case XMLStreamConstants.START_ELEMENT -> {
                        glebokosc++;
                        if (glebokoscWiersza < 0 && WIERSZ.equals(r.getLocalName())) {
                            glebokoscWiersza = glebokosc;
                            maCeneBrutto = false;
                            stanPrzed = false;
                            nrWierszaFa = null;
                        } else if (glebokoscWiersza > 0 && glebokosc == glebokoscWiersza + 1) {
                            pole = r.getLocalName();
                            tresc.setLength(0);
                        }
                    }
                    case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> {
                        if (pole != null) {
                            tresc.append(r.getText());
                        }
                    }
                    case XMLStreamConstants.END_ELEMENT -> {
                        // On a field's end, P_9B counts by presence alone, so an empty P_9B still
                        // sets the flag. StanPrzed marks the row as pre-correction only when its
                        // trimmed text is exactly 1, and NrWierszaFa text such as " 3 " becomes 3.
                        if (pole != null && glebokosc == glebokoscWiersza + 1) {
                            if (CENA_BRUTTO.equals(pole)) {
                                maCeneBrutto = true;
                            }
                            if (STAN_PRZED.equals(pole) && "1".equals(tresc.toString().trim())) {
                                stanPrzed = true;
                            }
                            if (NR_WIERSZA.equals(pole)) {
                                nrWierszaFa = liczba(tresc.toString());
                            }
                            pole = null;
                        }
                        // Closing the row element files the row into the list chosen by StanPrzed
                        // and reopens the search for the next FaWiersz.
                        if (glebokosc == glebokoscWiersza) {
                            (stanPrzed ? przedKorekta : biezace).add(
                                    new WierszZrodla(nrWierszaFa, maCeneBrutto));
                            glebokoscWiersza = -1;
                        }
                        // Decremented last so that the depth comparisons above see the depth of
                        // the element being closed.
                        glebokosc--;
                    }
                    default -> {
                    }
                }
            }
        } finally {
            r.close();
        }
    }

    private void ustaw(Connection c, String tabela, long fakturaId, List<WierszZrodla> zrodlo,
                       String tryb) throws Exception {
        // An invoice whose XML has no lines for this table gets the same treatment as an
        // unreadable one.
        if (zrodlo.isEmpty()) {
            zerujGdyNetto(c, tabela, fakturaId, tryb);
            return;
        }
        Map<Long, Boolean> flagaDlaNumeru = new HashMap<>();
        boolean numeryKompletne = true;
        for (WierszZrodla w : zrodlo) {
            if (w.nrWierszaFa() == null
                    || flagaDlaNumeru.put(w.nrWierszaFa(), w.maCeneBrutto()) != null) {
                numeryKompletne = false;
                break;
            }
        }
        if (numeryKompletne) {
            Map<Long, Long> idDlaNumeru = new HashMap<>();
            boolean dopasowane = true;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, nr_wiersza_fa FROM " + tabela + " WHERE faktura_id = ?")) {
                ps.setLong(1, fakturaId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        long nr = rs.getLong(2);
                        if (rs.wasNull() || idDlaNumeru.put(nr, rs.getLong(1)) != null) {
                            dopasowane = false;
                            break;
                        }
                    }
                }
            }
            // Equal key sets guarantee that flagaDlaNumeru.get below finds a value for every
            // database line, so unboxing never meets null.
            if (dopasowane && idDlaNumeru.keySet().equals(flagaDlaNumeru.keySet())) {
                try (PreparedStatement up = c.prepareStatement(
                        "UPDATE " + tabela + " SET emit_cena_brutto = ? WHERE id = ?")) {
                    for (Map.Entry<Long, Long> wpis : idDlaNumeru.entrySet()) {
                        up.setInt(1, flagaDlaNumeru.get(wpis.getKey()) ? 1 : 0);
                        up.setLong(2, wpis.getValue());
                        up.addBatch();
                    }
                    up.executeBatch();
                }
                return;
            }
        }
        zerujGdyNetto(c, tabela, fakturaId, tryb);
    }

    private void zerujGdyNetto(Connection c, String tabela, long fakturaId,
                               String tryb) throws Exception {
        // A null mode is not FROM_GROSS, so such invoices are cleared too.
        if (!"FROM_GROSS".equals(tryb)) {
            ustawWszystkim(c, tabela, fakturaId, false);
        }
    }

    private void ustawWszystkim(Connection c, String tabela, long fakturaId, boolean flaga)
            throws Exception {
        try (PreparedStatement up = c.prepareStatement(
                "UPDATE " + tabela + " SET emit_cena_brutto = ? WHERE faktura_id = ?")) {
            up.setInt(1, flaga ? 1 : 0);
            up.setLong(2, fakturaId);
            up.executeUpdate();
        }
    }

    /**
     * Returns null instead of throwing for text that is not a whole number, such as 1.5 or an
     * empty string; that null then blocks per-line matching in ustaw.
     */
    private static Long liczba(String tekst) {
        try {
            return Long.valueOf(tekst.trim());
        } catch (RuntimeException nieLiczba) {
            return null;
        }
    }

    // Falls back to reading the blob as plain UTF-8 when it is not gzip-compressed.
    private static String decompress(byte[] blob) {
        // A leading U+FEFF is removed in both branches, so the StAX reader starts at the
        // declaration or the root element.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            String xml = out.toString(StandardCharsets.UTF_8);
            return xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
        } catch (Exception gzip) {
            try {
                String xml = new String(blob, StandardCharsets.UTF_8);
                return xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
            } catch (Exception plain) {
                return null;
            }
        }
    }
}
