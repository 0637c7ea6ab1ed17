package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import pl.akmf.ksef.sdk.client.ExceptionDetails;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.ExceptionObject;
import pl.akmf.ksef.sdk.client.model.ExceptionResponse;
import pl.akmf.ksef.sdk.client.model.TooManyRequestsResponse;

/**
 * Czyta ustrukturyzowane błędy API KSeF z wyjątków SDK.
 * Zamiast parsować komunikaty tekstowe (kruche), korzysta z typowanych danych
 * wyjątku: {@link ApiException#getExceptionResponse()} → kody i elementy listy.
 */
public final class KsefApiErrorInspector {

    /** Kod KSeF: sesja niedostępna. */
    public static final int KOD_SESJA_NIEDOSTEPNA = 21184;
    /** Kod KSeF: klucz szyfrujący odrzucony. */
    public static final int KOD_KLUCZ_WYCOFANY = 21470;

    private KsefApiErrorInspector() {}

    /**
     * Szuka wyjątku {@link ApiException} w całym łańcuchu przyczyn (a nie tylko w
     * bezpośredniej przyczynie), bo wyjątek SDK bywa zawinięty kolejnymi warstwami.
     */
    public static Optional<ApiException> apiException(Throwable error) {
        Throwable t = error;
        // The t != t.getCause() check stops on an exception that names itself as its own cause; a
        // longer cycle is not detected.
        while (t != null && t != t.getCause()) {
            if (t instanceof ApiException api) {
                return Optional.of(api);
            }
            t = t.getCause();
        }
        return Optional.empty();
    }

    /** Czy wyjątek to odpowiedź HTTP 429 (limit zapytań KSeF). */
    public static boolean isTooManyRequests(Throwable error) {
        // Status 429 counts only when it comes from an ApiException somewhere in the chain; any
        // other exception gives false.
        return apiException(error).map(api -> api.getCode() == 429).orElse(false);
    }

    /**
     * Zalecane opóźnienie przed ponowieniem po 429: najpierw {@code recommendedDelay}
     * z ciała odpowiedzi, potem {@code retryAfterSeconds}, na końcu nagłówek HTTP
     * {@code Retry-After} (sekundy). Pusto, gdy żadne źródło nie daje dodatniej wartości.
     */
    public static Optional<Duration> retryDelay(Throwable error) {
        Optional<TooManyRequestsResponse> status = apiException(error)
                .map(ApiException::getExceptionResponse)
                .map(ExceptionResponse::getStatus);
        // 1) ciało (pole `recommendedDelay`)
        Optional<Duration> zCiała = status
                .map(TooManyRequestsResponse::getRecommendedDelay)
                .filter(d -> !d.isZero() && !d.isNegative());
        if (zCiała.isPresent()) {
            return zCiała;
        }
        // 2) ciało (pole `retryAfterSeconds`)
        Optional<Duration> zPolaKodu = status
                .map(TooManyRequestsResponse::getRetryAfterSeconds)
                .filter(s -> s != null && s > 0)
                .map(Duration::ofSeconds);
        if (zPolaKodu.isPresent()) {
            return zPolaKodu;
        }
        // 3) nagłówek HTTP Retry-After (sekundy)
        return retryAfterZNaglowka(error);
    }

    /** Nagłówek HTTP {@code Retry-After} jako liczba sekund. */
    private static Optional<Duration> retryAfterZNaglowka(Throwable error) {
        // Only the first Retry-After value is read; a date form fails to parse and gives empty.
        return apiException(error)
                .map(ApiException::getResponseHeaders)
                .flatMap(headers -> headers.firstValue("Retry-After"))
                .flatMap(KsefApiErrorInspector::sekundyZNaglowka)
                .filter(s -> s > 0)
                .map(Duration::ofSeconds);
    }

    private static Optional<Long> sekundyZNaglowka(String wartosc) {
        try {
            // Whitespace around the number is allowed, e.g. " 30 " gives 30 seconds.
            return Optional.of(Long.parseLong(wartosc.trim()));
        } catch (NumberFormatException e) {
            return Optional.empty(); // wartość nie jest liczbą sekund
        }
    }

    /** Zbiera wszystkie `exceptionCode` elementów `exceptionDetailList[]` odpowiedzi KSeF. */
    public static List<Integer> exceptionCodes(Throwable error) {
        // Returns an empty, modifiable list when there is no ApiException, response or detail
        // list; null elements are skipped.
        List<Integer> codes = new ArrayList<>();
        apiException(error)
                .map(ApiException::getExceptionResponse)
                .map(ExceptionResponse::getException)
                .map(ExceptionObject::getExceptionDetailList)
                .ifPresent(details -> details.stream()
                        .filter(Objects::nonNull)
                        .map(ExceptionDetails::getExceptionCode)
                        .forEach(codes::add));
        return codes;
    }

    /** Czy odpowiedź KSeF zawiera element o danym `exceptionCode`. */
    public static boolean hasExceptionCode(Throwable error, int code) {
        // Matches the code in any element of the list, not only the first one.
        return exceptionCodes(error).contains(code);
    }

    /** Czy KSeF zgłosił niedostępną sesję. */
    public static boolean isSessionUnavailable(Throwable error) {
        return hasExceptionCode(error, KOD_SESJA_NIEDOSTEPNA);
    }

    /** Czy KSeF odrzucił klucz szyfrujący. */
    public static boolean isEncryptionKeyRejected(Throwable error) {
        return hasExceptionCode(error, KOD_KLUCZ_WYCOFANY);
    }
}
