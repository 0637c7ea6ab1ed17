package eu.ixrifen.eu.ewkadesktop.model.validation;

import lombok.Builder;
import lombok.Value;

/**
 * Jedna uwaga rozszerzonej walidacji faktury: reguła, poziom, kategoria, sekcja i pole, którego
 * dotyczy, treść oraz podpowiedź.
 */
@Value
@Builder
public class ExtendedValidationMessage {

    String ruleId;
    String name;
    ExtendedValidationLevel level;
    ExtendedValidationCategory category;
    ExtendedValidationScope scope;
    /** Pole, którego dotyczy uwaga, np. {@code FAWIERSZ[2].P_11}. */
    String target;
    String message;
    String suggestion;
}
