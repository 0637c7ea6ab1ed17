/*
 * Runs GustawServiceImpl's NIP lookup against a GustawApiStub that is started once before the
 * tests and closed after them. startApi publishes the server address in a system property, and
 * stopApi removes it. Lookups are asynchronous and are joined here, so a failure arrives wrapped
 * in CompletionException.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.gustaw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GusMultipleResultsException;

import java.nio.file.Path;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.gustaw.GustawApiStub;

/** Lookup of a counterparty by NIP against the stand-in API, reached through the GUSTAW_API_URL setting. */
class GustawServiceImplTest {

    private static GustawApiStub api;

    @BeforeAll
    static void startApi() throws Exception {
        String key = System.getenv("GUSTAW_API");
        // Port 0 lets the system pick a free port, which is why the address is read back from
        // baseUrl(). A GUSTAW_API key from the environment is used when it is set and not blank;
        // otherwise PLACEHOLDER_KEY is used, so the test runs without one.
        api = GustawApiStub.start(0, key == null || key.isBlank() ? GustawApiStub.PLACEHOLDER_KEY : key,
                Path.of(GustawApiStub.DEFAULT_DATA_FILE));
        System.setProperty("GUSTAW_API_URL", api.baseUrl());
    }

    @AfterAll
    static void stopApi() {
        // The property is cleared before closing, so later code in the same JVM does not reach a
        // closed server.
        System.clearProperty("GUSTAW_API_URL");
        api.close();
    }

    @Test
    void looksUpCompanyByNip() {
        GustawServiceImpl service = new GustawServiceImpl();

        // The company NIP returns a filled DTO whose fields are compared below.
        PodmiotGusDto dto = service.pobierzPodmiotGusDto("1112223332").join();
        assertEquals("1112223332", dto.getNip());
        assertEquals("PRZYKŁADOWA SPÓŁKA Z OGRANICZONĄ ODPOWIEDZIALNOŚCIĄ", dto.getNazwa());
        assertEquals("00-001", dto.getKodPocztowy());
        assertEquals("6", dto.getSilosId());

        // Unknown NIP: an empty answer, which the forms report as "not found".
        assertNull(service.pobierzPodmiotGusDto("1234567890").join());

        // Two activities under one NIP: the forms ask for manual entry.
        CompletionException multiple = assertThrows(CompletionException.class,
                () -> service.pobierzPodmiotGusDto("9876543210").join());
        // The multiple-results exception may sit below the direct cause, so the whole cause chain
        // is searched.
        assertTrue(GusMultipleResultsException.isInChain(multiple));
    }
}
