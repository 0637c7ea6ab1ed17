/*
 * Tells JAXB, through @XmlRegistry, how to create each type of the JPK model in this package,
 * including nested classes such as JPK.Faktura and JPK.Zamowienie.ZamowienieWiersz. Each factory
 * method only calls the no-argument constructor and returns the new object, with no shared state
 * and no required call order.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkfa4;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public JPK createJPK() {
        return new JPK();
    }

    public TNaglowek createTNaglowek() {
        return new TNaglowek();
    }

    public JPK.Zamowienie createJPKZamowienie() {
        return new JPK.Zamowienie();
    }

    public JPK.Naglowek createJPKNaglowek() {
        return new JPK.Naglowek();
    }

    public JPK.Podmiot1 createJPKPodmiot1() {
        return new JPK.Podmiot1();
    }

    public JPK.Faktura createJPKFaktura() {
        return new JPK.Faktura();
    }

    public JPK.FakturaCtrl createJPKFakturaCtrl() {
        return new JPK.FakturaCtrl();
    }

    public JPK.FakturaWiersz createJPKFakturaWiersz() {
        return new JPK.FakturaWiersz();
    }

    public JPK.FakturaWierszCtrl createJPKFakturaWierszCtrl() {
        return new JPK.FakturaWierszCtrl();
    }

    public JPK.ZamowienieCtrl createJPKZamowienieCtrl() {
        return new JPK.ZamowienieCtrl();
    }

    public TIdentyfikatorOsobyNiefizycznej1 createTIdentyfikatorOsobyNiefizycznej1() {
        return new TIdentyfikatorOsobyNiefizycznej1();
    }

    public TNaglowek.KodFormularza createTNaglowekKodFormularza() {
        return new TNaglowek.KodFormularza();
    }

    /**
     * ZamowienieWiersz sits two levels deep, inside JPK.Zamowienie, so the method name joins every
     * enclosing class name.
     */
    public JPK.Zamowienie.ZamowienieWiersz createJPKZamowienieZamowienieWiersz() {
        return new JPK.Zamowienie.ZamowienieWiersz();
    }
}
