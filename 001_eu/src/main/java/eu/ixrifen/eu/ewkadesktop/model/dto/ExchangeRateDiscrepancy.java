/*
 * Holds one invoice whose document exchange rate differs from the NBP rate, with values and VAT
 * under each rate.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.math.BigDecimal;

public record ExchangeRateDiscrepancy(
        String numerFaktury,
        String kontrahent,
        String waluta,
        BigDecimal kursDokumentu,
        BigDecimal kursNbp,
        String kursNbpZDnia,
        BigDecimal odchyleniePct,
        BigDecimal wartoscWgDokumentu,
        BigDecimal wartoscWgNbp,
        BigDecimal vatPlnFaktury,
        BigDecimal vatPlnNbp) {

    /**
     * The result is positive when the NBP-rate value is larger. For example, 4100 minus 4000 gives
     * 100.
     */
    public BigDecimal roznica() {
        return wartoscWgNbp.subtract(wartoscWgDokumentu);
    }
}
