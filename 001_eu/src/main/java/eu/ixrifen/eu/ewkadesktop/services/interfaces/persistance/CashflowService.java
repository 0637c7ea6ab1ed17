package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowForecast;
import eu.ixrifen.eu.ewkadesktop.persistance.model.RozliczenieKontrahentaDb;

import java.time.LocalDate;
import java.util.List;

/**
 * Operacje dla rozliczeń należności/zobowiązań (moduł Cashflow).
 */
public interface CashflowService {

    /**
     * Liczba dni do przodu, dla których uwzględniane są przyszłe terminy na osi Cashflow.
     */
    int HORIZON_DAYS = 30;

    /**
     * Buduje dane osi Cashflow dla podanej firmy.
     *
     * @param nip mój NIP (kontekst)
     * @param dzis data „dzisiaj"
     * @return prognoza Cashflow
     */
    CashflowForecast forecast(String nip, LocalDate dzis);

    /**
     * Oznacza fakturę jako rozliczoną ręcznie.
     *
     * @param nip       mój NIP (kontekst)
     * @param numer     numer faktury
     * @param direction kierunek rozliczenia
     * @param metoda    etykieta metody (np. "gotówka")
     * @param data      data rozliczenia
     */
    void oznaczRozliczone(String nip, String numer, CashflowDirection direction, String metoda, LocalDate data);

    /**
     * @return ręczne rozliczenia dla firmy
     */
    List<RozliczenieKontrahentaDb> rozliczenia(String nip);

    /**
     * Cofa (usuwa) ręczne rozliczenie.
     *
     * @param id klucz rozliczenia
     */
    void cofnijRozliczenie(long id);

    /**
     * @return data startu śledzenia faktur w Cashflow dla firmy
     */
    LocalDate dataStartuSledzenia(String nip);

    /**
     * Zapisuje datę startu śledzenia Cashflow dla firmy.
     */
    void zapiszDateStartuSledzenia(String nip, LocalDate data);
}
