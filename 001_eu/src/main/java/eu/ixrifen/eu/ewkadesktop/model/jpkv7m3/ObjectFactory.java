package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for this package
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link JPK }
	 * 
	 */
	public JPK createJPK() {
		// JAXB finds this factory through the XmlRegistry annotation and uses these methods to
		// build instances while unmarshalling, so each returns a fresh, empty object with every
		// field null or zero.
		return new JPK();
	}

	/**
	 * Create an instance of {@link TPodmiotDowolnyBezAdresu }
	 * 
	 */
	public TPodmiotDowolnyBezAdresu createTPodmiotDowolnyBezAdresu() {
		// The subject type holds both person variants as optional fields, so a new instance has
		// neither set until the caller picks one.
		return new TPodmiotDowolnyBezAdresu();
	}

	/**
	 * Create an instance of {@link TNaglowek }
	 * 
	 */
	public TNaglowek createTNaglowek() {
		return new TNaglowek();
	}

	/**
	 * Create an instance of {@link JPK.Ewidencja }
	 * 
	 */
	public JPK.Ewidencja createJPKEwidencja() {
		// Nested classes get their own factory methods; renaming or moving a nested class means
		// updating the matching create method here, or JAXB loses track of that type.
		return new JPK.Ewidencja();
	}

	/**
	 * Create an instance of {@link JPK.Deklaracja }
	 * 
	 */
	public JPK.Deklaracja createJPKDeklaracja() {
		return new JPK.Deklaracja();
	}

	/**
	 * Create an instance of {@link JPK.Deklaracja.Naglowek }
	 * 
	 */
	public JPK.Deklaracja.Naglowek createJPKDeklaracjaNaglowek() {
		return new JPK.Deklaracja.Naglowek();
	}

	/**
	 * Create an instance of {@link JPK.Naglowek }
	 * 
	 */
	public JPK.Naglowek createJPKNaglowek() {
		return new JPK.Naglowek();
	}

	/**
	 * Create an instance of {@link JPK.Podmiot1 }
	 * 
	 */
	public JPK.Podmiot1 createJPKPodmiot1() {
		return new JPK.Podmiot1();
	}

	/**
	 * Create an instance of {@link TIdentyfikatorOsobyNiefizycznej }
	 * 
	 */
	public TIdentyfikatorOsobyNiefizycznej createTIdentyfikatorOsobyNiefizycznej() {
		return new TIdentyfikatorOsobyNiefizycznej();
	}

	/**
	 * Create an instance of
	 * {@link TPodmiotDowolnyBezAdresu.OsobaNiefizyczna }
	 * 
	 */
	public TPodmiotDowolnyBezAdresu.OsobaNiefizyczna createTPodmiotDowolnyBezAdresuOsobaNiefizyczna() {
		return new TPodmiotDowolnyBezAdresu.OsobaNiefizyczna();
	}

	/**
	 * Create an instance of {@link TPodmiotDowolnyBezAdresu.OsobaFizyczna }
	 * 
	 */
	public TPodmiotDowolnyBezAdresu.OsobaFizyczna createTPodmiotDowolnyBezAdresuOsobaFizyczna() {
		return new TPodmiotDowolnyBezAdresu.OsobaFizyczna();
	}

	/**
	 * Create an instance of {@link TNaglowek.KodFormularza }
	 * 
	 */
	public TNaglowek.KodFormularza createTNaglowekKodFormularza() {
		return new TNaglowek.KodFormularza();
	}

	/**
	 * Create an instance of {@link TNaglowek.CelZlozenia }
	 * 
	 */
	public TNaglowek.CelZlozenia createTNaglowekCelZlozenia() {
		return new TNaglowek.CelZlozenia();
	}

	/**
	 * Create an instance of {@link JPK.Ewidencja.SprzedazWiersz }
	 * 
	 */
	public JPK.Ewidencja.SprzedazWiersz createJPKEwidencjaSprzedazWiersz() {
		// Each call yields a separate row object; callers add rows to the owning list themselves,
		// nothing here links them.
		return new JPK.Ewidencja.SprzedazWiersz();
	}

	/**
	 * Create an instance of {@link JPK.Ewidencja.SprzedazCtrl }
	 * 
	 */
	public JPK.Ewidencja.SprzedazCtrl createJPKEwidencjaSprzedazCtrl() {
		return new JPK.Ewidencja.SprzedazCtrl();
	}

	/**
	 * Create an instance of {@link JPK.Ewidencja.ZakupWiersz }
	 * 
	 */
	public JPK.Ewidencja.ZakupWiersz createJPKEwidencjaZakupWiersz() {
		return new JPK.Ewidencja.ZakupWiersz();
	}

	/**
	 * Create an instance of {@link JPK.Ewidencja.ZakupCtrl }
	 * 
	 */
	public JPK.Ewidencja.ZakupCtrl createJPKEwidencjaZakupCtrl() {
		return new JPK.Ewidencja.ZakupCtrl();
	}

	/**
	 * Create an instance of {@link JPK.Deklaracja.PozycjeSzczegolowe }
	 * 
	 */
	public JPK.Deklaracja.PozycjeSzczegolowe createJPKDeklaracjaPozycjeSzczegolowe() {
		return new JPK.Deklaracja.PozycjeSzczegolowe();
	}

	/**
	 * Create an instance of {@link JPK.Deklaracja.Naglowek.KodFormularzaDekl }
	 * 
	 */
	public JPK.Deklaracja.Naglowek.KodFormularzaDekl createJPKDeklaracjaNaglowekKodFormularzaDekl() {
		return new JPK.Deklaracja.Naglowek.KodFormularzaDekl();
	}

}
