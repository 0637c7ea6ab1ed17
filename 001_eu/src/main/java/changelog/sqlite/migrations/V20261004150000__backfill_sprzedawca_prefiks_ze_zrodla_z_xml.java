/*
 * Sets sprzedawca_prefiks_ze_zrodla = 1 on invoices whose stored XML has a Podmiot1 directly under
 * the Faktura root but no PrefiksPodatnika directly under that Podmiot1. migrate selects
 * candidates that have local_status 2, a blank or null sprzedawca_prefiks_ue and the flag still 0.
 * It classifies each XML with stanZrodla and collects the ids. Only after the query's result set
 * is closed does it update them in one batch.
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V20261004150000__backfill_sprzedawca_prefiks_ze_zrodla_z_xml extends BaseJavaMigration {
    /**
     * Element paths from the document root, matched by local names, so namespace prefixes do not
     * matter; the root itself must be Faktura.
     */
    private static final List<String> SCIEZKA_PODMIOTU1 = List.of("Faktura", "Podmiot1");
    private static final List<String> SCIEZKA_PREFIKSU = List.of("Faktura", "Podmiot1", "PrefiksPodatnika");

    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    private static XMLInputFactory bezpiecznaFabryka() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Only BEZ_PREFIKSU leads to an update; NIEROZSTRZYGNIETY covers malformed XML and documents
     * without Faktura/Podmiot1.
     */
    private enum StanZrodla { BEZ_PREFIKSU, Z_PREFIKSEM, NIEROZSTRZYGNIETY }

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();

        List<Long> doPodniesienia = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT f.id, x.tresc FROM faktury f JOIN faktury_xml x ON x.faktura_id = f.id"
                        + " WHERE f.local_status = 2"
                        + " AND (f.sprzedawca_prefiks_ue IS NULL OR TRIM(f.sprzedawca_prefiks_ue) = '')"
                        + " AND f.sprzedawca_prefiks_ze_zrodla = 0 ORDER BY f.id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                byte[] blob = rs.getBytes(2);
                // A null blob, or one that is not gzip, yields null, and the invoice is left
                // unflagged.
                String xml = blob == null ? null : decompress(blob);
                if (xml != null && stanZrodla(xml) == StanZrodla.BEZ_PREFIKSU) {
                    doPodniesienia.add(rs.getLong(1));
                }
            }
        }
        if (doPodniesienia.isEmpty()) {
            return;
        }
        try (PreparedStatement up = c.prepareStatement(
                "UPDATE faktury SET sprzedawca_prefiks_ze_zrodla = 1 WHERE id = ?")) {
            for (Long id : doPodniesienia) {
                up.setLong(1, id);
                up.addBatch();
            }
            up.executeBatch();
        }
    }

    /**
     * Keeps the open-element path in a deque and compares a copy of it with the target paths at
     * every start tag. It returns Z_PREFIKSEM at the first Faktura/Podmiot1/PrefiksPodatnika, and
     * the finally block still closes the reader. Otherwise the result is BEZ_PREFIKSU only if the
     * whole document parsed and Faktura/Podmiot1 was seen. Example: a Faktura root whose Podmiot1
     * holds other elements gives BEZ_PREFIKSU.
     */
    private static StanZrodla stanZrodla(String xml) {
        try {
            XMLStreamReader r = FABRYKA.createXMLStreamReader(new StringReader(xml));
            try {
                Deque<String> sciezka = new ArrayDeque<>();
                boolean jestPodmiot1 = false;
                while (r.hasNext()) {
                    int zdarzenie = r.next();
                    if (zdarzenie == XMLStreamConstants.START_ELEMENT) {
                        sciezka.addLast(r.getLocalName());
                        List<String> biezaca = List.copyOf(sciezka);
                        if (biezaca.equals(SCIEZKA_PREFIKSU)) {
                            return StanZrodla.Z_PREFIKSEM;
                        }
                        if (biezaca.equals(SCIEZKA_PODMIOTU1)) {
                            jestPodmiot1 = true;
                        }
                    } else if (zdarzenie == XMLStreamConstants.END_ELEMENT) {
                        sciezka.removeLast();
                    }
                }
                return jestPodmiot1 ? StanZrodla.BEZ_PREFIKSU : StanZrodla.NIEROZSTRZYGNIETY;
            } finally {
                r.close();
            }
        } catch (XMLStreamException niepoprawnyXml) {
            return StanZrodla.NIEROZSTRZYGNIETY;
        }
    }

    // Strips a leading byte order mark from the decompressed text.
    private static String decompress(byte[] blob) {
        // Any failure to inflate, including plain uncompressed XML, returns null.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            String xml = out.toString(StandardCharsets.UTF_8);
            return xml.startsWith("\ufeff") ? xml.substring(1) : xml;
        } catch (Exception nieGzip) {
            return null;
        }
    }
}
