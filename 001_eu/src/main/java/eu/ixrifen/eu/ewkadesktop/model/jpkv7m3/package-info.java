/**
 * Puts every class in this package into one XML namespace, and qualified element form makes nested
 * elements carry that namespace too.
 */
@XmlSchema(namespace = "http://crd.gov.pl/wzor/2025/12/19/14090/", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
