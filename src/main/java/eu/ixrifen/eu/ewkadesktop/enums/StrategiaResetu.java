package eu.ixrifen.eu.ewkadesktop.enums;

/**
 * Kiedy licznik schematu numeracji zaczyna od nowa. W bazie
 * ({@code schematy_numeracji.strategia_resetu}) zapisywana jest nazwa stałej.
 */
public enum StrategiaResetu {
    /** Licznik od nowa w każdym miesiącu. */
    MONTHLY,
    /** Licznik od nowa w każdym roku (obrachunkowym). */
    YEARLY,
    /** Jeden licznik bez resetu. */
    GLOBAL
}
