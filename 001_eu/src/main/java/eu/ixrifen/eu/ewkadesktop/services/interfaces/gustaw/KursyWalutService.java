package eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw;

import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.KursWalutyDto;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Fasada pobierania kursów walut dla dnia i listy walut.
 */
public interface KursyWalutService {

    /**
     * Pobiera kursy dla podanego dnia i przekazanych walut.
     *
     * @param dzien dzień kursu
     * @param lista kody walut (np. USD, EUR, GBP)
     * @return lista kursów walut
     */
    CompletableFuture<List<KursWalutyDto>> pobierzKursy(LocalDate dzien, List<String> lista);

}
