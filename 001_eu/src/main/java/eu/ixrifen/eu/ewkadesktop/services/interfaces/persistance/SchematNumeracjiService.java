package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;

import java.util.List;

import org.mybatis.guice.transactional.Transactional;

/**
 * Numbering schemes. The generujKolejnyNumer overloads are transactional because they reserve a
 * number, while the generujPodgladNumeru overloads only preview one. The year and nip parameters
 * narrow the counter, first to a year and then to one context.
 */
public interface SchematNumeracjiService {

    /**
     * Returns all defined numbering schemes.
     */
    List<SchematNumeracji> pobierzSchematy();

    /**
     * Generuje kolejny numer faktury/dokumentu w formacie zdefiniowanym przez parametr <code>schemat</code>.
     */
    @Transactional
    String generujKolejnyNumer(String schemat);

    /**
     * Generuje podgląd numeru dokumentu/faktury w formacie zdefiniowanym przez parametr <code>schemat</code>.
     * Metoda pomocnicza pozwala wyświetlić użytkownikowi, jak będzie wyglądał następny numer bez <strong>rezerwacji/zapisania</strong>
     * go w bazie.
     */
    String generujPodgladNumeru(String schemat);

    /**
     * Generuje kolejny numer w formacie jaki określi schemat numeracji dla podanego roku
     */
    @Transactional
    String generujKolejnyNumer(Integer rok, String schemat);

    /**
     * Generuje podgląd numeru dokumentu/faktury w formacie zdefiniowanym przez parametr <code>schemat</code>.
     * Metoda pomocnicza pozwala wyświetlić użytkownikowi, jak będzie wyglądał następny numer bez <strong>rezerwacji/zapisania</strong>
     * go w bazie.
     */
    String generujPodgladNumeru(Integer rok, String schemat);

    /**
     * Generuje kolejny numer faktury w formacie jaki określi schemat numeracji dla konkretnego kontekstu
     */
    @Transactional
    String generujKolejnyNumer(Integer rok, String schemat, String nip);

    /**
     * Generuje podgląd numeru dokumentu/faktury w formacie zdefiniowanym przez parametr <code>schemat</code>.
     * Metoda pomocnicza pozwala wyświetlić użytkownikowi, jak będzie wyglądał następny numer bez <strong>rezerwacji/zapisania</strong>
     * go w bazie.
     */
    String generujPodgladNumeru(Integer rok, String schemat, String nip);

    /**
     * Zapisuje oznaczenie <code>numer</code> jako ostatnie używane w danym <code>schemat</code>.
     */
    @Transactional
    void zapiszOstatniNumer(String schemat, String numer);

    /**
     * Zapisuje oznaczenie <code>numer</code> jako ostatnie używane w danym <code>schemat</code> dla podanego roku.
     */
    @Transactional
    void zapiszOstatniNumer(Integer rok, String schemat, String numer);

    /**
     * Zapisuje oznaczenie <code>numer</code> jako ostatnie używane w danym <code>schemat</code> dla podanego roku
     * i kontekstu.
     */
    @Transactional
    void zapiszOstatniNumer(Integer rok, String schemat, String numer, String nip);

}
