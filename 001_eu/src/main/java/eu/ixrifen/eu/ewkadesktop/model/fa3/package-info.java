/**
 * Puts every class in this package into the given namespace, qualifying local elements too.
 */
@XmlSchema(namespace = "http://crd.gov.pl/wzor/2025/06/25/13775/", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
