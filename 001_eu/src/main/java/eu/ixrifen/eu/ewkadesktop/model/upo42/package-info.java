/**
 * Puts every element of this package's classes in one qualified namespace.
 */
@XmlSchema(namespace = "http://upo.schematy.mf.gov.pl/KSeF/v4-2", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.ixrifen.eu.ewkadesktop.model.upo42;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
