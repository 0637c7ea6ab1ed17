package eu.ixrifen.eu.ewkadesktop.model.dto.cashflow;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Jedna pozycja prognozy — faktura, termin płatności, kontrahent i kwota.
 *
 * {@code kwotaPln} jest {@code null}, gdy brak kursu waluty.
 */
public record CashflowItem(
        long fakturaId,
        String numerFaktury,
        LocalDate terminPlatnosci,
        CashflowDirection kierunek,
        String kluczKontrahenta,
        String nazwaKontrahenta,
        String kodWaluty,
        BigDecimal kwota,
        BigDecimal kwotaPln
) {}
