package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Wspólny kontrakt wyboru faktur do eksportów raportowych.
 */
public interface ExportInvoiceSelector {

    /**
     * Wynik wyboru: wszystkie faktury pasujące do kryteriów oraz sub-listy
     * szkiców i niepotwierdzonych.
     */
    record Wybor(
            List<FakturaDb> wszystkie,
            List<FakturaDb> szkice,
            List<FakturaDb> bezPotwierdzenia,
            int proformy
    ) {
        /**
         * List.copyOf throws on a null list or a null element, so every list passed in must be
         * non-null and hold no nulls.
         */
        public Wybor {
            // Zwracane listy są niemutowalne.
            wszystkie = List.copyOf(wszystkie);
            szkice = List.copyOf(szkice);
            bezPotwierdzenia = List.copyOf(bezPotwierdzenia);
        }

        /**
         * Three-list form for callers that do not count proformas; proformy is set to zero.
         */
        public Wybor(List<FakturaDb> wszystkie, List<FakturaDb> szkice, List<FakturaDb> bezPotwierdzenia) {
            this(wszystkie, szkice, bezPotwierdzenia, 0);
        }

        /**
         * @param uwzglednijNiewystawione gdy {@code false}, pomija szkice i niepotwierdzone
         */
        public List<FakturaDb> faktury(boolean uwzglednijNiewystawione) {
            // When nothing is unissued, the full list is returned as is, with no filtering pass.
            if (uwzglednijNiewystawione || liczbaNiewystawionych() == 0) {
                return wszystkie;
            }
            // porównanie po tożsamości obiektu, nie po wartości (equals/hashCode)
            Set<FakturaDb> niewystawione =
                    Collections.newSetFromMap(
                            new IdentityHashMap<FakturaDb, Boolean>());
            // Identity matching means the sub-lists must hold the same objects as wszystkie; an
            // equal but separate copy is not filtered out.
            niewystawione.addAll(szkice);
            niewystawione.addAll(bezPotwierdzenia);
            // Keeps the order of wszystkie; for example, five invoices with one draft and one
            // unconfirmed give three.
            return wszystkie.stream().filter(f -> !niewystawione.contains(f)).toList();
        }

        /**
         * An invoice in both sub-lists is counted twice here, though it is removed only once by
         * faktury.
         */
        public int liczbaNiewystawionych() {
            return szkice.size() + bezPotwierdzenia.size();
        }
    }

    /**
     * @param nip             kontekst (NIP firmy)
     * @param rokOd           data początkowa okresu
     * @param rokDo           data końcowa okresu
     * @param periodBasis     wg jakiej daty dokument należy do okresu
     */
    Wybor wybierz(String nip, LocalDate rokOd, LocalDate rokDo, ExportPeriodBasis periodBasis);

    /**
     * Wygodna skrótowa wersja „tylko faktury" — patrz {@link Wybor#faktury}.
     */
    default List<FakturaDb> select(String nip, LocalDate rokOd, LocalDate rokDo,
                                   ExportPeriodBasis periodBasis, boolean uwzglednijNiewystawione) {
        // Runs a full selection on every call; call wybierz once when both the counts and the list
        // are needed.
        return wybierz(nip, rokOd, rokDo, periodBasis).faktury(uwzglednijNiewystawione);
    }
}
