// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.builders.auth;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;

import pl.akmf.ksef.sdk.client.model.xml.AuthTokenRequest;

/** Writes an AuthTokenRequest as UTF-8 XML, ready to be signed. */
public final class AuthTokenRequestSerializer {

    private AuthTokenRequestSerializer() {
    }

    public static String authTokenRequestSerializer(AuthTokenRequest request) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(AuthTokenRequest.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        StringWriter out = new StringWriter();
        marshaller.marshal(request, out);
        return out.toString();
    }
}
