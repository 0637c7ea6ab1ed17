package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

/**
 * Powiadamia zarejestrowanych odbiorców o zmianach danych: osobny kanał dla faktur
 * i osobny dla kartoteki.
 */
@Slf4j
@Singleton
public class McpDataEvents {
	/**
	 * Copy-on-write lists let listeners be added or removed while a notification is iterating,
	 * without a ConcurrentModificationException.
	 */
	private final List<Runnable> invoiceListeners = new CopyOnWriteArrayList<>();
	private final List<Runnable> registryListeners = new CopyOnWriteArrayList<>();

	public void addInvoicesChangedListener(Runnable listener) {
		invoiceListeners.add(listener);
	}

	/** Wywołuje wszystkich odbiorców zmian faktur. */
	public void invoicesChanged() {
		for (var listener : invoiceListeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				// Błąd jednego odbiorcy nie przerywa powiadamiania pozostałych.
				log.warn("MCP: błąd odświeżenia po zmianie faktur", e);
			}
		}
	}

	public void addRegistriesChangedListener(Runnable listener) {
		registryListeners.add(listener);
	}

	public void removeRegistriesChangedListener(Runnable listener) {
		registryListeners.remove(listener);
	}

	/** Wywołuje wszystkich odbiorców zmian kartoteki. */
	public void registriesChanged() {
		for (var listener : registryListeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				// A failure in one listener is logged and the others are still notified.
				log.warn("MCP: błąd odświeżenia po zmianie kartoteki", e);
			}
		}
	}
}
