/**
 * Gives every JAXB class in this package one default XML namespace, with each element's name
 * qualified by it.
 */
@XmlSchema(namespace = "http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2022/09/13/eD/DefinicjeTypy/", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.etd;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
