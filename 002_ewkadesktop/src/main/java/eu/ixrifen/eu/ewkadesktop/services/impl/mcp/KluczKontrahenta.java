package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentRow;

/// Klucz kontrahenta używany w rankingu i filtrach.
///
/// Postaci, z pierwszeństwem identyfikatora przed nazwą:
/// - `NIP:...`, `UE:...`, `ID:...` — klucz z identyfikatora kontrahenta;
/// - `NAZWA:<nazwa>` — kontrahent bez identyfikatora, z nazwą;
/// - `BRAK` — kontrahent bez identyfikatora i bez nazwy.
final class KluczKontrahenta {

    static final String NIP = "NIP:";
    static final String UE = "UE:";
    static final String ID = "ID:";
    static final String NAZWA = "NAZWA:";
    /// Kontrahent bez identyfikatora i bez nazwy.
    static final String BRAK = "BRAK";

    /// Komunikat błędu dla klucza w złej postaci, zob. [#sprawdzPostac].
    static final String BLAD_POSTACI = "Parametr kontrahent przyjmuje klucz z wyniku faktury_ranking_kontrahentow, "
            + "np. " + NIP + "5260250274 albo " + NAZWA + "Jan Kowalski. "
            + "Sam NIP podaj w kontrahent_nip.";

    private KluczKontrahenta() {
    }

    static String klucz(FakturaKontrahentRow t) {
        // An identifier always takes precedence, so two rows with the same identifier but
        // different names share one key.
        String identyfikator = McpPodmioty.kluczIdentyfikatora(t.nip(), t.prefiksUe(), t.nrVatUe(), t.kodKraju(), t.nrId());
        if (identyfikator != null) {
            return identyfikator;
        }
        // The name is stripped first, so a name made only of whitespace gives BRAK.
        String nazwa = t.nazwa() == null ? "" : t.nazwa().strip();
        return nazwa.isEmpty() ? BRAK : NAZWA + nazwa;
    }

    /// Czy klucz opiera się na identyfikatorze (a nie na nazwie).
    static boolean zIdentyfikatorem(String klucz) {
        return klucz.startsWith(NIP) || klucz.startsWith(UE) || klucz.startsWith(ID);
    }

    /// Rodzaj tożsamości, na której opiera się klucz.
    static String tozsamosc(String klucz) {
        if (klucz.startsWith(NIP)) {
            return "nip";
        }
        if (klucz.startsWith(UE)) {
            return "vat_ue";
        }
        if (klucz.startsWith(ID)) {
            return "nr_id";
        }
        return klucz.startsWith(NAZWA) ? "nazwa" : "brak";
    }

    /// Część klucza po przedrostku albo null, gdy klucz nie ma identyfikatora.
    static String identyfikator(String klucz) {
        if (!zIdentyfikatorem(klucz)) {
            return null;
        }
        // Cuts at the first colon, so any later colons stay part of the identifier.
        return klucz.substring(klucz.indexOf(':') + 1);
    }

    /// Przepuszcza `BRAK` albo klucz ze znanym przedrostkiem i niepustą
    /// wartością; w innym razie rzuca [McpToolException].
    static String sprawdzPostac(String wartosc) {
        if (BRAK.equals(wartosc)) {
            return wartosc;
        }
        for (String przedrostek : new String[]{NIP, UE, ID, NAZWA}) {
            // A bare prefix such as NIP: with nothing after it is rejected.
            if (wartosc.startsWith(przedrostek) && wartosc.length() > przedrostek.length()) {
                return wartosc;
            }
        }
        throw new McpToolException(BLAD_POSTACI);
    }
}
