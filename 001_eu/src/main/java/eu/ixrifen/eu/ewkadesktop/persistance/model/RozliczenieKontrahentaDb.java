/*
 * Plain record of one contractor settlement row. Lombok generates a no-argument constructor plus
 * getters and setters for every private field, and id starts at 0.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@NoArgsConstructor
public class RozliczenieKontrahentaDb {
  long id;
  String kontekstNip;
  String kluczKontrahenta;
  String kierunek;
  LocalDate rozliczonyDo;
  String nazwaKontrahenta;
  LocalDateTime zmieniono;
}
