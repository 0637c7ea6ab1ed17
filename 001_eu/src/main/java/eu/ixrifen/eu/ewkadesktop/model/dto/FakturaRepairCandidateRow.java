/*
 * Holds one invoice that is a candidate for repair: its NIPs, number, issue date and the
 * podmiot3Nips list. The six-argument constructor and the CSV constructor both call the list
 * constructor. That constructor stores an unmodifiable copy, so the list field is never null.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.time.LocalDate;
import java.util.List;

import lombok.Getter;

@Getter
public class FakturaRepairCandidateRow {
    private final long id;
    private final String kontekstNip;
    private final String sprzedawcaNip;
    private final String nabywcaNip;
    private final String numer;
    private final LocalDate dataWystawienia;

    /**
     * Unmodifiable, and empty when no values are given.
     */
    private final List<String> podmiot3Nips;

    /**
     * For rows with no podmiot3 data, this stores an empty list.
     */
    public FakturaRepairCandidateRow(
            long id,
            String kontekstNip,
            String sprzedawcaNip,
            String nabywcaNip,
            String numer,
            LocalDate dataWystawienia) {
        this(id, kontekstNip, sprzedawcaNip, nabywcaNip, numer, dataWystawienia, List.of());
    }

    /** NIP-y Podmiot3 złączone przecinkami, jak je zwraca group_concat zapytania kandydatów. */
    public FakturaRepairCandidateRow(
            long id,
            String kontekstNip,
            String sprzedawcaNip,
            String nabywcaNip,
            String numer,
            LocalDate dataWystawienia,
            String podmiot3NipsCsv) {
        // Splits on commas but does not trim or drop blanks. "1, 2" gives "1" and " 2", and an
        // empty string gives one empty element.
        this(id, kontekstNip, sprzedawcaNip, nabywcaNip, numer, dataWystawienia,
                podmiot3NipsCsv == null ? List.of() : List.of(podmiot3NipsCsv.split(",")));
    }

    public FakturaRepairCandidateRow(
            long id,
            String kontekstNip,
            String sprzedawcaNip,
            String nabywcaNip,
            String numer,
            LocalDate dataWystawienia,
            List<String> podmiot3Nips) {
        this.id = id;
        this.kontekstNip = kontekstNip;
        this.sprzedawcaNip = sprzedawcaNip;
        this.nabywcaNip = nabywcaNip;
        this.numer = numer;
        this.dataWystawienia = dataWystawienia;
        // List.copyOf rejects null elements, and the copy keeps the field separate from later
        // changes to the caller's list.
        this.podmiot3Nips = podmiot3Nips == null ? List.of() : List.copyOf(podmiot3Nips);
    }
}
