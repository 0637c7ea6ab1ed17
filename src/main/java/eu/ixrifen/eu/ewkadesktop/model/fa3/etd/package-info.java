/**
 * Typy wspólne ("DefinicjeTypy", prefiks etd) schematu FA(3); kwalifikowane elementy w tej
 * przestrzeni nazw, którą {@code FakturaPrefixMapper} zapisuje z prefiksem etd.
 */
@XmlSchema(namespace = "http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2022/01/05/eD/DefinicjeTypy/", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
