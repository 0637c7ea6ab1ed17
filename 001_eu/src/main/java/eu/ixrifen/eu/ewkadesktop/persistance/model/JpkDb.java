/*
 * Mutable holder for one JPK record, grouping header, subject, declaration, sales and purchase
 * control totals, the source XML and its row lists. Lombok generates the accessors, a no-argument
 * constructor, toString and equals/hashCode, which compare every field including both row lists.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class JpkDb {
    /**
     * Fields use wrapper types, so each may be null; nothing in this class sets defaults or checks
     * values.
     */
    private Long id;
    private String format;

    private String kodFormularza;
    private String kodSystemowy;
    private String wersjaSchemy;
    private Integer wariantFormularza;
    private LocalDateTime dataWytworzeniaJpk;
    private String nazwaSystemu;
    private Integer celZlozenia;
    private String celZlozeniaPoz;
    private String kodUrzedu;
    private Integer rok;
    private Integer miesiac;

    private String podmiotRola;
    private String podmiotTyp;
    private String podmiotNip;
    private String podmiotPelnaNazwa;
    private String podmiotImiePierwsze;
    private String podmiotNazwisko;
    private LocalDate podmiotDataUrodzenia;
    private String podmiotEmail;
    private String podmiotTelefon;

    private String deklaracjaKodFormularza;
    private String deklaracjaKodSystemowy;
    private String deklaracjaKodPodatku;
    private String deklaracjaRodzajZobowiazania;
    private String deklaracjaWersjaSchemy;
    private Integer deklaracjaWariantFormularza;
    private Integer deklaracjaKwartal;
    private BigDecimal deklaracjaPouczenia;
    private String deklaracjaPozycjeJson;

    private Integer sprzedazCtrlLiczbaWierszy;
    private BigDecimal sprzedazCtrlPodatekNalezny;

    private Integer zakupCtrlLiczbaWierszy;
    private BigDecimal zakupCtrlPodatekNaliczony;

    private String sourceXml;

    /**
     * Both lists start empty rather than null, so rows can be added right after construction; a
     * setter call replaces the list instead of copying into it.
     */
    private List<JpkSprzedazWierszDb> sprzedazWiersze = new ArrayList<>();
    private List<JpkZakupWierszDb> zakupWiersze = new ArrayList<>();
}
