/*
 * Stores an invoice's creation time as UTC with a zero offset, and converts a stored time back to
 * a chosen zone using the stored offset.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

public final class DataWytworzeniaFaktury {

    private DataWytworzeniaFaktury() {
    }

    public static void ustawTeraz(FakturaDb faktura) {
        // Nanoseconds are dropped so the stored value has whole-second precision.
        faktura.setDataWytworzenia(LocalDateTime.now(ZoneOffset.UTC).withNano(0));
        faktura.setDataWytworzeniaOffsetMinutes(0);
    }

    public static LocalDateTime wCzasieKomputera(FakturaDb faktura) {
        return wStrefie(faktura, ZoneId.systemDefault());
    }

    static LocalDateTime wStrefie(FakturaDb faktura, ZoneId strefa) {
        LocalDateTime data = faktura.getDataWytworzenia();
        Integer offsetMinuty = faktura.getDataWytworzeniaOffsetMinutes();
        // Without an offset the stored time is returned unchanged, with no zone conversion.
        if (data == null || offsetMinuty == null) {
            return data;
        }
        // Example: 12:00 with offset 60 is 11:00 UTC, which is then shifted into strefa.
        return data.atOffset(ZoneOffset.ofTotalSeconds(offsetMinuty * 60))
                .atZoneSameInstant(strefa)
                .toLocalDateTime();
    }
}
