/*
 * Wraps an InvoiceDetailsPane: it shows an invoice and passes caller-supplied handlers, predicates
 * and resolvers straight to the pane. Beyond the pane reference it keeps no state. Each method
 * forwards to one pane setter, so the pane alone decides when and whether these callbacks are
 * invoked.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.managers;

import eu.ixrifen.eu.ewkadesktop.controls.InvoiceDetailsPane;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceQrCodes;
import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class FakturaDetailsManager {
    private final InvoiceDetailsPane detailsPane;

    public FakturaDetailsManager(InvoiceDetailsPane detailsPane) {
        this.detailsPane = detailsPane;
    }

    /**
     * Hands the invoice to the pane for display. How null is treated depends on the pane.
     */
    public void updateDetails(FakturaDb invoice) {
        detailsPane.setInvoice(invoice);
    }

    /**
     * Sets the predicate and the handler in one call, so the pane always receives them as a pair.
     */
    public void configureAddNabywcaToPodmioty(Predicate<FakturaDb> nabywcaInDbPredicate, Consumer<FakturaDb> addNabywcaHandler) {
        detailsPane.setNabywcaInDbPredicate(nabywcaInDbPredicate);
        detailsPane.setAddNabywcaToPodmiotyHandler(addNabywcaHandler);
    }

    public void configureProformaSettlement(Function<FakturaDb, String> settlementResolver) {
        detailsPane.setProformaSettlementResolver(settlementResolver);
    }

    public void configureLocalEditSave(Consumer<FakturaDb> saveHandler) {
        detailsPane.setLocalEditSaveHandler(saveHandler);
    }

    /**
     * Handlers are passed by position, so their order must match the parameters of the pane's
     * setActionHandlers.
     */
    public void configureActionHandlers(Consumer<FakturaDb> edit, Consumer<FakturaDb> preview, Consumer<FakturaDb> pdf, Consumer<FakturaDb> sendKsef, Consumer<FakturaDb> issueCorrection) {
        detailsPane.setActionHandlers(edit, preview, pdf, sendKsef, issueCorrection);
    }

    public void configureActionPredicates(Predicate<FakturaDb> canEdit, Predicate<FakturaDb> canSendKsef, Predicate<FakturaDb> canIssueCorrection) {
        detailsPane.setActionPredicates(canEdit, canSendKsef, canIssueCorrection);
    }
    
    public void configureUpoAction(Consumer<FakturaDb> previewUpo, Predicate<FakturaDb> canShowUpo) {
        detailsPane.setUpoAction(previewUpo, canShowUpo);
    }

    public void configureQrCodes(Function<FakturaDb, InvoiceQrCodes> resolver) {
        detailsPane.setQrCodesResolver(resolver);
    }

    /**
     * The resolver returns a future, so the result arrives asynchronously and can be an empty
     * Optional.
     */
    public void configureKursNbp(Function<FakturaDb, CompletableFuture<Optional<KursNbp>>> resolver) {
        detailsPane.setKursNbpResolver(resolver);
    }

    /**
     * Forwards the saved signal to the pane without checking any state here.
     */
    public void markLocalEditSaved() {
        detailsPane.markSaved();
    }
}
