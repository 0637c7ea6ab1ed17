/*
 * Builds a JavaFX dialog that confirms deleting a context. The constructor lays out counts and
 * warnings from DaneUsuwaniaKontekstu, lists the contexts and the invoices in progress when there
 * are any, and offers Usuń and Cancel buttons. Usuń stays disabled until the normalized text in
 * the NIP field equals the normalized NIP of the passed Kontekst. The static helpers liczby and
 * opis produce the summary and list texts, and the package-private accessors expose the controls.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.kontekst;

import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.IkonyOkna;
import eu.ixrifen.eu.ewkadesktop.controls.TablePlaceholders;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.DaneUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaWToku;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Potwierdzenie usunięcia kontekstu.
 *
 * <p>Pokazuje, ile danych zniknie i które faktury są w toku; przycisk {@link #USUN} odblokowuje się
 * dopiero po wpisaniu NIP-u kontekstu.
 */
public class UsuniecieKontekstuDialog extends Dialog<ButtonType> {

    /**
     * przyciskUsun finds the button by this type, so it only resolves after the type has been put
     * on the dialog pane.
     */
    static final ButtonType USUN = new ButtonType("Usuń", ButtonBar.ButtonData.OK_DONE);
    static final String TYTUL = "Usuń kontekst";
    static final String POLE_NIP = "Wpisz NIP kontekstu, żeby potwierdzić";
    static final String SKUTKI = "Faktury i pozostałe dane tego kontekstu znikną z programu. "
            + "Faktury wysłane do KSeF zostaną w KSeF. "
            + "Po usunięciu programem nie zrobisz już JPK za okresy tego kontekstu. "
            + "Przed usunięciem program zrobi kopię zapasową całej bazy.";
    static final String KILKA = "Ten NIP ma w programie kilka kontekstów zapisanych "
            + "w różny sposób. Program usunie wszystkie razem z ich danymi:";
    static final String W_TOKU = "Faktury w toku — po usunięciu kontekstu program nie wyśle ich do KSeF:";

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final TextField poleNip = new TextField();
    private final ListView<String> listaWToku = new ListView<>();
    private final ListView<String> listaKontekstow = new ListView<>();

    public UsuniecieKontekstuDialog(Kontekst kontekst, DaneUsuwaniaKontekstu dane) {
        TablePlaceholders.ustaw(listaWToku, "kontekst.usuwanie.wToku.empty");
        TablePlaceholders.ustaw(listaKontekstow, "kontekst.usuwanie.konteksty.empty");
        setTitle(TYTUL);
        // With more than one context, the header names every context from dane, for example
        // "Usunąć konteksty „A” (1), „B” (2)?". With one context, it uses the name and NIP of the
        // passed kontekst.
        boolean kilka = dane.konteksty().size() > 1;
        setHeaderText((kilka ? "Usunąć konteksty " : "Usunąć kontekst ")
                + (kilka
                        ? dane.konteksty().stream()
                                .map(k -> "„" + k.nazwa() + "” (" + k.nip() + ")")
                                .collect(Collectors.joining(", "))
                        : "„" + kontekst.getNazwa() + "” (" + kontekst.getNip() + ")")
                + "?");

        VBox tresc = new VBox(10);
        if (kilka) {
            Label naglowekKilku = new Label(KILKA);
            naglowekKilku.setWrapText(true);
            dane.konteksty().forEach(k -> listaKontekstow.getItems().add(k.nazwa() + " — NIP " + k.nip()));
            // Height counts at most 4 rows of 30 px plus 14 px, so 2 contexts give 74 px and 9
            // contexts give 134 px.
            listaKontekstow.setPrefHeight(Math.min(4, dane.konteksty().size()) * 30 + 14);
            tresc.getChildren().addAll(naglowekKilku, listaKontekstow);
        }
        Label liczby = new Label(liczby(dane));
        liczby.setWrapText(true);
        Label skutki = new Label(SKUTKI);
        skutki.setWrapText(true);
        tresc.getChildren().addAll(liczby, skutki);
        // The in-progress heading and list are added only when dane has such invoices, so an empty
        // list is never shown.
        if (!dane.fakturyWToku().isEmpty()) {
            Label naglowekWToku = new Label(W_TOKU);
            naglowekWToku.setWrapText(true);
            dane.fakturyWToku().forEach(f -> listaWToku.getItems().add(opis(f)));
            // Same sizing rule with a cap of 6 rows: 3 invoices give 104 px and 10 invoices give
            // 194 px.
            listaWToku.setPrefHeight(Math.min(6, dane.fakturyWToku().size()) * 30 + 14);
            tresc.getChildren().addAll(naglowekWToku, listaWToku);
        }
        Label etykietaNip = new Label(POLE_NIP);
        etykietaNip.setLabelFor(poleNip);
        tresc.getChildren().addAll(etykietaNip, poleNip);
        tresc.setPrefWidth(520);
        getDialogPane().setContent(tresc);

        // setAll replaces any earlier button types, so the pane holds exactly Usuń and Cancel.
        getDialogPane().getButtonTypes().setAll(USUN, Dialogi.ANULUJ);
        Dialogi.domyslny(this, Dialogi.ANULUJ);

        // Only the passed kontekst's NIP is the expected value, even when dane lists several
        // contexts.
        String nip = TaxIdValidator.normalize(kontekst.getNip());
        // This must run after the button types are set, because lookupButton returns null for a
        // type that is not on the pane. The binding recomputes on every text change.
        przyciskUsun().disableProperty().bind(Bindings.createBooleanBinding(
                () -> !nip.equals(TaxIdValidator.normalize(poleNip.getText())), poleNip.textProperty()));

        IkonyOkna.ustawNaDialogu(this);
        // Focus is requested in the shown handler, so the field receives it once the window is on
        // screen.
        setOnShown(e -> poleNip.requestFocus());
    }

    /**
     * The "pozostałe faktury" part appears only when that count is above zero; with 2 sale
     * invoices, 0 others, 1 contractor and 3 products, it is omitted.
     */
    static String liczby(DaneUsuwaniaKontekstu dane) {
        return (dane.konteksty().size() > 1 ? "Dane kontekstów" : "Dane kontekstu") + ": "
                + "faktury sprzedaży — " + dane.fakturySprzedazy()
                + ", faktury zakupu — " + dane.fakturyZakupu()
                + (dane.fakturyPozostale() > 0 ? ", pozostałe faktury — " + dane.fakturyPozostale() : "")
                + ", kontrahenci — " + dane.kontrahenci()
                + ", produkty — " + dane.produkty() + ".";
    }

    static String opis(FakturaWToku f) {
        // A missing issue date becomes "bez daty", and offline invoices get a suffix, for example
        // "FV/1, bez daty, <status> — niewysłana do KSeF".
        return f.numer() + ", " + (f.dataWystawienia() == null ? "bez daty" : DATA.format(f.dataWystawienia()))
                + ", " + f.status()
                + (f.offline() ? " — niewysłana do KSeF" : "");
    }

    /** Pole NIP do wpisania. */
    TextField poleNip() {
        return poleNip;
    }

    /** Lista faktur w toku. */
    ListView<String> listaWToku() {
        return listaWToku;
    }

    /** Lista kontekstów (gdy ich kilka). */
    ListView<String> listaKontekstow() {
        return listaKontekstow;
    }

    /** Przycisk „Usuń”. */
    Node przyciskUsun() {
        // Returns null if USUN is not among the pane's button types.
        return getDialogPane().lookupButton(USUN);
    }
}
