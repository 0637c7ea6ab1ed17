/*
 * Drives the startup splash screen. initialize loads the SVG logo from the classpath and shows the
 * version read from a properties resource, while bindProgress ties the progress bar and status
 * label to a task's progress and message properties.
 */
package eu.ixrifen.eu.ewkadesktop.controllers;

import com.dlsc.gemsfx.SVGImageView;

import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class SplashController {
    @FXML
    public Label statusLabel;

    @FXML
    public ProgressBar progressBar;
    @FXML
    public SVGImageView imageContainer;
    @FXML
    public Label versionLabel;


    public void bindProgress(ReadOnlyDoubleProperty progress, ReadOnlyStringProperty message) {
        // Once bound, these properties follow the task until unbound and cannot be set directly.
        progressBar.progressProperty().bind(progress);
        statusLabel.textProperty().bind(message);
    }

    @FXML
    public void initialize() {
        // requireNonNull makes a missing logo resource fail at load time instead of passing null
        // to the image view.
        String logoUrl = Objects.requireNonNull(getClass().getResource("/images/elfik_logo.svg")).toExternalForm();
        imageContainer.setSvgUrl(logoUrl);
        versionLabel.setText("Wersja: " + loadElfikVersion());
    }


    private String loadElfikVersion() {
        Properties properties = new Properties();
        // A missing file, a read error, or an absent or blank key each yields "unknown", so a
        // version problem never stops the splash screen.
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("ksef-env.properties")) {
            if (stream == null) {
                return "unknown";
            }
            properties.load(stream);
            String version = properties.getProperty("elfik.version");
            if (version == null || version.isBlank()) {
                return "unknown";
            }
            return version.trim();
        } catch (Exception ignored) {
            return "unknown";
        }
    }

}
