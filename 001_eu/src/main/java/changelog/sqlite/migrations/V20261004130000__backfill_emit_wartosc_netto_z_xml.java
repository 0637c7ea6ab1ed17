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

public class V20261004130000__backfill_emit_wartosc_netto_z_xml extends BaseJavaMigration {
    private static final String WIERSZ = "FaWiersz";
    private static final String STAN_PRZED = "StanPrzed";
    private static final String WARTOSC_NETTO = "P_11";
    private static final String NR_WIERSZA = "NrWierszaFa";

    /**
     * One parsed FaWiersz: its line number (null when absent or not an integer) and whether a P_11
     * child appeared, regardless of its text.
     */
    private record WierszZrodla(Long nrWierszaFa, boolean maWartoscNetto) {}

    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    /**
     * DTD and external entity support are off, so the parser resolves no outside content;
     * coalescing hands text over in one event.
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

        try (PreparedStatement ps = c.prepareStatement(
                "SELECT faktura_id, tresc FROM faktury_xml ORDER BY faktura_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long fakturaId = rs.getLong(1);
                byte[] blob = rs.getBytes(2);
                // Invoices whose XML cannot be read are skipped and keep whatever
                // emit_wartosc_netto values they already have.
                if (blob == null) {
                    continue;
                }
                String xml = decompress(blob);
                if (xml == null) {
                    continue;
                }

                List<WierszZrodla> biezace = new ArrayList<>();
                List<WierszZrodla> przedKorekta = new ArrayList<>();
                try {
                    czytajWiersze(xml, biezace, przedKorekta);
                } catch (XMLStreamException | RuntimeException niepoprawnyXml) {
                    continue;
                }
                // The two tables are matched separately, so one can be updated while the other is
                // left alone.
                podnies(c, "faktura_pozycje", fakturaId, biezace);
                podnies(c, "faktura_pozycje_korekta_przed", fakturaId, przedKorekta);
            }
        }
    }

    private void czytajWiersze(String xml, List<WierszZrodla> biezace, List<WierszZrodla> przedKorekta)
            throws XMLStreamException {
        XMLStreamReader r = FABRYKA.createXMLStreamReader(new StringReader(xml));
        try {
            int glebokosc = 0;
            // -1 means no FaWiersz is open. The first FaWiersz seen opens a row, and any FaWiersz
            // nested inside it is ignored until that row closes.
            int glebokoscWiersza = -1;
            boolean maWartoscNetto = false;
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
                            maWartoscNetto = false;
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
                        // P_11 is detected by presence, so an empty P_11 still yields 1; StanPrzed
                        // moves the row to the pre-correction list only when its trimmed text is
                        // 1.
                        if (pole != null && glebokosc == glebokoscWiersza + 1) {
                            if (WARTOSC_NETTO.equals(pole)) {
                                maWartoscNetto = true;
                            }
                            if (STAN_PRZED.equals(pole) && "1".equals(tresc.toString().trim())) {
                                stanPrzed = true;
                            }
                            if (NR_WIERSZA.equals(pole)) {
                                nrWierszaFa = liczba(tresc.toString());
                            }
                            pole = null;
                        }
                        if (glebokosc == glebokoscWiersza) {
                            (stanPrzed ? przedKorekta : biezace).add(
                                    new WierszZrodla(nrWierszaFa, maWartoscNetto));
                            glebokoscWiersza = -1;
                        }
                        // Decremented after the checks so that they compare against the closing
                        // element's own depth.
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

    private void podnies(Connection c, String tabela, long fakturaId, List<WierszZrodla> zrodlo)
            throws Exception {
        if (zrodlo.isEmpty()) {
            return;
        }
        Map<Long, Boolean> flagaDlaNumeru = new HashMap<>();
        for (WierszZrodla w : zrodlo) {
            if (w.nrWierszaFa() == null
                    || flagaDlaNumeru.put(w.nrWierszaFa(), w.maWartoscNetto()) != null) {
                return;
            }
        }
        Map<Long, Long> idDlaNumeru = new HashMap<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, nr_wiersza_fa FROM " + tabela + " WHERE faktura_id = ?")) {
            ps.setLong(1, fakturaId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long nr = rs.getLong(2);
                    if (rs.wasNull() || idDlaNumeru.put(nr, rs.getLong(1)) != null) {
                        return;
                    }
                }
            }
        }
        // Equal key sets mean flagaDlaNumeru.get returns a value for every row id below.
        if (!idDlaNumeru.keySet().equals(flagaDlaNumeru.keySet())) {
            return;
        }
        try (PreparedStatement up = c.prepareStatement(
                "UPDATE " + tabela + " SET emit_wartosc_netto = ? WHERE id = ?")) {
            for (Map.Entry<Long, Long> wpis : idDlaNumeru.entrySet()) {
                up.setInt(1, flagaDlaNumeru.get(wpis.getKey()) ? 1 : 0);
                up.setLong(2, wpis.getValue());
                up.addBatch();
            }
            up.executeBatch();
        }
    }

    /**
     * Whitespace around the number is trimmed; anything Long.valueOf rejects, such as an empty
     * field, becomes null and later stops podnies.
     */
    private static Long liczba(String tekst) {
        try {
            return Long.valueOf(tekst.trim());
        } catch (NumberFormatException nieLiczba) {
            return null;
        }
    }

    /**
     * Only gzip-compressed blobs are accepted: anything that fails to inflate returns null and the
     * invoice is skipped. A leading byte order mark is dropped.
     */
    private static String decompress(byte[] blob) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            String xml = out.toString(StandardCharsets.UTF_8);
            return xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
        } catch (Exception nieGzip) {
            return null;
        }
    }
}
