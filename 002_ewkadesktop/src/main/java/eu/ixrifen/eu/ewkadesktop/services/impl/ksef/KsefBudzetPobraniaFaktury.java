/*
 * Invoice-download gate: a KsefLimitOkien built with the fixed values 8, 16 and 64 and a clock.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Clock;

/**
 * Bramka limitu okien KSeF dla pobran faktur (XML).
 */
@Singleton
public class KsefBudzetPobraniaFaktury extends KsefLimitOkien {

    /**
     * Injection uses the system UTC clock, while the other constructor accepts any clock.
     */
    @Inject
    public KsefBudzetPobraniaFaktury() {
        this(Clock.systemUTC());
    }

    public KsefBudzetPobraniaFaktury(Clock zegar) {
        super(8, 16, 64, zegar);
    }
}
