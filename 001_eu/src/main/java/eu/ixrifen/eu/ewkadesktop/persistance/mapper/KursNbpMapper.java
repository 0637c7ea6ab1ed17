/*
 * MyBatis mapper for cached currency rates in kursy_nbp, one row per currency and day. It offers
 * an exact lookup, a nearest-day fallback and an upsert. findNearest ranks stored days by their
 * distance in SQLite julianday units, so a day two days away wins over one three days away.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.KursNbpDb;

import java.time.LocalDate;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface KursNbpMapper {

    /**
     * Returns null when no rate is stored for that exact currency and day.
     */
    @Select("SELECT waluta, dzien, kurs, kurs_z_dnia, pobrano FROM kursy_nbp WHERE waluta = #{waluta} AND dzien = #{dzien}")
    KursNbpDb find(@Param("waluta") String waluta, @Param("dzien") LocalDate dzien);

    /**
     * Zwraca zapisany kurs z dnia najbliższego podanej dacie (wcześniejszego lub późniejszego).
     */
    @Select("SELECT waluta, dzien, kurs, kurs_z_dnia, pobrano FROM kursy_nbp "
            + "WHERE waluta = #{waluta} ORDER BY ABS(julianday(dzien) - julianday(#{dzien})) LIMIT 1")
    KursNbpDb findNearest(@Param("waluta") String waluta, @Param("dzien") LocalDate dzien);

    @Update("INSERT INTO kursy_nbp (waluta, dzien, kurs, kurs_z_dnia, pobrano) "
            + "VALUES (#{waluta}, #{dzien}, #{kurs}, #{kursZDnia}, #{pobrano}) "
            + "ON CONFLICT (waluta, dzien) DO UPDATE SET kurs = excluded.kurs, kurs_z_dnia = excluded.kurs_z_dnia, pobrano = excluded.pobrano")
    void save(KursNbpDb kurs);
}
