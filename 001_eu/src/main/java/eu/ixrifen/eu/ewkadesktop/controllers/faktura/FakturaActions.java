package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.KursWalutyDto;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.util.function.Consumer;

/**
 * Interfejs komunikacji z zewnętrznymi systemami
 */
public interface FakturaActions {

    /** Pobiera dane z GUS na podstawie NIP */
    void fetchGusData(String nip, Consumer<PodmiotGusDto> onData);

    /** Pobiera kolejny numer faktury */
    void autoNumberInvoice(Consumer<String> onNumber);

    /** Sprawdza status NIP */
    void checkNipStatus(String nip, Consumer<String> onStatus);

    /** Pobiera kurs waluty. Domyślnie brak obsługi. */
    default void fetchExchangeRate(String currency, LocalDate date, Consumer<KursWalutyDto> onRate) {
    }

    /** Pobiera kurs waluty dla daty ustalonej na podstawie faktury. */
    default void fetchExchangeRateForInvoice(
            String currency,
            FakturaDb model,
            Consumer<KursWalutyDto> onRate) {
        // The rate date is derived from the invoice by CurrencyRateResolver, then passed to
        // fetchExchangeRate, which does nothing unless an implementation overrides it.
        fetchExchangeRate(currency, CurrencyRateResolver.rateDate(model), onRate);
    }

    /** Czy pobieranie kursu waluty jest obsługiwane. */
    default boolean supportsExchangeRate() {
        // The default is false to match the no-op fetchExchangeRate; an implementation that
        // overrides the fetch should also return true here.
        return false;
    }

    /** Powiadamia użytkownika; domyślnie nic nie robi. */
    default void notifyUser(String message, String title, String type) {}
}
