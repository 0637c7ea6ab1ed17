/*
 * Builds three JavaFX form sections of an invoice: the authorized party, the annotation flags and
 * the correction data. Every input is bound both ways to one shared FakturaDb, so typing updates
 * the model and model setters update the inputs. The party selector exists only after
 * getAdditionalPartiesView has run, so refreshParties has no effect before that call. The GUS
 * button passes the typed NIP to FakturaActions.fetchGusData with mapGusToAuthorizedEntity as the
 * callback, and the bound fields then show the data it writes. Each get*View call builds new
 * nodes, and a repeated getAdditionalPartiesView call replaces the selector that refreshParties
 * fills.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.FakturaActions;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

public class FakturaDetailsView extends FakturaView {
    
    /**
     * Shared with every section built here; the sections read and write its properties directly
     * instead of keeping their own copies.
     */
    private final FakturaDb model;
    
    private final PodmiotService podmiotService;
    private final FakturaActions actions;
    private final ResourceBundle resourceBundle;

    /**
     * Stays null until getAdditionalPartiesView runs, which is why refreshParties checks it before
     * filling it.
     */
    private FilterableComboBox<Podmiot> upowaznionySelector;

    public FakturaDetailsView(FakturaDb model, PodmiotService podmiotService, FakturaActions actions, ResourceBundle resourceBundle) {
        this.model = model;
        this.podmiotService = podmiotService;
        this.actions = actions;
        this.resourceBundle = resourceBundle;
    }

    /**
     * A null context NIP supplies an empty list instead of querying the service, so the selector
     * then offers no parties.
     */
    public void refreshParties(String contextNip) {
        List<Podmiot> podmioty = contextNip != null ? podmiotService.getAllPodmioty(contextNip) : Collections.emptyList();
        if (upowaznionySelector != null) upowaznionySelector.setAllItems(podmioty);
    }

    public Node getAdditionalPartiesView() {
        VBox container = new VBox(10);
        container.setPadding(new Insets(10));

        upowaznionySelector = new FilterableComboBox<>();
        upowaznionySelector.setPromptText(resourceBundle.getString("prompt.selectAuthorizedEntity"));
        upowaznionySelector.setMaxWidth(Double.MAX_VALUE);
        upowaznionySelector.setConverter(FakturaConverters.createPodmiotConverter(upowaznionySelector));
        // Only a non-null selection is copied; clearing the selector leaves the model's party
        // fields as they were. The role is not taken from the selection, and the second address
        // line and country code are written even though no field in this section shows them.
        upowaznionySelector.valueProperty().addListener((obs, old, newVal) -> {
            if (newVal != null) {
                model.setUpowaznionyNazwa(newVal.getNazwa());
                model.setUpowaznionyNip(newVal.getNip());
                
                model.setUpowaznionyAdresL1(newVal.getAdresL1());
                model.setUpowaznionyAdresL2(newVal.getAdresL2());
                model.setUpowaznionyAdresKodKraju(newVal.getAdresKodKraju());
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);

        TextField tfNazwa = new TextField();
        // Two-way binding: a value set on the model by the selector or by the GUS callback appears
        // here without extra code.
        tfNazwa.textProperty().bindBidirectional(model.upowaznionyNazwaProperty());
        
        TextField tfNip = new TextField();
        tfNip.textProperty().bindBidirectional(model.upowaznionyNipProperty());
        Button btnGus = new Button();
        FontIcon icon = new FontIcon(MaterialDesignC.CLOUD_DOWNLOAD);
        icon.setIconSize(16);
        btnGus.setGraphic(icon);
        btnGus.setTooltip(new Tooltip(resourceBundle.getString("tooltip.gus.download")));
        btnGus.setOnAction(e -> {
            // With no actions object the button does nothing; otherwise the result reaches the
            // model only through the callback.
            if (actions != null) actions.fetchGusData(tfNip.getText(), this::mapGusToAuthorizedEntity);
        });
        HBox boxNip = new HBox(5, tfNip, btnGus);
        boxNip.setAlignment(Pos.CENTER_LEFT);
        // The NIP field takes all spare width in the row and the download button keeps its natural
        // size.
        HBox.setHgrow(tfNip, Priority.ALWAYS);

        TextField tfUlica = new TextField();
        tfUlica.textProperty().bindBidirectional(model.upowaznionyAdresL1Property());
        
        ComboBox<Integer> roleCombo = new ComboBox<>();
                roleCombo.getItems().addAll(1, 2, 3);
                // asObject() bridges the primitive int property to the ComboBox's Integer value.
                // Only 1, 2 and 3 are offered.
                // The wrapper is kept in the combo's properties so it lives as long as the combo.
                ObjectProperty<Integer> rolaObject = model.upowaznionyRolaProperty().asObject();
                roleCombo.getProperties().put("rolaObject", rolaObject);
                roleCombo.valueProperty().bindBidirectional(rolaObject);
        
                // Labels sit in column 0 and inputs in column 1, one row each for role, name, NIP
                // and address.
                grid.add(new Label(resourceBundle.getString("label.role")), 0, 0); grid.add(roleCombo, 1, 0);
        grid.add(new Label(resourceBundle.getString("label.name")), 0, 1); grid.add(tfNazwa, 1, 1);
        grid.add(new Label(resourceBundle.getString("label.nip")), 0, 2); grid.add(boxNip, 1, 2);
        grid.add(new Label(resourceBundle.getString("label.address")), 0, 3); grid.add(tfUlica, 1, 3);

        container.getChildren().addAll(upowaznionySelector, grid);
        return container;
    }

    public Node getAnnotationsView() {
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));

        // createCb binds each box both ways, so a box shows the model's flag when the view is
        // built and writes every change back.
        grid.add(createCb(resourceBundle.getString("label.mpp"), model.mppProperty()), 0, 0);
        grid.add(createCb(resourceBundle.getString("label.cashMethod"), model.metodaKasowaProperty()), 1, 0);
        grid.add(createCb(resourceBundle.getString("label.reverseCharge"), model.odwrotneObciazenieProperty()), 2, 0);
        grid.add(createCb(resourceBundle.getString("label.selfInvoicing"), model.samofakturowanieProperty()), 3, 0);

        grid.add(createCb(resourceBundle.getString("label.vatExemption"), model.zwolnienieZpodatkuProperty()), 0, 1);
        TextField baseZw = new TextField(); 
        baseZw.setPromptText(resourceBundle.getString("prompt.exemptionBasis"));
        baseZw.textProperty().bindBidirectional(model.podstawaZwolnieniaProperty());
        // The basis field is editable only while the exemption box is ticked; unticking it
        // disables the field but leaves its text in the model.
        baseZw.disableProperty().bind(model.zwolnienieZpodatkuProperty().not());
        // Spans columns 1 and 2 so the basis text gets more room than a single checkbox cell.
        grid.add(baseZw, 1, 1, 2, 1);

        grid.add(createCb(resourceBundle.getString("label.marginProcedure"), model.proceduraMarzyProperty()), 0, 2);
        grid.add(createCb(resourceBundle.getString("label.simplifiedProcedure"), model.proceduraUproszczonaProperty()), 1, 2);
        grid.add(createCb(resourceBundle.getString("label.exciseDutyRefund"), model.zwrotAkcyzyProperty()), 2, 2);
        grid.add(createCb(resourceBundle.getString("label.fpReceipt"), model.fakturaDoParagonuProperty()), 3, 2);
        grid.add(createCb(resourceBundle.getString("label.tpRelated"), model.podmiotPowiazanyProperty()), 0, 3);

        // Spans all four columns to divide the flags from the delivery fields below.
        grid.add(new Separator(), 0, 4, 4, 1);

        grid.add(new Label(resourceBundle.getString("label.deliveryTerms")), 0, 5);
        TextField tfDostawa = new TextField(); tfDostawa.textProperty().bindBidirectional(model.warunkiDostawyProperty()); grid.add(tfDostawa, 1, 5);

        grid.add(new Label(resourceBundle.getString("label.cargoDescription")), 2, 5);
        TextField tfLadunek = new TextField(); tfLadunek.textProperty().bindBidirectional(model.opisLadunkuProperty()); grid.add(tfLadunek, 3, 5);

        return grid;
    }

    public Node getCorrectionView() {
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10));
        grid.setHgap(10); grid.setVgap(10);

        TextField reason = new TextField(); reason.textProperty().bindBidirectional(model.przyczynaKorektyProperty());
        TextField nrKor = new TextField(); nrKor.textProperty().bindBidirectional(model.numerFakturyKorygowanejProperty());
        // PoleDaty is used through the DatePicker type, and its value is bound both ways to the
        // corrected invoice's date.
        DatePicker dateKor = new PoleDaty();
        dateKor.setMaxWidth(Double.MAX_VALUE);
        dateKor.valueProperty().bindBidirectional(model.dataFakturyKorygowanejProperty());
        TextField nrKsefKor = new TextField();
        nrKsefKor.setPromptText(resourceBundle.getString("prompt.optionalKsefNumber"));
        nrKsefKor.textProperty().bindBidirectional(model.numerKsefFakturyKorygowanejProperty());

        // The reason and, further down, the KSeF number span columns 1 to 3, while the number and
        // date rows share that space in two label and input pairs.
        grid.add(new Label(resourceBundle.getString("label.correctionReason")), 0, 0); grid.add(reason, 1, 0, 3, 1);
        grid.add(new Label(resourceBundle.getString("label.originalInvoiceNumber")), 0, 1); grid.add(nrKor, 1, 1);
        grid.add(new Label(resourceBundle.getString("label.originalInvoiceDate")), 2, 1); grid.add(dateKor, 3, 1);
        grid.add(new Label(resourceBundle.getString("label.originalInvoiceKsefNumber")), 0, 2); grid.add(nrKsefKor, 1, 2, 3, 1);

        return grid;
    }

    private void mapGusToAuthorizedEntity(PodmiotGusDto dto) {
        model.setUpowaznionyNazwa(dto.getNazwa());
        
        StringBuilder l1 = new StringBuilder();
        if (dto.getUlica() != null && !dto.getUlica().isEmpty()) l1.append(dto.getUlica()).append(" ");
        if (dto.getNrNieruchomosci() != null) l1.append(dto.getNrNieruchomosci());
        if (dto.getNrLokalu() != null && !dto.getNrLokalu().isEmpty()) l1.append("/").append(dto.getNrLokalu());
        model.setUpowaznionyAdresL1(l1.toString().trim());
        
        // Null parts become empty strings before the join, and trim removes the spare space, e.g.
        // postal code only gives just the code and both null give "".
        String l2 = (dto.getKodPocztowy() != null ? dto.getKodPocztowy() : "") + 
                    " " + 
                    (dto.getMiejscowosc() != null ? dto.getMiejscowosc() : "");
        model.setUpowaznionyAdresL2(l2.trim());
        
        // The country is always set to PL whatever the record holds.
        model.setUpowaznionyAdresKodKraju("PL");
    }
    
    /**
     * Shared by all flag checkboxes in the annotations section so that each one gets the same
     * two-way binding.
     */
    private CheckBox createCb(String txt, BooleanProperty prop) { 
        CheckBox cb = new CheckBox(txt); 
        cb.selectedProperty().bindBidirectional(prop); 
        return cb; 
    }
}
