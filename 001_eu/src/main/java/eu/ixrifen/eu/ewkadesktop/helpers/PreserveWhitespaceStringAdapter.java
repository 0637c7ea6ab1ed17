/*
 * Passes strings through unchanged in both directions, overriding the whitespace collapsing that
 * CollapsedStringAdapter would otherwise apply.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;

public class PreserveWhitespaceStringAdapter extends CollapsedStringAdapter {

    @Override
    public String unmarshal(String text) {
        return text;
    }

    @Override
    public String marshal(String text) {
        return text;
    }
}
