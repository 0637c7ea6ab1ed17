/*
 * Backfills the source order and a net-price flag into invoice line rows that are already stored,
 * by reading each invoice's saved gzip XML. migrate reads every faktury_xml row in turn.
 * decompress turns the blob into text, and czytajWiersze splits the FaWiersz elements into current
 * lines and StanPrzed lines. zapisz then writes each of the two groups to its own table, but only
 * when the line numbers pair one to one. An unreadable blob or XML is counted and skipped, and a
 * group that fails any pairing check is left untouched while the other group of the same invoice
 * may still be written.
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

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

// @formatter:off
/**
 * Dopisuje {@code kolejnosc_zrodla} i {@code emit_cena_netto} juz zapisanym pozycjom
 * faktur, wyciagajac je z ich XML. Jednorazowy backfill — wiersze, ktorych nie da sie
 * bezspornie sparowac z XML, zostaja bez zmian.
 */
@Slf4j
public class V20261010170000__backfill_kolejnosc_zrodla_z_xml extends BaseJavaMigration {

    /**
     * The exact chain of local names, starting at the root, that marks one invoice line; only
     * local names are compared, so namespace prefixes play no part.
     */
    private static final List<String> SCIEZKA_WIERSZA = List.of("Faktura", "Fa", "FaWiersz");

    /**
     * kolejnosc is the position of the line among all lines of the document. nrWierszaFa is null
     * when the number is absent or not a whole number. maCeneNetto records only that a P_9A child
     * exists.
     */
    private record WierszZrodla(int kolejnosc, Long nrWierszaFa, boolean maCeneNetto) {}

    /**
     * One reader factory, created when the class loads, with DTD support and external entities
     * switched off.
     */
    private static final XMLInputFactory FABRYKA = bezpiecznaFabryka();

    private static XMLInputFactory bezpiecznaFabryka() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    @Override
    public void migrate(Context context) throws Exception {
        Connection c = context.getConnection();
        int sprawdzone = 0;
        int nieczytelne = 0;
        int grupy = 0;
        int wiersze = 0;

        try (PreparedStatement ps = c.prepareStatement("SELECT faktura_id, tresc FROM faktury_xml ORDER BY faktura_id");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                sprawdzone++;
                long fakturaId = rs.getLong(1);
                byte[] blob = rs.getBytes(2);
                // A null blob, or one that fails to gunzip, gives null and is counted as
                // unreadable just below.
                String xml = blob == null ? null : decompress(blob);

                // Fresh lists for each invoice, so a parse that fails halfway leaves nothing
                // behind for the next row.
                List<WierszZrodla> biezace = new ArrayList<>();
                List<WierszZrodla> przedKorekta = new ArrayList<>();
                if (xml == null || !czytajWiersze(xml, biezace, przedKorekta)) {
                    nieczytelne++;
                    continue;
                }

                // The true flag makes the current-lines table reject rows flagged stan_przed; the
                // before-correction table is checked without that rule.
                int po = zapisz(c, "faktura_pozycje", fakturaId, biezace, true);
                int przed = zapisz(c, "faktura_pozycje_korekta_przed", fakturaId, przedKorekta, false);
                // grupy counts tables actually updated, so one invoice adds 0, 1 or 2; wiersze
                // adds the updated rows of both tables.
                grupy += (po > 0 ? 1 : 0) + (przed > 0 ? 1 : 0);
                wiersze += po + przed;
            }
        }

        log.info("#330: sprawdzono {} faktur z XML, ślad źródła zapisany dla {} grup wierszy "
                + "({} wierszy), pominiętych przez nieczytelny XML: {}.", sprawdzone, grupy, wiersze, nieczytelne);
    }

    /**
     * Zbiera kolejno wiersze dokumentu: do {@code biezace} wiersze obecnego stanu, do
     * {@code przedKorekta} wiersze ze znacznikiem {@code <StanPrzed>1</StanPrzed>}.
     * @return {@code false}, gdy XML nie daje sie poprawnie odczytac
     */
    private static boolean czytajWiersze(String xml, List<WierszZrodla> biezace, List<WierszZrodla> przedKorekta) {
        try {
            XMLStreamReader r = FABRYKA.createXMLStreamReader(new StringReader(xml));
            try {
                List<String> sciezka = new ArrayList<>();
                // One counter shared by both lists, so numbering follows document order across
                // current and before-correction lines: lines A, B (StanPrzed 1) and C get 0, 1 and
                // 2, and biezace holds 0 and 2.
                int kolejnosc = 0;
                boolean wWierszu = false;
                boolean stanPrzed = false;
                boolean maCeneNetto = false;
                Long nrWierszaFa = null;
                StringBuilder tresc = null;
                while (r.hasNext()) {
                    switch (r.next()) {
                        case XMLStreamConstants.START_ELEMENT -> {
                            sciezka.add(r.getLocalName());
                            // Entering a line resets its flags, so values from the previous line
                            // never carry over into it.
                            if (sciezka.equals(SCIEZKA_WIERSZA)) {
                                wWierszu = true;
                                stanPrzed = false;
                                maCeneNetto = false;
                                nrWierszaFa = null;
                            } else if (wWierszu && sciezka.size() == SCIEZKA_WIERSZA.size() + 1) {
                                tresc = new StringBuilder();
                            }
                        }
                        case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.SPACE -> {
                            if (tresc != null) {
                                tresc.append(r.getText());
                            }
                        }
                        case XMLStreamConstants.END_ELEMENT -> {
                            if (tresc != null && sciezka.size() == SCIEZKA_WIERSZA.size() + 1) {
                                String pole = sciezka.getLast();
                                String wartosc = tresc.toString().trim();
                                // The mere presence of P_9A sets the flag, whatever its content,
                                // even when it is empty.
                                if ("P_9A".equals(pole)) {
                                    maCeneNetto = true;
                                } else if ("StanPrzed".equals(pole) && "1".equals(wartosc)) {
                                    stanPrzed = true;
                                } else if ("NrWierszaFa".equals(pole)) {
                                    // An empty or non-numeric value gives null, which later makes
                                    // zapisz refuse the whole group.
                                    nrWierszaFa = liczba(wartosc);
                                }
                                tresc = null;
                            } else if (wWierszu && sciezka.equals(SCIEZKA_WIERSZA)) {
                                (stanPrzed ? przedKorekta : biezace)
                                        .add(new WierszZrodla(kolejnosc++, nrWierszaFa, maCeneNetto));
                                // The finished line has just been added with the next kolejnosc;
                                // clearing the flag stops depth-4 elements outside any line from
                                // opening a buffer.
                                wWierszu = false;
                            }
                            // The path is popped only after handling, so the checks above still
                            // see the path of the closing element.
                            sciezka.remove(sciezka.size() - 1);
                        }
                        default -> { }
                    }
                }
                // A well-formed document without lines also returns true, with both lists empty,
                // and zapisz then writes nothing.
                return true;
            } finally {
                r.close();
            }
        } catch (XMLStreamException | RuntimeException niepoprawnyXml) {
            // Any stream or runtime failure, including one from close, marks the whole XML
            // unreadable; migrate then drops the partly filled lists.
            return false;
        }
    }

    /**
     * Paruje wiersze XML z wierszami tabeli po NrWierszaFa. Dopisuje dane tylko przy pelnym
     * i jednoznacznym parowaniu; w kazdym innym przypadku wiersze zostaja bez zmian.
     * @return liczba zaktualizowanych wierszy
     */
    private static int zapisz(Connection c, String tabela, long fakturaId,
                              List<WierszZrodla> zrodlo, boolean bezStanuPrzed) throws Exception {
        if (zrodlo.isEmpty()) {
            return 0;
        }
        // numer wiersza z XML musi byc jednoznaczny i obecny — inaczej brak parowania
        Map<Long, WierszZrodla> zrodloDlaNumeru = new HashMap<>();
        for (WierszZrodla w : zrodlo) {
            // A line without a number, or a repeated number, cancels the group: numbers 1, 2, 2
            // return 0 at the third line.
            if (w.nrWierszaFa() == null || zrodloDlaNumeru.put(w.nrWierszaFa(), w) != null) {
                return 0;
            }
        }
        Map<Long, Long> idDlaNumeru = new HashMap<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT id, nr_wiersza_fa, stan_przed FROM " + tabela
                + " WHERE faktura_id = ?")) {
            ps.setLong(1, fakturaId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long nr = rs.getLong(2);
                    // A table row with a NULL number, a repeated number or, for the current table,
                    // stan_przed equal to 1 cancels the group; getInt reads NULL as 0, so a NULL
                    // stan_przed passes.
                    if (rs.wasNull() || idDlaNumeru.put(nr, rs.getLong(1)) != null
                            || (bezStanuPrzed && rs.getInt(3) == 1)) {
                        return 0;
                    }
                }
            }
        }
        // tabela musi pokrywac dokladnie te same numery wierszy co XML
        if (!idDlaNumeru.keySet().equals(zrodloDlaNumeru.keySet())) {
            return 0;
        }
        try (PreparedStatement up = c.prepareStatement("UPDATE " + tabela
                + " SET kolejnosc_zrodla = ?, emit_cena_netto = ? WHERE id = ?")) {
            for (Map.Entry<Long, Long> wpis : idDlaNumeru.entrySet()) {
                WierszZrodla w = zrodloDlaNumeru.get(wpis.getKey());
                up.setInt(1, w.kolejnosc());
                // Each row gets the kolejnosc of the XML line with the same number, and 1 or 0
                // depending on P_9A.
                up.setInt(2, w.maCeneNetto() ? 1 : 0);
                up.setLong(3, wpis.getValue());
                up.addBatch();
            }
            // Updates are sent in one batch, and only after every check above has passed.
            up.executeBatch();
        }
        return idDlaNumeru.size();
    }

    /**
     * Parses already trimmed text as a whole number; anything Long.valueOf rejects, such as "1.0"
     * or "", yields null.
     */
    private static Long liczba(String tekst) {
        try {
            return Long.valueOf(tekst);
        } catch (NumberFormatException nieLiczba) {
            return null;
        }
    }

    /**
     * Gunzips the blob, decodes it as UTF-8 and drops one leading byte order mark; any failure,
     * including a blob that is not gzip, gives null.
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
