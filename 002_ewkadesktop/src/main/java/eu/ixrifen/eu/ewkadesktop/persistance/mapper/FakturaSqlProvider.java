/*
 * Builds MyBatis SQL strings over the faktury table: paged invoice lists and counts, PLN-converted
 * totals, per-currency and per-counterparty summaries, chart series and a cash-flow list. Every
 * criteria-based builder runs appendWhereClause right after FROM. That method always emits "WHERE
 * kontekst_nip = #{kontekstNip}", so builders may safely append further " AND ..." conditions
 * after it. Values reach SQL only as #{...} placeholders resolved on the parameter object; column
 * names come from fixed lists or the sort whitelist. Currency conversion to PLN is one large CASE
 * expression, assembled once when the class loads from the nested Kursy constants and inlined
 * wherever a PLN amount is needed.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpPorownanie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontrahentWarunek;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FakturaSqlProvider {
    private static final String TYPE_SPRZEDAZ = "Sprzedaż";
    private static final String TYPE_ZAKUP = "Zakup";

    /**
     * Runs the same filter as buildCountByCriteria, so the count and the pages describe one row
     * set. When stable ordering is requested, id is added as a tie-breaker so rows with equal sort
     * keys keep their order between pages.
     */
    public String buildFindByCriteria(FakturaSearchCriteria criteria) {
        StringBuilder sql = new StringBuilder("SELECT * FROM faktury");
        appendWhereClause(sql, criteria);
        sql.append(" ORDER BY ")
                .append(resolveSortColumn(criteria.resolvedSortBy()))
                .append(" ")
                .append(criteria.resolvedSortDirection());
        if (criteria.isKolejnoscStabilna()) {
            sql.append(", id ").append(criteria.resolvedSortDirection());
        }
        // The parameter object must expose limit and offset, because MyBatis binds them here.
        sql.append(" LIMIT #{limit} OFFSET #{offset}");
        return sql.toString();
    }

    public String buildCountByCriteria(FakturaSearchCriteria criteria) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM faktury");
        appendWhereClause(sql, criteria);
        return sql.toString();
    }

    /* Przelicznik do PLN każdej faktury — PLN to 1, dalej po kolei: kurs NBP, kurs dokumentu
     * (dla walut z przelicznikiem NBP sprowadzony do jednostki) lub kurs pozycji, na końcu kurs
     * z pary kwot VAT; przy braku wszystkich wynik NULL (faktura bez kursu, zliczana osobno). */
    private static final String RATE_PLN =
            "CASE WHEN UPPER(TRIM(COALESCE(kod_waluty, 'PLN'))) IN ('PLN', '') THEN 1"
            + " ELSE COALESCE(CASE WHEN kurs_nbp > 0 THEN kurs_nbp END,"
            + " CASE WHEN UPPER(TRIM(kod_waluty)) IN (" + Kursy.WALUTY_Z_PRZELICZNIKIEM + ") THEN " + Kursy.KURS_WALUTY_Z_PRZELICZNIKIEM
            + " ELSE COALESCE(CASE WHEN kurs_waluty_z > 0 THEN kurs_waluty_z END,"
            + " (SELECT p.kurs_waluty FROM faktura_pozycje p WHERE p.faktura_id = faktury.id AND p.kurs_waluty > 0 LIMIT 1)) END,"
            + " " + Kursy.KURS_Z_PARY_VAT + ") END";
    /**
     * True only when every fallback in RATE_PLN yields NULL. NULL then spreads through the
     * multiplications below and SUM skips it, so such invoices add nothing to PLN totals and are
     * counted here instead.
     */
    private static final String BEZ_KURSU = "(" + RATE_PLN + ") IS NULL";
    /**
     * Each of these expressions inlines the whole RATE_PLN text, including its faktura_pozycje
     * subqueries, so every use evaluates the rate again for the row.
     */
    private static final String NETTO_PLN = "suma_netto * (" + RATE_PLN + ")";
    private static final String VAT_PLN = "suma_vat * (" + RATE_PLN + ")";
    private static final String BRUTTO_PLN = "kwota_ogol * (" + RATE_PLN + ")";
    /**
     * Compares against the row's own kontekst_nip column; because the WHERE clause pins that
     * column to the parameter, the effect is the same.
     */
    private static final String IS_SALES = "sprzedawca_nip = kontekst_nip";
    /**
     * The explicit IS NULL is needed because a NULL seller makes the inequality NULL, not true;
     * such rows count as purchases.
     */
    private static final String IS_PURCHASE = "sprzedawca_nip <> kontekst_nip OR sprzedawca_nip IS NULL";
    /**
     * COALESCE keeps rows with NULL rodzaj_faktury, since NULL <> 'PROFORMA' would evaluate to
     * NULL and drop them.
     */
    private static final String NOT_PROFORMA = "COALESCE(rodzaj_faktury, '') <> 'PROFORMA'";
    /**
     * The parentheses matter: without them AND would bind to the IS NULL branch only, and a
     * proforma with a foreign seller would pass PURCHASE_COST.
     */
    private static final String SALES_REVENUE = "(" + IS_SALES + ") AND " + NOT_PROFORMA;
    private static final String PURCHASE_COST = "(" + IS_PURCHASE + ") AND " + NOT_PROFORMA;
    /**
     * NULL, empty or whitespace-only codes become 'PLN'; anything else is trimmed and upper-cased,
     * so ' eur ' yields 'EUR'.
     */
    static final String WALUTA_ZESTAWIENIA = "CASE WHEN UPPER(TRIM(COALESCE(kod_waluty, 'PLN'))) IN ('PLN', '') THEN 'PLN' ELSE UPPER(TRIM(kod_waluty)) END";
    /**
     * A NULL or blank kind is reported as 'VAT'; other values are trimmed but keep their case.
     */
    static final String RODZAJ_ZESTAWIENIA = "COALESCE(NULLIF(TRIM(rodzaj_faktury), ''), 'VAT')";

    /**
     * count_value counts every matching row, proformas included; every other column excludes
     * proformas. count_unsent treats a NULL status as unsent and excludes statuses 2 and 5.
     * count_overdue compares termin_platnosci as text with date('now'), so it is only correct for
     * dates stored as YYYY-MM-DD. Rows whose oplacona or zaplacono is NULL are never counted as
     * overdue.
     */
    public String buildAggregateByCriteria(FakturaSearchCriteria criteria) {
        StringBuilder sql = new StringBuilder(
                "SELECT COUNT(1) AS count_value,"
                + " COALESCE(SUM(CASE WHEN " + NOT_PROFORMA + " THEN " + NETTO_PLN + " ELSE 0 END), 0) AS suma_netto,"
                + " COALESCE(SUM(CASE WHEN " + NOT_PROFORMA + " THEN " + VAT_PLN + " ELSE 0 END), 0) AS suma_vat,"
                + " COALESCE(SUM(CASE WHEN " + NOT_PROFORMA + " THEN " + BRUTTO_PLN + " ELSE 0 END), 0) AS kwota_ogol,"
                + " COALESCE(SUM(CASE WHEN " + NOT_PROFORMA + " AND (local_status IS NULL OR local_status NOT IN (2, 5)) THEN 1 ELSE 0 END), 0) AS count_unsent,"
                + " COALESCE(SUM(CASE WHEN " + NOT_PROFORMA + " AND termin_platnosci IS NOT NULL"
                + " AND termin_platnosci < date('now') AND oplacona = 0 AND zaplacono = 0 THEN 1 ELSE 0 END), 0) AS count_overdue,"
                + " COALESCE(SUM(CASE WHEN " + SALES_REVENUE + " THEN 1 ELSE 0 END), 0) AS sales_count,"
                + " COALESCE(SUM(CASE WHEN " + SALES_REVENUE + " THEN " + NETTO_PLN + " ELSE 0 END), 0) AS sales_netto,"
                + " COALESCE(SUM(CASE WHEN " + SALES_REVENUE + " THEN " + VAT_PLN + " ELSE 0 END), 0) AS sales_vat,"
                + " COALESCE(SUM(CASE WHEN " + SALES_REVENUE + " THEN " + BRUTTO_PLN + " ELSE 0 END), 0) AS sales_brutto,"
                + " COALESCE(SUM(CASE WHEN " + PURCHASE_COST + " THEN 1 ELSE 0 END), 0) AS purchases_count,"
                + " COALESCE(SUM(CASE WHEN " + PURCHASE_COST + " THEN " + NETTO_PLN + " ELSE 0 END), 0) AS purchases_netto,"
                + " COALESCE(SUM(CASE WHEN " + PURCHASE_COST + " THEN " + VAT_PLN + " ELSE 0 END), 0) AS purchases_vat,"
                + " COALESCE(SUM(CASE WHEN " + PURCHASE_COST + " THEN " + BRUTTO_PLN + " ELSE 0 END), 0) AS purchases_brutto,"
                + " COALESCE(SUM(CASE WHEN " + NOT_PROFORMA + " AND " + BEZ_KURSU + " THEN 1 ELSE 0 END), 0) AS count_bez_kursu"
                + " FROM faktury");
        appendWhereClause(sql, criteria);
        return sql.toString();
    }

    /* Kolumny kwot sumowane w zestawieniu, grupowanym po walucie i rodzaju faktury.
     * Wartości w walucie dokumentu. */
    static final List<String> KOLUMNY_ZESTAWIENIA = List.of(
            "suma_netto", "suma_vat", "kwota_ogol",
            "netto_23", "vat_23",
            "netto_8", "vat_8",
            "netto_5", "vat_5",
            "netto_taxi", "vat_taxi",
            "netto_marza", "vat_marza",
            "netto_0_kraj", "netto_wdt", "netto_eksport",
            "netto_zw", "netto_np", "netto_np2", "netto_oo",
            "suma_brutto_marza");

    /**
     * Sums amounts in each document's own currency without RATE_PLN. Grouping uses the raw
     * kod_waluty, so codes like 'eur' and 'EUR' form separate groups that share one waluta value.
     * Ordering by waluta and then kod_waluty keeps those groups next to each other.
     */
    public String buildZestawienieByCriteria(FakturaSearchCriteria criteria) {
        StringBuilder sql = new StringBuilder("SELECT " + WALUTA_ZESTAWIENIA + " AS waluta, kod_waluty, "
                + RODZAJ_ZESTAWIENIA + " AS rodzaj, COUNT(1) AS liczba,"
                + " COALESCE(SUM(CASE WHEN local_status = 0 THEN 1 ELSE 0 END), 0) AS szkice");
        // Each alias repeats the column name, so result keys match the entries of
        // KOLUMNY_ZESTAWIENIA one to one.
        for (String kolumna : KOLUMNY_ZESTAWIENIA) {
            sql.append(", COALESCE(SUM(").append(kolumna).append("), 0) AS ").append(kolumna);
        }
        sql.append(" FROM faktury");
        appendWhereClause(sql, criteria);
        sql.append(" GROUP BY kod_waluty, rodzaj ORDER BY waluta, kod_waluty, rodzaj");
        return sql.toString();
    }

    /* Faktury rozliczeniowe (rodzaj ROZ) dla zestawienia; naglowek_programu oznacza wiersz
     * bez kubełków źródłowych. */
    public String buildRozliczeniaZestawieniaByCriteria(FakturaSearchCriteria criteria) {
        StringBuilder sql = new StringBuilder(
                "SELECT id, numer_faktury, " + WALUTA_ZESTAWIENIA + " AS waluta,"
                + " kwota_ogol, CASE WHEN kubelki_zrodla IS NULL THEN 1 ELSE 0 END AS naglowek_programu"
                + " FROM faktury");
        // The AND below depends on appendWhereClause having already opened the WHERE clause.
        appendWhereClause(sql, criteria);
        // Uses the normalized kind, so ' ROZ ' with surrounding spaces also matches.
        sql.append(" AND ").append(RODZAJ_ZESTAWIENIA).append(" = 'ROZ'")
                .append(" ORDER BY data_wystawienia, id");
        return sql.toString();
    }

    /**
     * Order matters: index i lines up with ALIASY_TOZSAMOSCI.get(i), and appendKontrahentWarunek
     * uses a leading subList of this list as the tuple columns.
     */
    static final List<String> KOLUMNY_NABYWCY = List.of(
            "nabywca_nip", "nabywca_prefiks_ue", "nabywca_nr_vat_ue",
            "nabywca_kod_kraju_tin", "nabywca_nr_id", "nabywca_nazwa");

    /**
     * Index 0 is paired with the k_nip alias and index 1 with k_nazwa, both in kolumnyTozsamosci
     * and in the purchase tuples.
     */
    static final List<String> KOLUMNY_SPRZEDAWCY = List.of("sprzedawca_nip", "sprzedawca_nazwa");

    /**
     * These aliases also serve as GROUP BY keys in buildSumyKontrahentowByCriteria, so renaming
     * one means changing both uses.
     */
    private static final List<String> ALIASY_TOZSAMOSCI =
            List.of("k_nip", "k_prefiks_ue", "k_nr_vat_ue", "k_kod_kraju", "k_nr_id", "k_nazwa");

    /**
     * Tożsamość kontrahenta w wierszu — 6 kolumn (NIP, prefiks UE, VAT UE, kraj, identyfikator,
     * nazwa). Dla faktury sprzedaży kontrahentem jest nabywca, dla zakupu sprzedawca (wtedy
     * kolumny poza NIP i nazwą pozostają puste).
     */
    private static String kolumnyTozsamosci(String typ) {
        // Any typ other than Zakup, null included, takes the buyer columns. For Zakup the loop
        // yields k_nip = COALESCE(sprzedawca_nip, ''), four literal '' columns and k_nazwa =
        // COALESCE(sprzedawca_nazwa, '').
        List<String> wyrazenia = new ArrayList<>();
        boolean zakup = TYPE_ZAKUP.equals(typ);
        for (int i = 0; i < ALIASY_TOZSAMOSCI.size(); i++) {
            String kolumna;
            if (!zakup) {
                kolumna = KOLUMNY_NABYWCY.get(i);
            } else if (i == 0) {
                kolumna = KOLUMNY_SPRZEDAWCY.get(0);
            } else if (i == ALIASY_TOZSAMOSCI.size() - 1) {
                kolumna = KOLUMNY_SPRZEDAWCY.get(1);
            } else {
                kolumna = null;
            }
            // COALESCE to '' makes NULL and empty values one identity for DISTINCT and GROUP BY.
            // It also matches the '' convention that inValues uses for the tuple.
            wyrazenia.add((kolumna == null ? "''" : "COALESCE(" + kolumna + ", '')") + " AS " + ALIASY_TOZSAMOSCI.get(i));
        }
        return String.join(", ", wyrazenia);
    }

    /** Różne tożsamości kontrahentów faktur spełniających kryteria, bez liczników. */
    public String buildTozsamosciKontrahentowByCriteria(FakturaSearchCriteria criteria) {
        // DISTINCT applies to all six aliased columns together, so two rows differing only in name
        // give two identities.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT ")
                .append(kolumnyTozsamosci(criteria.getTyp()))
                .append(" FROM faktury");
        appendWhereClause(sql, criteria);
        return sql.toString();
    }

    /** Sumy i liczniki per tożsamość kontrahenta i waluta, bez proform. */
    public String buildSumyKontrahentowByCriteria(FakturaSearchCriteria criteria) {
        // ostatni is found by taking the text MAX of the issue date, '#', and the id zero-padded
        // to 19 digits. Padding makes id 105 sort after id 42, where unpadded '42' would sort
        // higher. Rows without a date use '' and rank below any dated row. Amounts stay in
        // document currency, one group per currency.
        StringBuilder sql = new StringBuilder("SELECT ").append(kolumnyTozsamosci(criteria.getTyp()))
                .append(", ").append(WALUTA_ZESTAWIENIA).append(" AS k_waluta"
                + ", COUNT(1) AS liczba"
                + ", COALESCE(SUM(CASE WHEN local_status = 0 THEN 1 ELSE 0 END), 0) AS szkice"
                + ", COALESCE(SUM(suma_netto), 0) AS suma_netto"
                + ", COALESCE(SUM(suma_vat), 0) AS suma_vat"
                + ", COALESCE(SUM(kwota_ogol), 0) AS kwota_ogol"
                + ", MAX(COALESCE(data_wystawienia, '') || '#' || printf('%019d', id)) AS ostatni"
                + " FROM faktury");
        appendWhereClause(sql, criteria);
        // This proforma test uses the trimmed kind, unlike NOT_PROFORMA, so ' PROFORMA' is
        // excluded here.
        sql.append(" AND ").append(RODZAJ_ZESTAWIENIA).append(" <> 'PROFORMA'");
        sql.append(" GROUP BY ").append(String.join(", ", ALIASY_TOZSAMOSCI)).append(", k_waluta");
        return sql.toString();
    }

    /** Id dokumentów wraz z tożsamością kontrahenta. */
    public String buildKontrahenciDokumentowByCriteria(FakturaSearchCriteria criteria) {
        // Returns one row per document, pairing its id with the same six identity aliases used by
        // the summaries.
        StringBuilder sql = new StringBuilder("SELECT id, ")
                .append(kolumnyTozsamosci(criteria.getTyp()))
                .append(" FROM faktury");
        appendWhereClause(sql, criteria);
        return sql.toString();
    }

    /**
     * Both totals are PLN net amounts; invoices without any rate add nothing.
     */
    public String buildChartTotalsByCriteria(FakturaSearchCriteria criteria) {
        StringBuilder sql = new StringBuilder(
                "SELECT"
                + " COALESCE(SUM(CASE WHEN " + SALES_REVENUE + " THEN " + NETTO_PLN + " ELSE 0 END), 0) AS sales_netto,"
                + " COALESCE(SUM(CASE WHEN " + PURCHASE_COST + " THEN " + NETTO_PLN + " ELSE 0 END), 0) AS purchases_netto"
                + " FROM faktury");
        appendWhereClause(sql, criteria);
        return sql.toString();
    }

    /**
     * Months come out as 'YYYY-MM' text, so ascending text order is chronological.
     */
    public String buildChartMonthlyByCriteria(FakturaSearchCriteria criteria) {
        StringBuilder sql = new StringBuilder(
                "SELECT"
                + " strftime('%Y-%m', data_wystawienia) AS month,"
                + " COALESCE(SUM(CASE WHEN " + SALES_REVENUE + " THEN " + NETTO_PLN + " ELSE 0 END), 0) AS revenue,"
                + " COALESCE(SUM(CASE WHEN " + PURCHASE_COST + " THEN " + NETTO_PLN + " ELSE 0 END), 0) AS costs"
                + " FROM faktury");
        appendWhereClause(sql, criteria);
        // Rows without an issue date are dropped, so no NULL month group appears.
        sql.append(" AND data_wystawienia IS NOT NULL");
        sql.append(" GROUP BY month ORDER BY month ASC");
        return sql.toString();
    }

    /**
     * Takes no criteria and builds its own WHERE clause, so the mapper must bind kontekstNip, od
     * and do. The amount due falls back to kwota_ogol when do_zaplaty is NULL. Here NULL paid
     * flags and a NULL out_of_context count as 0, unlike count_overdue. BETWEEN includes both ends
     * of the range.
     */
    public String buildCashflowItems() {
        return "SELECT id, numer_faktury, termin_platnosci, kod_waluty, local_status, tryb_offline,"
                + " COALESCE(do_zaplaty, kwota_ogol) AS kwota_do_zaplaty,"
                + " COALESCE(do_zaplaty, kwota_ogol) * (" + RATE_PLN + ") AS kwota_do_zaplaty_pln,"
                + " sprzedawca_nip, sprzedawca_nazwa,"
                + " nabywca_nip, nabywca_nazwa, nabywca_prefiks_ue, nabywca_nr_vat_ue, nabywca_kod_kraju_tin, nabywca_nr_id"
                + " FROM faktury"
                + " WHERE kontekst_nip = #{kontekstNip} AND " + NOT_PROFORMA
                + " AND COALESCE(out_of_context, 0) = 0"
                + " AND termin_platnosci IS NOT NULL AND termin_platnosci BETWEEN #{od} AND #{do}"
                + " AND COALESCE(zaplacono, 0) = 0 AND COALESCE(oplacona, 0) = 0"
                + " ORDER BY termin_platnosci ASC, id ASC";
    }

    private void appendWhereClause(StringBuilder sql, FakturaSearchCriteria criteria) {
        // Must stay first and unconditional: several builders append " AND ..." directly after
        // this method.
        sql.append(" WHERE kontekst_nip = #{kontekstNip}");
        if (hasText(criteria.getNumerFaktury())) {
            // Each text filter is a case-insensitive substring match; the '%' wildcards are
            // concatenated in SQL, so the bound value itself is passed unchanged.
            sql.append(" AND lower(coalesce(numer_faktury, '')) LIKE '%' || lower(#{numerFaktury}) || '%'");
        }
        if (hasText(criteria.getNumerKsef())) {
            sql.append(" AND lower(coalesce(numer_ksef, '')) LIKE '%' || lower(#{numerKsef}) || '%'");
        }
        if (hasText(criteria.getSprzedawcaNazwa())) {
            sql.append(" AND lower(coalesce(sprzedawca_nazwa, '')) LIKE '%' || lower(#{sprzedawcaNazwa}) || '%'");
        }
        if (hasText(criteria.getNabywcaNazwa())) {
            sql.append(" AND lower(coalesce(nabywca_nazwa, '')) LIKE '%' || lower(#{nabywcaNazwa}) || '%'");
        }
        if (criteria.getDataWystawieniaOd() != null) {
            sql.append(" AND data_wystawienia >= #{dataWystawieniaOd}");
        }
        if (criteria.getDataWystawieniaDo() != null) {
            sql.append(" AND data_wystawienia <= #{dataWystawieniaDo}");
        }
        // An invoice with both period ends uses its period, otherwise data_sprzedazy. With both
        // bounds set, a period [a, b] matches the range [od, do] when b >= od and a <= do, that
        // is, when they overlap. Rows with neither a period nor a sale date never match.
        if (criteria.getDataSprzedazyOd() != null) {
            sql.append(" AND (")
                    .append("((okres_sprzedazy_od IS NOT NULL AND okres_sprzedazy_do IS NOT NULL)")
                    .append(" AND okres_sprzedazy_do >= #{dataSprzedazyOd})")
                    .append(" OR ")
                    .append("((okres_sprzedazy_od IS NULL OR okres_sprzedazy_do IS NULL)")
                    .append(" AND data_sprzedazy >= #{dataSprzedazyOd})")
                    .append(")");
        }
        if (criteria.getDataSprzedazyDo() != null) {
            sql.append(" AND (")
                    .append("((okres_sprzedazy_od IS NOT NULL AND okres_sprzedazy_do IS NOT NULL)")
                    .append(" AND okres_sprzedazy_od <= #{dataSprzedazyDo})")
                    .append(" OR ")
                    .append("((okres_sprzedazy_od IS NULL OR okres_sprzedazy_do IS NULL)")
                    .append(" AND data_sprzedazy <= #{dataSprzedazyDo})")
                    .append(")");
        }
        if (criteria.getLocalStatus() != null) {
            sql.append(" AND local_status = #{localStatus}");
        }
        if (hasText(criteria.getWaluta())) {
            // Matches the raw stored code exactly, without the trimming and upper-casing used in
            // summaries.
            sql.append(" AND kod_waluty = #{waluta}");
        }
        // Sprzedaż keeps invoices issued by the context company, Zakup those it received; any
        // other value, null included, adds no direction filter.
        if (TYPE_SPRZEDAZ.equals(criteria.getTyp())) {
            sql.append(" AND sprzedawca_nip = #{kontekstNip}");
        } else if (TYPE_ZAKUP.equals(criteria.getTyp())) {
            sql.append(" AND nabywca_nip = #{kontekstNip}");
        }
        if (hasText(criteria.getKontrahentNip())) {
            appendKontrahentNip(sql, criteria.getTyp());
        }
        if (criteria.getKontrahentWarunek() != null) {
            appendKontrahentWarunek(sql, criteria.getKontrahentWarunek());
        }
        if (hasText(criteria.getGlobalText())) {
            sql.append(" AND (")
                    .append("lower(coalesce(numer_faktury, '')) LIKE '%' || lower(#{globalText}) || '%'")
                    .append(" OR lower(coalesce(numer_ksef, '')) LIKE '%' || lower(#{globalText}) || '%'")
                    .append(" OR lower(coalesce(sprzedawca_nazwa, '')) LIKE '%' || lower(#{globalText}) || '%'")
                    .append(" OR lower(coalesce(nabywca_nazwa, '')) LIKE '%' || lower(#{globalText}) || '%'")
                    .append(" OR lower(coalesce(kod_waluty, '')) LIKE '%' || lower(#{globalText}) || '%'")
                    .append(")");
        }
    }

    private void appendKontrahentNip(StringBuilder sql, String typ) {
        // The NIP filter applies per direction: in sales it checks the buyer's NIP, in purchases
        // the seller's.
        String sprzedaz = "(sprzedawca_nip = #{kontekstNip} AND " + nipKontrahenta("nabywca_nip") + ")";
        String zakup = "(nabywca_nip = #{kontekstNip} AND " + nipKontrahenta("sprzedawca_nip") + ")";
        if (TYPE_SPRZEDAZ.equals(typ)) {
            sql.append(" AND ").append(sprzedaz);
        } else if (TYPE_ZAKUP.equals(typ)) {
            sql.append(" AND ").append(zakup);
        } else {
            // With no direction, either role may match.
            sql.append(" AND (").append(sprzedaz).append(" OR ").append(zakup).append(")");
        }
    }

    /**
     * Warunek tożsamości kontrahenta w zakresie kontekstu: dla faktur sprzedaży liczy się
     * nabywca, dla zakupu sprzedawca. Tożsamością jest komplet kolumn w IN (VALUES ...);
     * bez żadnych zapisów warunek jest zawsze fałszywy.
     */
    private void appendKontrahentWarunek(StringBuilder sql, KontrahentWarunek warunek) {
        // Each branch adds a tuple test only when it has records. Counts of columns must not
        // exceed the list size (6 for buyers, 2 for sellers), or subList throws.
        List<String> galezie = new ArrayList<>();
        if (warunek.liczbaZapisowSprzedazy() > 0) {
            galezie.add("(sprzedawca_nip = #{kontekstNip} AND "
                    + inValues(KOLUMNY_NABYWCY.subList(0, warunek.kolumnySprzedazy()),
                    warunek.liczbaZapisowSprzedazy(), "kontrahentWarunek.wartosciSprzedazy") + ")");
        }
        if (warunek.liczbaZapisowZakupu() > 0) {
            galezie.add("(nabywca_nip = #{kontekstNip} AND "
                    + inValues(KOLUMNY_SPRZEDAWCY.subList(0, warunek.kolumnyZakupu()),
                    warunek.liczbaZapisowZakupu(), "kontrahentWarunek.wartosciZakupu") + ")");
        }
        // With no branches, " AND 0" is always false, so the query returns no rows rather than
        // ignoring the condition.
        sql.append(galezie.isEmpty() ? " AND 0" : " AND (" + String.join(" OR ", galezie) + ")");
    }

    /** Tożsamość wielokolumnowa jako krotka IN (VALUES (...)) — wartości puste jako '' */
    private static String inValues(List<String> kolumny, int zapisow, String wlasciwosc) {
        // For two columns and two records this yields "(COALESCE(a, ''), COALESCE(b, '')) IN
        // (VALUES (#{p[0]}, #{p[1]}), (#{p[2]}, #{p[3]}))".
        StringBuilder s = new StringBuilder("(");
        for (int k = 0; k < kolumny.size(); k++) {
            s.append(k == 0 ? "" : ", ").append("COALESCE(").append(kolumny.get(k)).append(", '')");
        }
        s.append(") IN (VALUES ");
        int indeks = 0;
        // The parameter list is flat and record-major: value k of record z sits at index z *
        // columns + k. Callers only pass zapisow > 0, so the VALUES list is never empty.
        for (int z = 0; z < zapisow; z++) {
            s.append(z == 0 ? "(" : ", (");
            for (int k = 0; k < kolumny.size(); k++) {
                s.append(k == 0 ? "" : ", ").append("#{").append(wlasciwosc).append('[').append(indeks++).append("]}");
            }
            s.append(')');
        }
        return s.append(')').toString();
    }

    /** Porównanie NIP z kolumny po usunięciu spacji i kresek, bez względu na wielkość liter,
     * z prefiksem PL lub bez niego. */
    private static String nipKontrahenta(String kolumna) {
        // Only the column side is normalized; "pl 123-45" becomes "PL12345". It matches a bound
        // "12345" directly or through the 'PL' prefix, but a bound value that is itself prefixed
        // or contains dashes would not match.
        return "REPLACE(REPLACE(UPPER(TRIM(" + kolumna + ")), '-', ''), ' ', '')"
                + " IN (#{kontrahentNip}, 'PL' || #{kontrahentNip})";
    }

    private boolean hasText(String value) {
        // Blank strings count as absent, so a whitespace-only filter adds no condition.
        return value != null && !value.isBlank();
    }

    /** Dozwolone kolumny sortowania; każda inna wartość daje data_wystawienia. */
    private String resolveSortColumn(String sortBy) {
        // The result is concatenated into ORDER BY, hence the whitelist; a null sortBy throws
        // NullPointerException in a String switch.
        switch (sortBy) {
            case "local_status":
            case "numer_faktury":
            case "numer_ksef":
            case "data_wystawienia":
            case "data_sprzedazy":
            case "kod_waluty":
            case "sprzedawca_nazwa":
            case "nabywca_nazwa":
            case "suma_netto":
            case "suma_vat":
            case "kwota_ogol":
                return sortBy;
            default:
                return "data_wystawienia";
        }
    }

    /* Wyrażenia kursów do PLN. Dla walut z przelicznikiem NBP (np. kurs za 100 jednostek)
     * kurs dokumentu powyżej progu (kurs orientacyjny × pierwiastek przelicznika) jest dzielony
     * przez przelicznik. Dla walut z przelicznikiem powyżej 100 kurs z pary kwot VAT ma
     * pierwszeństwo, gdy zgadza się z kursem za jednostkę z dokładnością do 1e-6. */
    private static final class Kursy {
        /**
         * Normalized currency code used as the CASE key below.
         */
        static final String WALUTA = "UPPER(TRIM(kod_waluty))";
        /**
         * Rate from the document, else the first positive position rate. There is no ORDER BY, so
         * the database decides which positive position row is read.
         */
        static final String KURS_DOKUMENTU = "COALESCE(CASE WHEN kurs_waluty_z > 0 THEN kurs_waluty_z END,"
                + " (SELECT p.kurs_waluty FROM faktura_pozycje p WHERE p.faktura_id = faktury.id AND p.kurs_waluty > 0 LIMIT 1))";

        /** Kurs z ilorazu vat_X_w / vat_X dla pierwszej stawki z niezerowym VAT. */
        static final String KURS_Z_PARY_VAT = "COALESCE(" + zPary("vat_23") + ", " + zPary("vat_8") + ", "
                + zPary("vat_5") + ", " + zPary("vat_taxi") + ")";

        /**
         * Map keys become quoted SQL literals, for example "'A', 'B'", inserted into the IN list
         * of RATE_PLN.
         */
        static final String WALUTY_Z_PRZELICZNIKIEM = KursNbpPorownanie.kursyOrientacyjneZaJednostke()
                .keySet().stream()
                .map(waluta -> "'" + waluta + "'")
                .collect(Collectors.joining(", "));

        /**
         * Must stay below KURS_Z_PARY_VAT: static fields initialize in text order, and the method
         * reads that field.
         */
        static final String KURS_WALUTY_Z_PRZELICZNIKIEM = kursWalutyZPrzelicznikiem();

        private static String zPary(String vat) {
            // Multiplying by 1.0 forces real division. Integer division in SQLite would truncate,
            // turning 460 / 100 into 4 instead of 4.6.
            String iloraz = vat + "_w * 1.0 / " + vat;
            // Zero VAT or a non-positive quotient gives NULL, so the enclosing COALESCE moves on
            // to the next rate.
            return "CASE WHEN " + vat + " <> 0 AND " + iloraz + " > 0 THEN " + iloraz + " END";
        }

        private static String kursWalutyZPrzelicznikiem() {
            StringBuilder granica = new StringBuilder("CASE ").append(WALUTA);
            StringBuilder przelicznik = new StringBuilder("CASE ").append(WALUTA);
            List<String> obcinane = new ArrayList<>();
            KursNbpPorownanie.kursyOrientacyjneZaJednostke().forEach((waluta, kurs) -> {
                int ile = KursNbpPorownanie.przelicznikNbp(waluta);
                // The threshold is the unit rate times sqrt(ile), the geometric midpoint between a
                // per-unit rate and a per-ile rate. With ile 100 and unit rate 0.5 the threshold
                // is 5.0: a document rate of 50 becomes 50 / 100 = 0.5, while 0.51 stays as it is.
                long pierwiastek = Math.round(Math.sqrt(ile));
                String gdy = " WHEN '" + waluta + "' THEN ";
                // toPlainString keeps exponent notation such as 1E-5 out of the SQL literal.
                granica.append(gdy).append(kurs.multiply(BigDecimal.valueOf(pierwiastek)).toPlainString());
                // The ".0" suffix makes the later division real rather than integer.
                przelicznik.append(gdy).append(ile).append(".0");
                if (ile > 100) {
                    obcinane.add("'" + waluta + "'");
                }
            });
            granica.append(" END");
            przelicznik.append(" END");

            // If the document has no rate, KURS_DOKUMENTU is NULL, the comparison fails and the
            // ELSE branch returns NULL. RATE_PLN's COALESCE then falls through to the VAT-pair
            // rate.
            String zaJednostke = "(CASE WHEN " + KURS_DOKUMENTU + " > " + granica
                    + " THEN " + KURS_DOKUMENTU + " / " + przelicznik
                    + " ELSE " + KURS_DOKUMENTU + " END)";
            // With no currency above 100, the unit conversion alone is the result.
            if (obcinane.isEmpty()) {
                return zaJednostke;
            }
            // True when the unit rate has at most six decimal places. Only then, and only if the
            // VAT-pair rate agrees within 1e-6, does the more precise VAT-pair rate replace it: a
            // unit rate of 0.001234 with a pair rate of 0.0012344 yields 0.0012344.
            String obciety = "ABS(" + zaJednostke + " * 1000000 - ROUND(" + zaJednostke + " * 1000000)) < 0.000001";
            return "CASE WHEN " + WALUTA + " IN (" + String.join(", ", obcinane) + ")"
                    + " AND " + KURS_Z_PARY_VAT + " IS NOT NULL"
                    + " AND " + obciety
                    + " AND ABS(" + KURS_Z_PARY_VAT + " - " + zaJednostke + ") < 0.000001"
                    + " THEN " + KURS_Z_PARY_VAT + " ELSE " + zaJednostke + " END";
        }
    }
}
