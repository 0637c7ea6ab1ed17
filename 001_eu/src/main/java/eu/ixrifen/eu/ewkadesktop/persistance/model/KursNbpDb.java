package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Entity class for representing an exchange rate record in the database.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@NoArgsConstructor
public class KursNbpDb {
  /**
   * Lombok generates accessors; every field can be null after the no-arg constructor.
   */
  String waluta;
  LocalDate dzien;
  BigDecimal kurs;
  /**
   * Date the rate applies to, which may differ from dzien.
   */
  LocalDate kursZDnia;
  // Download timestamp kept as text
  String pobrano;
}
