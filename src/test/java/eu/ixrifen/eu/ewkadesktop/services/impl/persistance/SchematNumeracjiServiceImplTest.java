/*
 * Checks the numbers the numbering service gives on a fresh program database. Previews and issued
 * numbers are compared for the MAIN, KOR and PRO series. Invoices are then saved through the
 * invoice service, and their numbers, like a number set by hand, must move the counter forward.
 * Extra schemes are inserted straight into schematy_numeracji to cover monthly, global and
 * two-digit-year patterns.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import static eu.ixrifen.eu.ewkadesktop.ProgramDb.NIP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Numbering by a context's scheme on a new database: each number is new, corrections and
 * pro-formas count apart, saved invoices move the counter on, and the scheme's period resets it.
 */
class SchematNumeracjiServiceImplTest {

    @TempDir
    Path home;

    private ProgramDb db;

    @BeforeEach
    void setUp() {
        // A new database per test, so counters and saved invoices from one test never reach
        // another.
        db = ProgramDb.bezKontekstu(home);
    }

    @AfterEach
    void tearDown() {
        db.close();
    }

    /**
     * Finds a scheme's id by its exact name among all schemes; orElseThrow fails the test if no
     * scheme has that name.
     */
    private int scheme(String nazwa) {
        return db.get(SchematNumeracjiService.class).pobierzSchematy().stream()
                .filter(s -> nazwa.equals(s.getNazwa())).findFirst().orElseThrow().getId();
    }

    /**
     * Saves a one-line invoice with the test NIP as both context and seller, dated today. The date
     * stays today even for numbers of an earlier period, so the expected results below show that
     * the period is read from the number and not from the date.
     */
    private void saveInvoice(String numer, String rodzaj) {
        FakturaDb f = new FakturaDb();
        f.setKontekstNip(NIP);
        f.setSprzedawcaNip(NIP);
        f.setNumerFaktury(numer);
        f.setRodzajFaktury(rodzaj);
        f.setDataWystawienia(LocalDate.now());
        FakturaPozycja p = new FakturaPozycja();
        p.setNazwa("Usługa");
        p.setIlosc(BigDecimal.ONE);
        p.setCenaNetto(BigDecimal.TEN);
        p.setStawkaVat("23");
        f.getPozycje().add(p);
        db.get(FakturaService.class).create(f);
    }

    @Test
    void eachNumberIsNewAndTheSchemeResetsItsCounter() throws Exception {
        SchematNumeracjiService numeracja = db.get(SchematNumeracjiService.class);
        int rokSchemat = scheme("Numer/Rok (00004/2026)");
        int rok = LocalDate.now().getYear();

        // Previews only: nothing has been issued yet, so every series starts at 1, and KOR and PRO
        // add their own prefix.
        assertEquals("00001/" + rok, numeracja.generujPodgladNumeru(rokSchemat, NIP, "MAIN"));
        assertEquals("KOR/00001/" + rok, numeracja.generujPodgladNumeru(rokSchemat, NIP, "KOR"));
        assertEquals("PRO/00001/" + rok, numeracja.generujPodgladNumeru(rokSchemat, NIP, "PRO"));
        // the default scheme when the context names none
        assertEquals("FV/1/" + rok, numeracja.generujPodgladNumeru(NIP));

        assertEquals("00001/" + rok, numeracja.generujKolejnyNumer(rokSchemat, NIP, "MAIN"));
        assertEquals("00002/" + rok, numeracja.generujKolejnyNumer(rokSchemat, NIP, "MAIN"));
        // After two issued MAIN numbers the preview shows the third, so a preview does not move
        // the counter while generujKolejnyNumer does.
        assertEquals("00003/" + rok, numeracja.generujPodgladNumeru(rokSchemat, NIP, "MAIN"));
        assertEquals("KOR/00001/" + rok, numeracja.generujKolejnyNumer(rokSchemat, NIP, "KOR"));

        // saved invoices count: the next number follows the highest one of this year only
        saveInvoice("00007/" + rok, "VAT");
        // A higher number from last year is ignored: the result at the next assert is 7 + 1 = 8,
        // not 51.
        saveInvoice("00050/" + (rok - 1), "VAT");
        saveInvoice("KOR/00004/" + rok, "KOR");
        assertEquals("00008/" + rok, numeracja.generujPodgladNumeru(rokSchemat, NIP, "MAIN"));
        // The KOR series counts apart: the saved KOR/00004 lifts its next number from 2 to 5,
        // while MAIN stays at 8.
        assertEquals("KOR/00005/" + rok, numeracja.generujPodgladNumeru(rokSchemat, NIP, "KOR"));
        // Counters belong to a context NIP: another NIP with no invoices still starts at 1.
        assertEquals("00001/" + rok, numeracja.generujPodgladNumeru(rokSchemat, "1234563218", "MAIN"));

        // the number set by hand in the numbering dialog
        numeracja.zapiszOstatniNumer(rokSchemat, NIP, "00020/" + rok);
        // A hand-set last number of 20 makes 21 next, although saved invoices only reached 7.
        assertEquals("00021/" + rok, numeracja.generujPodgladNumeru(rokSchemat, NIP, "MAIN"));
        // A hand-set number must belong to the scheme's current period and match its pattern; an
        // earlier year or a foreign format throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> numeracja.zapiszOstatniNumer(rokSchemat, NIP, "00020/" + (rok - 1)));
        assertThrows(IllegalArgumentException.class,
                () -> numeracja.zapiszOstatniNumer(rokSchemat, NIP, "FV-20"));

        // a monthly scheme starts again each month; a global one never does
        DataSource ds = db.get(DataSource.class);
        // The monthly and global schemes are inserted with plain JDBC, reusing one statement for
        // both rows.
        try (Connection c = ds.getConnection(); PreparedStatement st = c.prepareStatement(
                "INSERT INTO schematy_numeracji (nazwa, wzor, strategia_resetu, start_roku_finansowego) VALUES (?, ?, ?, 1)")) {
            st.setString(1, "Miesięczna");
            st.setString(2, "M/[numer]/[miesiac]/[rok]");
            st.setString(3, "MONTHLY");
            st.executeUpdate();
            st.setString(1, "Ciągła");
            st.setString(2, "C/[numer]");
            st.setString(3, "GLOBAL");
            st.executeUpdate();
        }
        LocalDate dzis = LocalDate.now();
        // minusMonths rolls January back to December of the year before, which is why that invoice
        // takes its year from poprzedni and not from rok.
        LocalDate poprzedni = dzis.minusMonths(1);
        String mm = "%02d".formatted(dzis.getMonthValue());
        saveInvoice("M/9/%02d/%d".formatted(poprzedni.getMonthValue(), poprzedni.getYear()), "VAT");
        saveInvoice("M/3/" + mm + "/" + rok, "VAT");
        // Only this month's M/3 counts, giving 4; last month's M/9 is skipped.
        assertEquals("M/4/" + mm + "/" + rok, numeracja.generujPodgladNumeru(scheme("Miesięczna"), NIP, "MAIN"));
        saveInvoice("C/41", "VAT");
        // The global pattern has no period, so C/41 simply leads to 42.
        assertEquals("C/42", numeracja.generujKolejnyNumer(scheme("Ciągła"), NIP, "MAIN"));
    }

    @Test
    void aTwoDigitYearSchemeCountsSavedInvoicesAndTakesAHandSetNumber() throws Exception {
        SchematNumeracjiService numeracja = db.get(SchematNumeracjiService.class);
        try (Connection c = db.get(DataSource.class).getConnection(); PreparedStatement st = c.prepareStatement(
                "INSERT INTO schematy_numeracji (nazwa, wzor, strategia_resetu, start_roku_finansowego) VALUES (?, ?, ?, 1)")) {
            st.setString(1, "Krótki rok");
            st.setString(2, "K/[numer]/[rok_kr]");
            st.setString(3, "YEARLY");
            st.executeUpdate();
        }
        int krotki = scheme("Krótki rok");
        // Year modulo 100, padded to two digits, the form the expected numbers use.
        String yy = "%02d".formatted(LocalDate.now().getYear() % 100);

        // a saved number's two-digit year (26) stands for the full year of the counter (2026)
        saveInvoice("K/7/" + yy, "VAT");
        assertEquals("K/8/" + yy, numeracja.generujPodgladNumeru(krotki, NIP, "MAIN"));

        // The hand-set number is accepted in the two-digit form too, lifting the next number from
        // 8 to 21.
        numeracja.zapiszOstatniNumer(krotki, NIP, "K/20/" + yy);
        assertEquals("K/21/" + yy, numeracja.generujPodgladNumeru(krotki, NIP, "MAIN"));
    }
}
