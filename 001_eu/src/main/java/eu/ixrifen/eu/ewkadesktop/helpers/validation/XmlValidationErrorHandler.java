/*
 * Implements the SAX ErrorHandler by recording each warning, error and fatal error as a
 * ValidationError with its line number, message and a one-letter type code, instead of throwing.
 * Lombok getters expose the validity flag and the collected list.
 */
package eu.ixrifen.eu.ewkadesktop.helpers.validation;

import eu.ixrifen.eu.ewkadesktop.model.validation.ValidationError;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

@Getter
public class XmlValidationErrorHandler implements ErrorHandler {

  private static final String TYPE_WARNING = "W";
  private static final String TYPE_ERROR = "E";
  private static final String TYPE_FATAL = "F";

  /**
   * Starts true and is set false only by error or fatalError, so warnings are recorded but leave
   * the document valid.
   */
  private boolean valid = true;
  private List<ValidationError> errors = new ArrayList<>();

  @Override
  public void warning(final SAXParseException e) {
    processError(e.getLineNumber(), TYPE_WARNING, e.getMessage());
  }

  @Override
  public void error(final SAXParseException e) {
    processError(e.getLineNumber(), TYPE_ERROR, e.getMessage());
    valid = false;
  }

  @Override
  public void fatalError(final SAXParseException e) {
    processError(e.getLineNumber(), TYPE_FATAL, e.getMessage());
    valid = false;
  }

  /**
   * Issues are appended in the order the parser reports them, warnings included.
   */
  private void processError(int lineNumber, String type, String message) {
    ValidationError error = ValidationError.builder()
        .lineNumber(lineNumber)
        .message(message)
        .type(type)
        .build();

    errors.add(error);
  }
}
