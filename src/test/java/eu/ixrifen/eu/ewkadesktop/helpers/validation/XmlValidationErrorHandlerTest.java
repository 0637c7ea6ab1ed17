/*
 * Feeds SAX warnings and errors to the validation handler. It checks that only errors make the
 * result invalid, that each collected entry prints as a severity letter with the line number, and
 * that the translator rewrites an error line and drops that prefix.
 */
package eu.ixrifen.eu.ewkadesktop.helpers.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class XmlValidationErrorHandlerTest {

    /** The handler's errors become "E [line]: message" strings, whose prefix the translator strips. */
    @Test
    void collectsErrorsInTheFormTheTranslatorReads() {
        XmlValidationErrorHandler handler = new XmlValidationErrorHandler();
        // A warning is collected but leaves the result valid.
        handler.warning(new SAXParseException("uwaga", null, null, 3, 1));
        assertTrue(handler.isValid());
        String tresc = "cvc-maxLength-valid: Value 'ABCDEF' with length = '6' is not facet-valid with respect"
                + " to maxLength '5' for type 'TZnakowy5'.";
        handler.error(new SAXParseException(tresc, null, null, 12, 7));
        assertFalse(handler.isValid());

        List<String> komunikaty = handler.getErrors().stream().map(Object::toString).toList();
        // Entries keep their arrival order, and only the line number is printed, so columns 1 and
        // 7 do not appear.
        assertEquals(List.of("W [3]: uwaga", "E [12]: " + tresc), komunikaty);
        String przetlumaczony = XsdValidationMessageTranslator.translate(komunikaty.get(1));
        assertNotEquals(komunikaty.get(1), przetlumaczony);
        assertFalse(przetlumaczony.startsWith("E [12]"));
    }
}
