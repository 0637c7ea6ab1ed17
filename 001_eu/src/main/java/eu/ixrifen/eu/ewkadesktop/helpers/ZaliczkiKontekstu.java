/*
 * Builds an AdvanceBreakdownReader.ZaliczkaLookup whose two lookups query FakturaService within a
 * given NIP context. The anonymous class captures both arguments, so each later lookup uses the
 * service and NIP passed at creation.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

/**
 * Adapter portu {@link AdvanceBreakdownReader.ZaliczkaLookup} wyszukujacy
 * faktury zaliczkowe przez {@link FakturaService} w kontekscie danego NIP.
 */
public final class ZaliczkiKontekstu {

  private ZaliczkiKontekstu() {
  }

  public static AdvanceBreakdownReader.ZaliczkaLookup lookup(
      FakturaService fakturaService, String kontekstNip) {
    return new AdvanceBreakdownReader.ZaliczkaLookup() {
      @Override
      public FakturaDb poNumerzeKsef(String numerKsef) {
        // Returns null without querying the service when either the KSeF number or the context NIP
        // is null.
        return numerKsef != null && kontekstNip != null
            ? fakturaService.findByNumerKsef(numerKsef, kontekstNip)
            : null;
      }

      @Override
      public FakturaDb poNumerze(String numerFaktury) {
        // Unlike the KSeF lookup, this one passes its arguments to the service even when they are
        // null.
        return fakturaService.findAdvanceInvoiceByNumber(numerFaktury, kontekstNip);
      }
    };
  }
}
