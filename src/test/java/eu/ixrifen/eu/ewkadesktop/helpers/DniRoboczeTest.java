package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class DniRoboczeTest {

    /**
     * The deadline is 23:59:59 of the first working day after the given date; weekends and fixed
     * and moving public holidays are skipped.
     */
    @Test
    void offlineDeadlineIsTheEndOfTheNextWorkingDay() {
        // Tuesday -> Wednesday.
        assertEquals(LocalDateTime.of(2026, 3, 4, 23, 59, 59),
                DniRobocze.terminWysylkiOffline(LocalDate.of(2026, 3, 3)));
        // Friday -> Monday.
        assertEquals(LocalDateTime.of(2026, 3, 9, 23, 59, 59),
                DniRobocze.terminWysylkiOffline(LocalDate.of(2026, 3, 6)));
        // Thursday before Easter 2026 (5 April): Good Friday is a working day.
        assertEquals(LocalDateTime.of(2026, 4, 3, 23, 59, 59),
                DniRobocze.terminWysylkiOffline(LocalDate.of(2026, 4, 2)));
        // Friday before Easter: Saturday, Easter Sunday and Easter Monday are skipped.
        assertEquals(LocalDateTime.of(2026, 4, 7, 23, 59, 59),
                DniRobocze.terminWysylkiOffline(LocalDate.of(2026, 4, 3)));
        // Corpus Christi 2026 falls on 4 June.
        assertEquals(LocalDateTime.of(2026, 6, 5, 23, 59, 59),
                DniRobocze.terminWysylkiOffline(LocalDate.of(2026, 6, 3)));
        // 2025: Christmas Eve (a holiday from 2025), Christmas and the weekend.
        assertEquals(LocalDateTime.of(2025, 12, 29, 23, 59, 59),
                DniRobocze.terminWysylkiOffline(LocalDate.of(2025, 12, 23)));
        // 3 May after 1 May: 2 May 2024 is a Thursday and a working day.
        assertEquals(LocalDateTime.of(2024, 5, 2, 23, 59, 59),
                DniRobocze.terminWysylkiOffline(LocalDate.of(2024, 4, 30)));
        // Easter Sunday for the year, here a March date.
        assertEquals(LocalDate.of(2024, 3, 31), DniRobocze.wielkanoc(2024));
    }
}
