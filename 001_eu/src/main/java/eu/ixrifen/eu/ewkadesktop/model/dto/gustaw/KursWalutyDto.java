/*
 * Currency rate read from JSON: Jackson binds waluta, kurs and kursZDnia by their explicit names,
 * Lombok generates accessors and toString, and unknown JSON keys are skipped.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto.gustaw;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Kurs waluty; {@code kursZDnia} trzymany jako ciąg.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class KursWalutyDto implements Serializable {

    @JsonProperty("waluta")
    private String waluta;

    @JsonProperty("kurs")
    private BigDecimal kurs;

    /**
     * Stored as plain text with no date parsing; callers must parse it themselves.
     */
    @JsonProperty("kursZDnia")
    private String kursZDnia;
}
