package eu.ixrifen.eu.ewkadesktop.helpers;

/**
 * Tryb liczenia delty korekty: jako różnica albo jako stany przed i po.
 */
public enum TrybDeltyKorekty {
    /**
     * ROZNICA computes the correction delta as a difference. STANY records the states before and
     * after.
     */
    ROZNICA,
    STANY
}
