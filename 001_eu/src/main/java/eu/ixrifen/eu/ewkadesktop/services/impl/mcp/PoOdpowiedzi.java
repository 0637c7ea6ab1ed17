package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Akcje do wykonania po obsłużeniu żądania; filtr uruchamia je po przejściu łańcucha filtrów.
 */
final class PoOdpowiedzi {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(PoOdpowiedzi.class);

    static final String KLUCZ = "poOdpowiedzi";

    private final List<Runnable> akcje = new ArrayList<>();

    synchronized void dodaj(Runnable akcja) {
        akcje.add(akcja);
    }

    void uruchom() {
        List<Runnable> doUruchomienia;
        synchronized (this) {
            doUruchomienia = new ArrayList<>(akcje);
            akcje.clear();
        }
        for (Runnable akcja : doUruchomienia) {
            try {
                akcja.run();
            } catch (RuntimeException e) {
                log.warn("MCP: akcja po odpowiedzi zakończyła się błędem", e);
            }
        }
    }

    /** Zakłada skrzynkę na żądanie i uruchamia zebrane akcje po przejściu łańcucha filtrów. */
    static final class Filtr implements Filter {

        @Override
        public void doFilter(ServletRequest zadanie, ServletResponse odpowiedz, FilterChain lancuch)
                throws IOException, ServletException {
            var poOdpowiedzi = new PoOdpowiedzi();
            zadanie.setAttribute(KLUCZ, poOdpowiedzi);
            try {
                lancuch.doFilter(zadanie, odpowiedz);
            } finally {
                poOdpowiedzi.uruchom();
            }
        }
    }
}
