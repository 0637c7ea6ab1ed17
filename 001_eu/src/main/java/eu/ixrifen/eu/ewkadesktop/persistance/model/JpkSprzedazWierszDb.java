/*
 * Holds one sales row as stored in the database, as a mutable holder whose getters, setters,
 * equals, hashCode and toString are generated by Lombok's @Data, so equality compares every field,
 * including id.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Database row of a JPK sales entry (SprzedazWiersz).
 */
@Data
public class JpkSprzedazWierszDb {
    /**
     * Boxed Long rather than long, so the field can hold null.
     */
    private Long id;
    private Long jpkId;
    private Integer lpSprzedazy;
    private String kodKrajuNadaniaTin;
    private String nrKontrahenta;
    private String nazwaKontrahenta;
    private String dowodSprzedazy;
    private LocalDate dataWystawienia;

    private LocalDate dataSprzedazy;
    private String typDokumentu;

    /**
     * Integer rather than int, so an unset value stays null instead of defaulting to 0; the same
     * holds for the Integer fields further down.
     */
    private Integer gtu01;
    private Integer gtu02;
    private Integer gtu03;
    private Integer gtu04;
    private Integer gtu05;
    private Integer gtu06;
    private Integer gtu07;
    private Integer gtu08;
    private Integer gtu09;
    private Integer gtu10;
    private Integer gtu11;
    private Integer gtu12;
    private Integer gtu13;

    private Integer wstoee;
    private Integer ied;
    private Integer tp;
    private Integer ttwnt;
    private Integer ttd;
    private Integer mrt;
    private Integer mruz;
    private Integer i42;
    private Integer i63;
    private Integer bspv;
    private Integer bspvDostawa;
    private Integer bmpvProwizja;

    private Integer korektaPodstawyOpodt;

    private LocalDate dataZaplaty;
    private LocalDate terminPlatnosci;

    /**
     * BigDecimal keeps exact decimal amounts without the rounding errors of double, and an absent
     * amount is null rather than zero.
     */
    private BigDecimal k10;
    private BigDecimal k11;
    private BigDecimal k12;
    private BigDecimal k13;
    private BigDecimal k14;
    private BigDecimal k15;
    private BigDecimal k16;
    private BigDecimal k17;
    private BigDecimal k18;
    private BigDecimal k19;
    private BigDecimal k20;
    private BigDecimal k21;
    private BigDecimal k22;
    private BigDecimal k23;
    private BigDecimal k24;
    private BigDecimal k25;
    private BigDecimal k26;
    private BigDecimal k27;
    private BigDecimal k28;
    private BigDecimal k29;
    private BigDecimal k30;
    private BigDecimal k31;
    private BigDecimal k32;
    private BigDecimal k33;
    private BigDecimal k34;
    private BigDecimal k35;
    private BigDecimal k36;
    private BigDecimal sprzedazVatMarza;
}
