/*
 * Contract for showing the user an error as a title and message.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.ui;

public interface ErrorNotifier {
    void showError(String title, String message);
}
