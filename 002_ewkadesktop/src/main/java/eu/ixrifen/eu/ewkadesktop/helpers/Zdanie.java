package eu.ixrifen.eu.ewkadesktop.helpers;

/** Domyka krótki tekst kropką do zdania. */
public final class Zdanie {
    private Zdanie() {}

    public static String zKropka(String tekst) {
        if (tekst == null) {
            // Null gives just a dot, not an exception.
            return ".";
        }
        return tekst.endsWith(".") ? tekst : tekst + ".";
    }
}
