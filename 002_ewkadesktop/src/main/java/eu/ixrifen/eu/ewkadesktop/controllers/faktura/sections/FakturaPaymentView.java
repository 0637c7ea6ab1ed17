/*
 * Builds the invoice payment section as a grid whose fields are bound in both directions to the
 * FakturaDb model, so edits go straight into the model and model changes show in the controls. The
 * payment-form combo is filled from the dictionary service and writes its parsed key back to the
 * model, clearing the bank account data for every key except 6. Account-number changes are passed
 * to the model as old/new pairs. Each getView call creates fresh controls and stores the newest
 * combo in a field.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class FakturaPaymentView extends FakturaView {

    private final FakturaDb        model;
    private final SlownikService   slownikService;
    private final ResourceBundle   resourceBundle;

    /**
     * Set by getView; it stays null until getView has been called.
     */
    private FilterableComboBox<WartoscSlownikowa> formaPlatnosciCombo;

    public FakturaPaymentView(FakturaDb model, SlownikService slownikService,
                              ResourceBundle resourceBundle) {
        this.model           = model;
        this.slownikService  = slownikService;
        this.resourceBundle  = resourceBundle;
    }

    public Node getView() {
        var grid = new GridPane();
        grid.setPadding(new Insets(10));
        grid.setHgap(10);
        grid.setVgap(10);

        var termin = new PoleDaty();
        termin.valueProperty().bindBidirectional(model.terminPlatnosciProperty());

        formaPlatnosciCombo = new FilterableComboBox<>();
        formaPlatnosciCombo.setConverter(FakturaConverters.createDictionaryConverter(formaPlatnosciCombo));
        formaPlatnosciCombo.setAllItems(
                slownikService.getAllValues("TFormaPlatnosci"));
        // Dictionary keys are strings. A key that does not parse as an integer, or any exception
        // from the model calls, is swallowed, so the model keeps its previous form. For example,
        // key "6" sets form 6 and keeps the bank fields, while key "1" sets form 1 and clears
        // them. A null selection is ignored and changes nothing.
        formaPlatnosciCombo.valueProperty().addListener((obs, ov, nv) -> {
            if (nv != null) {
                try {
                    int formaPlatnosci = Integer.parseInt(nv.getKlucz());
                    model.setFormaPlatnosci(formaPlatnosci);
                    if (formaPlatnosci != 6) clearBankAccountFields();
                } catch (Exception ignored) {}
            }
        });

        var nrRach = new TextField();
        nrRach.textProperty().bindBidirectional(model.numerRachunkuProperty());
        // Fires on every change of the account number, whether it was typed in nrRach or set on
        // the model, and hands both the previous and the new text to the model.
        model.numerRachunkuProperty().addListener((obs, stary, nowy) ->
                model.poZmianieNumeruRachunku(stary, nowy));

        var bank = new TextField();
        bank.textProperty().bindBidirectional(model.nazwaBankuProperty());

        var swift = new TextField();
        swift.textProperty().bindBidirectional(model.swiftProperty());

        var cbZaplacono = new CheckBox(resourceBundle.getString("label.paid"));
        cbZaplacono.selectedProperty().bindBidirectional(model.zaplaconoProperty());
        var dataZapl = new PoleDaty();
        dataZapl.valueProperty().bindBidirectional(model.dataZaplatyProperty());
        // The payment date is editable only while the paid box is ticked, and the binding follows
        // later toggles.
        dataZapl.disableProperty().bind(cbZaplacono.selectedProperty().not());

        var link = new TextField();
        link.textProperty().bindBidirectional(model.linkDoPlatnosciProperty());

        var ipk = new TextField();
        ipk.textProperty().bindBidirectional(model.ipkSeFProperty());

        addToGrid(grid, resourceBundle.getString("label.dueDate"), termin, 0, 0);
        addToGrid(grid, resourceBundle.getString("label.form"), formaPlatnosciCombo, 1, 0);
        addToGrid(grid, resourceBundle.getString("label.paymentDescription"), new TextField(), 2, 0);
        addToGrid(grid, resourceBundle.getString("label.accountNumber"), nrRach, 0, 1);
        addToGrid(grid, resourceBundle.getString("label.bank"), bank, 1, 1);
        addToGrid(grid, resourceBundle.getString("label.swift"), swift, 2, 1);
        grid.add(new Separator(), 0, 2, 3, 1);
        grid.add(cbZaplacono, 0, 3);
        addToGrid(grid, resourceBundle.getString("label.paymentDate"), dataZapl, 1, 3);
        grid.add(new Separator(), 0, 4, 3, 1);
        addToGrid(grid, resourceBundle.getString("label.paymentLink"), link, 0, 5);
        // This must come after addToGrid, because only then is the field's parent the VBox placed
        // in the grid. That box is widened to cover columns 0 and 1, beside the identifier in
        // column 2.
        GridPane.setColumnSpan(link.getParent(), 2);
        addToGrid(grid, resourceBundle.getString("label.paymentIdentifier"), ipk, 2, 5);

        return grid;
    }

    /**
     * Wraps the field under its caption in a VBox with 2px spacing and puts that box, not the
     * field itself, in the given cell.
     */
    private void addToGrid(GridPane grid, String label, Node field, int col, int row) {
        var v = new VBox(2, new Label(label), field);
        grid.add(v, col, row);
    }

    private void clearBankAccountFields() {
        model.wyczyscRachunekBankowy();
    }
}
