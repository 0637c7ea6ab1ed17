/*
 * Holds a JavaFX Stage together with the AbstractController that drives it; both are set once in
 * the constructor and read through Lombok getters.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;

import javafx.stage.Stage;

import lombok.Getter;

public class ViewHelper {

  @Getter
  private Stage stage;
  @Getter
  private AbstractController controller;

  public ViewHelper(Stage stage, AbstractController controller) {
    this.stage = stage;
    this.controller = controller;
  }
}
