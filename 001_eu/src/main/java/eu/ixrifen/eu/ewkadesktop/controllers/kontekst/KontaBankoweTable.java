/*
 * Builds an editable JavaFX table of bank accounts with an add-account toolbar above it, and
 * returns both in a VBox. Each column reads a property of KontaBankowe, so edits land directly in
 * the account objects. A button column removes its row, and the toolbar button appends a new
 * account. If the list passed in is already observable, the table uses it directly, so adds and
 * removes show up in the caller's list; otherwise the table works on a copy.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.kontekst;

import eu.ixrifen.eu.ewkadesktop.controls.FokusFormularza;
import eu.ixrifen.eu.ewkadesktop.controls.TablePlaceholders;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class KontaBankoweTable {

	/**
	 * Shared by buildTable and the add button's handler, which appends to whatever items list was
	 * set on this table.
	 */
	private final TableView<KontaBankowe> table = new TableView<>();

	public VBox buildTable(List<KontaBankowe> itemsList) {
		// Alias
		TableColumn<KontaBankowe, String> colAlias = new TableColumn<>("Alias");
		// Returning the item's own property lets the default edit-commit handler write committed
		// text back into the account object.
		colAlias.setCellValueFactory(data -> data.getValue().aliasProperty());
		colAlias.setCellFactory(TextFieldTableCell.forTableColumn());
		colAlias.setPrefWidth(100);

		// Numer
		TableColumn<KontaBankowe, String> colNumer = new TableColumn<>("Numer Konta");
		colNumer.setCellValueFactory(data -> data.getValue().numerKontaProperty());
		colNumer.setCellFactory(TextFieldTableCell.forTableColumn());
		colNumer.setPrefWidth(220);

		// Bank
		TableColumn<KontaBankowe, String> colBank = new TableColumn<>("Bank");
		colBank.setCellValueFactory(data -> data.getValue().bankProperty());
		colBank.setCellFactory(TextFieldTableCell.forTableColumn());
		colBank.setPrefWidth(120);

		// SWIFT
		TableColumn<KontaBankowe, String> colSwift = new TableColumn<>("SWIFT");
		colSwift.setCellValueFactory(data -> data.getValue().swiftProperty());
		colSwift.setCellFactory(TextFieldTableCell.forTableColumn());
		colSwift.setPrefWidth(80);

		// Waluta
		TableColumn<KontaBankowe, String> colWaluta = new TableColumn<>("Waluta");
		colWaluta.setCellValueFactory(data -> data.getValue().walutaProperty());
		// The dropdown offers only these five currency codes; a value outside the list is still
		// displayed but cannot be picked again once changed.
		colWaluta.setCellFactory(ComboBoxTableCell.forTableColumn("PLN", "EUR", "USD", "GBP", "CHF"));
		colWaluta.setPrefWidth(70);

		// Domyślne
		TableColumn<KontaBankowe, Boolean> colDomyslne = new TableColumn<>("Domyślne");
		colDomyslne.setCellValueFactory(data -> data.getValue().domyslneProperty());
		// CheckBoxTableCell binds to the property from the cell value factory, so ticking writes
		// straight to domyslneProperty without an edit commit; it only responds because both this
		// column and the table are editable.
		colDomyslne.setCellFactory(CheckBoxTableCell.forTableColumn(colDomyslne));
		colDomyslne.setEditable(true);
		colDomyslne.setPrefWidth(70);

		// Akcja
		TableColumn<KontaBankowe, Void> colAction = new TableColumn<>("");
		// A Void column with no cell value factory: its cells carry only the delete button, which
		// updateItem hides on empty filler rows.
		colAction.setCellFactory(column -> new TableCell<>() {
			private final Button btn = new Button("X");

			{
				btn.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
				btn.setOnAction(event -> {
					TableView<KontaBankowe> tabela = getTableView();
					// The row is looked up at click time from getIndex, because cells are reused
					// for different rows as the table scrolls.
					KontaBankowe item = tabela.getItems().get(getIndex());
					// Called while the cell still belongs to the row being deleted, before the
					// item disappears from the list.
					FokusFormularza.przeniesPrzedUsunieciem(this, tabela);
					tabela.getItems().remove(item);
				});
			}

			@Override
			protected void updateItem(Void item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setGraphic(null);
				} else {
					setGraphic(btn);
				}
			}
		});
		colAction.setPrefWidth(40);

		table.getColumns().addAll(List.of(colAlias, colNumer, colBank, colSwift, colWaluta, colDomyslne, colAction));

		if (itemsList instanceof ObservableList) {
			table.setItems((ObservableList<KontaBankowe>) itemsList);
		} else {
			table.setItems(FXCollections.observableArrayList(itemsList));
		}
		table.setEditable(true);
		// Columns shrink or grow to fill the width, with the last column, the button one,
		// absorbing the slack.
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		table.setPrefHeight(200);
		// Sets the empty-table placeholder through TablePlaceholders, using the key given here.
		TablePlaceholders.ustaw(table, "kontekst.bankAccounts.empty");

		// Toolbar
		Button btnAdd = new Button("Dodaj konto");
		btnAdd.setOnAction(event -> {
			// A new row starts with alias "Nowe" and currency PLN; its other fields keep whatever
			// KontaBankowe's constructor sets.
			KontaBankowe nowe = new KontaBankowe();
			nowe.setAlias("Nowe");
			nowe.setWaluta("PLN");
			table.getItems().add(nowe);
		});

		HBox toolbar = new HBox(10, btnAdd);

		VBox container = new VBox(5, toolbar, table);
		VBox.setVgrow(table, Priority.ALWAYS);

		return container;
	}
}
