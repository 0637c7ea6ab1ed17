package eu.ixrifen.eu.ewkadesktop.model.dto.cashflow;

/** Kierunek jednej faktury w prognozie. */
public enum CashflowDirection {
    /**
     * WPLYW and OBCIAZENIE are the two directions that CashflowWeek counts and sums separately.
     */
    WPLYW,
    OBCIAZENIE
}
