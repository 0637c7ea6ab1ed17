/*
 * Reads the key and value of every entry in one dictionary, selected by the dictionary's code,
 * ordered by priority and then by value.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface WartoscSlownikowaMapper {

    /**
     * Only klucz and wartosc are selected, so other WartoscSlownikowa properties stay unset. The
     * WHERE on s.kod discards unmatched rows, so the LEFT JOIN behaves like an inner join, and an
     * unknown code yields an empty list.
     */
    @Select("""
            SELECT ws.klucz, ws.wartosc FROM wartosc_slownikowa ws LEFT JOIN main.slownik s on s.id = ws.slownik_id WHERE s.kod = #{slownik} ORDER BY ws.priorytet, ws.wartosc""")
    List<WartoscSlownikowa> getAllWartosciSlownikowa(String slownik);

}
