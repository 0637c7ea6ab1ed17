package eu.ixrifen.eu.ewkadesktop.helpers;

/**
 * Zdarzenie, z którym powstaje obowiązek podatkowy dla faktury.
 */
public enum RodzajObowiazkuPodatkowego {
    /**
     * Callers may rely on the constant order and names, so reordering or renaming changes stored
     * or compared values.
     */
    ZASADY_OGOLNE,
    OKRESY_ROZLICZENIOWE,
    ODBIORY_CZESCIOWE,
    WYSTAWIENIE_FAKTURY,
    OTRZYMANIE_ZAPLATY
}
