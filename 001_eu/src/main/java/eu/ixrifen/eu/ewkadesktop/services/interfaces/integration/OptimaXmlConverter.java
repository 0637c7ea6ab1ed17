package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

/**
 * Kontrakt konwersji faktur do formatu XML importu systemu Comarch ERP Optima.
 */
public interface OptimaXmlConverter {

    String convertToOptimaXml(FakturaDb faktura);

    String convertToOptimaXml(List<FakturaDb> faktury);

    /**
     * Variant with an extra kod. All three overloads return the whole XML document as one String.
     */
    String convertToOptimaXml(List<FakturaDb> faktury, String kod);
}
