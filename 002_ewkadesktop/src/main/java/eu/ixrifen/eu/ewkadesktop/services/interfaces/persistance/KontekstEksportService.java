package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaWToku;
import eu.ixrifen.eu.ewkadesktop.model.dto.WynikEksportuKontekstu;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Eksport kontekstu do pliku.
 */
public interface KontekstEksportService {

    /** Domyślna nazwa pliku w oknie zapisu. */
    String domyslnaNazwaPliku(String nip);

    /**
     * Powód, dla którego teraz nie należy eksportować kontekstu — {@code Optional.of(powód)},
     * a {@code Optional.empty()} znaczy, że eksportować wolno.
     */
    Optional<String> przeszkoda(String nip);

    /**
     * Faktury w toku dla kontekstu.
     */
    List<FakturaWToku> fakturyWToku(String nip);

    /**
     * Pełny zrzut kontekstu do pliku.
     *
     * @param sciezka docelowy plik
     * @param postep gdzie powędrują kroki zrzutu
     * @return zestawienie zrzutu
     * @throws EksportZatrzymanyException eksport został zatrzymany
     * @throws Exception                  zapis niemożliwy
     */
    WynikEksportuKontekstu eksportuj(String nip, Path sciezka, PostepPracy postep) throws Exception;

    /** Przeszkoda do eksportu — do komunikatu dla operatora. */
    class EksportZatrzymanyException extends RuntimeException {
        /**
         * Unchecked, so export code can stop at any depth without declaring it; the reason is
         * shown to the operator as is.
         */
        public EksportZatrzymanyException(String powod) { super(powod); }
    }
}
