/**
 * Puts every class of this package in this namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://jpk.mf.gov.pl/wzor/2022/02/17/02171/", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.ixrifen.eu.ewkadesktop.model.jpkfa4;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
