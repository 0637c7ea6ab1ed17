/*
 * Supplies a factory method for every schema type in this package, nested classes included, so
 * JAXB can build objects while reading the XML and callers can assemble the tree before writing
 * it. Each method returns a new, empty instance, and nothing is shared between calls. No field is
 * filled in, so elements marked required stay null until the caller sets them.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * The registry annotation lets a JAXB context built for this package find these create methods.
 */
@XmlRegistry
public class ObjectFactory {

    public JPK createJPK() {
        return new JPK();
    }

    public TPodmiotDowolnyBezAdresu createTPodmiotDowolnyBezAdresu() {
        return new TPodmiotDowolnyBezAdresu();
    }

    public TNaglowek createTNaglowek() {
        return new TNaglowek();
    }

    public JPK.Ewidencja createJPKEwidencja() {
        return new JPK.Ewidencja();
    }

    public JPK.Deklaracja createJPKDeklaracja() {
        return new JPK.Deklaracja();
    }

    public JPK.Deklaracja.Naglowek createJPKDeklaracjaNaglowek() {
        return new JPK.Deklaracja.Naglowek();
    }

    public JPK.Naglowek createJPKNaglowek() {
        return new JPK.Naglowek();
    }

    public JPK.Podmiot1 createJPKPodmiot1() {
        return new JPK.Podmiot1();
    }

    public TIdentyfikatorOsobyNiefizycznej createTIdentyfikatorOsobyNiefizycznej() {
        return new TIdentyfikatorOsobyNiefizycznej();
    }

    /**
     * Nested types are static, so they are created from the outer class alone, with no enclosing
     * instance.
     */
    public TPodmiotDowolnyBezAdresu.OsobaNiefizyczna createTPodmiotDowolnyBezAdresuOsobaNiefizyczna() {
        return new TPodmiotDowolnyBezAdresu.OsobaNiefizyczna();
    }

    public TPodmiotDowolnyBezAdresu.OsobaFizyczna createTPodmiotDowolnyBezAdresuOsobaFizyczna() {
        return new TPodmiotDowolnyBezAdresu.OsobaFizyczna();
    }

    public TNaglowek.KodFormularza createTNaglowekKodFormularza() {
        return new TNaglowek.KodFormularza();
    }

    public TNaglowek.CelZlozenia createTNaglowekCelZlozenia() {
        return new TNaglowek.CelZlozenia();
    }

    /**
     * Returns a new row on every call, so repeated calls give distinct objects to add as separate
     * rows.
     */
    public JPK.Ewidencja.SprzedazWiersz createJPKEwidencjaSprzedazWiersz() {
        return new JPK.Ewidencja.SprzedazWiersz();
    }

    public JPK.Ewidencja.SprzedazCtrl createJPKEwidencjaSprzedazCtrl() {
        return new JPK.Ewidencja.SprzedazCtrl();
    }

    public JPK.Ewidencja.ZakupWiersz createJPKEwidencjaZakupWiersz() {
        return new JPK.Ewidencja.ZakupWiersz();
    }

    public JPK.Ewidencja.ZakupCtrl createJPKEwidencjaZakupCtrl() {
        return new JPK.Ewidencja.ZakupCtrl();
    }

    public JPK.Deklaracja.PozycjeSzczegolowe createJPKDeklaracjaPozycjeSzczegolowe() {
        return new JPK.Deklaracja.PozycjeSzczegolowe();
    }

    public JPK.Deklaracja.Naglowek.KodFormularzaDekl createJPKDeklaracjaNaglowekKodFormularzaDekl() {
        return new JPK.Deklaracja.Naglowek.KodFormularzaDekl();
    }
}
