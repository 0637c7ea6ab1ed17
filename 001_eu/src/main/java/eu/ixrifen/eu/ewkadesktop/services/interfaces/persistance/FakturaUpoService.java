package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

/**
 * Obsługuje UPO KSeF przypisane do faktur.
 */
public interface FakturaUpoService {

    /**
     * Unlike getStoredUpoXml, this may fetch the UPO from KSeF when no copy is stored.
     */
    String getUpoXml(long fakturaId);

    /**
     * Zwraca UPO wyłącznie ze stanu zapisanego w bazie, bez pobierania go z KSeF.
     */
    String getStoredUpoXml(long fakturaId);

    /**
     * Sprawdza, czy UPO istnieje w bazie lub może zostać pobrane z KSeF.
     */
    boolean existsOrCanBeDownloaded(long fakturaId);

    /**
     * Attaches UPO content only when none exists yet; the boolean reports whether anything was
     * saved.
     */
    boolean attachUpoIfAbsent(long fakturaId, byte[] upoContent);
}
