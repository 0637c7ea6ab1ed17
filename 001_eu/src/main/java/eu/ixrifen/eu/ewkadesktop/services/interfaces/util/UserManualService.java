/*
 * Contract for opening the user manual through JavaFX host services.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import javafx.application.HostServices;

public interface UserManualService {
    void openUserManual(HostServices hostServices) throws Exception;
}
