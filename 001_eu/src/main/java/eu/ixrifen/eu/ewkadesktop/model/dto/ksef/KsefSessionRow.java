/*
 * Represents one row of a sessions view as either a session or the status of one invoice, and
 * every row built through the two factories holds exactly one of them. The private constructor is
 * reached only through those factories. isSession() tells the two cases apart by whether session
 * is null. Both kinds keep the session reference number, so an invoice row stays linked to its
 * session.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto.ksef;

import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryResponseItem;

/**
 * Wiersz widoku Sesje: dane sesji ALBO status jednej faktury wysłanej w sesji.
 */
public final class KsefSessionRow {

    private final SessionsQueryResponseItem session;          // nullable dla wierszy faktur
    private final SessionInvoiceStatusResponse invoice;       // nullable dla wierszy sesji
    private final String sessionReference;

    private KsefSessionRow(SessionsQueryResponseItem session,
                                  SessionInvoiceStatusResponse invoice,
                                  String sessionReference) {
        this.session = session;
        this.invoice = invoice;
        this.sessionReference = sessionReference;
    }

    /**
     * Tworzy wiersz z danymi sesji.
     */
    public static KsefSessionRow ofSession(
            SessionsQueryResponseItem session) {
        // The reference is read from the session, so passing a null session throws
        // NullPointerException.
        return new KsefSessionRow(session, null, session.getReferenceNumber());
    }

    /**
     * Tworzy wiersz będący statusem jednej faktury.
     */
    public static KsefSessionRow ofInvoice(String sessionReference,
                                                  SessionInvoiceStatusResponse invoice) {
        return new KsefSessionRow(null, invoice, sessionReference);
    }

    /**
     * Checks only session, so it returns false for every invoice row.
     */
    public boolean isSession() {
        return session != null;
    }

    public SessionsQueryResponseItem getSession() {
        return session;
    }

    public SessionInvoiceStatusResponse getInvoice() {
        return invoice;
    }

    public String getSessionReference() {
        return sessionReference;
    }
}
