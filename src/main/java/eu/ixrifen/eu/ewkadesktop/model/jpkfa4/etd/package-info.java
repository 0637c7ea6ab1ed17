/**
 * Typy wspólne ("DefinicjeTypy", prefiks etd) schematu JPK_FA(4): adres i identyfikatory podmiotu
 * są zapisywane w tej przestrzeni nazw.
 */
@XmlSchema(namespace = "http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
