package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.TabeleKontekstu;

import org.apache.ibatis.annotations.Param;

/**
 * Buduje SQL usuwający wiersze tabel podrzędnych faktur danej firmy.
 */
public class KontekstUsuwanieSqlProvider {

    /**
     * DELETE dla tabeli podrzędnej faktur z warunkiem na NIP kontekstu. Para {@code tabela + kolumna}
     * musi być na liście {@link TabeleKontekstu#PODRZEDNE}, więc do SQL trafiają tylko nazwy z tej listy.
     */
    public String usunPodrzedneFaktur(@Param("tabela") String tabela, @Param("kolumna") String kolumna) {
        // Only a pair matching the list exactly is accepted, so the table and column names
        // inserted into the SQL always come from code, not from the caller.
        TabeleKontekstu.Podrzedna podrzedna = TabeleKontekstu.PODRZEDNE.stream()
                .filter(p -> p.tabela().equals(tabela) && p.kolumna().equals(kolumna))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Pary " + tabela + "." + kolumna + " nie ma na liście TabeleKontekstu.PODRZEDNE"));
        // Only nip is bound as a parameter; the parent table's NIP is normalized in SQL, so the
        // passed NIP is expected to be normalized already.
        return "DELETE FROM " + podrzedna.tabela()
                + " WHERE " + podrzedna.kolumna() + " IN (SELECT id FROM " + podrzedna.nadrzedna()
                + " WHERE " + TabeleKontekstu.nipSql("kontekst_nip") + " = #{nip})";
    }
}
