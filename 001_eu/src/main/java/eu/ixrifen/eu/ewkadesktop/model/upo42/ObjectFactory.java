/*
 * Supplies JAXB with factory methods that each return a new, empty instance of the root
 * Potwierdzenie class or one of its four nested classes; a JAXBContext built from this package
 * name finds the classes through this registry.
 */
package eu.ixrifen.eu.ewkadesktop.model.upo42;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public Potwierdzenie createPotwierdzenie() {
		return new Potwierdzenie();
	}

	public Potwierdzenie.Uwierzytelnienie createPotwierdzenieUwierzytelnienie() {
		return new Potwierdzenie.Uwierzytelnienie();
	}

	public Potwierdzenie.OpisPotwierdzenia createPotwierdzenieOpisPotwierdzenia() {
		return new Potwierdzenie.OpisPotwierdzenia();
	}

	public Potwierdzenie.Dokument createPotwierdzenieDokument() {
		return new Potwierdzenie.Dokument();
	}

	public Potwierdzenie.Uwierzytelnienie.IdKontekstu createPotwierdzenieUwierzytelnienieIdKontekstu() {
		return new Potwierdzenie.Uwierzytelnienie.IdKontekstu();
	}
}
