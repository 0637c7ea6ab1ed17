/*
 * Key and value pair whose toString yields only wartosc, null when unset.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import lombok.Data;

@Data
public class WartoscSlownikowa {
    private String klucz;
    private String wartosc;

    @Override
    public String toString() {
        return wartosc;
    }
}
