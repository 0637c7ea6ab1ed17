/*
 * Picks the order of KSeF subject roles to try when fetching an invoice, by comparing the
 * normalized context NIP with the NIPs of Podmiot1, Podmiot2, each Podmiot3 and the authorized
 * subject. Each role is added at most once to an insertion-ordered set. A single match returns
 * only that role, marked unambiguous. Any other case returns the matched roles first, followed by
 * the rest in the fixed order of WSZYSTKIE.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;

/**
 * Kolejnosc rol KSeF do prob pobrania faktury, wyznaczona z NIP kontekstu i podmiotow faktury. Przy dokladnie
 * jednym dopasowaniu kolejnosc zawiera tylko te role i jest jednoznaczna. W przeciwnym razie najpierw ida role
 * dopasowane, a po nich pozostale w stalej kolejnosci (Podmiot1, Podmiot2, Podmiot3, upowazniony), a wynik jest
 * niejednoznaczny.
 */
public record KolejnoscRolKsef(List<InvoiceQuerySubjectType> kolejnosc, boolean jednoznaczna) {

    /**
     * Fixed fallback order appended after the matched roles.
     */
    private static final List<InvoiceQuerySubjectType> WSZYSTKIE = List.of(
            InvoiceQuerySubjectType.SUBJECT1,
            InvoiceQuerySubjectType.SUBJECT2,
            InvoiceQuerySubjectType.SUBJECT3,
            InvoiceQuerySubjectType.SUBJECTAUTHORIZED);

    public static KolejnoscRolKsef z(Faktura faktura, String kontekstNip) {
        String nip = KsefLimitOkien.klucz(kontekstNip);
        Set<InvoiceQuerySubjectType> wskazane = new LinkedHashSet<>();
        // An empty normalized NIP or a null invoice matches nothing, so the result is all four
        // roles in fixed order, marked ambiguous.
        if (!nip.isEmpty() && faktura != null) {
            if (rowne(nip, nipPodmiotu1(faktura))) {
                wskazane.add(InvoiceQuerySubjectType.SUBJECT1);
            }
            if (rowne(nip, nipPodmiotu2(faktura))) {
                wskazane.add(InvoiceQuerySubjectType.SUBJECT2);
            }
            // SUBJECT3 matches if any of the non-null Podmiot3 NIPs equals the context NIP.
            if (nipyPodmiotow3(faktura).stream().anyMatch(n -> rowne(nip, n))) {
                wskazane.add(InvoiceQuerySubjectType.SUBJECT3);
            }
            if (rowne(nip, nipUpowaznionego(faktura))) {
                wskazane.add(InvoiceQuerySubjectType.SUBJECTAUTHORIZED);
            }
        }
        // Example: the NIP matches only Podmiot2, giving [SUBJECT2] with the flag true.
        if (wskazane.size() == 1) {
            return new KolejnoscRolKsef(List.copyOf(wskazane), true);
        }
        // Example: matches on Podmiot1 and Podmiot3 give [SUBJECT1, SUBJECT3, SUBJECT2,
        // SUBJECTAUTHORIZED] with the flag false.
        List<InvoiceQuerySubjectType> kolejnosc = new ArrayList<>(wskazane);
        WSZYSTKIE.stream().filter(rola -> !wskazane.contains(rola)).forEach(kolejnosc::add);
        return new KolejnoscRolKsef(List.copyOf(kolejnosc), false);
    }

    /**
     * Porownuje NIP kontekstu z NIP-em z XML po normalizacji przez [KsefLimitOkien.klucz].
     */
    private static boolean rowne(String nipKontekstu, String nipZXml) {
        // A missing XML NIP never matches. The XML NIP goes through the same klucz call as the
        // context NIP, so both sides compare in the same form.
        return nipZXml != null && nipKontekstu.equals(KsefLimitOkien.klucz(nipZXml));
    }

    private static String nipPodmiotu1(Faktura f) {
        return f.getPodmiot1() != null && f.getPodmiot1().getDaneIdentyfikacyjne() != null
                ? f.getPodmiot1().getDaneIdentyfikacyjne().getNIP()
                : null;
    }

    private static String nipPodmiotu2(Faktura f) {
        return f.getPodmiot2() != null && f.getPodmiot2().getDaneIdentyfikacyjne() != null
                ? f.getPodmiot2().getDaneIdentyfikacyjne().getNIP()
                : null;
    }

    /**
     * Null list entries, entries without identification data and entries without a NIP are all
     * skipped.
     */
    private static List<String> nipyPodmiotow3(Faktura f) {
        if (f.getPodmiot3s() == null) {
            return List.of();
        }
        return f.getPodmiot3s().stream()
                .filter(Objects::nonNull)
                .map(Faktura.Podmiot3::getDaneIdentyfikacyjne)
                .filter(Objects::nonNull)
                .map(dane -> dane.getNIP())
                .filter(Objects::nonNull)
                .toList();
    }

    private static String nipUpowaznionego(Faktura f) {
        return f.getPodmiotUpowazniony() != null && f.getPodmiotUpowazniony().getDaneIdentyfikacyjne() != null
                ? f.getPodmiotUpowazniony().getDaneIdentyfikacyjne().getNIP()
                : null;
    }
}
