package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.model.dto.PodgladImportuKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodsumowanieImportuKontekstu;

import java.nio.file.Path;

/**
 * Import kontekstu z pliku eksportu, w trzech krokach:
 *
 * <ul>
 *   <li>{@link #przygotuj} — wczytuje plik i przygotowuje podgląd importu.</li>
 *   <li>{@link #importuj} — zapisuje przygotowany import.</li>
 *   <li>{@link #porzuc} — porzuca przygotowany import.</li>
 * </ul>
 */
public interface KontekstImportService {

    /** Wczytuje plik i przygotowuje podgląd importu. */
    PodgladImportuKontekstu przygotuj(Path plik, PostepPracy postep) throws ImportKontekstuException;

    /** Zapisuje przygotowany import. */
    PodsumowanieImportuKontekstu importuj(PodgladImportuKontekstu podglad, PostepPracy postep) throws ImportKontekstuException;

    /** Porzuca przygotowany import. */
    void porzuc(PodgladImportuKontekstu podglad);
}
