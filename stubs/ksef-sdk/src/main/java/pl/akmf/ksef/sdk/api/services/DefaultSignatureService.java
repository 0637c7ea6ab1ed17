// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.services;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.akmf.ksef.sdk.client.interfaces.SignatureService;
import pl.akmf.ksef.sdk.system.SystemKSeFSDKException;

/**
 * XAdES-BES enveloped signature: ds:Signature appended to the document element, signing the whole document
 * (enveloped transform, exclusive C14N, SHA-256) and the xades:SignedProperties (signing time and the
 * SHA-256 digest, issuer and serial of the signing certificate). RSA keys sign with RSA-SHA256, EC keys
 * with ECDSA-SHA256.
 */
public class DefaultSignatureService implements SignatureService {

    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    private static final String ECDSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";

    @Override
    public String sign(byte[] xml, X509Certificate certificate, PrivateKey privateKey) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));

            String id = UUID.randomUUID().toString();
            String signatureId = "Signature-" + id;
            String signedPropertiesId = "SignedProperties-" + id;

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
            Transform enveloped = factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
            Transform exclusive = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);

            Reference documentReference = factory.newReference("", sha256, List.of(enveloped, exclusive), null,
                    "Reference-" + id);
            Reference propertiesReference = factory.newReference("#" + signedPropertiesId, sha256,
                    List.of(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                    SIGNED_PROPERTIES_TYPE, null);

            String signatureMethod = "RSA".equals(privateKey.getAlgorithm()) ? RSA_SHA256 : ECDSA_SHA256;
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(signatureMethod, null),
                    List.of(documentReference, propertiesReference));

            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate))));

            Element qualifyingProperties = qualifyingProperties(document, signatureId, signedPropertiesId, certificate);
            XMLObject object = factory.newXMLObject(List.of(new DOMStructure(qualifyingProperties)), null, null, null);

            XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, List.of(object), signatureId, null);
            DOMSignContext context = new DOMSignContext(privateKey, document.getDocumentElement());
            context.setDefaultNamespacePrefix("ds");
            Element signedProperties = (Element) qualifyingProperties.getFirstChild();
            context.setIdAttributeNS(signedProperties, null, "Id");
            signature.sign(context);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new SystemKSeFSDKException("Nie udało się podpisać dokumentu XAdES: " + e.getMessage(), e);
        }
    }

    private static Element qualifyingProperties(Document document, String signatureId, String signedPropertiesId,
                                                X509Certificate certificate) throws Exception {
        Element qualifying = document.createElementNS(XADES, "xades:QualifyingProperties");
        qualifying.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES);
        qualifying.setAttribute("Target", "#" + signatureId);

        Element signedProperties = child(document, qualifying, XADES, "xades:SignedProperties");
        signedProperties.setAttribute("Id", signedPropertiesId);
        Element signatureProperties = child(document, signedProperties, XADES, "xades:SignedSignatureProperties");
        child(document, signatureProperties, XADES, "xades:SigningTime").setTextContent(
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)));
        Element cert = child(document, child(document, signatureProperties, XADES, "xades:SigningCertificate"),
                XADES, "xades:Cert");
        Element certDigest = child(document, cert, XADES, "xades:CertDigest");
        child(document, certDigest, XMLSignature.XMLNS, "ds:DigestMethod").setAttribute("Algorithm", DigestMethod.SHA256);
        child(document, certDigest, XMLSignature.XMLNS, "ds:DigestValue").setTextContent(
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
        Element issuerSerial = child(document, cert, XADES, "xades:IssuerSerial");
        child(document, issuerSerial, XMLSignature.XMLNS, "ds:X509IssuerName").setTextContent(
                certificate.getIssuerX500Principal().getName());
        child(document, issuerSerial, XMLSignature.XMLNS, "ds:X509SerialNumber").setTextContent(
                certificate.getSerialNumber().toString());
        return qualifying;
    }

    private static Element child(Document document, Element parent, String namespace, String name) {
        Element element = document.createElementNS(namespace, name);
        parent.appendChild(element);
        return element;
    }
}
