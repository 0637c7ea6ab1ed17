/*
 * Turns the target codes and messages of ExtendedValidationMessage issues into readable Polish
 * labels. describeTarget maps fixed header, invoice, buyer, summary, settlement and payment codes
 * through one switch. Every other code goes to describeRowTarget, which parses line-item codes of
 * the form FAWIERSZ[n].field. formatMessage separately appends the validator's suggestion to the
 * message text.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;

/**
 * Mapuje techniczne identyfikatory błędów walidatora biznesowego FA(3) na
 * polskie opisy pól i sekcji faktury.
 */
public final class ValidationTargetLabels {

  private ValidationTargetLabels() {
  }

  /**
   * Sklada komunikat bledu z sugestia, jesli walidator ja podal.
   */
  public static String formatMessage(ExtendedValidationMessage issue) {
    // A null or blank suggestion leaves the message untouched; otherwise the message and the
    // suggestion are joined with a single space.
    if (issue.getSuggestion() == null || issue.getSuggestion().isBlank()) {
      return issue.getMessage();
    }
    return issue.getMessage() + " " + issue.getSuggestion();
  }

  /**
   * Zwraca czytelna nazwe sekcji/pola, ktorego dotyczy blad, na podstawie kodu
   * targetu z walidatora (np. {@code FA.P_6} -> "Data sprzedaży").
   */
  public static String describeTarget(ExtendedValidationMessage issue) {
    // A switch on a String throws NullPointerException when the target is null, so the null branch
    // in describeRowTarget is reached only by direct calls.
    switch (issue.getTarget()) {
      case "HEADER.P_1":
        return "Data wystawienia faktury";
      case "HEADER.DataWytworzeniaFa":
        return "Data utworzenia pliku XML";
      case "HEADER.SystemInfo":
        return "Informacja o aplikacji wystawiającej fakturę";
      case "FA.P_6":
        return "Data sprzedaży";
      case "FA.RodzajFaktury":
        return "Rodzaj faktury";
      case "FA.PrzyczynaKorekty":
        return "Przyczyna korekty";
      case "FA.FakturaZaliczkowa":
        return "Powiązane faktury zaliczkowe";
      case "FA.P_19":
        return "Adnotacja o zwolnieniu z VAT";
      case "FA.P_18":
        return "Adnotacja o odwrotnym obciążeniu";
      case "FA.P_PMarzy":
        return "Adnotacja o procedurze marży";
      case "FA.P_23":
        return "Adnotacja o procedurze uproszczonej";
      case "PODMIOT2.Adres":
        return "Dane adresowe nabywcy";
      case "PODMIOT2.DaneIdentyfikacyjne.Nazwa":
        return "Nazwa nabywcy";
      case "PODMIOT2.DaneKontaktowe":
        return "Dane kontaktowe nabywcy";
      case "GLOBAL.Podmiot3":
        return "Dodatkowe podmioty powiązane z fakturą";
      case "GLOBAL.P_13_P_14":
        return "Podsumowanie netto i VAT według stawek";
      case "GLOBAL.P_15":
        return "Kwota brutto całej faktury";
      case "GLOBAL.Suma":
        return "Łączne sumy netto i VAT";
      case "GLOBAL.P_18A":
        return "Oznaczenie mechanizmu podzielonej płatności";
      case "ROZLICZENIE.DoZaplaty":
        return "Kwota do zapłaty";
      case "ROZLICZENIE.SumaObciazen":
        return "Suma dodatkowych obciążeń";
      case "ROZLICZENIE.SumaOdliczen":
        return "Suma dodatkowych odliczeń";
      case "ROZLICZENIE":
        return "Sekcja rozliczenia";
      case "PLATNOSC.Termin":
        return "Termin płatności";
      case "PLATNOSC.Rachunek":
        return "Numer rachunku do płatności";
      case "PLATNOSC":
        return "Sekcja płatności";
      // Unlisted codes, including every FAWIERSZ row code, go to the row parser.
      default:
        return describeRowTarget(issue.getTarget());
    }
  }

  public static String describeRowTarget(String target) {
    // A null target becomes an empty string, and any code without the row prefix is returned
    // unchanged, so unknown targets still show their raw code.
    if (target == null || !target.startsWith("FAWIERSZ[")) {
      return target == null ? "" : target;
    }
    int close = target.indexOf(']');
    // The prefix FAWIERSZ[ is nine characters long, so the index starts at offset 9; a missing
    // bracket or an empty pair of brackets shows the index as '?'.
    String index = close > 9 ? target.substring(9, close) : "?";
    // The field name starts two characters after the bracket, which skips the separator. Example:
    // FAWIERSZ[3].P_12 has close at 10, giving index 3 and field P_12, so the label is 'Pozycja 3:
    // stawka VAT'. A target that ends at or right after the bracket gives an empty field.
    String field = close >= 0 && close + 2 <= target.length()
        ? target.substring(close + 2)
        : "";
    String fieldLabel;
    switch (field) {
      case "P_7":
        fieldLabel = "nazwa towaru lub usługi";
        break;
      case "P_8B":
        fieldLabel = "ilość";
        break;
      case "P_11":
        fieldLabel = "wartość netto";
        break;
      case "P_12":
        fieldLabel = "stawka VAT";
        break;
      case "Klasyfikacja":
        fieldLabel = "klasyfikacja PKWiU/CN/GTU";
        break;
      // An empty or unknown field name labels only the row number.
      default:
        return "Pozycja " + index;
    }
    return "Pozycja " + index + ": " + fieldLabel;
  }
}
