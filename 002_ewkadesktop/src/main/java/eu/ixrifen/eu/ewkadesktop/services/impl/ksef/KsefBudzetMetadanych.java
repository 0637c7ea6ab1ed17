/*
 * Metadata-search gate: a KsefLimitOkien built with the fixed values 8, 16 and 20 and a clock.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Clock;

/**
 * Bramka limitu okien KSeF dla wyszukiwan metadanych faktur.
 */
@Singleton
public class KsefBudzetMetadanych extends KsefLimitOkien {

    @Inject
    public KsefBudzetMetadanych() {
        this(Clock.systemUTC());
    }

    public KsefBudzetMetadanych(Clock zegar) {
        // Differs from the invoice-download gate only in the third value, 20 instead of 64.
        super(8, 16, 20, zegar);
    }
}
