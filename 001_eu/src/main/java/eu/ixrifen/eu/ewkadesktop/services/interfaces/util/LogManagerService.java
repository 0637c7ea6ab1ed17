/*
 * Contract for packing logs into a target zip file, reporting progress text.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import java.io.File;
import java.util.function.Consumer;

public interface LogManagerService {
    void packLogsToZip(File targetZipFile, Consumer<String> progressConsumer) throws Exception;
}
