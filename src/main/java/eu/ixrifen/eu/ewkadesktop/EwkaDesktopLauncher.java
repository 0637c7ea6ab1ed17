package eu.ixrifen.eu.ewkadesktop;

import javafx.application.Application;

/** Starts the JavaFX application from the class path. */
public class EwkaDesktopLauncher {

    public static void main(String[] args) {
        // Launching through a main class that does not extend Application lets the JavaFX runtime
        // start from the plain class path.
        Application.launch(EwkaDesktopApplication.class, args);
    }
}
