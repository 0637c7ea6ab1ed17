/*
 * Contract for showing a given file in the operating system's file manager.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import java.io.File;

public interface FileRevealService {
    void revealInOsFileManager(File file);
}
