/*
 * Builds the payment section of an invoice form as a three-column GridPane whose controls are
 * bound both ways to properties of the shared FakturaDb model, so edits go straight into the model
 * and model changes show up in the controls. The payment-form combo is filled from the
 * "TFormaPlatnosci" dictionary through SlownikService, and its selection listener turns the chosen
 * entry's key into an int, stores it on the model and, for any code other than 6, has the model
 * wipe its bank account data. Each getView call builds a new grid and registers new listeners on
 * the model.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Sekcja "Płatność" faktury — termin, forma płatności, dane bankowe, status zapłaty.
 * <p>
 * Obsługuje filtrowany combo form płatności z logiką czyszczenia danych bankowych
 * przy wyborze innej formy niż przelew (kod 6).
 */

public class FakturaPaymentView extends FakturaView {

    private final FakturaDb model;
    private final SlownikService slownikService;
    private final ResourceBundle resourceBundle;
    /**
     * Only assigned inside getView, so it stays null until the view has been built.
     */
    private FilterableComboBox<WartoscSlownikowa> formaPlatnosciCombo;

    public FakturaPaymentView(FakturaDb model, SlownikService slownikService,  ResourceBundle resourceBundle) {

        this.model = model;
        this.slownikService = slownikService;
        this.resourceBundle = resourceBundle;
    }

    public Node getView() {
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10));
        grid.setHgap(10);
        grid.setVgap(10);

        // Termin płatności
        DatePicker termin = new DatePicker();
        termin.valueProperty().bindBidirectional(model.terminPlatnosciProperty());

        // Forma płatności
        formaPlatnosciCombo = new FilterableComboBox<>();
        formaPlatnosciCombo.setConverter(FakturaConverters.createDictionaryConverter(formaPlatnosciCombo));
        formaPlatnosciCombo.setAllItems(slownikService.getAllValues("TFormaPlatnosci"));

        // Listener dla zmiany formy
        formaPlatnosciCombo.valueProperty().addListener((obs, ov, nv) -> {
            if (nv != null) {
                try {
                    // parseInt throws NumberFormatException for a key such as "A1"; the catch
                    // below then leaves both the model's form and the bank fields untouched.
                    int formaPlatnosci = Integer.parseInt(nv.getKlucz());

                    // The form is stored before the bank data is cleared, so the model already
                    // holds the new code when it wipes the account. For key "1" both steps run;
                    // for "6" only the store runs. A null selection does neither.
                    model.setFormaPlatnosci(formaPlatnosci);
                    // Czyszczenie pól bankowych, gdy wybrana inna forma niż przelew (kod 6)
                    if (formaPlatnosci != 6) {
                        clearBankAccountFields();
                    }
                } catch (Exception e) {
                    // Nieliczbowy klucz słownika — zmiana formy jest pomijana
                }
            }
        });

        // Pola bankowe
        TextField nrRach = new TextField();
        nrRach.textProperty().bindBidirectional(model.numerRachunkuProperty());
        // Listening on the model property rather than the text field means poZmianieNumeruRachunku
        // receives the old and new value whether the change comes from typing or from code that
        // sets the model.
        model.numerRachunkuProperty().addListener((obs, stary, nowy) -> model.poZmianieNumeruRachunku(stary, nowy));

        TextField bank = new TextField();
        bank.textProperty().bindBidirectional(model.nazwaBankuProperty());

        TextField swift = new TextField();
        swift.textProperty().bindBidirectional(model.swiftProperty());

        // Status zapłaty
        CheckBox cbZaplacono = new CheckBox(resourceBundle.getString("label.paid"));
        cbZaplacono.selectedProperty().bindBidirectional(model.zaplaconoProperty());

        DatePicker dataZapl = new DatePicker();
        dataZapl.valueProperty().bindBidirectional(model.dataZaplatyProperty());
        // Unchecking "paid" only disables the picker; the payment date already in the model is
        // kept.
        dataZapl.disableProperty().bind(cbZaplacono.selectedProperty().not());

        // Link do płatności
        TextField link = new TextField();
        link.textProperty().bindBidirectional(model.linkDoPlatnosciProperty());

        // IPK SeF
        TextField ipk = new TextField();
        ipk.textProperty().bindBidirectional(model.ipkSeFProperty());

        // Layout
        addToGrid(grid, resourceBundle.getString("label.dueDate"), termin, 0, 0);
        addToGrid(grid, resourceBundle.getString("label.form"), formaPlatnosciCombo, 1, 0);
        addToGrid(grid, resourceBundle.getString("label.paymentDescription"), new TextField(), 2, 0); // pole niepowiązane z modelem

        addToGrid(grid, resourceBundle.getString("label.accountNumber"), nrRach, 0, 1);
        addToGrid(grid, resourceBundle.getString("label.bank"), bank, 1, 1);
        addToGrid(grid, resourceBundle.getString("label.swift"), swift, 2, 1);

        // Separator wizualny
        grid.add(new Separator(), 0, 2, 3, 1);

        grid.add(cbZaplacono, 0, 3);
        addToGrid(grid, resourceBundle.getString("label.paymentDate"), dataZapl, 1, 3);

        grid.add(new Separator(), 0, 4, 3, 1);

        addToGrid(grid, resourceBundle.getString("label.paymentLink"), link, 0, 5);
        // This must follow addToGrid: link's parent is the VBox that addToGrid creates, and before
        // that getParent() returns null. The span covers columns 0 and 1, which leaves column 2
        // free for the identifier field.
        GridPane.setColumnSpan(link.getParent(), 2); // TextField szerszy

        addToGrid(grid, resourceBundle.getString("label.paymentIdentifier"), ipk, 2, 5);

        return grid;
    }

    private void addToGrid(GridPane grid, String label, Node field, int col, int row) {
        // The 2px spacing places the caption directly above the control inside one grid cell.
        VBox v = new VBox(2, new Label(label), field);
        grid.add(v, col, row);
    }

    private void clearBankAccountFields() {
        // Clearing is delegated to the model, so the bound account, bank and SWIFT fields update
        // through their bindings.
        model.wyczyscRachunekBankowy();
    }
}
