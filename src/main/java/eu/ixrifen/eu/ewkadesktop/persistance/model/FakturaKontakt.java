package eu.ixrifen.eu.ewkadesktop.persistance.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Dane kontaktowe podmiotu faktury (blok {@code DaneKontaktowe} FA(3)): e-mail i telefon.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FakturaKontakt {
    /**
     * Both fields stay null after the no-argument constructor until they are set.
     */
    private String email;
    private String telefon;
}
