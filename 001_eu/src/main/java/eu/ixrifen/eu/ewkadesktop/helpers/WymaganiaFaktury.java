package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.util.Optional;

/**
 * Reguly wymagan emisji sprawdzane na poziomie calej faktury lub jednej pozycji.
 */
public final class WymaganiaFaktury {

  /**
   * Payment form code for a bank transfer, which is the only form that needs an account number.
   */
  public static final int PRZELEW = 6;

  private WymaganiaFaktury() {
  }

  /**
   * Dla formy platnosci 6 (przelew) wymagany jest numer rachunku.
   */
  public static Optional<String> rachunek(Integer formaPlatnosci, String numerRachunku) {
    // Whitespace-only account numbers count as missing.
    boolean brak = numerRachunku == null || numerRachunku.isBlank();
    // A null payment form never needs an account number.
    if (formaPlatnosci != null && formaPlatnosci == PRZELEW && brak) {
      return Optional.of("Dla płatności przelewem wymagany jest numer rachunku");
    }
    return Optional.empty();
  }

  /**
   * Kazda pozycja musi miec jednostke miary (P_8A).
   */
  public static Optional<String> jednostkaMiary(int lp, FakturaPozycja pozycja) {
    String jednostka = pozycja.getJednostkaMiary();
    if (jednostka == null || jednostka.isBlank()) {
      return Optional.of("Pozycja " + lp + ": brak jednostki miary (P_8A)");
    }
    return Optional.empty();
  }
}
