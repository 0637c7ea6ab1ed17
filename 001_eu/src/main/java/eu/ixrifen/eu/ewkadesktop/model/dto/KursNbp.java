/*
 * Holds a currency's NBP rate together with its zDnia date.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

public record KursNbp(String waluta, BigDecimal kurs, LocalDate zDnia) {
}
