package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

/**
 * Szkic faktury „podobnej”: przenosi z faktury źródłowej nabywcę, pozycje i warunki płatności
 * do nowego modelu formularza, który ma już dane sprzedawcy z kontekstu i bieżące daty.
 */
final class SimilarInvoiceDraftSupport {

    private SimilarInvoiceDraftSupport() {
    }

    /**
     * Kopiuje dane wspólne dla faktur tego samego nabywcy. Daty, numer, numer KSeF, status
     * i powiązania z innymi fakturami (zaliczki, korekty) pozostają z nowego modelu.
     */
    static void copyCommonFields(FakturaDb source, FakturaDb draft) {
        draft.setRodzajFaktury(source.getRodzajFaktury());
        // A null mode in the source leaves the draft's own mode in place instead of clearing it.
        if (source.getVatCalculationMode() != null) {
            draft.setVatCalculationMode(source.getVatCalculationMode());
        }
        draft.setKodWaluty(source.getKodWaluty());
        draft.setMiejsceWystawienia(source.getMiejsceWystawienia());
        draft.setRodzajObowiazkuPodatkowego(source.getRodzajObowiazkuPodatkowego());
        draft.setMetodaKasowa(source.isMetodaKasowa());
        draft.setOdwrotneObciazenie(source.isOdwrotneObciazenie());
        draft.setMpp(source.isMpp());
        draft.setZwolnienieZpodatku(source.isZwolnienieZpodatku());
        draft.setPodstawaZwolnienia(source.getPodstawaZwolnienia());
        draft.setPodstawaZwolnieniaRodzaj(source.getPodstawaZwolnieniaRodzaj());
        draft.setFormaPlatnosci(source.getFormaPlatnosci());
        draft.setOpisPlatnosci(source.getOpisPlatnosci());
        draft.setNumerRachunku(source.getNumerRachunku());
        draft.setRachunekWlasnyBanku(source.getRachunekWlasnyBanku());
        draft.setLinkDoPlatnosci(source.getLinkDoPlatnosci());
        draft.setWarunkiDostawy(source.getWarunkiDostawy());
        draft.setOpisLadunku(source.getOpisLadunku());
        // setAll replaces the contents of the draft's own list, so anything already bound to that
        // list keeps working.
        draft.getDodatkoweOpisy().setAll(source.getDodatkoweOpisy());
        // Buyer, positions, charges and deductions are copied with the same helpers the correction
        // drafts use.
        CorrectionDraftFactory.copyBuyerData(source, draft);
        CorrectionDraftFactory.copyPositions(source.getPozycje(), draft.getPozycje());
        CorrectionDraftFactory.copyCharges(source.getObciazenia(), draft.getObciazenia());
        CorrectionDraftFactory.copyDeductions(source.getOdliczenia(), draft.getOdliczenia());
    }

    /** Szkic jest nowym, nienumerowanym dokumentem, jeszcze niewysłanym do KSeF. */
    static void markAsDraft(FakturaDb draft) {
        // Number and KSeF number are cleared so the draft is a new, unnumbered document. The
        // status is set to DRAFT so it is not taken as issued or sent.
        draft.setNumerFaktury(null);
        draft.setNumerKSeF(null);
        draft.setLocalStatus(LocalStatus.DRAFT);
    }
}
