/*
 * Contract for a migration run by a single no-argument, no-result migrate call.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

public interface Migration {

    void migrate();
}
