package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaRepairCandidateRow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Heurystyka napraw NIP-u kontekstu faktury — czysta, bezstanowa.
 *
 * <p>Wejście: {@link FakturaRepairCandidateRow} + zbiór „naszych NIP-ów". Wyjście:
 * {@link RepairProposal} (status + {@code expectedKontekstNip} + powód). Klasa nie
 * modyfikuje niczego — tylko decyduje.
 */
public final class InvoiceContextRepairAdvisor {

    /**
     * Rozstrzygnięcie naprawy dla pojedynczej faktury.
     *
     * @param status                decyzja heurystyki.
     * @param expectedKontekstNip   kanoniczny NIP kontekstu (dla {@link RepairStatus#NEEDS_REPAIR}
     *                              wartość proponowana); {@code null}, gdy nie da się go ustalić.
     * @param reason                powód dla użytkownika (PL).
     */
    public record RepairProposal(
            RepairStatus status,
            String expectedKontekstNip,
            String reason
    ) {}

    /**
     * Status heurystyki.
     */
    public enum RepairStatus {
        /** Faktura spójna ze swoim {@code kontekstNip}. */
        OK,
        /** Zły lub niekanoniczny {@code kontekstNip}; podaj {@code expectedKontekstNip}. */
        NEEDS_REPAIR,
        /** Sprzedawca i nabywca to OBA własne NIP-y (samo-fakturacja). */
        AMBIGUOUS_BOTH_OWNED,
        /** Ani NIP sprzedawcy, ani nabywcy nie należy do naszych NIP-ów. */
        UNRESOLVABLE,
        /** Brak NIP-u sprzedawcy I nabywcy. */
        MISSING_NIPS,
        /** Kontekst jest nasz, ale ani sprzedawca, ani nabywca nie należy do naszych NIP-ów. */
        OUT_OF_CONTEXT_NIP_MISMATCH,
        /**
         * Status zachowany dla kompatybilności — heurystyka go nie emituje.
         *
         * @deprecated heurystyka nie emituje tego statusu.
         */
        @Deprecated
        OUT_OF_CONTEXT_SUBJECT3_ONLY,
        /** Faktura poza kontekstem — samofakturowanie. */
        OUT_OF_CONTEXT_SELF_INVOICING
    }

    private InvoiceContextRepairAdvisor() {
        // utility — bez instancji
    }

    /**
     * Heurystyka napraw.
     *
     * @param row       kandydat: NIP sprzedawcy, nabywcy, kontekstu oraz lista NIP-ów Podmiot3.
     * @param ownedNips zbiór własnych NIP-ów. Wartości NIE muszą być znormalizowane —
     *                  metoda wykonuje {@link TaxIdValidator#normalize}.
     * @return propozycja naprawy.
     */
    public static RepairProposal propose(
            FakturaRepairCandidateRow row,
            Set<String> ownedNips
    ) {
        // Every NIP is normalized before comparison, so a stored form differing only in formatting
        // still matches an owned NIP.
        String sprzedawca = normalize(row.getSprzedawcaNip());
        String nabywca = normalize(row.getNabywcaNip());
        String currentKontekst = normalize(row.getKontekstNip());
        Set<String> ownedNipsSet = canonicalSet(ownedNips);
        List<String> podmiot3Nips = canonicalList(row.getPodmiot3Nips());

        // Oba NIP-y brakujące → nie da się nic zrobić.
        if (sprzedawca == null && nabywca == null) {
            return new RepairProposal(
                    RepairStatus.MISSING_NIPS,
                    null,
                    "Brak NIP-u sprzedawcy i nabywcy — nie można rozstrzygnąć kontekstu."
            );
        }

        boolean sprzedawcaOwned = sprzedawca != null && ownedNipsSet.contains(sprzedawca);
        boolean nabywcaOwned = nabywca != null && ownedNipsSet.contains(nabywca);

        // Oba nasze (samo-fakturacja): poprawne tylko, gdy kontekst zgadza się z jedną ze stron;
        // w przeciwnym razie decyzja należy do użytkownika.
        if (sprzedawcaOwned && nabywcaOwned) {
            // For self-invoicing either party is an accepted context; any other context, or none,
            // needs a manual decision.
            if (currentKontekst != null && (currentKontekst.equals(sprzedawca) || currentKontekst.equals(nabywca))) {
                return okUnlessStoredValueNeedsCanonicalization(
                        row,
                        currentKontekst,
                        "Samofakturacja — decyzja już podjęta (kontekst zgodny ze sprzedawcą lub nabywcą)."
                );
            }
            return new RepairProposal(
                    RepairStatus.AMBIGUOUS_BOTH_OWNED,
                    null,
                    "Sprzedawca i nabywca to oba własne NIP-y — wymaga ręcznej decyzji."
            );
        }

        // Żaden z NIP-ów stron nie należy do naszych.
        if (!sprzedawcaOwned && !nabywcaOwned) {
            // Kontekst występujący na fakturze jako Podmiot3 jest poprawny.
            if (currentKontekst != null && podmiot3Nips != null && podmiot3Nips.contains(currentKontekst)) {
                return okUnlessStoredValueNeedsCanonicalization(
                        row,
                        currentKontekst,
                        "Kontekst '" + currentKontekst + "' występuje na fakturze jako Podmiot3 — "
                                + "legalna obecność (import jako podmiot trzeci, SUBJECT3)."
                );
            }

            // An owned context with neither party owned means the invoice was filed under the
            // wrong one of our contexts.
            boolean kontekstOwned = currentKontekst != null && ownedNipsSet.contains(currentKontekst);
            if (kontekstOwned) {
                return new RepairProposal(
                        RepairStatus.OUT_OF_CONTEXT_NIP_MISMATCH,
                        null,
                        "Faktura nie należy do żadnego z naszych kontekstów — "
                                + "sprzedawca '" + (sprzedawca == null ? "(brak)" : sprzedawca) + "', "
                                + "nabywca '" + (nabywca == null ? "(brak)" : nabywca) + "', "
                                + "kontekst '" + currentKontekst + "'."
                );
            }

            return new RepairProposal(
                    RepairStatus.UNRESOLVABLE,
                    null,
                    "Żaden z NIP-ów (sprzedawca/nabywca) nie należy do listy własnych kontekstów."
            );
        }

        // Dokładnie jeden z NIP-ów stron jest nasz.
        String expected = sprzedawcaOwned ? sprzedawca : nabywca;
        // currentKontekst may be null; equals then returns false and the missing context is
        // proposed as a repair.
        if (expected.equals(currentKontekst)) {
            return okUnlessStoredValueNeedsCanonicalization(row, expected, "Kontekst zgodny z heurystyką.");
        }
        String role = sprzedawcaOwned ? "sprzedawca" : "nabywca";
        String currentDisplay = currentKontekst == null ? "(brak)" : currentKontekst;
        return new RepairProposal(
                RepairStatus.NEEDS_REPAIR,
                expected,
                "Kontekst '" + currentDisplay + "' niezgodny — oczekiwany NIP "
                        + role + ": " + expected + "."
        );
    }

    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String n = TaxIdValidator.normalize(value);
        // Values that normalize to empty count as absent, the same as null.
        return n.isEmpty() ? null : n;
    }

    /**
     * Kontekst rozstrzygnięty jako poprawny może być zapisany w bazie w postaci
     * niekanonicznej; wtedy proponuje zapis wartości znormalizowanej, inaczej zwraca OK.
     */
    private static RepairProposal okUnlessStoredValueNeedsCanonicalization(
            FakturaRepairCandidateRow row, String canonicalKontekst, String okReason) {
        String stored = row.getKontekstNip();
        // The stored raw value is compared with the canonical one, so an equal value stored with
        // separators or spaces still yields NEEDS_REPAIR.
        if (canonicalKontekst != null && stored != null && !stored.equals(canonicalKontekst)) {
            return new RepairProposal(
                    RepairStatus.NEEDS_REPAIR,
                    canonicalKontekst,
                    "Kontekst '" + stored + "' zgadza się co do treści, ale jest zapisany "
                            + "w postaci niekanonicznej — filtrowanie faktur porównuje wartość "
                            + "dosłownie, więc wiersz wypada z list i z paczki JPK. "
                            + "Proponowana wartość: " + canonicalKontekst + "."
            );
        }
        // OK still carries the canonical context, so callers can read expectedKontekstNip in every
        // accepted case.
        return new RepairProposal(RepairStatus.OK, canonicalKontekst, okReason);
    }

    /**
     * Zwraca nowy zbiór ze znormalizowanymi NIP-ami (puste wartości pomijane).
     */
    private static Set<String> canonicalSet(Set<String> values) {
        if (values == null || values.isEmpty()) {
            // An empty owned set means no party can be owned, so every invoice with a NIP ends up
            // UNRESOLVABLE or NEEDS_REPAIR.
            return Set.of();
        }
        Set<String> out = new HashSet<>(values.size());
        for (String v : values) {
            String n = normalize(v);
            if (n != null) {
                out.add(n);
            }
        }
        return out;
    }

    private static List<String> canonicalList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>(values.size());
        for (String v : values) {
            String n = normalize(v);
            if (n != null) {
                out.add(n);
            }
        }
        return out;
    }
}
