/*
 * Read-only lookup that returns the values of the dictionary named by the given string.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;

import java.util.List;

public interface SlownikService {

    List<WartoscSlownikowa> getAllValues(String slownik);
}
