/*
 * Shows a table of invoices whose stored context tax ID may be wrong, and lets the operator
 * correct them. loadData builds the set of normalized tax IDs from all contexts. It then asks
 * InvoiceContextRepairAdvisor for a proposal for each candidate row and wraps each pair in a
 * RepairCandidateView held in data, which the table shows through the filtered view. Checked
 * NEEDS_REPAIR rows are repaired in bulk after a confirmation dialog, while a single
 * AMBIGUOUS_BOTH_OWNED row is resolved by a seller-or-buyer choice. Both repair paths write a
 * backup CSV first, then call repairKontekstNip in the same background task and reload the list on
 * success.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.diagnostyka;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceContextRepairAdvisor;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaRepairCandidateRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.RepairAction;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.SettingsService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Ekran naprawy pola {@code faktura.kontekst_nip}.
 *
 * <p>Ekran stosuje propozycję z {@link InvoiceContextRepairAdvisor},
 * pozwala operatorowi przejrzeć listę kandydatów, zaznaczyć przypadki {@code NEEDS_REPAIR},
 * a dla przypadków {@code AMBIGUOUS_BOTH_OWNED} (oba NIP'y należą do własnych
 * kontekstów) zapytać operatora o decyzję (sprzedawca vs nabywca).
 *
 * <p>Przebieg naprawy: {@code Dialogi.potwierdzenie}
 * → {@link FakturaService#repairKontekstNip(List)} → refresh listy + komunikat.
 *
 * <p><b>Backup CSV</b> zapisywany przed naprawą zawiera kolumny:
 * {@code id;numer;data_wystawienia;sprzedawca_nip;nabywca_nip;kontekst_nip_old;kontekst_nip_new}.
 * Plik leży w katalogu {@code <settingsPath>/repair-backups/}.
 */
@Slf4j
public class KontekstNaprawaController extends AbstractController implements Initializable {

	/**
	 * csv() tests for a literal semicolon rather than this constant, so changing the separator
	 * here alone would leave quoting keyed to ';'.
	 */
	private static final String CSV_SEPARATOR = ";";
	/**
	 * Gives backup files names of the form repair-<yyyyMMdd-HHmmss>.csv, resolved to the second.
	 */
	private static final DateTimeFormatter BACKUP_TS_FORMAT =
		DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	/**
	 * Used to fetch repair candidates and to apply repair actions.
	 */
	private final FakturaService fakturaService;
	/**
	 * Used only to read every context, so that their tax IDs form the owned set.
	 */
	private final KontekstService kontekstService;

	@FXML
	private TableView<RepairCandidateView> tableView;
	@FXML
	private Label summaryLabel;
	@FXML
	private ToggleButton onlyNeedsRepairToggle;

	/**
	 * Set in initialize before buildColumns, which reads every header and hint from it.
	 */
	private ResourceBundle resourceBundle;
	/**
	 * Holds every loaded candidate regardless of the filter; export, repair, summary and
	 * findViewById all work over this list, not over what the table shows.
	 */
	private final ObservableList<RepairCandidateView> data = FXCollections.observableArrayList();
	/**
	 * Table-facing view of data; its predicate starts as accept-all and is replaced by
	 * applyFilter.
	 */
	private final FilteredList<RepairCandidateView> filtered = new FilteredList<>(data, v -> true);
	/**
	 * Starts as an empty immutable set and is replaced inside the load task with the normalized
	 * owned tax IDs.
	 */
	private Set<String> ownedNips = Set.of();

	@Inject
	public KontekstNaprawaController(FakturaService fakturaService, KontekstService kontekstService) {
		this.fakturaService = fakturaService;
		this.kontekstService = kontekstService;
	}

	/**
	 * Order matters: the bundle must be stored before columns are built, the table must show
	 * filtered before data arrives, and the toggle listener is attached before the first load.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resourceBundle = resources;
		buildColumns();
		tableView.setItems(filtered);
		onlyNeedsRepairToggle.setSelected(false);
		onlyNeedsRepairToggle.selectedProperty().addListener((obs, was, is) -> applyFilter());
		loadData();
	}

	/**
	 * Maps each RepairCandidateView to nine columns. Every column except the checkbox is computed
	 * on each cell request from the row and proposal, so its text does not change until data is
	 * reloaded.
	 */
	private void buildColumns() {
		TableColumn<RepairCandidateView, Boolean> colCheck = new TableColumn<>("");
		// The checkbox column's value is the view's own selected property, so a change to it
		// reaches the cell.
		colCheck.setCellValueFactory(c -> c.getValue().selectedProperty());
		// Each cell gets the same localized hint, shown as a tooltip when the checkbox is blocked.
		colCheck.setCellFactory(col -> new RepairCheckBoxCell(
			resourceBundle.getString("diagnostics.invoiceContextRepair.checkboxDisabledHint")));
		colCheck.setSortable(false);
		colCheck.setMinWidth(40);
		colCheck.setMaxWidth(40);

		TableColumn<RepairCandidateView, String> colStatus = new TableColumn<>(
			resourceBundle.getString("diagnostics.invoiceContextRepair.column.status"));
		// Status text comes from localizeStatus; the three out-of-context statuses show their raw
		// enum name.
		colStatus.setCellValueFactory(c -> new SimpleStringProperty(localizeStatus(c.getValue().getProposal().status())));
		colStatus.setMinWidth(150);

		TableColumn<RepairCandidateView, Long> colId = new TableColumn<>(
			resourceBundle.getString("diagnostics.invoiceContextRepair.column.id"));
		colId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getRow().getId()));
		colId.setMinWidth(60);

		TableColumn<RepairCandidateView, String> colNumer = new TableColumn<>(
			resourceBundle.getString("diagnostics.invoiceContextRepair.column.numer"));
		colNumer.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNumer())));
		colNumer.setMinWidth(140);

		TableColumn<RepairCandidateView, String> colData = new TableColumn<>(
			resourceBundle.getString("diagnostics.invoiceContextRepair.column.data"));
		colData.setCellValueFactory(c -> new SimpleStringProperty(formatDate(c.getValue().getRow().getDataWystawienia())));
		colData.setMinWidth(110);

		TableColumn<RepairCandidateView, String> colSprzedawca = new TableColumn<>(
			resourceBundle.getString("diagnostics.invoiceContextRepair.column.sprzedawca"));
		colSprzedawca.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getSprzedawcaNip())));
		colSprzedawca.setMinWidth(130);

		TableColumn<RepairCandidateView, String> colNabywca = new TableColumn<>(
			resourceBundle.getString("diagnostics.invoiceContextRepair.column.nabywca"));
		colNabywca.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNabywcaNip())));
		colNabywca.setMinWidth(130);

		TableColumn<RepairCandidateView, String> colCurrent = new TableColumn<>(
			resourceBundle.getString("diagnostics.invoiceContextRepair.column.currentKontekst"));
		colCurrent.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getKontekstNip())));
		colCurrent.setMinWidth(130);

		TableColumn<RepairCandidateView, String> colExpected = new TableColumn<>(
			resourceBundle.getString("diagnostics.invoiceContextRepair.column.expectedKontekst"));
		// Only a null expected value becomes an em dash here; unlike safe(), a blank string is
		// shown as is.
		colExpected.setCellValueFactory(c -> new SimpleStringProperty(
			c.getValue().getProposal().expectedKontekstNip() == null
				? "—"
				: c.getValue().getProposal().expectedKontekstNip()));
		colExpected.setMinWidth(130);

		tableView.getColumns().setAll(List.of(colCheck, colStatus, colId, colNumer, colData,
			colSprzedawca, colNabywca, colCurrent, colExpected));
		// Editable so the checkbox column can take input; the other columns have no editing cell
		// factory.
		tableView.setEditable(true);
		tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

		// Tooltip z uzasadnieniem propozycji dla całego wiersza.
		tableView.setRowFactory(tv -> new TableRow<>() {
			// Rows are reused while scrolling, so the tooltip is cleared for empty rows and
			// rebuilt from the proposal's reason for filled ones.
			@Override
			protected void updateItem(RepairCandidateView item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setTooltip(null);
				} else {
					setTooltip(new Tooltip(item.getProposal().reason()));
				}
			}
		});
	}

	/**
	 * The work runs inside a Task handed to executeBackgroundTask together with success and
	 * failure callbacks. Each call creates fresh view objects, so any checkbox selections are
	 * dropped on reload.
	 */
	private void loadData() {
		Task<List<RepairCandidateView>> task = new Task<>() {
			@Override
			protected List<RepairCandidateView> call() {
				// Null tax IDs are skipped before normalize, and IDs that are empty after
				// normalize are dropped, so the advisor never receives an empty owned ID.
				Set<String> nipy = kontekstService.getAllKonteksty().stream()
					.map(Kontekst::getNip)
					.filter(Objects::nonNull)
					.map(TaxIdValidator::normalize)
					.filter(s -> !s.isEmpty())
					.collect(Collectors.toCollection(HashSet::new));
				ownedNips = nipy;
				List<FakturaRepairCandidateRow> rows = fakturaService.findRepairCandidates();
				List<RepairCandidateView> views = new ArrayList<>(rows.size());
				for (FakturaRepairCandidateRow row : rows) {
					// Every row is classified against the same owned set; the advisor's status and
					// expected value drive the rest of the screen.
					InvoiceContextRepairAdvisor.RepairProposal proposal =
						InvoiceContextRepairAdvisor.propose(row, nipy);
					views.add(new RepairCandidateView(row, proposal));
				}
				return views;
			}
		};

		// On success the list is replaced, then the summary is counted, then the filter is
		// reapplied; a failure is only logged, leaving the previous list on screen.
		executeBackgroundTask(task, null, tableView,
			views -> {
				data.setAll(views);
				updateSummary();
				applyFilter();
			},
			ex -> log.error("Błąd ładowania kandydatów do naprawy", ex));
	}

	/**
	 * The toggle state is read once per call and captured in the predicate, which is why the
	 * toggle listener calls this method again on every change.
	 */
	private void applyFilter() {
		boolean only = onlyNeedsRepairToggle.isSelected();
		// With the toggle off every row passes; with it on, only NEEDS_REPAIR rows remain.
		filtered.setPredicate(v -> !only
			|| v.getProposal().status() == InvoiceContextRepairAdvisor.RepairStatus.NEEDS_REPAIR);
	}

	/**
	 * Counts over data, not over the filtered view, so the numbers do not change with the toggle.
	 * Out-of-context statuses fall into none of the five counts.
	 */
	private void updateSummary() {
		long needs = data.stream().filter(v -> v.getProposal().status() == InvoiceContextRepairAdvisor.RepairStatus.NEEDS_REPAIR).count();
		long ambig = data.stream().filter(v -> v.getProposal().status() == InvoiceContextRepairAdvisor.RepairStatus.AMBIGUOUS_BOTH_OWNED).count();
		long unres = data.stream().filter(v -> v.getProposal().status() == InvoiceContextRepairAdvisor.RepairStatus.UNRESOLVABLE).count();
		long missing = data.stream().filter(v -> v.getProposal().status() == InvoiceContextRepairAdvisor.RepairStatus.MISSING_NIPS).count();
		long ok = data.stream().filter(v -> v.getProposal().status() == InvoiceContextRepairAdvisor.RepairStatus.OK).count();
		// The format string receives the counts in this fixed order: needs repair, ambiguous,
		// unresolvable, missing tax IDs, ok.
		summaryLabel.setText(String.format(
			resourceBundle.getString("diagnostics.invoiceContextRepair.summary.format"),
			needs, ambig, unres, missing, ok));
	}

	/**
	 * Reloads from the services; see loadData for what is lost.
	 */
	@FXML
	public void refresh(ActionEvent event) {
		loadData();
	}

	/**
	 * Writes every loaded candidate, including rows hidden by the filter; closing the chooser
	 * without picking a file does nothing.
	 */
	@FXML
	public void exportProposalsCsv(ActionEvent event) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(resourceBundle.getString("diagnostics.invoiceContextRepair.exportCsv"));
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
		chooser.setInitialFileName("propozycje-naprawy-kontekstu.csv");

		File target = chooser.showSaveDialog(getCurrentStage());
		if (target == null) {
			return;
		}
		try {
			// Runs on the calling thread, and only an IOException becomes an error alert.
			writeCsv(target.toPath(), data);
		} catch (IOException ex) {
			log.error("Błąd zapisu CSV propozycji", ex);
			getApplication().showAlert(
				resourceBundle.getString("diagnostics.invoiceContextRepair.error.title"),
				ex.getMessage(), Alert.AlertType.ERROR);
		}
	}

	/**
	 * Only rows that are both checked and NEEDS_REPAIR become actions, so a non-repairable row is
	 * skipped even if its selected flag were set some other way. Each action carries the invoice
	 * id, the stored value and the advisor's expected value.
	 */
	@FXML
	public void repairSelected(ActionEvent event) {
		List<RepairAction> actions = data.stream()
			.filter(RepairCandidateView::isSelected)
			.filter(v -> v.getProposal().status() == InvoiceContextRepairAdvisor.RepairStatus.NEEDS_REPAIR)
			.map(v -> new RepairAction(
				v.getRow().getId(),
				v.getRow().getKontekstNip(),
				v.getProposal().expectedKontekstNip()))
			.toList();

		// With nothing to do, the operator is told so and no backup path is resolved.
		if (actions.isEmpty()) {
			getApplication().showAlert(
				resourceBundle.getString("diagnostics.invoiceContextRepair.confirm.title"),
				resourceBundle.getString("diagnostics.invoiceContextRepair.nothingSelected"),
				Alert.AlertType.INFORMATION);
			return;
		}

		// Resolved before confirmation so the dialog can show where the backup will go. This call
		// already creates the backup directory, even if the operator then cancels.
		Path backupPath = resolveBackupPath();
		if (!confirmRepair(actions, backupPath)) {
			return;
		}

		// The backup is written before the repair call in the same task, so an IOException from
		// the backup skips the repair and goes to the failure callback.
		Task<Integer> task = new Task<>() {
			@Override
			protected Integer call() throws Exception {
				writeBackupCsv(backupPath, actions);
				return fakturaService.repairKontekstNip(actions);
			}
		};

		// Success shows the count returned by repairKontekstNip with the absolute backup path,
		// then reloads so the fixed rows are reclassified.
		executeBackgroundTask(task, null, tableView,
			updated -> {
				getApplication().showNotification(
					String.format(
						resourceBundle.getString("diagnostics.invoiceContextRepair.success.format"),
						updated, backupPath.toAbsolutePath()),
					resourceBundle.getString("diagnostics.invoiceContextRepair.success.title"), "info");
				loadData();
			},
			ex -> {
				// The alert uses the rollback message key with the exception message as detail, or
				// an empty string when the message is null.
				log.error("Naprawa kontekstu zakończona błędem", ex);
				getApplication().showAlert(
					resourceBundle.getString("diagnostics.invoiceContextRepair.error.title"),
					resourceBundle.getString("diagnostics.invoiceContextRepair.error.rollback"),
					ex.getMessage() == null ? "" : ex.getMessage(),
					Alert.AlertType.ERROR);
			});
	}

	/**
	 * Works on the highlighted table row, not on the checkboxes, and only when its status is
	 * AMBIGUOUS_BOTH_OWNED.
	 */
	@FXML
	public void resolveAmbiguous(ActionEvent event) {
		RepairCandidateView selected = tableView.getSelectionModel().getSelectedItem();
		if (selected == null) {
			getApplication().showAlert(
				resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.title"),
				resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.notSelected"),
				Alert.AlertType.INFORMATION);
			return;
		}
		if (selected.getProposal().status() != InvoiceContextRepairAdvisor.RepairStatus.AMBIGUOUS_BOTH_OWNED) {
			getApplication().showAlert(
				resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.title"),
				resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.notAmbiguous"),
				Alert.AlertType.INFORMATION);
			return;
		}

		// The options show the raw tax IDs; only the chosen one is normalized below.
		String sellerNip = selected.getRow().getSprzedawcaNip();
		String buyerNip = selected.getRow().getNabywcaNip();
		String optionSeller = String.format(
			resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.optionSeller"),
			sellerNip);
		String optionBuyer = String.format(
			resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.optionBuyer"),
			buyerNip);

		// The seller option is preselected; cancelling the dialog yields an empty result and
		// nothing happens.
		ChoiceDialog<String> dialog = Dialogi.wybor(
			resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.title"),
			String.format(resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.header"),
				selected.getRow().getId(), safe(selected.getRow().getNumer())),
			resourceBundle.getString("diagnostics.invoiceContextRepair.resolve.prompt"),
			optionSeller,
			List.of(optionSeller, optionBuyer));
		dialog.initOwner(getCurrentStage());
		dialog.showAndWait().ifPresent(choice -> {
			// The choice is matched back by comparing it with the seller text; anything else means
			// the buyer. The old value stored in the action stays unnormalized.
			String chosenNip = TaxIdValidator.normalize(optionSeller.equals(choice) ? sellerNip : buyerNip);
			RepairAction action = new RepairAction(
				selected.getRow().getId(),
				selected.getRow().getKontekstNip(),
				chosenNip);
			// This path has no confirmRepair step: the dialog choice itself starts the backup and
			// repair of the single action, with the same callbacks as the bulk repair.
			Path backupPath = resolveBackupPath();
			Task<Integer> task = new Task<>() {
				@Override
				protected Integer call() throws Exception {
					writeBackupCsv(backupPath, List.of(action));
					return fakturaService.repairKontekstNip(List.of(action));
				}
			};
			executeBackgroundTask(task, null, tableView,
				updated -> {
					getApplication().showNotification(
						String.format(
							resourceBundle.getString("diagnostics.invoiceContextRepair.success.format"),
							updated, backupPath.toAbsolutePath()),
						resourceBundle.getString("diagnostics.invoiceContextRepair.success.title"), "info");
					loadData();
				},
				ex -> {
					log.error("Rozstrzygnięcie ambiguous zakończone błędem", ex);
					getApplication().showAlert(
						resourceBundle.getString("diagnostics.invoiceContextRepair.error.title"),
						resourceBundle.getString("diagnostics.invoiceContextRepair.error.rollback"),
						ex.getMessage() == null ? "" : ex.getMessage(),
						Alert.AlertType.ERROR);
				});
		});
	}

	/**
	 * Returns true only when the dialog closes with OK, and OK can only be pressed once the
	 * acknowledgement checkbox is ticked.
	 */
	private boolean confirmRepair(List<RepairAction> actions, Path backupPath) {
		Alert dialog = Dialogi.potwierdzenie(
			resourceBundle.getString("diagnostics.invoiceContextRepair.confirm.title"),
			String.format(
				resourceBundle.getString("diagnostics.invoiceContextRepair.confirm.header"),
				actions.size()),
			null);
		dialog.initOwner(getCurrentStage());

		StringBuilder preview = new StringBuilder();
		// Lists at most five actions; for eight actions, five lines are shown and the 'more' line
		// reports the remaining three.
		int previewLimit = Math.min(5, actions.size());
		for (int i = 0; i < previewLimit; i++) {
			RepairAction a = actions.get(i);
			preview.append(String.format("[%d] %s → %s%n",
				a.fakturaId(), safe(a.oldKontekstNip()), safe(a.newKontekstNip())));
		}
		if (actions.size() > previewLimit) {
			preview.append(String.format(
				resourceBundle.getString("diagnostics.invoiceContextRepair.confirm.more"),
				actions.size() - previewLimit));
			preview.append(System.lineSeparator());
		}
		// A blank line separates the list from the backup path line.
		preview.append(System.lineSeparator());
		preview.append(String.format(
			resourceBundle.getString("diagnostics.invoiceContextRepair.confirm.backup"),
			backupPath.toAbsolutePath()));

		Label previewLabel = new Label(preview.toString());
		previewLabel.setWrapText(true);
		// The acknowledgement text is formatted with the number of actions.
		CheckBox understand = new CheckBox(String.format(
			resourceBundle.getString("diagnostics.invoiceContextRepair.confirm.understand"),
			actions.size()));

		VBox content = new VBox(10, previewLabel, understand);
		dialog.getDialogPane().setContent(content);

		// Przycisk OK nieaktywny, dopóki operator nie zaznaczy checkboxa.
		dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
			.bind(Bindings.not(understand.selectedProperty()));

		// Pressing cancel or closing the dialog any other way yields false.
		return dialog.showAndWait().filter(bt -> bt == ButtonType.OK).isPresent();
	}

	/**
	 * Builds the backup file path under the settings directory and creates the directory if
	 * needed. A failure is rethrown unchecked to the caller, which in both callers happens before
	 * any task is created.
	 */
	private Path resolveBackupPath() {
		Path dir = Paths.get(SettingsService.getSettingsPath(), "repair-backups");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new RuntimeException("Nie udało się utworzyć katalogu backupu: " + dir, e);
		}
		// The name depends only on the current time, to the second.
		String filename = "repair-" + LocalDateTime.now().format(BACKUP_TS_FORMAT) + ".csv";
		return dir.resolve(filename);
	}

	/**
	 * Writes a header, then one line per action. Invoice details are looked up in data by id; when
	 * no view matches, those four cells are left empty while the id and the old and new values are
	 * still written.
	 */
	private void writeBackupCsv(Path target, List<RepairAction> actions) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
			writer.write(String.join(CSV_SEPARATOR,
				"id", "numer", "data_wystawienia", "sprzedawca_nip", "nabywca_nip",
				"kontekst_nip_old", "kontekst_nip_new"));
			writer.newLine();
			for (RepairAction a : actions) {
				// Runs inside the background task and scans data, so it reflects whatever list is
				// loaded at that moment.
				RepairCandidateView view = findViewById(a.fakturaId());
				FakturaRepairCandidateRow r = view == null ? null : view.getRow();
				writer.write(String.join(CSV_SEPARATOR,
					Long.toString(a.fakturaId()),
					csv(r == null ? null : r.getNumer()),
					csv(r == null ? null : formatDate(r.getDataWystawienia())),
					csv(r == null ? null : r.getSprzedawcaNip()),
					csv(r == null ? null : r.getNabywcaNip()),
					csv(a.oldKontekstNip()),
					csv(a.newKontekstNip())));
				writer.newLine();
			}
		}
	}

	/**
	 * Uses the same layout as the backup file, but with the current and expected values plus the
	 * status enum name instead of old and new.
	 */
	private void writeCsv(Path target, List<RepairCandidateView> rows) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
			writer.write(String.join(CSV_SEPARATOR,
				"id", "numer", "data_wystawienia", "sprzedawca_nip", "nabywca_nip",
				"kontekst_nip_current", "kontekst_nip_expected", "status"));
			writer.newLine();
			for (RepairCandidateView v : rows) {
				FakturaRepairCandidateRow r = v.getRow();
				writer.write(String.join(CSV_SEPARATOR,
					Long.toString(r.getId()),
					csv(r.getNumer()),
					csv(formatDate(r.getDataWystawienia())),
					csv(r.getSprzedawcaNip()),
					csv(r.getNabywcaNip()),
					csv(r.getKontekstNip()),
					csv(v.getProposal().expectedKontekstNip()),
					csv(v.getProposal().status().name())));
				writer.newLine();
			}
		}
	}

	/**
	 * Linear search over data that returns null when the id is absent; with a duplicate id, the
	 * first match wins.
	 */
	private RepairCandidateView findViewById(long id) {
		for (RepairCandidateView v : data) {
			if (v.getRow().getId() == id) return v;
		}
		return null;
	}

	/**
	 * Maps each advisor status to a bundle key; the switch expression has no default, so it must
	 * name every constant of that enum.
	 */
	private String localizeStatus(InvoiceContextRepairAdvisor.RepairStatus status) {
		return switch (status) {
			case OK -> resourceBundle.getString("diagnostics.invoiceContextRepair.status.ok");
			case NEEDS_REPAIR -> resourceBundle.getString("diagnostics.invoiceContextRepair.status.needsRepair");
			case AMBIGUOUS_BOTH_OWNED -> resourceBundle.getString("diagnostics.invoiceContextRepair.status.ambiguous");
			case UNRESOLVABLE -> resourceBundle.getString("diagnostics.invoiceContextRepair.status.unresolvable");
			case MISSING_NIPS -> resourceBundle.getString("diagnostics.invoiceContextRepair.status.missingNips");
			case OUT_OF_CONTEXT_NIP_MISMATCH,
				 OUT_OF_CONTEXT_SUBJECT3_ONLY,
				 OUT_OF_CONTEXT_SELF_INVOICING -> status.name();
		};
	}

	/**
	 * Null and blank strings alike become an em dash for display.
	 */
	private static String safe(String value) {
		return (value == null || value.isBlank()) ? "—" : value;
	}

	/**
	 * A present date is written in ISO form via LocalDate.toString; a missing one becomes an empty
	 * string.
	 */
	private static String formatDate(LocalDate date) {
		return date == null ? "" : date.toString();
	}

	/**
	 * Minimalny quoting CSV — wrap w cudzysłowy gdy wartość zawiera separator,
	 * cudzysłów albo newline.
	 */
	private static String csv(String value) {
		// Null becomes an empty cell.
		if (value == null) {
			return "";
		}
		// Only a semicolon, a double quote or a line feed triggers quoting. Inner quotes are
		// doubled, so a"b becomes "a""b" and a;b becomes "a;b".
		if (value.contains(";") || value.contains("\"") || value.contains("\n")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Model-view widoku wiersza — łączy surowy rekord z propozycją advisor'a.
	 * Properties:
	 * <ul>
	 *   <li>{@code row} — dane wejściowe z repo (read-only).</li>
	 *   <li>{@code proposal} — propozycja z {@link InvoiceContextRepairAdvisor}.</li>
	 *   <li>{@code selected} — checkbox w pierwszej kolumnie; aktywny tylko dla
	 *       {@code NEEDS_REPAIR}.</li>
	 * </ul>
	 */
	@Getter
	public static class RepairCandidateView {
		/**
		 * Row and proposal are fixed for the object's life; a reload replaces the whole view
		 * rather than updating it.
		 */
		private final FakturaRepairCandidateRow row;
		private final InvoiceContextRepairAdvisor.RepairProposal proposal;
		/**
		 * Starts unchecked; RepairCheckBoxCell writes it and repairSelected reads it.
		 */
		private final SimpleBooleanProperty selected = new SimpleBooleanProperty(false);

		public RepairCandidateView(FakturaRepairCandidateRow row, InvoiceContextRepairAdvisor.RepairProposal proposal) {
			this.row = row;
			this.proposal = proposal;
		}

		public boolean isSelected() {
			return selected.get();
		}

		public SimpleBooleanProperty selectedProperty() {
			return selected;
		}
	}

	/**
	 * Checkbox w pierwszej kolumnie — zablokowany dla statusów innych
	 * niż {@code NEEDS_REPAIR}, z tooltipem wyjaśniającym blokadę.
	 */
	private static class RepairCheckBoxCell extends TableCell<RepairCandidateView, Boolean> {
		/**
		 * One checkbox per cell, reused as the cell is rebound to different rows.
		 */
		private final CheckBox checkBox = new CheckBox();
		private final Tooltip disabledTooltip;
		/**
		 * The view the checkbox currently edits; null while the cell is empty.
		 */
		private RepairCandidateView boundView;

		RepairCheckBoxCell(String disabledHint) {
			this.disabledTooltip = new Tooltip(disabledHint);
			// Writes the tick into the bound view only for NEEDS_REPAIR; otherwise the checkbox is
			// reset to unticked and the view is left unchanged.
			checkBox.setOnAction(e -> {
				if (boundView != null && boundView.getProposal().status()
					== InvoiceContextRepairAdvisor.RepairStatus.NEEDS_REPAIR) {
					boundView.selectedProperty().set(checkBox.isSelected());
				} else {
					checkBox.setSelected(false);
				}
			});
			setGraphic(checkBox);
		}

		@Override
		protected void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			// The view comes from the table row, since the cell's own value is only the Boolean.
			RepairCandidateView view = getTableRow() == null ? null : getTableRow().getItem();
			// Empty cells drop the binding and the graphic, so a reused cell cannot write into a
			// view it no longer shows.
			if (empty || view == null) {
				boundView = null;
				setGraphic(null);
				setTooltip(null);
				return;
			}
			boundView = view;
			boolean editable = view.getProposal().status()
				== InvoiceContextRepairAdvisor.RepairStatus.NEEDS_REPAIR;
			checkBox.setDisable(!editable);
			// The checkbox is set from the view on every update, because the same cell may last
			// have shown another row.
			checkBox.setSelected(view.isSelected());
			setTooltip(editable ? null : disabledTooltip);
			setGraphic(checkBox);
		}
	}
}
