/**
 * Binds this package's XML to that namespace, qualifying local elements too.
 */
@XmlSchema(namespace = "http://crd.gov.pl/wzor/2025/12/19/14089/", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
