/*
 * Jackson-bound view of license claims. Named JSON properties map onto the fields and unknown
 * properties are ignored. Lombok generates the accessors. Two fields go through custom
 * deserializers that drop malformed values. The epoch-second claims are turned into local
 * date-times in the system default zone by the two derived getters.
 */
package eu.ixrifen.eu.ewkadesktop.model.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@JsonIgnoreProperties(ignoreUnknown = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class LicenseFileDto implements Serializable {

    @JsonProperty("iss")
    String issuer; // wystawca

    @JsonProperty("type")
    String type; // typ licencji

    @JsonProperty("contexts")
    String[] contexts; // konteksty objete licencja

    /**
     * Epoch seconds, boxed so that an absent claim stays null.
     */
    @JsonProperty("iat")
    Long issuedAt;

    @JsonProperty("exp")
    Long expiresAt;

    @JsonProperty("additional_features")
    @JsonDeserialize(using = KodyFunkcjiDeserializer.class)
    String[] additionalFeatures;

    /**
     * Numer seryjny licencji (claim {@code jti}); {@code null}, gdy brak lub niepoprawny.
     */
    @JsonProperty("jti")
    @JsonDeserialize(using = NumerSeryjnyLicencjiDeserializer.class)
    String serialNumber;

    public LocalDateTime getIssuedAtDateTime() {
        // Expects issuedAt to be set, because unboxing a null value here throws
        // NullPointerException.
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(issuedAt), ZoneId.systemDefault());
    }

    /**
     * Data wygasniecia licencji albo {@code null}, gdy licencja nie ma daty wygasniecia.
     */
    public LocalDateTime getExpiresAtDateTime() {
        // A null expiresAt maps to null, while any number is converted, so exp = 0 still gives the
        // start of 1970 UTC shifted into the local zone.
        return Optional.ofNullable(expiresAt)
                .map(sekundy -> LocalDateTime.ofInstant(Instant.ofEpochSecond(sekundy), ZoneId.systemDefault()))
                .orElse(null);
    }

}
