package eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw;

import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;

import java.util.concurrent.CompletableFuture;

/**
 * Fasada integracji z rejestrem GUS dla danych podmiotowych.
 */
public interface GustawService {

    /**
     * Pobiera dane podmiotu z rejestru GUS po numerze NIP.
     *
     * @param nip NIP podmiotu
     * @return przyszła zawierająca DTO z danymi podmiotu
     */
    CompletableFuture<PodmiotGusDto> pobierzPodmiotGusDto(String nip);
}
