/*
 * Holds one invoice record as a set of JavaFX properties: scalars, BigDecimal amounts, dates,
 * observable lists and one observable map. Each is reachable through a getter, a setter and an
 * xxxProperty() accessor, so callers can bind to it and listeners can react to edits. Field
 * initializers create most properties with their defaults, and the constructor creates the seller,
 * buyer, delivery and authorised-party properties. Most methods read or write a single property. A
 * few act on several: they clear the extra bank-account or contact lists when the primary value is
 * replaced, copy buyer contacts between instances, normalize SWIFT input and map the creation-time
 * offset to a sentinel.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.RodzajObowiazkuPodatkowego;
import eu.ixrifen.eu.ewkadesktop.helpers.TrybDeltyKorekty;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

/**
 * Główna encja aplikacji – reprezentuje dokument faktury oraz powiązane z nim
 * dane kontekstowe (wybrana firma/NIP, numer w systemie, status KSeF itd.).
 *
 * <p>Zawiera także listy elementów (np. pozycje, ref do podmiotów, rejestry)
 * oraz flagi/metadane istotne dla generowania faktury i integracji z KSeF.
 */
public class FakturaDb {

    /**
     * The systemInfo property is not seeded from this constant. It starts null and holds only what
     * setSystemInfo receives, so code that wants this value there has to set it explicitly.
     */
    public static final String SYSTEM_INFO_APLIKACJI = "ELFIK";

    /**
     * SimpleLongProperty starts at 0, and getId returns a primitive long, so an id that was never
     * assigned reads as 0 and cannot be told apart from an explicit 0.
     */
    private LongProperty id = new SimpleLongProperty(this, "id");

    
    // --- Kolekcje list ---
    private ListProperty<FakturaPozycja> pozycje = new SimpleListProperty<>(this, "pozycje", FXCollections.observableArrayList());

    /** Pozycje sprzed korekty. */
    private ListProperty<FakturaPozycja> pozycjePrzedKorekta = new SimpleListProperty<>(this, "pozycjePrzedKorekta", FXCollections.observableArrayList());


    
    /**
     * Backed by FXCollections.observableHashMap, so iteration order is not insertion order,
     * putting an existing key replaces its value, and listeners on metadataProperty get one change
     * per put or remove. setMetadata replaces the map the property wraps instead of merging
     * entries into the current one.
     */
    private MapProperty<String, String> metadata =
            new SimpleMapProperty<>(this, "metadata", FXCollections.observableHashMap());
    
    /**
     * Each list property below wraps its own observableArrayList created per instance, so two
     * FakturaDb objects share a list only when a setter hands the same list to both.
     */
    private ListProperty<Podmiot> podmiotyTrzecie = new SimpleListProperty<>(this, "podmiotyTrzecie", FXCollections.observableArrayList());
    /**
     * Entries are plain strings stored as given. This class does not trim them and does not reject
     * duplicates or empty strings, so the same document reference can appear twice.
     */
    private ListProperty<String> wz = new SimpleListProperty<>(this, "wz", FXCollections.observableArrayList());
    /**
     * fakturyZaliczkowe and fakturyZaliczkoweKsef are independent lists. Nothing here keeps their
     * sizes equal or pairs entries by position, so any index correspondence between them is up to
     * the callers that fill them.
     */
    private ListProperty<String> fakturyZaliczkowe = new SimpleListProperty<>(this, "fakturyZaliczkowe", FXCollections.observableArrayList());
    private ListProperty<String> fakturyZaliczkoweKsef = new SimpleListProperty<>(this, "fakturyZaliczkoweKsef", FXCollections.observableArrayList());
    /**
     * Plain string list whose order is the order callers added items in, because an observable
     * ArrayList keeps insertion order.
     */
    private ListProperty<String> nryPartiiTowaru = new SimpleListProperty<>(this, "nryPartiiTowaru", FXCollections.observableArrayList());
    /**
     * Each element is kept as an opaque String. The class does not parse it or check it as XML, so
     * malformed text is stored unchanged and only fails wherever it is later read.
     */
    private ListProperty<String> transportyXml = new SimpleListProperty<>(this, "transportyXml", FXCollections.observableArrayList());
    /**
     * dodatkoweOpisy holds bare strings while dodatkoweOpisySzczegoly holds FakturaDodatkowyOpis
     * objects. The two lists are not synchronized, so adding to one leaves the other untouched.
     */
    private ListProperty<String> dodatkoweOpisy = new SimpleListProperty<>(this, "dodatkoweOpisy", FXCollections.observableArrayList());
    private ListProperty<FakturaDodatkowyOpis> dodatkoweOpisySzczegoly =
            new SimpleListProperty<>(this, "dodatkoweOpisySzczegoly", FXCollections.observableArrayList());
    /**
     * Lists of child records. Add, remove and set on the returned ObservableList fire change
     * events to listeners registered on the matching xxxProperty(), because the property wraps
     * that same list.
     */
    private ListProperty<FakturaRejestr> rejestry = new SimpleListProperty<>(this, "rejestry", FXCollections.observableArrayList());
    /**
     * obciazenia and odliczenia are kept apart from sumaObciazen and sumaOdliczen. No listener
     * here recomputes those sums when items are added or removed, so the sums hold only what a
     * caller last wrote.
     */
    private ListProperty<FakturaObciazenie> obciazenia = new SimpleListProperty<>(this, "obciazenia", FXCollections.observableArrayList());
    private ListProperty<FakturaOdliczenie> odliczenia = new SimpleListProperty<>(this, "odliczenia", FXCollections.observableArrayList());
    private ListProperty<FakturaRachunekFaktora> rachunkiFaktora = new SimpleListProperty<>(this, "rachunkiFaktora", FXCollections.observableArrayList());
    /**
     * zaliczkiCzesciowe and zaplatyCzesciowe are separate from znacznikZaplatyCzesciowej and
     * kwotaZaplacona. Adding an item here does not change what isZaplataCzesciowa returns.
     */
    private ListProperty<FakturaZaliczkaCzesciowa> zaliczkiCzesciowe = new SimpleListProperty<>(this, "zaliczkiCzesciowe", FXCollections.observableArrayList());
    private ListProperty<FakturaZaplataCzesciowa> zaplatyCzesciowe = new SimpleListProperty<>(this, "zaplatyCzesciowe", FXCollections.observableArrayList());

    /**
     * A single optional order object, null by default. It is stored separately from the
     * zamowieniaRef list, and neither is derived from the other.
     */
    private ObjectProperty<FakturaZamowienie> zamowienie = new SimpleObjectProperty<>(this, "zamowienie");
    /**
     * Stored as a LocalDateTime with no zone. The matching offset lives in
     * dataWytworzeniaOffsetMinutes, so a caller needs both values to rebuild an offset-aware
     * moment.
     */
    private ObjectProperty<LocalDateTime> dataWytworzenia = new SimpleObjectProperty<>(this, "dataWytworzenia");
    /** Offset (w minutach) dla dataWytworzenia; Integer.MIN_VALUE oznacza brak. */
    private IntegerProperty dataWytworzeniaOffsetMinutes = new SimpleIntegerProperty(this, "dataWytworzeniaOffsetMinutes", Integer.MIN_VALUE);
    
    // Offline24
    private BooleanProperty trybOffline = new SimpleBooleanProperty(this, "trybOffline", false);
    /**
     * dataWystawieniaOffline, terminWysylki and certyfikatOfflineNumer start null and are not
     * checked against trybOffline here. They may hold values while the flag is false and be empty
     * while it is true.
     */
    private ObjectProperty<LocalDateTime> dataWystawieniaOffline = new SimpleObjectProperty<>(this, "dataWystawieniaOffline");
    private ObjectProperty<LocalDateTime> terminWysylki = new SimpleObjectProperty<>(this, "terminWysylki");
    private StringProperty certyfikatOfflineNumer = new SimpleStringProperty(this, "certyfikatOfflineNumer");
    /**
     * Send timestamp with no zone, null until a caller sets it. It is separate from
     * dataWystawienia, which is a LocalDate with no time part, and neither is filled from the
     * other.
     */
    private ObjectProperty<LocalDateTime> dataWysylkiKsef = new SimpleObjectProperty<>(this, "dataWysylkiKsef");
    private StringProperty systemInfo = new SimpleStringProperty(this, "systemInfo");
    /**
     * stopkaFaktury holds one footer and dalszeStopkiFaktury any further ones. Unlike the contact
     * and bank-account helpers, no method here clears the extra footers when the main footer
     * changes.
     */
    private StringProperty stopkaFaktury = new SimpleStringProperty(this, "stopkaFaktury");
    private ListProperty<String> dalszeStopkiFaktury = new SimpleListProperty<>(this, "dalszeStopkiFaktury", FXCollections.observableArrayList());
    /**
     * One string for the whole attachment content, null by default and stored verbatim, with no
     * size limit or format check in this class.
     */
    private StringProperty zalacznikXml = new SimpleStringProperty(this, "zalacznikXml");
    /**
     * New instances start as LocalStatus.DRAFT. The setter accepts any value including null, so
     * getLocalStatus can return null after setLocalStatus(null).
     */
    private ObjectProperty<LocalStatus> localStatus = new SimpleObjectProperty<>(this, "localStatus", LocalStatus.DRAFT);
    /**
     * Context tax id for the record, held as an unvalidated string and null by default. It is not
     * copied from or into sprzedawcaNip or podmiot1KNip.
     */
    private StringProperty kontekstNip = new SimpleStringProperty(this, "kontekstNip");
    /**
     * numerFaktury and numerKSeF are independent strings. Setting one does not touch the other,
     * and both start null on a new instance.
     */
    private StringProperty numerFaktury = new SimpleStringProperty(this, "numerFaktury");
    private StringProperty numerKSeF = new SimpleStringProperty(this, "numerKSeF");
    /**
     * A free string rather than an enum, so any text is accepted. The initial value applies only
     * to new instances and is not restored if a caller later sets null.
     */
    private StringProperty rodzajFaktury = new SimpleStringProperty(this, "rodzajFaktury", "VAT");
    /** Tryb kalkulacji VAT wybrany dla faktury (domyślnie liczymy od netto). */
    private ObjectProperty<VatCalculationMode> vatCalculationMode = new SimpleObjectProperty<>(this, "vatCalculationMode", VatCalculationMode.FROM_NET);
    /**
     * Currency code kept as free text. Changing it does not touch kursWalutyZ, which stays null
     * until a caller sets a rate.
     */
    private StringProperty kodWaluty = new SimpleStringProperty(this, "kodWaluty", "PLN");
    /**
     * Issue date without time, null on a new instance. There is no check that it is on or after
     * dataSprzedazy or inside the okresSprzedazy range.
     */
    private ObjectProperty<LocalDate> dataWystawienia = new SimpleObjectProperty<>(this, "dataWystawienia");
    private StringProperty miejsceWystawienia = new SimpleStringProperty(this, "miejsceWystawienia");
    private ObjectProperty<LocalDate> dataSprzedazy = new SimpleObjectProperty<>(this, "dataSprzedazy");
    /**
     * Starts true while dataSprzedazy starts null, so a new instance has the flag on with no date
     * behind it. The flag and the date are set independently.
     */
    private BooleanProperty emitDataSprzedazy = new SimpleBooleanProperty(this, "emitDataSprzedazy", true);
    /**
     * Sale period bounds. Nothing here checks that okresSprzedazyOd is not after okresSprzedazyDo,
     * or that both bounds are set together.
     */
    private ObjectProperty<LocalDate> okresSprzedazyOd = new SimpleObjectProperty<>(this, "okresSprzedazyOd");
    private ObjectProperty<LocalDate> okresSprzedazyDo = new SimpleObjectProperty<>(this, "okresSprzedazyDo");
    /**
     * Declared final, like dataObowiazkuPodatkowego, so the property object itself cannot be
     * replaced. Its value starts null and changes only through the setter.
     */
    private final ObjectProperty<RodzajObowiazkuPodatkowego> rodzajObowiazkuPodatkowego =
    new javafx.beans.property.SimpleObjectProperty<>(this, "rodzajObowiazkuPodatkowego");

    /** Data obowiązku podatkowego; LocalDate, bez czasu/strefy. */
    private final ObjectProperty<java.time.LocalDate> dataObowiazkuPodatkowego =
    new javafx.beans.property.SimpleObjectProperty<>(this, "dataObowiazkuPodatkowego");



    // --- Sumy ---
    private ObjectProperty<BigDecimal> sumaNetto = new SimpleObjectProperty<>(this, "sumaNetto", BigDecimal.ZERO);
    /**
     * sumaNetto, sumaVat, kwotaOgol and doZaplaty start at BigDecimal.ZERO, so a fresh instance
     * returns zero rather than null. The setters accept null, so readers should not assume a
     * non-null value. No listener keeps these sums consistent with pozycje or with each other.
     */
    private ObjectProperty<BigDecimal> sumaVat = new SimpleObjectProperty<>(this, "sumaVat", BigDecimal.ZERO);
    /**
     * kwotaOgol is not derived from sumaNetto plus sumaVat here. For example, setting netto 100
     * and vat 23 leaves kwotaOgol at 0 until a caller sets 123 itself.
     */
    private ObjectProperty<BigDecimal> kwotaOgol = new SimpleObjectProperty<>(this, "kwotaOgol", BigDecimal.ZERO);
    /**
     * Exchange rate with no default, so getKursWalutyZ returns null until set, unlike the amount
     * fields around it that default to zero.
     */
    private ObjectProperty<BigDecimal> kursWalutyZ = new SimpleObjectProperty<>(this, "kursWalutyZ");
    private ObjectProperty<BigDecimal> doZaplaty = new SimpleObjectProperty<>(this, "doZaplaty", BigDecimal.ZERO);
    /**
     * doRozliczenia, sumaObciazen and sumaOdliczen start null rather than zero. A reader must
     * handle null before using them in BigDecimal arithmetic, or add will throw.
     */
    private ObjectProperty<BigDecimal> doRozliczenia = new SimpleObjectProperty<>(this, "doRozliczenia");
    private ObjectProperty<BigDecimal> sumaObciazen = new SimpleObjectProperty<>(this, "sumaObciazen");
    private ObjectProperty<BigDecimal> sumaOdliczen = new SimpleObjectProperty<>(this, "sumaOdliczen");
    /**
     * Raw text kept exactly as setKubelkiZrodla receives it. The class does not parse it or
     * rebuild any rate total from it.
     */
    private StringProperty kubelkiZrodla = new SimpleStringProperty(this, "kubelkiZrodla");

    /**
     * Per-rate buckets: each rate has a netto and a vat amount, both starting at zero. Setting
     * netto23 does not compute vat23, so netto 100 with vat 0 stays as set. Callers compute the
     * tax and write both values.
     */
    private ObjectProperty<BigDecimal> netto23 = new SimpleObjectProperty<>(this, "netto23", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> vat23 = new SimpleObjectProperty<>(this, "vat23", BigDecimal.ZERO);
    /**
     * vat23W, like vat8W, vat5W and vatTaxiW, has no initial value and reads as null on a new
     * instance, while its netto and vat siblings read as zero.
     */
    private ObjectProperty<BigDecimal> vat23W = new SimpleObjectProperty<>(this, "vat23W");
    private ObjectProperty<BigDecimal> netto8 = new SimpleObjectProperty<>(this, "netto8", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> vat8 = new SimpleObjectProperty<>(this, "vat8", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> vat8W = new SimpleObjectProperty<>(this, "vat8W");
    private ObjectProperty<BigDecimal> netto5 = new SimpleObjectProperty<>(this, "netto5", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> vat5 = new SimpleObjectProperty<>(this, "vat5", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> vat5W = new SimpleObjectProperty<>(this, "vat5W");
    /**
     * The taxi bucket follows the same netto, vat and W pattern as the numbered rates, with the
     * same defaults: zero for netto and vat, null for the W value.
     */
    private ObjectProperty<BigDecimal> nettoTaxi = new SimpleObjectProperty<>(this, "nettoTaxi", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> vatTaxi = new SimpleObjectProperty<>(this, "vatTaxi", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> vatTaxiW = new SimpleObjectProperty<>(this, "vatTaxiW");
    /**
     * nettoMarza and vatMarza default to zero, while sumaBruttoMarza defaults to null and is not
     * computed from them.
     */
    private ObjectProperty<BigDecimal> nettoMarza = new SimpleObjectProperty<>(this, "nettoMarza", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> vatMarza = new SimpleObjectProperty<>(this, "vatMarza", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> sumaBruttoMarza = new SimpleObjectProperty<>(this, "sumaBruttoMarza");
    /**
     * nettoWdt through nettoOo each hold only a netto amount, with no vat counterpart, and all
     * start at zero. They are not added into sumaNetto here.
     */
    private ObjectProperty<BigDecimal> nettoWdt = new SimpleObjectProperty<>(this, "nettoWdt", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> nettoEksport = new SimpleObjectProperty<>(this, "nettoEksport", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> netto0Kraj = new SimpleObjectProperty<>(this, "netto0Kraj", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> nettoZw = new SimpleObjectProperty<>(this, "nettoZw", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> nettoNp = new SimpleObjectProperty<>(this, "nettoNp", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> nettoNp2 = new SimpleObjectProperty<>(this, "nettoNp2", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> nettoOo = new SimpleObjectProperty<>(this, "nettoOo", BigDecimal.ZERO);
    /**
     * zaplacono and oplacona are two separate flags, both false at start. No code here sets one
     * when the other changes, or when kwotaZaplacona reaches doZaplaty.
     */
    private BooleanProperty zaplacono = new SimpleBooleanProperty(this, "zaplacono", false);
    /**
     * The payment date is set independently of zaplacono, so a paid flag may have no date, and a
     * date may be present while the flag is off.
     */
    private ObjectProperty<LocalDate> dataZaplaty = new SimpleObjectProperty<>(this, "dataZaplaty");
    /**
     * Integer marker starting at 0. isZaplataCzesciowa reads any positive value as a partial
     * payment, and 0 or a negative value as none.
     */
    private IntegerProperty znacznikZaplatyCzesciowej = new SimpleIntegerProperty(this, "znacznikZaplatyCzesciowej", 0);
    /**
     * Amount paid, null by default. A null here is distinct from an explicit BigDecimal.ZERO, so
     * readers must check for null before comparing it with doZaplaty.
     */
    private ObjectProperty<BigDecimal> kwotaZaplacona = new SimpleObjectProperty<>(this, "kwotaZaplacona");
    private BooleanProperty oplacona = new SimpleBooleanProperty(this, "oplacona", false);
    private StringProperty opisDlaKsiegowej = new SimpleStringProperty(this, "opisDlaKsiegowej");
    /**
     * These flags default to false. Each is independent, and none of them changes any amount on
     * its own.
     */
    private BooleanProperty ulgaNaZleDlugi = new SimpleBooleanProperty(this, "ulgaNaZleDlugi", false);
    private BooleanProperty srodekTrwaly = new SimpleBooleanProperty(this, "srodekTrwaly", false);
    /**
     * Correction amounts start at zero and accept null through their setters. The class does not
     * add them into any total.
     */
    private ObjectProperty<BigDecimal> kwotaKorekty89bUst1 = new SimpleObjectProperty<>(this, "kwotaKorekty89bUst1", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> kwotaKorekty89bUst4 = new SimpleObjectProperty<>(this, "kwotaKorekty89bUst4", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> kwotaKorektyNaliczonegoSt = new SimpleObjectProperty<>(this, "kwotaKorektyNaliczonegoSt", BigDecimal.ZERO);
    private ObjectProperty<BigDecimal> kwotaKorektyNaliczonegoPozostale = new SimpleObjectProperty<>(this, "kwotaKorektyNaliczonegoPozostale", BigDecimal.ZERO);
    /**
     * terminPlatnosci holds one due date, dodatkoweTerminyPlatnosci further dates and
     * terminyPlatnosciOpisy described terms. The three are independent, so neither list is cleared
     * or sorted when the main date changes.
     */
    private ObjectProperty<LocalDate> terminPlatnosci = new SimpleObjectProperty<>(this, "terminPlatnosci");
    private ListProperty<LocalDate> dodatkoweTerminyPlatnosci =
            new SimpleListProperty<>(this, "dodatkoweTerminyPlatnosci", FXCollections.observableArrayList());

    private ListProperty<FakturaTerminOpis> terminyPlatnosciOpisy =
    new SimpleListProperty<>(this, "terminyPlatnosciOpisy", FXCollections.observableArrayList());


    /**
     * Free-text payment description, independent of formaPlatnosci and platnoscInna. Setting
     * either of those does not clear it.
     */
    private StringProperty opisPlatnosci = new SimpleStringProperty(this, "opisPlatnosci");
    /**
     * A SimpleIntegerProperty without an initial value starts at 0, and the getter returns a
     * primitive int, so an unset payment form reads as 0.
     */
    private IntegerProperty formaPlatnosci = new SimpleIntegerProperty(this, "formaPlatnosci");
    /**
     * Boolean stored next to formaPlatnosci. Setting it does not reset formaPlatnosci, so both can
     * hold values at once.
     */
    private BooleanProperty platnoscInna = new SimpleBooleanProperty(this, "platnoscInna", false);
    /**
     * Stored as an unchecked string, null by default, with no format validation in this class.
     */
    private StringProperty linkDoPlatnosci = new SimpleStringProperty(this, "linkDoPlatnosci");
    private StringProperty ipkSeF = new SimpleStringProperty(this, "ipkSeF");
    /**
     * Primary account number as a string, with whitespace kept as typed. poZmianieNumeruRachunku
     * ignores whitespace when it compares an old number with a new one.
     */
    private StringProperty numerRachunku = new SimpleStringProperty(this, "numerRachunku");
    /**
     * Extra accounts beyond numerRachunku. ustawRachunekBankowyZKonta and wyczyscRachunekBankowy
     * empty this list, and poZmianieNumeruRachunku empties it when the number really changes.
     */
    private ListProperty<FakturaRachunekBankowy> dalszeRachunkiBankowe =
            new SimpleListProperty<>(this, "dalszeRachunkiBankowe", FXCollections.observableArrayList());
    private StringProperty nazwaBanku = new SimpleStringProperty(this, "nazwaBanku");
    /**
     * Written through setSwift, which strips whitespace and upper-cases, so getSwift returns the
     * normalized form. Writing through swiftProperty().set or a binding skips that normalization.
     */
    private StringProperty swift = new SimpleStringProperty(this, "swift");
    private StringProperty opisRachunku = new SimpleStringProperty(this, "opisRachunku");
    /**
     * Starts false and is not changed by the bank-account helpers, so filling or clearing an
     * account leaves this flag as it was.
     */
    private BooleanProperty emitRachunekBankowy = new SimpleBooleanProperty(this, "emitRachunekBankowy", false);
    /**
     * A BigInteger rather than a string, so leading zeros of the stored number cannot be kept.
     * ustawRachunekBankowyZKonta resets it to null.
     */
    private ObjectProperty<BigInteger> rachunekWlasnyBanku =new SimpleObjectProperty<>(this, "rachunekWlasnyBanku");
    /**
     * Invoice-level flags, each false on a new instance and set independently. Nothing here makes
     * any two of them mutually exclusive.
     */
    private BooleanProperty metodaKasowa = new SimpleBooleanProperty(this, "metodaKasowa", false);
    private BooleanProperty samofakturowanie = new SimpleBooleanProperty(this, "samofakturowanie", false);
    private BooleanProperty odwrotneObciazenie = new SimpleBooleanProperty(this, "odwrotneObciazenie", false);
    private BooleanProperty mpp = new SimpleBooleanProperty(this, "mpp", false);
    private BooleanProperty zwolnienieZpodatku = new SimpleBooleanProperty(this, "zwolnienieZpodatku", false);
    /**
     * podstawaZwolnienia and podstawaZwolnieniaRodzaj are strings that are not cleared when
     * zwolnienieZpodatku is switched off.
     */
    private StringProperty podstawaZwolnienia = new SimpleStringProperty(this, "podstawaZwolnienia");
    private StringProperty podstawaZwolnieniaRodzaj = new SimpleStringProperty(this, "podstawaZwolnieniaRodzaj");
    private BooleanProperty noweSrodkiTransportu = new SimpleBooleanProperty(this, "noweSrodkiTransportu", false);
    private BooleanProperty proceduraMarzy = new SimpleBooleanProperty(this, "proceduraMarzy", false);
    /**
     * Variant string for the margin procedure, kept even when proceduraMarzy is false. The class
     * does not link the two.
     */
    private StringProperty pMarzyWariant = new SimpleStringProperty(this, "pMarzyWariant");
    private BooleanProperty proceduraUproszczona = new SimpleBooleanProperty(this, "proceduraUproszczona", false);
    private BooleanProperty fakturaDoParagonu = new SimpleBooleanProperty(this, "fakturaDoParagonu", false);
    private BooleanProperty podmiotPowiazany = new SimpleBooleanProperty(this, "podmiotPowiazany", false);
    private BooleanProperty osobaFizyczna = new SimpleBooleanProperty(this, "osobaFizyczna", false);
        
    private BooleanProperty zwrotAkcyzy = new SimpleBooleanProperty(this, "zwrotAkcyzy", false);
    
    /**
     * Correction data. Every field starts null or false, and this class requires none of them when
     * typKorekty or przyczynaKorekty is set.
     */
    private StringProperty przyczynaKorekty = new SimpleStringProperty(this, "przyczynaKorekty");
    private StringProperty typKorekty = new SimpleStringProperty(this, "typKorekty");
    /**
     * numerFakturyKorygowanej, numerKsefFakturyKorygowanej and nrFaKorygowany are separate
     * strings, and no method here copies one into another.
     */
    private StringProperty numerFakturyKorygowanej = new SimpleStringProperty(this, "numerFakturyKorygowanej");
     /**
      * Separate from numerFakturyKorygowanej. No method here fills one from the other, and both
      * start null.
      */
     private StringProperty proformaZrodlowaNumer = new SimpleStringProperty(this, "proformaZrodlowaNumer");
    private ObjectProperty<LocalDate> dataFakturyKorygowanej = new SimpleObjectProperty<>(this, "dataFakturyKorygowanej");
    private StringProperty numerKsefFakturyKorygowanej = new SimpleStringProperty(this, "numerKsefFakturyKorygowanej");
    /**
     * Boolean that starts false. It is stored next to numerKsefFakturyKorygowanej, but switching
     * it on does not clear that number.
     */
    private BooleanProperty fakturaKorygowanaPozaKsef = new SimpleBooleanProperty(this, "fakturaKorygowanaPozaKsef", false);
    private StringProperty okresKorygowany = new SimpleStringProperty(this, "okresKorygowany");
    private StringProperty nrFaKorygowany = new SimpleStringProperty(this, "nrFaKorygowany");
    /**
     * Further corrected documents beyond the single-value fields above, kept as
     * FakturaKorygowanaRef objects in insertion order.
     */
    private ListProperty<FakturaKorygowanaRef> dodatkoweFakturyKorygowane =
            new SimpleListProperty<>(this, "dodatkoweFakturyKorygowane", FXCollections.observableArrayList());
    /**
     * Starts null, like kursWalutyZK, so both must be checked before arithmetic. They are
     * independent of kursWalutyZ and of the main sums.
     */
    private ObjectProperty<BigDecimal> p15ZK = new SimpleObjectProperty<>(this, "p15ZK"); // ZK
    private ObjectProperty<BigDecimal> kursWalutyZK = new SimpleObjectProperty<>(this, "kursWalutyZK");
    /**
     * Enum-typed mode with no default, so getTrybDeltyKorekty returns null on a new instance.
     */
    private ObjectProperty<TrybDeltyKorekty> trybDeltyKorekty =
            new SimpleObjectProperty<>(this, "trybDeltyKorekty");

    
    // ===== Sprzedawca (Podmiot1) =====
    private StringProperty podmiot1KNip;
    /**
     * These are only declared here. The constructor body creates the property objects after all
     * field initializers have run, so they are null until construction reaches them and can be
     * used only on a fully built instance.
     */
    private StringProperty podmiot1KNazwa;
    private StringProperty podmiot1KPrefiksUe;
    private StringProperty podmiot1KAdresKodKraju;
    private StringProperty podmiot1KAdresL1;
    private StringProperty podmiot1KAdresL2;
    private StringProperty podmiot1KAdresGln;

    // ===== Nabywca (Podmiot2) =====
    private StringProperty podmiot2KNip;
    private StringProperty podmiot2KNazwa;
    private StringProperty podmiot2KPrefiksUe;

    private StringProperty podmiot2KNrVatUe;   // Podmiot2K/NrVatUE
    private StringProperty podmiot2KNrId;      // Podmiot2K/NrID
    private StringProperty podmiot2KKodKrajuTin;
    private BooleanProperty podmiot2KBrakId;   // Podmiot2K/BrakID (tak/nie)
    /**
     * podmiot2KIdNabywcy and nabywcaIdNabywcy are separate properties. This class does not copy
     * values between the Podmiot2K group and the nabywca group.
     */
    private StringProperty podmiot2KIdNabywcy;

    private StringProperty podmiot2KAdresKodKraju;
    private StringProperty podmiot2KAdresL1;
    private StringProperty podmiot2KAdresL2;
    private StringProperty podmiot2KAdresGln;
    
    // Zamówienia do Podmiot2 (lista referencji)
    private ListProperty<FakturaZamowienieRef> zamowieniaRef =
            new SimpleListProperty<>(this, "zamowieniaRef", FXCollections.observableArrayList());

    // --- Dane umowy ---
    private ListProperty<FakturaUmowaRef> umowyRef =
        new SimpleListProperty<>(this, "umowyRef", FXCollections.observableArrayList());    

    private StringProperty warunkiDostawy;

    // Adnotacja OpisLadunku
    private StringProperty opisLadunku;

    /**
     * Boolean declared without an initializer. The constructor creates it with false.
     */
    private BooleanProperty podmiotPosredniczacy;

    // === Sprzedawca ===
    private StringProperty sprzedawcaNip;
    /**
     * The sprzedawca group is separate from the Podmiot1K group above. Setting sprzedawcaNip does
     * not update podmiot1KNip or kontekstNip.
     */
    private StringProperty sprzedawcaNazwa;
    private StringProperty sprzedawcaPrefiksUe;
    /**
     * Boolean companion of sprzedawcaPrefiksUe, false by default. It is stored separately, and
     * changing the prefix does not reset it.
     */
    private BooleanProperty sprzedawcaPrefiksZeZrodla;
    private StringProperty sprzedawcaNrEori;
    
    /**
     * Primary e-mail and phone. Further contacts go to dalszeKontaktySprzedawcy, which
     * ustawKontaktSprzedawcy empties when it sets these two.
     */
    private StringProperty sprzedawcaEmail;
    private StringProperty sprzedawcaTelefon;
    private ListProperty<FakturaKontakt> dalszeKontaktySprzedawcy =
            new SimpleListProperty<>(this, "dalszeKontaktySprzedawcy", FXCollections.observableArrayList());
    
    /**
     * The main address and the correspondence address below are separate groups of four strings.
     * Nothing copies one into the other when one is blank.
     */
    private StringProperty sprzedawcaAdresKodKraju;
    private StringProperty sprzedawcaAdresL1;
    private StringProperty sprzedawcaAdresL2;
    private StringProperty sprzedawcaAdresGln;

    private StringProperty sprzedawcaKorespKodKraju;
    private StringProperty sprzedawcaKorespL1;
    private StringProperty sprzedawcaKorespL2;
    private StringProperty sprzedawcaKorespGln;

    // === Nabywca ===
    private StringProperty nabywcaNip;
    private StringProperty nabywcaNazwa;

    /**
     * The EU prefix, EU VAT number, EORI number, other id, TIN country and the BrakId flag are
     * stored side by side, with no rule that only one of them is filled.
     */
    private StringProperty nabywcaPrefiksUe;
    private StringProperty nabywcaNrVatUe;
    private StringProperty nabywcaNrEori;
    private StringProperty nabywcaNrId;
    private StringProperty nabywcaKodKrajuTin;
    private BooleanProperty nabywcaBrakId;
    private StringProperty nabywcaJst;       // '1'/'2' (domyślnie 2)
    private StringProperty nabywcaGv;        // '1'/'2' (domyślnie 2)

    /**
     * Same primary-plus-extras pattern as the seller. ustawKontaktNabywcy replaces e-mail and
     * phone and empties dalszeKontaktyNabywcy, and kopiujKontaktNabywcy rebuilds that list from
     * another instance.
     */
    private StringProperty nabywcaEmail;
    private StringProperty nabywcaTelefon;
    private ListProperty<FakturaKontakt> dalszeKontaktyNabywcy =
            new SimpleListProperty<>(this, "dalszeKontaktyNabywcy", FXCollections.observableArrayList());
    
    /**
     * nabywcaNrKlienta and nabywcaIdNabywcy are free strings with no format check.
     */
    private StringProperty nabywcaNrKlienta;
    private StringProperty nabywcaIdNabywcy;

    private StringProperty nabywcaAdresKodKraju;
    private StringProperty nabywcaAdresL1;
    private StringProperty nabywcaAdresL2;
    private StringProperty nabywcaAdresGln;

    private StringProperty nabywcaKorespKodKraju;
    private StringProperty nabywcaKorespL1;
    private StringProperty nabywcaKorespL2;
    private StringProperty nabywcaKorespGln;

    // === Podmiot1K (Upowaznienie) ===
    private StringProperty upowaznionyNip;
    /**
     * The authorised-party fields are independent of both the seller and the buyer groups. Nothing
     * here fills them from either.
     */
    private StringProperty upowaznionyNazwa;
    private StringProperty upowaznionyNrEori;
    private IntegerProperty upowaznionyRola;

    // Adres osoby upoważnionej
    private StringProperty upowaznionyAdresKodKraju;
    private StringProperty upowaznionyAdresL1;
    private StringProperty upowaznionyAdresL2;

    /**
     * String checksum, null until set. This class does not compute or verify it, and no other
     * setter updates it.
     */
    private StringProperty checksum;
    /**
     * A plain long, not a JavaFX property, so it has no xxxProperty() accessor, cannot be bound or
     * observed, and starts at 0.
     */
    private long kursNbpWersja;

    
    
    /**
     * Gives every property created here its bean (this) and its field name, so getBean and getName
     * on any property identify its owner and field. String properties start null, booleans false,
     * nabywcaJst and nabywcaGv "2", and upowaznionyRola 0. Passing null explicitly matches the
     * SimpleStringProperty default.
     */
    public FakturaDb() {
        // === Sprzedawca (Podmiot1) – inicjalne wartości ===
        this.podmiot1KNip                 = new SimpleStringProperty(this, "podmiot1KNip", null);
        this.podmiot1KNazwa               = new SimpleStringProperty(this, "podmiot1KNazwa", null);
        this.podmiot1KPrefiksUe           = new SimpleStringProperty(this, "podmiot1KPrefiksUe", null);

        this.podmiot1KAdresKodKraju       = new SimpleStringProperty(this, "podmiot1KAdresKodKraju", null);
        this.podmiot1KAdresL1             = new SimpleStringProperty(this, "podmiot1KAdresL1", null);
        this.podmiot1KAdresL2             = new SimpleStringProperty(this, "podmiot1KAdresL2", null);
        this.podmiot1KAdresGln            = new SimpleStringProperty(this, "podmiot1KAdresGln", null);

        // === Nabywca (Podmiot2) – inicjalne wartości ===
        this.podmiot2KNip                 = new SimpleStringProperty(this, "podmiot2KNip", null);
        this.podmiot2KNazwa               = new SimpleStringProperty(this, "podmiot2KNazwa", null);
        this.podmiot2KPrefiksUe           = new SimpleStringProperty(this, "podmiot2KPrefiksUe", null);
        this.podmiot2KNrVatUe             = new SimpleStringProperty(this, "podmiot2KNrVatUe", null);
        this.podmiot2KNrId                = new SimpleStringProperty(this, "podmiot2KNrId", null);
        this.podmiot2KKodKrajuTin         = new SimpleStringProperty(this, "podmiot2KKodKrajuTin", null);
        // Starts false, the same as the nabywcaBrakId flag further down. The two flags are set
        // independently.
        this.podmiot2KBrakId              = new SimpleBooleanProperty(this, "podmiot2KBrakId", false);
        this.podmiot2KIdNabywcy           = new SimpleStringProperty(this, "podmiot2KIdNabywcy", null);
        this.podmiot2KAdresKodKraju       = new SimpleStringProperty(this, "podmiot2KAdresKodKraju", null);
        this.podmiot2KAdresL1             = new SimpleStringProperty(this, "podmiot2KAdresL1", null);
        this.podmiot2KAdresL2             = new SimpleStringProperty(this, "podmiot2KAdresL2", null);
        this.podmiot2KAdresGln            = new SimpleStringProperty(this, "podmiot2KAdresGln", null);

        // === Warunki dostawy i opis ładunku ===
        this.warunkiDostawy               = new SimpleStringProperty(this, "warunkiDostawy", null);
        this.opisLadunku                  = new SimpleStringProperty(this, "opisLadunku", null);
        // The only non-string entry in this block; it starts false.
        this.podmiotPosredniczacy         = new SimpleBooleanProperty(this, "podmiotPosredniczacy", false);
       
        // === Sprzedawca – inicjalne wartości ===
        this.sprzedawcaNip                = new SimpleStringProperty(this, "sprzedawcaNip", null);
        this.sprzedawcaNazwa              = new SimpleStringProperty(this, "sprzedawcaNazwa", null);
        this.sprzedawcaPrefiksUe          = new SimpleStringProperty(this, "sprzedawcaPrefiksUe", null);
        this.sprzedawcaPrefiksZeZrodla    = new SimpleBooleanProperty(this, "sprzedawcaPrefiksZeZrodla", false);
        this.sprzedawcaNrEori             = new SimpleStringProperty(this, "sprzedawcaNrEori", null);

        this.sprzedawcaEmail              = new SimpleStringProperty(this, "sprzedawcaEmail", null);
        this.sprzedawcaTelefon            = new SimpleStringProperty(this, "sprzedawcaTelefon", null);

        this.sprzedawcaAdresKodKraju      = new SimpleStringProperty(this, "sprzedawcaAdresKodKraju", null);
        this.sprzedawcaAdresL1            = new SimpleStringProperty(this, "sprzedawcaAdresL1", null);
        this.sprzedawcaAdresL2            = new SimpleStringProperty(this, "sprzedawcaAdresL2", null);
        this.sprzedawcaAdresGln           = new SimpleStringProperty(this, "sprzedawcaAdresGln", null);

        this.sprzedawcaKorespKodKraju     = new SimpleStringProperty(this, "sprzedawcaKorespKodKraju", null);
        this.sprzedawcaKorespL1           = new SimpleStringProperty(this, "sprzedawcaKorespL1", null);
        this.sprzedawcaKorespL2           = new SimpleStringProperty(this, "sprzedawcaKorespL2", null);
        this.sprzedawcaKorespGln          = new SimpleStringProperty(this, "sprzedawcaKorespGln", null);

        // === Nabywca – inicjalne wartości ===
        this.nabywcaNip                   = new SimpleStringProperty(this, "nabywcaNip", null);
        this.nabywcaNazwa                 = new SimpleStringProperty(this, "nabywcaNazwa", null);

        this.nabywcaPrefiksUe             = new SimpleStringProperty(this, "nabywcaPrefiksUe", null);
        this.nabywcaNrVatUe               = new SimpleStringProperty(this, "nabywcaNrVatUe", null);
        this.nabywcaNrEori                = new SimpleStringProperty(this, "nabywcaNrEori", null);
        this.nabywcaNrId                  = new SimpleStringProperty(this, "nabywcaNrId", null);
        this.nabywcaKodKrajuTin           = new SimpleStringProperty(this, "nabywcaKodKrajuTin", null);

        this.nabywcaBrakId                = new SimpleBooleanProperty(this, "nabywcaBrakId", false);

        // The only string properties in the constructor with a non-null start value. Every new
        // instance gets "2" in both until a caller sets something else.
        this.nabywcaJst                   = new SimpleStringProperty(this, "nabywcaJst", "2");
        this.nabywcaGv                    = new SimpleStringProperty(this, "nabywcaGv", "2");

        this.nabywcaEmail                 = new SimpleStringProperty(this, "nabywcaEmail", null);
        this.nabywcaTelefon               = new SimpleStringProperty(this, "nabywcaTelefon", null);
       
        this.nabywcaNrKlienta             = new SimpleStringProperty(this, "nabywcaNrKlienta", null);
        this.nabywcaIdNabywcy             = new SimpleStringProperty(this, "nabywcaIdNabywcy", null);

        this.nabywcaAdresKodKraju         = new SimpleStringProperty(this, "nabywcaAdresKodKraju", null);
        this.nabywcaAdresL1               = new SimpleStringProperty(this, "nabywcaAdresL1", null);
        this.nabywcaAdresL2               = new SimpleStringProperty(this, "nabywcaAdresL2", null);
        this.nabywcaAdresGln              = new SimpleStringProperty(this, "nabywcaAdresGln", null);

        this.nabywcaKorespKodKraju        = new SimpleStringProperty(this, "nabywcaKorespKodKraju", null);
        this.nabywcaKorespL1              = new SimpleStringProperty(this, "nabywcaKorespL1", null);
        this.nabywcaKorespL2              = new SimpleStringProperty(this, "nabywcaKorespL2", null);
        this.nabywcaKorespGln             = new SimpleStringProperty(this, "nabywcaKorespGln", null);

        // === Upowaznienie (Podmiot1K) – inicjalne wartości ===
        this.upowaznionyNip               = new SimpleStringProperty(this, "upowaznionyNip", null);
        this.upowaznionyNazwa             = new SimpleStringProperty(this, "upowaznionyNazwa", null);
        this.upowaznionyNrEori            = new SimpleStringProperty(this, "upowaznionyNrEori", null);
        // The role starts at 0. There is no null state, because IntegerProperty holds a primitive.
        this.upowaznionyRola              = new SimpleIntegerProperty(this, "upowaznionyRola", 0);

        this.upowaznionyAdresKodKraju     = new SimpleStringProperty(this, "upowaznionyAdresKodKraju", null);
        this.upowaznionyAdresL1           = new SimpleStringProperty(this, "upowaznionyAdresL1", null);
        this.upowaznionyAdresL2           = new SimpleStringProperty(this, "upowaznionyAdresL2", null);

        // checksum is created last and starts null. It is the only property in the constructor
        // outside the party groups.
        this.checksum                     = new SimpleStringProperty(this, "checksum", null);
        
    }


    
    
    public long getId() {
        return id.get();
    }

    public LongProperty idProperty() {
        return id;
    }

    /**
     * Like every setter here, calling it while idProperty is bound to another observable throws,
     * because JavaFX forbids setting a bound property.
     */
    public void setId(long id) {
        this.id.set(id);
    }

    /**
     * Reads the plain field. Changes to it notify no one, unlike the property-backed getters.
     */
    public long getKursNbpWersja() {
        return kursNbpWersja;
    }
    public void setKursNbpWersja(long kursNbpWersja) {
    	this.kursNbpWersja = kursNbpWersja;
    }    

    
    /**
     * Returns the live observable map held by the property, so puts made through it are seen by
     * every holder of the map and by metadataProperty listeners.
     */
    public ObservableMap<String, String> getMetadata() { return metadata.get(); }
    public void setMetadata(ObservableMap<String, String> m) { this.metadata.set(m); }
    public MapProperty<String, String> metadataProperty() { return metadata; }    
    
    
    /**
     * Returns the live list held by pozycje. Adding through it changes this invoice directly, and
     * none of the sum properties follow the change.
     */
    public ObservableList<FakturaPozycja> getPozycje() {
        return pozycje.get();
    }

    /**
     * Replaces the list the property wraps. A caller still holding the previous list from
     * getPozycje no longer edits this invoice, and passing null makes getPozycje return null.
     */
    public void setPozycje(ObservableList<FakturaPozycja> pozycje) {
        this.pozycje.set(pozycje);
    }

	public ListProperty<FakturaPozycja> pozycjeProperty() {
	    return pozycje;
	}

	/**
	 * A separate list from pozycje. Nothing here copies the current items into it, so it stays
	 * empty until a caller fills or replaces it.
	 */
	public ObservableList<FakturaPozycja> getPozycjePrzedKorekta() {
	    return pozycjePrzedKorekta.get();
	}

	public void setPozycjePrzedKorekta(ObservableList<FakturaPozycja> pozycje) {
	    this.pozycjePrzedKorekta.set(pozycje);
	}

	public javafx.beans.property.ListProperty<FakturaPozycja> pozycjePrzedKorektaProperty() {
	    return pozycjePrzedKorekta;
	}

	public ObservableList<Podmiot> getPodmiotyTrzecie() { return podmiotyTrzecie.get(); }
    public ListProperty<Podmiot> podmiotyTrzecieProperty() { return podmiotyTrzecie; }
    public void setPodmiotyTrzecie(ObservableList<Podmiot> v) { this.podmiotyTrzecie.set(v); }
    

    /**
     * Each collection accessor trio follows the same contract as the pozycje trio: the getter
     * hands out the live list and the setter replaces it.
     */
    public ObservableList<String> getWz() { return wz.get(); }
    public void setWz(ObservableList<String> v) { this.wz.set(v); }
    public ListProperty<String> wzProperty() { return wz; }

    public ObservableList<String> getFakturyZaliczkowe() { return fakturyZaliczkowe.get(); }
    public void setFakturyZaliczkowe(ObservableList<String> v) { this.fakturyZaliczkowe.set(v); }
    public ListProperty<String> fakturyZaliczkoweProperty() { return fakturyZaliczkowe; }

    public ObservableList<String> getFakturyZaliczkoweKsef() { return fakturyZaliczkoweKsef.get(); }
    public void setFakturyZaliczkoweKsef(ObservableList<String> v) { this.fakturyZaliczkoweKsef.set(v); }
    public ListProperty<String> fakturyZaliczkoweKsefProperty() { return fakturyZaliczkoweKsef; }

    public ObservableList<String> getNryPartiiTowaru() { return nryPartiiTowaru.get(); }
    public void setNryPartiiTowaru(ObservableList<String> v) { this.nryPartiiTowaru.set(v); }
    public ListProperty<String> nryPartiiTowaruProperty() { return nryPartiiTowaru; }

    public ObservableList<String> getTransportyXml() { return transportyXml.get(); }
    public void setTransportyXml(ObservableList<String> v) { this.transportyXml.set(v); }
    public ListProperty<String> transportyXmlProperty() { return transportyXml; }

    public ObservableList<String> getDodatkoweOpisy() { return dodatkoweOpisy.get(); }
    public void setDodatkoweOpisy(ObservableList<String> v) { this.dodatkoweOpisy.set(v); }
    public ListProperty<String> dodatkoweOpisyProperty() { return dodatkoweOpisy; }

    public ObservableList<FakturaDodatkowyOpis> getDodatkoweOpisySzczegoly() {
        return dodatkoweOpisySzczegoly.get();
    }

    public void setDodatkoweOpisySzczegoly(ObservableList<FakturaDodatkowyOpis> v) {
        this.dodatkoweOpisySzczegoly.set(v);
    }

    public ListProperty<FakturaDodatkowyOpis> dodatkoweOpisySzczegolyProperty() {
        return dodatkoweOpisySzczegoly;
    }

    public ObservableList<FakturaRejestr> getRejestry() { return rejestry.get(); }
    public void setRejestry(ObservableList<FakturaRejestr> v) { this.rejestry.set(v); }
    public ListProperty<FakturaRejestr> rejestryProperty() { return rejestry; }

    public ObservableList<FakturaObciazenie> getObciazenia() { return obciazenia.get(); }
    public void setObciazenia(ObservableList<FakturaObciazenie> v) { this.obciazenia.set(v); }
    public ListProperty<FakturaObciazenie> obciazeniaProperty() { return obciazenia; }

    public ObservableList<FakturaOdliczenie> getOdliczenia() { return odliczenia.get(); }
    public void setOdliczenia(ObservableList<FakturaOdliczenie> v) { this.odliczenia.set(v); }
    public ListProperty<FakturaOdliczenie> odliczeniaProperty() { return odliczenia; }

    public ObservableList<FakturaRachunekFaktora> getRachunkiFaktora() { return rachunkiFaktora.get(); }
    public void setRachunkiFaktora(ObservableList<FakturaRachunekFaktora> v) { this.rachunkiFaktora.set(v); }
    public ListProperty<FakturaRachunekFaktora> rachunkiFaktoraProperty() { return rachunkiFaktora; }

    public ObservableList<FakturaZaliczkaCzesciowa> getZaliczkiCzesciowe() { return zaliczkiCzesciowe.get(); }
    public void setZaliczkiCzesciowe(ObservableList<FakturaZaliczkaCzesciowa> v) { this.zaliczkiCzesciowe.set(v); }
    public ListProperty<FakturaZaliczkaCzesciowa> zaliczkiCzesciowProperty() { return zaliczkiCzesciowe; } // brak 'e' w 'Czesciowe'

    public ObservableList<FakturaZaplataCzesciowa> getZaplatyCzesciowe() { return zaplatyCzesciowe.get(); }
    public void setZaplatyCzesciowe(ObservableList<FakturaZaplataCzesciowa> v) { this.zaplatyCzesciowe.set(v); }
    public ListProperty<FakturaZaplataCzesciowa> zaplatyCzesciowProperty() { return zaplatyCzesciowe; } // j.w.

    public FakturaZamowienie getZamowienie() { return zamowienie.get(); }
    public void setZamowienie(FakturaZamowienie v) { this.zamowienie.set(v); }
    public ObjectProperty<FakturaZamowienie> zamowienieProperty() { return zamowienie; } 

    public LocalDateTime getDataWytworzenia() { return dataWytworzenia.get(); }
    public ObjectProperty<LocalDateTime> dataWytworzeniaProperty() { return dataWytworzenia; }
    public void setDataWytworzenia(LocalDateTime v) { this.dataWytworzenia.set(v); }

    /**
     * Maps the sentinel back to null: a stored Integer.MIN_VALUE returns null, and any other value
     * returns boxed. For example, after setDataWytworzeniaOffsetMinutes(60) this returns 60, and
     * after setDataWytworzeniaOffsetMinutes(null) it returns null. An explicit Integer.MIN_VALUE
     * also reads back as null.
     */
    public Integer getDataWytworzeniaOffsetMinutes() {
        int v = dataWytworzeniaOffsetMinutes.get();
        return (v == Integer.MIN_VALUE) ? null : v;
    }

    /**
     * Exposes the raw int, so listeners and bindings on it see Integer.MIN_VALUE, not null, when
     * no offset is set.
     */
    public IntegerProperty dataWytworzeniaOffsetMinutesProperty() {
        return dataWytworzeniaOffsetMinutes;
    }

    /**
     * Stores null as Integer.MIN_VALUE because an IntegerProperty cannot hold null. For example,
     * null becomes MIN_VALUE and -120 is stored as -120. Without this mapping, unboxing a null
     * Integer would throw a NullPointerException.
     */
    public void setDataWytworzeniaOffsetMinutes(Integer v) {
        dataWytworzeniaOffsetMinutes.set(v == null ? Integer.MIN_VALUE : v);
    }

    public LocalDateTime getDataWysylkiKsef() { return dataWysylkiKsef.get(); }
    public ObjectProperty<LocalDateTime> dataWysylkiKsefProperty() { return dataWysylkiKsef; }
    public void setDataWysylkiKsef(LocalDateTime v) { this.dataWysylkiKsef.set(v); }

    public String getSystemInfo() { return systemInfo.get(); } 
    public StringProperty systemInfoProperty() { return systemInfo; }
    public void setSystemInfo(String v) { this.systemInfo.set(v); }

    public String getStopkaFaktury() { return stopkaFaktury.get(); }
    public StringProperty stopkaFakturyProperty() { return stopkaFaktury; }
    public void setStopkaFaktury(String v) { this.stopkaFaktury.set(v); }

    public ObservableList<String> getDalszeStopkiFaktury() { return dalszeStopkiFaktury.get(); }
    public void setDalszeStopkiFaktury(ObservableList<String> v) { this.dalszeStopkiFaktury.set(v); }
    public ListProperty<String> dalszeStopkiFakturyProperty() { return dalszeStopkiFaktury; }

    public String getZalacznikXml() { return zalacznikXml.get(); }
    public StringProperty zalacznikXmlProperty() { return zalacznikXml; } 
    public void setZalacznikXml(String v) { this.zalacznikXml.set(v); }

    public LocalStatus getLocalStatus() { return localStatus.get(); }
    public ObjectProperty<LocalStatus> localStatusProperty() { return localStatus; } 
    /**
     * Accepts null, which overwrites the DRAFT default. No order of transitions between statuses
     * is enforced here.
     */
    public void setLocalStatus(LocalStatus v) { this.localStatus.set(v); }
    
    public String getKontekstNip() { return kontekstNip.get(); }
    public void setKontekstNip(String v) { this.kontekstNip.set(v); }
    public StringProperty kontekstNipProperty() { return kontekstNip; }
    
    public String getNumerFaktury() { return numerFaktury.get(); }
    public StringProperty numerFakturyProperty() { return numerFaktury; }
    public void setNumerFaktury(String numerFaktury) { this.numerFaktury.set(numerFaktury); }

    public String getNumerKSeF() { return numerKSeF.get(); }
    public StringProperty numerKSeFProperty() { return numerKSeF; }
    public void setNumerKSeF(String numerKSeF) { this.numerKSeF.set(numerKSeF); }

    // RodzajFaktury — domyślnie "VAT"
    public String getRodzajFaktury() { return rodzajFaktury.get(); }
    public StringProperty rodzajFakturyProperty() { return rodzajFaktury; }
    /**
     * Stores any string, including null, without checking it against a fixed list of kinds.
     */
    public void setRodzajFaktury(String v) { rodzajFaktury.set(v); }

    // Tryb wprowadzania cen (netto/brutto)
    public VatCalculationMode getVatCalculationMode() { return vatCalculationMode.get(); }
    public ObjectProperty<VatCalculationMode> vatCalculationModeProperty() { return vatCalculationMode; }
    /**
     * Accepts null. The FROM_NET default applies only until the first set.
     */
    public void setVatCalculationMode(VatCalculationMode mode) { vatCalculationMode.set(mode); }

    public String getKodWaluty() { return kodWaluty.get(); }
    public StringProperty kodWalutyProperty() { return kodWaluty; }
    /**
     * Stored as given, with no upper-casing or trimming, unlike setSwift.
     */
    public void setKodWaluty(String kodWaluty) { this.kodWaluty.set(kodWaluty); }

    public LocalDate getDataWystawienia() { return dataWystawienia.get(); }
    public ObjectProperty<LocalDate> dataWystawieniaProperty() { return dataWystawienia; }
    public void setDataWystawienia(LocalDate dataWystawienia) { this.dataWystawienia.set(dataWystawienia); }

    public String getMiejsceWystawienia() { return miejsceWystawienia.get(); }
    public StringProperty miejsceWystawieniaProperty() { return miejsceWystawienia; }
    public void setMiejsceWystawienia(String v) { this.miejsceWystawienia.set(v); }

    
    public LocalDate getDataSprzedazy() { return dataSprzedazy.get(); }
    public ObjectProperty<LocalDate> dataSprzedazyProperty() { return dataSprzedazy; }
    public void setDataSprzedazy(LocalDate v) { this.dataSprzedazy.set(v); }
    /**
     * Returns the flag alone. It reports true even when dataSprzedazy is null.
     */
    public boolean isEmitDataSprzedazy() { return emitDataSprzedazy.get(); }
    public BooleanProperty emitDataSprzedazyProperty() { return emitDataSprzedazy; }
    public void setEmitDataSprzedazy(boolean v) { this.emitDataSprzedazy.set(v); }

    
    public LocalDate getOkresSprzedazyOd() { return okresSprzedazyOd.get(); }
    public ObjectProperty<LocalDate> okresSprzedazyOdProperty() { return okresSprzedazyOd; }
    public void setOkresSprzedazyOd(LocalDate v) { this.okresSprzedazyOd.set(v); }

    public LocalDate getOkresSprzedazyDo() { return okresSprzedazyDo.get(); }
    /**
     * Enum with no default, so this returns null on a new instance.
     */
    public RodzajObowiazkuPodatkowego getRodzajObowiazkuPodatkowego() { return rodzajObowiazkuPodatkowego.get(); }
    public void setRodzajObowiazkuPodatkowego(RodzajObowiazkuPodatkowego v) { this.rodzajObowiazkuPodatkowego.set(v); }
    public javafx.beans.property.ObjectProperty<RodzajObowiazkuPodatkowego> rodzajObowiazkuPodatkowegoProperty() { return rodzajObowiazkuPodatkowego; }

    /**
     * LocalDate with no time or zone, null on a new instance. It is not derived from dataSprzedazy
     * or dataWystawienia.
     */
    public java.time.LocalDate getDataObowiazkuPodatkowego() { return dataObowiazkuPodatkowego.get(); }
    public void setDataObowiazkuPodatkowego(java.time.LocalDate v) { this.dataObowiazkuPodatkowego.set(v); }
    public javafx.beans.property.ObjectProperty<java.time.LocalDate> dataObowiazkuPodatkowegoProperty() { return dataObowiazkuPodatkowego; }


    public ObjectProperty<LocalDate> okresSprzedazyDoProperty() { return okresSprzedazyDo; }
    public void setOkresSprzedazyDo(LocalDate v) { this.okresSprzedazyDo.set(v); }

    public BigDecimal getSumaNetto() { return sumaNetto.get(); }
    public ObjectProperty<BigDecimal> sumaNettoProperty() { return sumaNetto; }
    /**
     * Accepts null, after which getSumaNetto returns null despite the zero default.
     */
    public void setSumaNetto(BigDecimal v) { this.sumaNetto.set(v); }

    public BigDecimal getSumaVat() { return sumaVat.get(); }
    public ObjectProperty<BigDecimal> sumaVatProperty() { return sumaVat; }
    public void setSumaVat(BigDecimal v) { this.sumaVat.set(v); }

    public BigDecimal getKwotaOgol() { return kwotaOgol.get(); }
    public ObjectProperty<BigDecimal> kwotaOgolProperty() { return kwotaOgol; }
    public void setKwotaOgol(BigDecimal v) { this.kwotaOgol.set(v); }
    
    public BigDecimal getKursWalutyZ() { return kursWalutyZ.get(); }
    public void setKursWalutyZ(BigDecimal kursWalutyZ) { this.kursWalutyZ.set(kursWalutyZ); }
    public ObjectProperty<BigDecimal> kursWalutyZProperty() { return kursWalutyZ; }

    // Do zapłaty
    public BigDecimal getDoZaplaty() { return doZaplaty.get(); }
    public ObjectProperty<BigDecimal> doZaplatyProperty() { return doZaplaty; }
    /**
     * Stores whatever amount it is given. The value is not reduced by kwotaZaplacona or by partial
     * payments.
     */
    public void setDoZaplaty(BigDecimal v) { this.doZaplaty.set(v); }

    public BigDecimal getDoRozliczenia() { return doRozliczenia.get(); }
    public void setDoRozliczenia(BigDecimal v) { this.doRozliczenia.set(v); }

    public BigDecimal getSumaObciazen() { return sumaObciazen.get(); }
    public ObjectProperty<BigDecimal> sumaObciazenProperty() { return sumaObciazen; }
    public void setSumaObciazen(BigDecimal v) { this.sumaObciazen.set(v); }

    public BigDecimal getSumaOdliczen() { return sumaOdliczen.get(); }
    public ObjectProperty<BigDecimal> sumaOdliczenProperty() { return sumaOdliczen; }
    public void setSumaOdliczen(BigDecimal v) { this.sumaOdliczen.set(v); }

    
    /**
     * Property accessor for doRozliczenia, which starts null, unlike doZaplaty.
     */
    public ObjectProperty<BigDecimal> doRozliczeniaProperty() { return doRozliczenia; }

    // === Sumy netto/VAT wg stawek ===
    public BigDecimal getNetto23() { return netto23.get(); }
    public ObjectProperty<BigDecimal> netto23Property() { return netto23; }
    /**
     * Like the other rate setters, it writes only this bucket. sumaNetto is not updated.
     */
    public void setNetto23(BigDecimal v) { netto23.set(v); }

    public BigDecimal getVat23() { return vat23.get(); }
    public ObjectProperty<BigDecimal> vat23Property() { return vat23; }
    public void setVat23(BigDecimal v) { vat23.set(v); }

    public BigDecimal getVat23W() { return vat23W.get(); }
    public void setVat23W(BigDecimal v) { vat23W.set(v); }
    public ObjectProperty<BigDecimal> vat23WProperty() { return vat23W; }


    public BigDecimal getNetto8() { return netto8.get(); }
    public ObjectProperty<BigDecimal> netto8Property() { return netto8; }
    public void setNetto8(BigDecimal v) { netto8.set(v); }

    public BigDecimal getVat8() { return vat8.get(); }
    public ObjectProperty<BigDecimal> vat8Property() { return vat8; }
    public void setVat8(BigDecimal v) { vat8.set(v); }

    public BigDecimal getVat8W() { return vat8W.get(); }
    public void setVat8W(BigDecimal v) { vat8W.set(v); }
    public ObjectProperty<BigDecimal> vat8WProperty() { return vat8W; }


    public BigDecimal getNetto5() { return netto5.get(); }
    public ObjectProperty<BigDecimal> netto5Property() { return netto5; }
    public void setNetto5(BigDecimal v) { netto5.set(v); }

    public BigDecimal getVat5() { return vat5.get(); }
    public ObjectProperty<BigDecimal> vat5Property() { return vat5; }
    public void setVat5(BigDecimal v) { vat5.set(v); }

    public BigDecimal getVat5W() { return vat5W.get(); }
    public void setVat5W(BigDecimal v) { vat5W.set(v); }
    public ObjectProperty<BigDecimal> vat5WProperty() { return vat5W; }

    public BigDecimal getNettoTaxi() { return nettoTaxi.get(); }
    public ObjectProperty<BigDecimal> nettoTaxiProperty() { return nettoTaxi; }
    public void setNettoTaxi(BigDecimal v) { this.nettoTaxi.set(v); }

    public BigDecimal getVatTaxi() { return vatTaxi.get(); }
    public ObjectProperty<BigDecimal> vatTaxiProperty() { return vatTaxi; }
    public void setVatTaxi(BigDecimal v) { this.vatTaxi.set(v); }

    public BigDecimal getVatTaxiW() { return vatTaxiW.get(); }
    public void setVatTaxiW(BigDecimal v) { this.vatTaxiW.set(v); }
    public ObjectProperty<BigDecimal> vatTaxiWProperty() { return vatTaxiW; }

    public BigDecimal getNettoMarza() { return nettoMarza.get(); }
    public ObjectProperty<BigDecimal> nettoMarzaProperty() { return nettoMarza; }
    public void setNettoMarza(BigDecimal v) { this.nettoMarza.set(v); }

    public BigDecimal getVatMarza() { return vatMarza.get(); }
    public ObjectProperty<BigDecimal> vatMarzaProperty() { return vatMarza; }
    public void setVatMarza(BigDecimal v) { this.vatMarza.set(v); }

    public BigDecimal getSumaBruttoMarza() { return sumaBruttoMarza.get(); }
    public ObjectProperty<BigDecimal> sumaBruttoMarzaProperty() { return sumaBruttoMarza; }
    public void setSumaBruttoMarza(BigDecimal v) { this.sumaBruttoMarza.set(v); }

    public BigDecimal getNettoWdt() { return nettoWdt.get(); }
    public ObjectProperty<BigDecimal> nettoWdtProperty() { return nettoWdt; }
    public void setNettoWdt(BigDecimal v) { this.nettoWdt.set(v); }

    public BigDecimal getNettoEksport() { return nettoEksport.get(); }
    public ObjectProperty<BigDecimal> nettoEksportProperty() { return nettoEksport; }
    public void setNettoEksport(BigDecimal v) { this.nettoEksport.set(v); }

    public BigDecimal getNetto0Kraj() { return netto0Kraj.get(); }
    public void setNetto0Kraj(BigDecimal v) { this.netto0Kraj.set(v); }
    public ObjectProperty<BigDecimal> netto0KrajProperty() { return netto0Kraj; }

    
    public BigDecimal getNettoZw() { return nettoZw.get(); }
    public ObjectProperty<BigDecimal> nettoZwProperty() { return nettoZw; }
    public void setNettoZw(BigDecimal v) { this.nettoZw.set(v); }

    public BigDecimal getNettoNp() { return nettoNp.get(); }
    public ObjectProperty<BigDecimal> nettoNpProperty() { return nettoNp; }
    public void setNettoNp(BigDecimal v) { this.nettoNp.set(v); }

    public BigDecimal getNettoNp2() { return nettoNp2.get(); }
    public ObjectProperty<BigDecimal> nettoNp2Property() { return nettoNp2; }
    public void setNettoNp2(BigDecimal v) { this.nettoNp2.set(v); }

    public BigDecimal getNettoOo() { return nettoOo.get(); }
    public ObjectProperty<BigDecimal> nettoOoProperty() { return nettoOo; }
    public void setNettoOo(BigDecimal v) { this.nettoOo.set(v); }

    public boolean isZaplacono() { return zaplacono.get(); }
    public BooleanProperty zaplaconoProperty() { return zaplacono; }
    /**
     * Sets only this flag. oplacona, dataZaplaty and kwotaZaplacona keep their values.
     */
    public void setZaplacono(boolean v) { this.zaplacono.set(v); }

    public LocalDate getDataZaplaty() { return dataZaplaty.get(); }
    public ObjectProperty<LocalDate> dataZaplatyProperty() { return dataZaplaty; }
    public void setDataZaplaty(LocalDate v) { this.dataZaplaty.set(v); }

    public int getZnacznikZaplatyCzesciowej() { return znacznikZaplatyCzesciowej.get(); }
    public void setZnacznikZaplatyCzesciowej(int v) { this.znacznikZaplatyCzesciowej.set(v); }
    /**
     * Derived from the marker rather than stored. 0 gives false, 1 or 2 give true, and -1 gives
     * false because only values above zero count.
     */
    public boolean isZaplataCzesciowa() { return znacznikZaplatyCzesciowej.get() > 0; }
    public IntegerProperty znacznikZaplatyCzesciowejProperty() { return znacznikZaplatyCzesciowej; }

    public BigDecimal getKwotaZaplacona() { return kwotaZaplacona.get(); }
    public void setKwotaZaplacona(BigDecimal v) { this.kwotaZaplacona.set(v); }
    public ObjectProperty<BigDecimal> kwotaZaplaconaProperty() { return kwotaZaplacona; }

    public boolean isOplacona() { return oplacona.get(); }
    public BooleanProperty oplaconaProperty() { return oplacona; }
    /**
     * Independent of setZaplacono, so the two flags can differ.
     */
    public void setOplacona(boolean v) { this.oplacona.set(v); }

    public boolean isUlgaNaZleDlugi() { return ulgaNaZleDlugi.get(); }
    public BooleanProperty ulgaNaZleDlugiProperty() { return ulgaNaZleDlugi; }
    public void setUlgaNaZleDlugi(boolean v) { this.ulgaNaZleDlugi.set(v); }

    public boolean isSrodekTrwaly() { return srodekTrwaly.get(); }
    public BooleanProperty srodekTrwalyProperty() { return srodekTrwaly; }
    public void setSrodekTrwaly(boolean v) { this.srodekTrwaly.set(v); }

    public boolean isOsobaFizyczna() { return osobaFizyczna.get(); }
    public BooleanProperty osobaFizycznaProperty() { return osobaFizyczna; }
    public void setOsobaFizyczna(boolean v) { this.osobaFizyczna.set(v); }

    public BigDecimal getKwotaKorekty89bUst1() { return kwotaKorekty89bUst1.get(); }
    public ObjectProperty<BigDecimal> kwotaKorekty89bUst1Property() { return kwotaKorekty89bUst1; }
    public void setKwotaKorekty89bUst1(BigDecimal v) { this.kwotaKorekty89bUst1.set(v); }

    public BigDecimal getKwotaKorekty89bUst4() { return kwotaKorekty89bUst4.get(); }
    public ObjectProperty<BigDecimal> kwotaKorekty89bUst4Property() { return kwotaKorekty89bUst4; }
    public void setKwotaKorekty89bUst4(BigDecimal v) { this.kwotaKorekty89bUst4.set(v); }

    public BigDecimal getKwotaKorektyNaliczonegoSt() { return kwotaKorektyNaliczonegoSt.get(); }
    public ObjectProperty<BigDecimal> kwotaKorektyNaliczonegoStProperty() { return kwotaKorektyNaliczonegoSt; }
    public void setKwotaKorektyNaliczonegoSt(BigDecimal v) { this.kwotaKorektyNaliczonegoSt.set(v); }

    public BigDecimal getKwotaKorektyNaliczonegoPozostale() { return kwotaKorektyNaliczonegoPozostale.get(); }
    public ObjectProperty<BigDecimal> kwotaKorektyNaliczonegoPozostaleProperty() { return kwotaKorektyNaliczonegoPozostale; }
    public void setKwotaKorektyNaliczonegoPozostale(BigDecimal v) { this.kwotaKorektyNaliczonegoPozostale.set(v); }

    public String getOpisDlaKsiegowej() { return opisDlaKsiegowej.get(); }
    public StringProperty opisDlaKsiegowejProperty() { return opisDlaKsiegowej; }
    public void setOpisDlaKsiegowej(String v) { this.opisDlaKsiegowej.set(v); }

    public LocalDate getTerminPlatnosci() { return terminPlatnosci.get(); }
    public ObjectProperty<LocalDate> terminPlatnosciProperty() { return terminPlatnosci; }
    public void setTerminPlatnosci(LocalDate v) { this.terminPlatnosci.set(v); }
    
    /**
     * Returns the live list of extra due dates. Its order is insertion order, and it is not sorted
     * against terminPlatnosci.
     */
    public javafx.collections.ObservableList<java.time.LocalDate> getDodatkoweTerminyPlatnosci() {
        return dodatkoweTerminyPlatnosci.get();
    }
    public void setDodatkoweTerminyPlatnosci(javafx.collections.ObservableList<java.time.LocalDate> v) {
        this.dodatkoweTerminyPlatnosci.set(v);
    }
    public javafx.beans.property.ListProperty<java.time.LocalDate> dodatkoweTerminyPlatnosciProperty() {
        return dodatkoweTerminyPlatnosci;
    }
    
    public javafx.collections.ObservableList<FakturaTerminOpis> getTerminyPlatnosciOpisy() {
      return terminyPlatnosciOpisy.get();
    }
    public void setTerminyPlatnosciOpisy(javafx.collections.ObservableList<FakturaTerminOpis> v) {
      this.terminyPlatnosciOpisy.set(v);
    }
    public javafx.beans.property.ListProperty<FakturaTerminOpis> terminyPlatnosciOpisyProperty() {
      return terminyPlatnosciOpisy;
    }
 
    public String getOpisPlatnosci() { return opisPlatnosci.get(); }
    public StringProperty opisPlatnosciProperty() { return opisPlatnosci; }
    public void setOpisPlatnosci(String v) { this.opisPlatnosci.set(v); }

    /**
     * Returns 0 for a form that was never set, because the property is primitive.
     */
    public int getFormaPlatnosci() { return formaPlatnosci.get(); }
    public IntegerProperty formaPlatnosciProperty() { return formaPlatnosci; }
    /**
     * Any int is accepted. There is no check against a list of allowed forms.
     */
    public void setFormaPlatnosci(int v) { this.formaPlatnosci.set(v); }

    public boolean isPlatnoscInna() { return platnoscInna.get(); }
    public BooleanProperty platnoscInnaProperty() { return platnoscInna; }
    public void setPlatnoscInna(boolean v) { this.platnoscInna.set(v); }

    public String getLinkDoPlatnosci() { return linkDoPlatnosci.get(); }
    public void setLinkDoPlatnosci(String v) { this.linkDoPlatnosci.set(v); }
    public StringProperty linkDoPlatnosciProperty() { return linkDoPlatnosci; }


    /**
     * Stored unchanged as a string, with no format check.
     */
    public String getIpkSeF() { return ipkSeF.get(); }
    public void setIpkSeF(String v) { this.ipkSeF.set(v); }
    public StringProperty ipkSeFProperty() { return ipkSeF; }

    
    public String getNumerRachunku() { return numerRachunku.get(); }
    public StringProperty numerRachunkuProperty() { return numerRachunku; }
    /**
     * Writes only the number. dalszeRachunkiBankowe is cleared by poZmianieNumeruRachunku or
     * ustawRachunekBankowyZKonta, not by this setter.
     */
    public void setNumerRachunku(String nr) { this.numerRachunku.set(nr); }

    public String getNazwaBanku() { return nazwaBanku.get(); }
    public StringProperty nazwaBankuProperty() { return nazwaBanku; }
    public void setNazwaBanku(String nazwa) { this.nazwaBanku.set(nazwa); }

    public String getSwift() { return swift.get(); }
    public StringProperty swiftProperty() { return swift; }
    /**
     * Normalizes before storing: " ab cd 12 " is stored as "ABCD12", null stays null, and
     * whitespace-only input becomes the empty string.
     */
    public void setSwift(String v) { this.swift.set(normalizeSwift(v)); }

    public String getOpisRachunku() { return opisRachunku.get(); }
    public void setOpisRachunku(String v) { this.opisRachunku.set(v); }
    public StringProperty opisRachunkuProperty() { return opisRachunku; }
    
    /**
     * A flag read separately from the account fields. It can be true while numerRachunku is null.
     */
    public boolean isEmitRachunekBankowy() { return emitRachunekBankowy.get(); }
    
    // Źródłowe kubełki
    public String getKubelkiZrodla() { return kubelkiZrodla.get(); }
    public void setKubelkiZrodla(String raw) { this.kubelkiZrodla.set(raw); }
    public StringProperty kubelkiZrodlaProperty() { return kubelkiZrodla; }
    
    public BooleanProperty emitRachunekBankowyProperty() { return emitRachunekBankowy; }
    public void setEmitRachunekBankowy(boolean b) { this.emitRachunekBankowy.set(b); }
    
    public java.math.BigInteger getRachunekWlasnyBanku() { return rachunekWlasnyBanku.get(); }
    public ObjectProperty<java.math.BigInteger> rachunekWlasnyBankuProperty() { return rachunekWlasnyBanku; }
    public void setRachunekWlasnyBanku(java.math.BigInteger v) { this.rachunekWlasnyBanku.set(v); }

    /**
     * Returns the live list that the account helpers clear. If setDalszeRachunkiBankowe was given
     * null, those helpers throw a NullPointerException when they call clear.
     */
    public javafx.collections.ObservableList<FakturaRachunekBankowy> getDalszeRachunkiBankowe() {
        return dalszeRachunkiBankowe.get();
    }

    public void setDalszeRachunkiBankowe(javafx.collections.ObservableList<FakturaRachunekBankowy> v) {
        this.dalszeRachunkiBankowe.set(v);
    }

    public javafx.beans.property.ListProperty<FakturaRachunekBankowy> dalszeRachunkiBankoweProperty() {
        return dalszeRachunkiBankowe;
    }

    
    /**
     * Fills the primary account from one source and resets what belonged to the previous choice.
     * Number and bank name are stored as given, swift goes through setSwift and is normalized, the
     * description and rachunekWlasnyBanku become null, and the extra accounts are emptied. Each
     * setter fires its own listeners in this order, so a listener on numerRachunku still sees the
     * old bank name. emitRachunekBankowy is left unchanged.
     */
    public void ustawRachunekBankowyZKonta(String numerRachunku, String nazwaBanku, String swift) {
        setNumerRachunku(numerRachunku);
        setNazwaBanku(nazwaBanku);
        setSwift(swift);
        // The description belongs to the previous account, so it is dropped rather than carried
        // over to the new number.
        setOpisRachunku(null);
        setRachunekWlasnyBanku(null);
        // Emptied last, after the new primary values are in place. The list must not be null.
        getDalszeRachunkiBankowe().clear();
    }

    /**
     * Delegates with three nulls. normalizeSwift returns null for null, so number, bank name,
     * swift, description and rachunekWlasnyBanku all end null, and the extra accounts are emptied.
     */
    public void wyczyscRachunekBankowy() {
        ustawRachunekBankowyZKonta(null, null, null);
    }

    /**
     * Compares the numbers with all whitespace removed and null read as empty, and clears the
     * extra accounts only on a real change. For example, "12 34" to "1234" keeps the list, null to
     * "" keeps it, and "1234" to "1235" clears it. It does not write numerRachunku itself; the
     * caller stores the new number.
     */
    public void poZmianieNumeruRachunku(String stary, String nowy) {
        String a = stary == null ? "" : stary.replaceAll("\\s+", "");
        String b = nowy == null ? "" : nowy.replaceAll("\\s+", "");
        
        // Uses String.equals, so the comparison is case-sensitive: letters that differ only in
        // case count as a change and clear the list.
        if (!a.equals(b)) {
            // po zmianie rachunku dalsze rachunki z poprzedniego wyboru są nieaktualne
            getDalszeRachunkiBankowe().clear();
        }
    }
    
    /**
     * Strips every whitespace run with the \s+ pattern and upper-cases with Locale.ROOT, so the
     * result does not depend on the case rules of the default locale.
     */
    private String normalizeSwift(String v) {
      if (v == null) return null;
      return v.replaceAll("\\s+", "").toUpperCase(java.util.Locale.ROOT);
    }
    
    
    public boolean isMetodaKasowa() { return metodaKasowa.get(); }
    public BooleanProperty metodaKasowaProperty() { return metodaKasowa; }
    public void setMetodaKasowa(boolean v) { this.metodaKasowa.set(v); }

    public boolean isSamofakturowanie() { return samofakturowanie.get(); }
    public BooleanProperty samofakturowanieProperty() { return samofakturowanie; }
    public void setSamofakturowanie(boolean v) { this.samofakturowanie.set(v); }

    public boolean isOdwrotneObciazenie() { return odwrotneObciazenie.get(); }
    public BooleanProperty odwrotneObciazenieProperty() { return odwrotneObciazenie; }
    /**
     * Each flag setter writes only its own property. Turning one flag on does not turn any other
     * flag off.
     */
    public void setOdwrotneObciazenie(boolean v) { this.odwrotneObciazenie.set(v); }

    public boolean isMpp() { return mpp.get(); }
    public BooleanProperty mppProperty() { return mpp; }
    public void setMpp(boolean v) { this.mpp.set(v); }

    public boolean isZwolnienieZpodatku() { return zwolnienieZpodatku.get(); }
    public BooleanProperty zwolnienieZpodatkuProperty() { return zwolnienieZpodatku; }
    /**
     * Switching the exemption off leaves podstawaZwolnienia and podstawaZwolnieniaRodzaj in place.
     */
    public void setZwolnienieZpodatku(boolean v) { this.zwolnienieZpodatku.set(v); }

    public String getPodstawaZwolnienia() { return podstawaZwolnienia.get(); }
    public StringProperty podstawaZwolnieniaProperty() { return podstawaZwolnienia; }
    public void setPodstawaZwolnienia(String v) { this.podstawaZwolnienia.set(v); }

    public boolean isNoweSrodkiTransportu() { return noweSrodkiTransportu.get(); }
    public BooleanProperty noweSrodkiTransportuProperty() { return noweSrodkiTransportu; }
    public void setNoweSrodkiTransportu(boolean v) { this.noweSrodkiTransportu.set(v); }

    public boolean isProceduraMarzy() { return proceduraMarzy.get(); }
    public BooleanProperty proceduraMarzyProperty() { return proceduraMarzy; }
    public void setProceduraMarzy(boolean v) { this.proceduraMarzy.set(v); }

    public String getPMarzyWariant() { return pMarzyWariant.get(); }
    public StringProperty pMarzyWariantProperty() { return pMarzyWariant; }
    public void setPMarzyWariant(String v) { this.pMarzyWariant.set(v); }

    public boolean isProceduraUproszczona() { return proceduraUproszczona.get(); }
    public void setProceduraUproszczona(boolean v) { this.proceduraUproszczona.set(v); }
    public javafx.beans.property.BooleanProperty proceduraUproszczonaProperty() { return proceduraUproszczona; }

    public boolean isFakturaDoParagonu() { return fakturaDoParagonu.get(); }
    public javafx.beans.property.BooleanProperty fakturaDoParagonuProperty() { return fakturaDoParagonu; }
    public void setFakturaDoParagonu(boolean v) { this.fakturaDoParagonu.set(v); }

    public boolean isPodmiotPowiazany() { return podmiotPowiazany.get(); }
    public BooleanProperty podmiotPowiazanyProperty() { return podmiotPowiazany; }
    public void setPodmiotPowiazany(boolean v) { this.podmiotPowiazany.set(v); }
    
    public boolean isZwrotAkcyzy() { return zwrotAkcyzy.get(); }
    public void setZwrotAkcyzy(boolean v) { this.zwrotAkcyzy.set(v); }
    public javafx.beans.property.BooleanProperty zwrotAkcyzyProperty() { return zwrotAkcyzy; }
    
    public String getPrzyczynaKorekty() { return przyczynaKorekty.get(); }
    public StringProperty przyczynaKorektyProperty() { return przyczynaKorekty; }
    public void setPrzyczynaKorekty(String v) { this.przyczynaKorekty.set(v); }

    public String getTypKorekty() { return typKorekty.get(); }
    public StringProperty typKorektyProperty() { return typKorekty; }
    public void setTypKorekty(String v) { this.typKorekty.set(v); }

    public String getProformaZrodlowaNumer() { return proformaZrodlowaNumer.get(); }
    public StringProperty proformaZrodlowaNumerProperty() { return proformaZrodlowaNumer; }
    public void setProformaZrodlowaNumer(String v) { this.proformaZrodlowaNumer.set(v); }
    
    public String getNumerFakturyKorygowanej() { return numerFakturyKorygowanej.get(); }
    public StringProperty numerFakturyKorygowanejProperty() { return numerFakturyKorygowanej; }
    public void setNumerFakturyKorygowanej(String v) { this.numerFakturyKorygowanej.set(v); }

    public LocalDate getDataFakturyKorygowanej() { return dataFakturyKorygowanej.get(); }
    public ObjectProperty<LocalDate> dataFakturyKorygowanejProperty() { return dataFakturyKorygowanej; }
    public void setDataFakturyKorygowanej(LocalDate v) { this.dataFakturyKorygowanej.set(v); }

    public String getNumerKsefFakturyKorygowanej() { return numerKsefFakturyKorygowanej.get(); }
    public StringProperty numerKsefFakturyKorygowanejProperty() { return numerKsefFakturyKorygowanej; }
    public void setNumerKsefFakturyKorygowanej(String v) { this.numerKsefFakturyKorygowanej.set(v); }

    public boolean isFakturaKorygowanaPozaKsef() { return fakturaKorygowanaPozaKsef.get(); }
    public BooleanProperty fakturaKorygowanaPozaKsefProperty() { return fakturaKorygowanaPozaKsef; }
    public void setFakturaKorygowanaPozaKsef(boolean v) { this.fakturaKorygowanaPozaKsef.set(v); }

    public String getOkresKorygowany() { return okresKorygowany.get(); }
    public StringProperty okresKorygowanyProperty() { return okresKorygowany; }
    public void setOkresKorygowany(String v) { this.okresKorygowany.set(v); }
    
    public String getNrFaKorygowany() { return nrFaKorygowany.get(); }
    public StringProperty nrFaKorygowanyProperty() { return nrFaKorygowany; }
    public void setNrFaKorygowany(String v) { this.nrFaKorygowany.set(v); }

    /**
     * Live list of additional corrected documents. Nothing here deduplicates entries or ties them
     * to numerFakturyKorygowanej.
     */
    public ObservableList<FakturaKorygowanaRef> getDodatkoweFakturyKorygowane() {
        return dodatkoweFakturyKorygowane.get();
    }
    public void setDodatkoweFakturyKorygowane(ObservableList<FakturaKorygowanaRef> v) {
        this.dodatkoweFakturyKorygowane.set(v);
    }
    public ListProperty<FakturaKorygowanaRef> dodatkoweFakturyKorygowaneProperty() {
        return dodatkoweFakturyKorygowane;
    }


    public java.math.BigDecimal getP15ZK() { return p15ZK.get(); }
    /**
     * Accepts null and any scale. No rounding is applied here to this value or to kursWalutyZK.
     */
    public void setP15ZK(java.math.BigDecimal v) { this.p15ZK.set(v); }
    public javafx.beans.property.ObjectProperty<java.math.BigDecimal> p15ZKProperty() { return p15ZK; }

    public java.math.BigDecimal getKursWalutyZK() { return kursWalutyZK.get(); }
    public void setKursWalutyZK(java.math.BigDecimal v) { this.kursWalutyZK.set(v); }
    public javafx.beans.property.ObjectProperty<java.math.BigDecimal> kursWalutyZKProperty() { return kursWalutyZK; }

    public TrybDeltyKorekty getTrybDeltyKorekty() { return trybDeltyKorekty.get(); }
    public javafx.beans.property.ObjectProperty<TrybDeltyKorekty> trybDeltyKorektyProperty() { return trybDeltyKorekty; }
    public void setTrybDeltyKorekty(TrybDeltyKorekty v) { this.trybDeltyKorekty.set(v); }

    
    // ===== Getter/Setter helpers =====
    public String getPodmiot1KNip() { return podmiot1KNip.get(); }
    public StringProperty podmiot1KNipProperty() { return podmiot1KNip; }
    /**
     * Writes only the Podmiot1K copy of the tax id. sprzedawcaNip and kontekstNip keep their
     * values.
     */
    public void setPodmiot1KNip(String v) { this.podmiot1KNip.set(v); }

    public String getPodmiot1KNazwa() { return podmiot1KNazwa.get(); }
    public StringProperty podmiot1KNazwaProperty() { return podmiot1KNazwa; }
    public void setPodmiot1KNazwa(String v) { this.podmiot1KNazwa.set(v); }

    public String getPodmiot1KPrefiksUe() { return podmiot1KPrefiksUe.get(); }
    public StringProperty podmiot1KPrefiksUeProperty() { return podmiot1KPrefiksUe; }
    public void setPodmiot1KPrefiksUe(String v) { this.podmiot1KPrefiksUe.set(v); }

    public String getPodmiot1KAdresKodKraju() { return podmiot1KAdresKodKraju.get(); }
    public StringProperty podmiot1KAdresKodKrajuProperty() { return podmiot1KAdresKodKraju; }
    public void setPodmiot1KAdresKodKraju(String v) { this.podmiot1KAdresKodKraju.set(v); }

    public String getPodmiot1KAdresL1() { return podmiot1KAdresL1.get(); }
    public StringProperty podmiot1KAdresL1Property() { return podmiot1KAdresL1; }
    public void setPodmiot1KAdresL1(String v) { this.podmiot1KAdresL1.set(v); }

    public String getPodmiot1KAdresL2() { return podmiot1KAdresL2.get(); }
    public StringProperty podmiot1KAdresL2Property() { return podmiot1KAdresL2; }
    public void setPodmiot1KAdresL2(String v) { this.podmiot1KAdresL2.set(v); }

    public String getPodmiot1KAdresGln() { return podmiot1KAdresGln.get(); }
    public StringProperty podmiot1KAdresGlnProperty() { return podmiot1KAdresGln; }
    public void setPodmiot1KAdresGln(String v) { this.podmiot1KAdresGln.set(v); }

    
    public String getPodmiot2KNip() { return podmiot2KNip.get(); }
    public StringProperty podmiot2KNipProperty() { return podmiot2KNip; }
    public void setPodmiot2KNip(String v) { this.podmiot2KNip.set(v); }

    public String getPodmiot2KNazwa() { return podmiot2KNazwa.get(); }
    public StringProperty podmiot2KNazwaProperty() { return podmiot2KNazwa; }
    public void setPodmiot2KNazwa(String v) { this.podmiot2KNazwa.set(v); }

    public String getPodmiot2KPrefiksUe() { return podmiot2KPrefiksUe.get(); }
    public StringProperty podmiot2KPrefiksUeProperty() { return podmiot2KPrefiksUe; }
    public void setPodmiot2KPrefiksUe(String v) { this.podmiot2KPrefiksUe.set(v); }

    public String getPodmiot2KNrVatUe() { return podmiot2KNrVatUe.get(); }
    public StringProperty podmiot2KNrVatUeProperty() { return podmiot2KNrVatUe; }
    public void setPodmiot2KNrVatUe(String v) { this.podmiot2KNrVatUe.set(v); }

    public String getPodmiot2KNrId() { return podmiot2KNrId.get(); }
    public StringProperty podmiot2KNrIdProperty() { return podmiot2KNrId; }
    public void setPodmiot2KNrId(String v) { this.podmiot2KNrId.set(v); }

    public String getPodmiot2KKodKrajuTin() { return podmiot2KKodKrajuTin.get(); }
    public StringProperty podmiot2KKodKrajuTinProperty() { return podmiot2KKodKrajuTin; }
    public void setPodmiot2KKodKrajuTin(String v) { this.podmiot2KKodKrajuTin.set(v); }

    /**
     * Primitive flag, so it reads false until set. Setting it true does not clear podmiot2KNrId or
     * podmiot2KNrVatUe.
     */
    public boolean isPodmiot2KBrakId() { return podmiot2KBrakId.get(); }
    public BooleanProperty podmiot2KBrakIdProperty() { return podmiot2KBrakId; }
    public void setPodmiot2KBrakId(boolean v) { this.podmiot2KBrakId.set(v); }

    public String getPodmiot2KIdNabywcy() { return podmiot2KIdNabywcy.get(); }
    public StringProperty podmiot2KIdNabywcyProperty() { return podmiot2KIdNabywcy; }
    public void setPodmiot2KIdNabywcy(String v) { this.podmiot2KIdNabywcy.set(v); }

    public String getPodmiot2KAdresKodKraju() { return podmiot2KAdresKodKraju.get(); }
    public StringProperty podmiot2KAdresKodKrajuProperty() { return podmiot2KAdresKodKraju; }
    public void setPodmiot2KAdresKodKraju(String v) { this.podmiot2KAdresKodKraju.set(v); }

    public String getPodmiot2KAdresL1() { return podmiot2KAdresL1.get(); }
    public StringProperty podmiot2KAdresL1Property() { return podmiot2KAdresL1; }
    public void setPodmiot2KAdresL1(String v) { this.podmiot2KAdresL1.set(v); }

    public String getPodmiot2KAdresL2() { return podmiot2KAdresL2.get(); }
    public StringProperty podmiot2KAdresL2Property() { return podmiot2KAdresL2; }
    public void setPodmiot2KAdresL2(String v) { this.podmiot2KAdresL2.set(v); }

    public String getPodmiot2KAdresGln() { return podmiot2KAdresGln.get(); }
    public StringProperty podmiot2KAdresGlnProperty() { return podmiot2KAdresGln; }
    public void setPodmiot2KAdresGln(String v) { this.podmiot2KAdresGln.set(v); }

    /**
     * Live list of order references, independent of the single zamowienie object.
     */
    public ObservableList<FakturaZamowienieRef> getZamowieniaRef() {
        return zamowieniaRef.get();
    }
    public void setZamowieniaRef(ObservableList<FakturaZamowienieRef> v) {
        this.zamowieniaRef.set(v);
    }
    public ListProperty<FakturaZamowienieRef> zamowieniaRefProperty() {
        return zamowieniaRef;
    }
    
    /**
     * Live list of contract references in insertion order. Nothing here checks it for duplicates.
     */
    public ObservableList<FakturaUmowaRef> getUmowyRef() {
        return umowyRef.get();
    }
    public void setUmowyRef(ObservableList<FakturaUmowaRef> v) {
        this.umowyRef.set(v);
    }
    public javafx.beans.property.ListProperty<FakturaUmowaRef> umowyRefProperty() {
        return umowyRef;
    }


    
    public String getWarunkiDostawy() { return warunkiDostawy.get(); }
    public StringProperty warunkiDostawyProperty() { return warunkiDostawy; }
    public void setWarunkiDostawy(String v) { this.warunkiDostawy.set(v); }

    public String getOpisLadunku() { return opisLadunku.get(); }
    public StringProperty opisLadunkuProperty() { return opisLadunku; }
    public void setOpisLadunku(String v) { this.opisLadunku.set(v); }

    public boolean isPodmiotPosredniczacy() { return podmiotPosredniczacy.get(); }
    public void setPodmiotPosredniczacy(boolean v) { this.podmiotPosredniczacy.set(v); }
    public BooleanProperty podmiotPosredniczacyProperty() { return podmiotPosredniczacy; }

    
    public String getSprzedawcaNip() { return sprzedawcaNip.get(); }
    public StringProperty sprzedawcaNipProperty() { return sprzedawcaNip; }
    public void setSprzedawcaNip(String v) { this.sprzedawcaNip.set(v); }

    public String getSprzedawcaNazwa() { return sprzedawcaNazwa.get(); }
    public StringProperty sprzedawcaNazwaProperty() { return sprzedawcaNazwa; }
    public void setSprzedawcaNazwa(String v) { this.sprzedawcaNazwa.set(v); }

    public String getSprzedawcaPrefiksUe() { return sprzedawcaPrefiksUe.get(); }
    public StringProperty sprzedawcaPrefiksUeProperty() { return sprzedawcaPrefiksUe; }
    /**
     * Does not change sprzedawcaPrefiksZeZrodla. The prefix and that flag are set separately.
     */
    public void setSprzedawcaPrefiksUe(String v) { this.sprzedawcaPrefiksUe.set(v); }

    public boolean isSprzedawcaPrefiksZeZrodla() { return sprzedawcaPrefiksZeZrodla.get(); }
    public BooleanProperty sprzedawcaPrefiksZeZrodlaProperty() { return sprzedawcaPrefiksZeZrodla; }
    public void setSprzedawcaPrefiksZeZrodla(boolean v) { this.sprzedawcaPrefiksZeZrodla.set(v); }

    public String getSprzedawcaNrEori() { return sprzedawcaNrEori.get(); }
    public StringProperty sprzedawcaNrEoriProperty() { return sprzedawcaNrEori; }
    public void setSprzedawcaNrEori(String v) { this.sprzedawcaNrEori.set(v); }

    public String getSprzedawcaEmail() { return sprzedawcaEmail.get(); }
    public StringProperty sprzedawcaEmailProperty() { return sprzedawcaEmail; }
    public void setSprzedawcaEmail(String v) { this.sprzedawcaEmail.set(v); }

    public String getSprzedawcaTelefon() { return sprzedawcaTelefon.get(); }
    public StringProperty sprzedawcaTelefonProperty() { return sprzedawcaTelefon; }
    public void setSprzedawcaTelefon(String v) { this.sprzedawcaTelefon.set(v); }

    public ObservableList<FakturaKontakt> getDalszeKontaktySprzedawcy() {
        return dalszeKontaktySprzedawcy.get();
    }

    public void setDalszeKontaktySprzedawcy(ObservableList<FakturaKontakt> v) {
        this.dalszeKontaktySprzedawcy.set(v);
    }

    public ListProperty<FakturaKontakt> dalszeKontaktySprzedawcyProperty() {
        return dalszeKontaktySprzedawcy;
    }

    /**
     * Replaces the seller's primary e-mail and phone, then empties the extra seller contacts.
     * Listeners on the e-mail and phone fire before the list is cleared, so for a moment the new
     * primary contact and the old extras coexist. Null arguments are stored as null.
     */
    public void ustawKontaktSprzedawcy(String email, String telefon) {
        setSprzedawcaEmail(email);
        setSprzedawcaTelefon(telefon);
        getDalszeKontaktySprzedawcy().clear(); // Maksymalnie jeden Kontakt
    }

    public String getSprzedawcaAdresKodKraju() { return sprzedawcaAdresKodKraju.get(); }
    public StringProperty sprzedawcaAdresKodKrajuProperty() { return sprzedawcaAdresKodKraju; }
    public void setSprzedawcaAdresKodKraju(String v) { this.sprzedawcaAdresKodKraju.set(v); }

    public String getSprzedawcaAdresL1() { return sprzedawcaAdresL1.get(); }
    public StringProperty sprzedawcaAdresL1Property() { return sprzedawcaAdresL1; }
    public void setSprzedawcaAdresL1(String v) { this.sprzedawcaAdresL1.set(v); }

    public String getSprzedawcaAdresL2() { return sprzedawcaAdresL2.get(); }
    public StringProperty sprzedawcaAdresL2Property() { return sprzedawcaAdresL2; }
    public void setSprzedawcaAdresL2(String v) { this.sprzedawcaAdresL2.set(v); }

    public String getSprzedawcaAdresGln() { return sprzedawcaAdresGln.get(); }
    public StringProperty sprzedawcaAdresGlnProperty() { return sprzedawcaAdresGln; }
    public void setSprzedawcaAdresGln(String v) { this.sprzedawcaAdresGln.set(v); }

    public String getSprzedawcaKorespKodKraju() { return sprzedawcaKorespKodKraju.get(); }
    public StringProperty sprzedawcaKorespKodKrajuProperty() { return sprzedawcaKorespKodKraju; }
    public void setSprzedawcaKorespKodKraju(String v) { this.sprzedawcaKorespKodKraju.set(v); }

    public String getSprzedawcaKorespL1() { return sprzedawcaKorespL1.get(); }
    public StringProperty sprzedawcaKorespL1Property() { return sprzedawcaKorespL1; }
    public void setSprzedawcaKorespL1(String v) { this.sprzedawcaKorespL1.set(v); }

    public String getSprzedawcaKorespL2() { return sprzedawcaKorespL2.get(); }
    public StringProperty sprzedawcaKorespL2Property() { return sprzedawcaKorespL2; }
    public void setSprzedawcaKorespL2(String v) { this.sprzedawcaKorespL2.set(v); }

    public String getSprzedawcaKorespGln() { return sprzedawcaKorespGln.get(); }
    public StringProperty sprzedawcaKorespGlnProperty() { return sprzedawcaKorespGln; }
    public void setSprzedawcaKorespGln(String v) { this.sprzedawcaKorespGln.set(v); }

    
    public String getNabywcaNip() { return nabywcaNip.get(); }
    public StringProperty nabywcaNipProperty() { return nabywcaNip; }
    public void setNabywcaNip(String v) { this.nabywcaNip.set(v); }

    public String getNabywcaNazwa() { return nabywcaNazwa.get(); }
    public StringProperty nabywcaNazwaProperty() { return nabywcaNazwa; }
    public void setNabywcaNazwa(String v) { this.nabywcaNazwa.set(v); }

    public String getNabywcaPrefiksUe() { return nabywcaPrefiksUe.get(); }
    public StringProperty nabywcaPrefiksUeProperty() { return nabywcaPrefiksUe; }
    public void setNabywcaPrefiksUe(String v) { this.nabywcaPrefiksUe.set(v); }

    public String getNabywcaNrVatUe() { return nabywcaNrVatUe.get(); }
    public StringProperty nabywcaNrVatUeProperty() { return nabywcaNrVatUe; }
    public void setNabywcaNrVatUe(String v) { this.nabywcaNrVatUe.set(v); }

    public String getNabywcaNrEori() { return nabywcaNrEori.get(); }
    public StringProperty nabywcaNrEoriProperty() { return nabywcaNrEori; }
    public void setNabywcaNrEori(String v) { this.nabywcaNrEori.set(v); }

    public String getNabywcaNrId() { return nabywcaNrId.get(); }
    public StringProperty nabywcaNrIdProperty() { return nabywcaNrId; }
    public void setNabywcaNrId(String v) { this.nabywcaNrId.set(v); }

    public String getNabywcaKodKrajuTin() { return nabywcaKodKrajuTin.get(); }
    public StringProperty nabywcaKodKrajuTinProperty() { return nabywcaKodKrajuTin; }
    public void setNabywcaKodKrajuTin(String v) { this.nabywcaKodKrajuTin.set(v); }

    public boolean isNabywcaBrakId() { return nabywcaBrakId.get(); }
    public BooleanProperty nabywcaBrakIdProperty() { return nabywcaBrakId; }
    public void setNabywcaBrakId(boolean v) { this.nabywcaBrakId.set(v); }

    public String getNabywcaJst() { return nabywcaJst.get(); }
    /**
     * Any string is stored. The constructor default of "2" covers only new instances.
     */
    public void setNabywcaJst(String v) { this.nabywcaJst.set(v); }
    public StringProperty nabywcaJstProperty() { return nabywcaJst; }
    
    public String getNabywcaGv() { return nabywcaGv.get(); }
    public void setNabywcaGv(String v) { this.nabywcaGv.set(v); }
    public StringProperty nabywcaGvProperty() { return nabywcaGv; }

    public String getNabywcaEmail() { return nabywcaEmail.get(); }
    public StringProperty nabywcaEmailProperty() { return nabywcaEmail; }
    public void setNabywcaEmail(String v) { this.nabywcaEmail.set(v); }

    public String getNabywcaTelefon() { return nabywcaTelefon.get(); }
    public StringProperty nabywcaTelefonProperty() { return nabywcaTelefon; }
    public void setNabywcaTelefon(String v) { this.nabywcaTelefon.set(v); }

    public ObservableList<FakturaKontakt> getDalszeKontaktyNabywcy() {
        return dalszeKontaktyNabywcy.get();
    }

    public void setDalszeKontaktyNabywcy(ObservableList<FakturaKontakt> v) {
        this.dalszeKontaktyNabywcy.set(v);
    }

    public ListProperty<FakturaKontakt> dalszeKontaktyNabywcyProperty() {
        return dalszeKontaktyNabywcy;
    }

    /**
     * Same steps as ustawKontaktSprzedawcy, applied to the buyer: e-mail, then phone, then the
     * extra buyer contacts are emptied. The list must not be null.
     */
    public void ustawKontaktNabywcy(String email, String telefon) {
        setNabywcaEmail(email);
        setNabywcaTelefon(telefon);
        getDalszeKontaktyNabywcy().clear(); // Maksymalnie jeden Kontakt
    }

    /**
     * Copies the buyer contact from zrodlo, which must not be null. E-mail and phone are taken as
     * they are, the current extra contacts are removed, and each non-null extra contact of zrodlo
     * is recreated as a new FakturaKontakt from its e-mail and phone, so the two instances do not
     * share contact objects. Other buyer fields are not copied.
     */
    public void kopiujKontaktNabywcy(FakturaDb zrodlo) {
        setNabywcaEmail(zrodlo.getNabywcaEmail());
        setNabywcaTelefon(zrodlo.getNabywcaTelefon());

        getDalszeKontaktyNabywcy().clear(); // dotychczasowe dalsze kontakty zastępuje kopia ze źródła

        // The source list can be null if zrodlo received setDalszeKontaktyNabywcy(null). In that
        // case the target list simply stays empty.
        if (zrodlo.getDalszeKontaktyNabywcy() != null) {
            for (FakturaKontakt k : zrodlo.getDalszeKontaktyNabywcy()) {
                // Null entries in the source are skipped, so a source with three entries, one of
                // them null, yields two copies.
                if (k != null) {
                    getDalszeKontaktyNabywcy().add(
                            new FakturaKontakt(k.getEmail(), k.getTelefon())
                    );
                }
            }
        }
    }
    
    public String getNabywcaNrKlienta() { return nabywcaNrKlienta.get(); }
    public StringProperty nabywcaNrKlientaProperty() { return nabywcaNrKlienta; }
    public void setNabywcaNrKlienta(String v) { this.nabywcaNrKlienta.set(v); }

    public String getNabywcaIdNabywcy() { return nabywcaIdNabywcy.get(); }
    public StringProperty nabywcaIdNabywcyProperty() { return nabywcaIdNabywcy; }
    public void setNabywcaIdNabywcy(String v) { this.nabywcaIdNabywcy.set(v); }

    public String getNabywcaAdresKodKraju() { return nabywcaAdresKodKraju.get(); }
    public StringProperty nabywcaAdresKodKrajuProperty() { return nabywcaAdresKodKraju; }
    public void setNabywcaAdresKodKraju(String v) { this.nabywcaAdresKodKraju.set(v); }

    public String getNabywcaAdresL1() { return nabywcaAdresL1.get(); }
    public StringProperty nabywcaAdresL1Property() { return nabywcaAdresL1; }
    public void setNabywcaAdresL1(String v) { this.nabywcaAdresL1.set(v); }

    public String getNabywcaAdresL2() { return nabywcaAdresL2.get(); }
    public StringProperty nabywcaAdresL2Property() { return nabywcaAdresL2; }
    public void setNabywcaAdresL2(String v) { this.nabywcaAdresL2.set(v); }

    public String getNabywcaAdresGln() { return nabywcaAdresGln.get(); }
    public StringProperty nabywcaAdresGlnProperty() { return nabywcaAdresGln; }
    public void setNabywcaAdresGln(String v) { this.nabywcaAdresGln.set(v); }

    public String getNabywcaKorespKodKraju() { return nabywcaKorespKodKraju.get(); }
    public StringProperty nabywcaKorespKodKrajuProperty() { return nabywcaKorespKodKraju; }
    public void setNabywcaKorespKodKraju(String v) { this.nabywcaKorespKodKraju.set(v); }

    public String getNabywcaKorespL1() { return nabywcaKorespL1.get(); }
    public StringProperty nabywcaKorespL1Property() { return nabywcaKorespL1; }
    public void setNabywcaKorespL1(String v) { this.nabywcaKorespL1.set(v); }

    public String getNabywcaKorespL2() { return nabywcaKorespL2.get(); }
    public StringProperty nabywcaKorespL2Property() { return nabywcaKorespL2; }
    public void setNabywcaKorespL2(String v) { this.nabywcaKorespL2.set(v); }

    public String getNabywcaKorespGln() { return nabywcaKorespGln.get(); }
    public StringProperty nabywcaKorespGlnProperty() { return nabywcaKorespGln; }
    public void setNabywcaKorespGln(String v) { this.nabywcaKorespGln.set(v); }

    
    public String getUpowaznionyNip() { return upowaznionyNip.get(); }
    public void setUpowaznionyNip(String v) { upowaznionyNip.set(v); }
    public StringProperty upowaznionyNipProperty() { return upowaznionyNip; }

    public String getUpowaznionyNazwa() { return upowaznionyNazwa.get(); }
    public void setUpowaznionyNazwa(String v) { upowaznionyNazwa.set(v); }
    public StringProperty upowaznionyNazwaProperty() { return upowaznionyNazwa; }

    public String getUpowaznionyNrEori() { return upowaznionyNrEori.get(); }
    public void setUpowaznionyNrEori(String v) { upowaznionyNrEori.set(v); }
    public StringProperty upowaznionyNrEoriProperty() { return upowaznionyNrEori; }

    /** Zwraca 0=brak (null), w przeciwnym razie ustawioną rolę. */
    public int getUpowaznionyRola() { return upowaznionyRola.get(); }

    /**
     * Stores any int, including negatives. There is no range check against known roles.
     */
    public void setUpowaznionyRola(int v) { upowaznionyRola.set(v); }
    public IntegerProperty upowaznionyRolaProperty() { return upowaznionyRola; }

    // Adresy osoby upoważnionej
    public String getUpowaznionyAdresKodKraju() { return upowaznionyAdresKodKraju.get(); }
    public void setUpowaznionyAdresKodKraju(String v) { upowaznionyAdresKodKraju.set(v); }
    public StringProperty upowaznionyAdresKodKrajuProperty() { return upowaznionyAdresKodKraju; }

    public String getUpowaznionyAdresL1() { return upowaznionyAdresL1.get(); }
    public void setUpowaznionyAdresL1(String v) { upowaznionyAdresL1.set(v); }
    public StringProperty upowaznionyAdresL1Property() { return upowaznionyAdresL1; }

    public String getUpowaznionyAdresL2() { return upowaznionyAdresL2.get(); }
    public void setUpowaznionyAdresL2(String v) { upowaznionyAdresL2.set(v); }
    public StringProperty upowaznionyAdresL2Property() { return upowaznionyAdresL2; }
    
    public String getChecksum() { return checksum.get(); }
    public StringProperty checksumProperty() { return checksum; }
    /**
     * Stores the given value without computing it. Later edits to other properties do not clear or
     * refresh it.
     */
    public void setChecksum(String v) { this.checksum.set(v); }
    
    /*
    pola offline24
    */    

    public boolean isTrybOffline()   { return trybOffline.get(); }
    /**
     * The offline flag only stores true or false. Setting it does not fill dataWystawieniaOffline,
     * terminWysylki or certyfikatOfflineNumer.
     */
    public BooleanProperty trybOfflineProperty() { return trybOffline; }
    public void setTrybOffline(boolean v) { trybOffline.set(v); }

    public LocalDateTime getDataWystawieniaOffline() { return dataWystawieniaOffline.get(); }
    public ObjectProperty<LocalDateTime> dataWystawieniaOfflineProperty() { return dataWystawieniaOffline; }
    public void setDataWystawieniaOffline(LocalDateTime v) { dataWystawieniaOffline.set(v); }

    public LocalDateTime getTerminWysylki() { return terminWysylki.get(); }
    public ObjectProperty<LocalDateTime> terminWysylkiProperty() { return terminWysylki; }
    public void setTerminWysylki(LocalDateTime v) { terminWysylki.set(v); }

    public String getCertyfikatOfflineNumer() { return certyfikatOfflineNumer.get(); }
    public StringProperty certyfikatOfflineNumerProperty() { return certyfikatOfflineNumer; }
    public void setCertyfikatOfflineNumer(String v) { certyfikatOfflineNumer.set(v); }
    
    /**
     * The Rodzaj companion to podstawaZwolnienia is stored independently, so setting one leaves
     * the other as it was.
     */
    public String getPodstawaZwolnieniaRodzaj() { return podstawaZwolnieniaRodzaj.get(); }
    public StringProperty podstawaZwolnieniaRodzajProperty() { return podstawaZwolnieniaRodzaj; }
    public void setPodstawaZwolnieniaRodzaj(String v) { this.podstawaZwolnieniaRodzaj.set(v); }

    
}
