/*
 * MyBatis mapper for the ordered deductions (amount and reason) of a settlement invoice, mirroring
 * the charge mapper on table faktura_rozliczenie_odliczenia. Rows are inserted one by one with a
 * position, fetched in that order for one or many invoices, and removed per invoice.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaOdliczenie;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * Maper odliczen faktury rozliczenia.
 */
@Mapper
public interface FakturaRozliczenieOdliczenieMapper {

    /**
     * The position goes into kolejnosc because FakturaOdliczenie has no field for it; reads sort
     * on this column.
     */
    @Insert("INSERT INTO faktura_rozliczenie_odliczenia (id_faktury, kolejnosc, kwota, powod) " +
            "VALUES (#{fakturaId}, #{kolejnosc}, #{odliczenie.kwota}, #{odliczenie.powod})")
    void create(
            @Param("fakturaId") long fakturaId,
            @Param("kolejnosc") int kolejnosc,
            @Param("odliczenie") FakturaOdliczenie odliczenie);

    /**
     * Sorting by kolejnosc then rowid keeps a stable order even when positions repeat.
     */
    @Results(id = "FakturaRozliczenieOdliczenieResultMap", value = {
            @Result(property = "kwota", column = "kwota"),
            @Result(property = "powod", column = "powod")
    })
    @Select("SELECT kwota, powod FROM faktura_rozliczenie_odliczenia " +
            "WHERE id_faktury = #{fakturaId} ORDER BY kolejnosc ASC, rowid ASC")
    List<FakturaOdliczenie> findAllByFakturaId(long fakturaId);

    /**
     * Builds an IN list from ids, one bound parameter each, e.g. {5} gives IN (?); output is
     * sorted by invoice, then position, then rowid.
     */
    @Select({
            "<script>",
            "SELECT id_faktury, kwota, powod FROM faktura_rozliczenie_odliczenia WHERE id_faktury IN",
            "<foreach item='id' collection='ids' open='(' separator=',' close=')'>#{id}</foreach>",
            "ORDER BY id_faktury ASC, kolejnosc ASC, rowid ASC",
            "</script>"
    })
    List<Wiersz> findAllByFakturaIds(@Param("ids") Collection<Long> ids);

    /**
     * Removes all deductions of the invoice at once.
     */
    @Delete("DELETE FROM faktura_rozliczenie_odliczenia WHERE id_faktury = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);

    /**
     * Flat row of the batch query carrying idFaktury, letting results be grouped per invoice.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    class Wiersz {
        private long idFaktury;
        private BigDecimal kwota;
        private String powod;

        /**
         * Copies kwota and powod into a fresh FakturaOdliczenie; idFaktury is left out.
         */
        public FakturaOdliczenie odliczenie() {
            FakturaOdliczenie wynik = new FakturaOdliczenie();
            wynik.setKwota(kwota);
            wynik.setPowod(powod);
            return wynik;
        }
    }
}
