package eu.ixrifen.eu.ewkadesktop.model.dto.cashflow;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Jedna komórka prognozy — zakres dat z sumami i liczbami wpływów oraz obciążeń.
 */
public record CashflowWeek(
        LocalDate od,
        LocalDate doDnia,
        BigDecimal wplywy,
        BigDecimal obciazenia,
        int liczbaWplywow,
        int liczbaObciazen
) {}
