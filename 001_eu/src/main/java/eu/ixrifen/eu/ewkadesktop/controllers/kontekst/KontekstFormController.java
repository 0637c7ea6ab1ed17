/*
 * Runs the create/edit form for a Kontekst record by filling in the hooks of
 * AbstractFormController. createFormBuilder hands the builder the numbering schemes, payment-form
 * dictionary values and callbacks for GUS lookup and KSeF token and certificate tests. Before any
 * save or update, the NIP is normalized and blank credential fields become null. In create mode,
 * an existing record with the same NIP aborts the save. After a save, an application's active
 * context that is a different object with the same NIP gets its bank accounts reloaded. GUS
 * lookups and auth tests run through executeBackgroundTask, and their result callbacks update the
 * form model or show notifications and dialogs.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.kontekst;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefRetrieveInvoiceServiceImpl;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GusMultipleResultsException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GustawService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;

import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.MaskerPane;

/**
 * Controller for Kontekst (Company Context) single-form management.
 * Uses KontekstFormBuilder for all form construction logic.
 * Uses FXML-injected controls.
 */
@Slf4j
@Singleton
public class KontekstFormController extends AbstractFormController<Kontekst, KontekstFormBuilder> {

	private final KontekstService kontekstService;
	private final KsefRetrieveInvoiceServiceImpl ksefRetrieveInvoiceService;
	private final KsefAuthService ksefAuthService;
	private final GustawService gustawService;
	private final SchematNumeracjiService schematNumeracjiService;
	private final eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService slownikService;

	/** Kod słownika zawierający formy płatności (TFormaPlatnosci). */
	static final String FORMA_PLATNOSCI_DICTIONARY = "TFormaPlatnosci";

	@FXML
	private MaskerPane maskerPane;

	@FXML
	private BorderPane rootPane;

	@Inject
	public KontekstFormController(
			KontekstService kontekstService,
			KsefRetrieveInvoiceServiceImpl ksefRetrieveInvoiceService,
			KsefAuthService ksefAuthService,
			GustawService gustawService,
			SchematNumeracjiService schematNumeracjiService,
			eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService slownikService) {
		this.kontekstService = kontekstService;
		this.ksefRetrieveInvoiceService = ksefRetrieveInvoiceService;
		this.ksefAuthService = ksefAuthService;
		this.gustawService = gustawService;
		this.schematNumeracjiService = schematNumeracjiService;
		this.slownikService = slownikService;
	}

	@Override
	protected KontekstFormBuilder createFormBuilder() {
		// Schemes are fetched once and used both as the builder's choice list and to pick the
		// preselected scheme id.
		List<SchematNumeracji> schematy = schematNumeracjiService.pobierzSchematy();
		return new KontekstFormBuilder(
				this::fetchGusData,
				this::testToken,
				this::testCertificate,
				schematy,
				resolvePreferredSchemeId(schematy),
				slownikService.getAllValues(FORMA_PLATNOSCI_DICTIONARY),
				getApplication().getResourceBundle());
	}

	@Override
	protected Kontekst createNewModel() {
		Kontekst kontekst = new Kontekst();
		// A new record starts with the preferred scheme, or null if neither preferred name is
		// present.
		kontekst.setIdSchematNumeracji(resolvePreferredSchemeId(schematNumeracjiService.pobierzSchematy()));
		return kontekst;
	}

	@Override
	protected void performSave(Kontekst model) throws Exception {
		// Normalizing first means the duplicate lookup below and the stored value both use the
		// canonical NIP form.
		normalizeNip(model);
		normalizeAuthCredentials(model);
		if (createMode) {
			Kontekst existingKontekst = kontekstService.findByNip(model.getNip());
			if (existingKontekst != null) {
				// Throwing here stops the create before anything is persisted; the message carries
				// the normalized NIP.
				throw new Exception("Kontekst dla NIP %s już istnieje".formatted(model.getNip()));
			}
			kontekstService.create(model);
		} else {
			kontekstService.update(model);
		}
	}

	@Override
	protected void performUpdate(Kontekst model) {
		// Applies the same normalization as performSave's update branch, but with no duplicate
		// check.
		normalizeNip(model);
		normalizeAuthCredentials(model);
		kontekstService.update(model);
	}

	/**
	 * Po zapisie kontekstu o tym samym NIP co kontekst aktywny (ale innej
	 * instancji) odświeża na aktywnym obiekcie listę kont bankowych.
	 */
	@Override
	protected void onSaveSuccess(Kontekst model) {
		if (model == null || model.getNip() == null || getApplication() == null) {
			return;
		}
		Kontekst active = getApplication().getKontekst();
		if (active == null || active.getNip() == null) {
			return;
		}
		// Both sides are normalized, so an active context whose NIP was kept in another format
		// still matches.
		String savedNip = eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator.normalize(model.getNip());
		if (!savedNip.equals(eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator.normalize(active.getNip()))) {
			return;
		}
		// The same instance already holds the edited list, so there is nothing to copy.
		if (active == model) {
			return;
		}
		// Only the bank-account list is copied from the reloaded record; every other field of the
		// active context stays as it was.
		Kontekst reloaded = kontekstService.findByNip(savedNip);
		if (reloaded != null) {
			active.setKontaBankowe(reloaded.getKontaBankowe());
		}
	}

	/**
	 * Normalizes NIP using TaxIdValidator.
	 */
	private static void normalizeNip(Kontekst model) {
		if (model == null || model.getNip() == null) {
			return;
		}
		String normalized = eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator.normalize(model.getNip());
		// The setter is called only when normalization actually changes the value.
		if (!normalized.equals(model.getNip())) {
			model.setNip(normalized);
		}
	}

	/**
	 * Token, ścieżki i hasło certyfikatu stają się null zamiast pustych napisów.
	 */
	private static void normalizeAuthCredentials(Kontekst model) {
		if (model == null) {
			return;
		}
		blankToNull(model.getToken(), model::setToken);
		blankToNull(model.getSciezkaKluczaPublicznego(), model::setSciezkaKluczaPublicznego);
		blankToNull(model.getSciezkaKluczaPrywatnego(), model::setSciezkaKluczaPrywatnego);
		blankToNull(model.getHasloKluczaPrywatnego(), model::setHasloKluczaPrywatnego);
	}

	private static void blankToNull(String value, java.util.function.Consumer<String> setter) {
		// Only empty or whitespace-only strings are cleared: "  " becomes null, while " abc " and
		// null are left untouched.
		if (value != null && value.isBlank()) {
			setter.accept(null);
		}
	}

	@Override
	protected String getNotificationTitle(boolean isCreate) {
		return isCreate ? "Dodawanie kontekstu" : "Aktualizacja kontekstu";
	}

	@Override
	protected String getSuccessMessage(Kontekst model, boolean isCreate) {
		return "Kontekst %s został %s".formatted(model.getNip(),
				isCreate ? "dodany" : "zaktualizowany");
	}

	// --- Business Action Hooks ---

	private void fetchGusData(String nip) {
		// Only a minimum length is checked: "123" is rejected, but any string of 10 or more
		// characters goes to GUS.
		if (nip == null || nip.length() < 10) {
			getApplication().showNotification("Podano nieprawidłowy NIP", "Błąd walidacji", "warning");
			return;
		}
		executeBackgroundTask(
				() -> {
					log.info("Pobieranie danych GUS dla kontekstu, NIP: {}", nip);
					// join blocks the background thread until the lookup finishes; a failure
					// arrives wrapped in a CompletionException, which is why the error handler
					// below reads the cause.
					return gustawService.pobierzPodmiotGusDto(nip).join();
				},
				dto -> {
					if (dto != null) {
						updateModelWithGusData(dto);
						getApplication().showNotification("Pobrano dane: " + dto.getNazwa(), "GUS", "info");
					} else {
						getApplication().showNotification("Nie znaleziono podmiotu w GUS", "GUS", "warning");
					}
				},
				ex -> {
					// If the multiple-results exception appears anywhere in the cause chain, the
					// user gets a warning and nothing is logged as an error.
					if (GusMultipleResultsException.isInChain(ex)) {
						getApplication().showNotification(
								"Znaleziono wiele działalności dla tego NIP — wprowadź dane ręcznie",
								"GUS", "warning");
						return;
					}
					log.error("Błąd GUS", ex);
					String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
					getApplication().showNotification("Błąd połączenia z GUS: " + msg, "Błąd GUS", "error");
				},
				"Pobieranie danych z GUS...");
	}

	private void updateModelWithGusData(PodmiotGusDto dto) {
		// Fields are written onto the form builder's current model, not onto a copy.
		eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst model = formBuilder.getModel();
		model.setNazwa(dto.getNazwa());
		model.setAdresKodKraju("PL");

		// Trace: street "Długa", number "5", unit "3" gives "Długa 5/3"; street "Długa" with no
		// number gives "Długa ", trimmed to "Długa".
		StringBuilder l1 = new StringBuilder();
		if (dto.getUlica() != null) {
			l1.append(dto.getUlica()).append(" ");
		}
		if (dto.getNrNieruchomosci() != null) {
			l1.append(dto.getNrNieruchomosci());
		}
		if (dto.getNrLokalu() != null && !dto.getNrLokalu().isEmpty()) {
			l1.append("/").append(dto.getNrLokalu());
		}
		model.setAdresL1(l1.toString().trim());

		// Trace: code "00-001" with a null town gives "00-001 ", trimmed to "00-001"; both null
		// gives an empty string.
		String l2 = (dto.getKodPocztowy() != null ? dto.getKodPocztowy() : "") + " " +
				(dto.getMiejscowosc() != null ? dto.getMiejscowosc() : "");
		model.setAdresL2(l2.trim());

		// Default correspondence address
		if (model.getAdresKorespL1() == null || model.getAdresKorespL1().isEmpty()) {
			model.setAdresKorespKodKraju("PL");
			model.setAdresKorespL1(model.getAdresL1());
			model.setAdresKorespL2(model.getAdresL2());
		}
	}

	public void testToken() {
		// The model is read when the test starts, and its fields are read later on the background
		// thread.
		Kontekst k = formBuilder.getModel();
		runTestTask(() -> ksefAuthService.testujToken(k.getToken(), k.getNip()));
	}

	public void testCertificate() {
		Kontekst k = formBuilder.getModel();
		runTestTask(() -> ksefAuthService.testujCertyfikat(
				k.getSciezkaKluczaPublicznego(),
				k.getSciezkaKluczaPrywatnego(),
				k.getHasloKluczaPrywatnego(),
				k.getNip()));
	}

	/**
	 * Checked exceptions are rethrown as RuntimeException, whose message is the cause's toString;
	 * for example, an IOException("x") is shown as "java.io.IOException: x".
	 */
	private void runTestTask(Callable<Boolean> action) {
		executeBackgroundTask(
				() -> {
					try {
						return action.call();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				},
				success -> {
					if (success) {
						showInfoAlert("Sukces", "Autoryzacja zakończona powodzeniem.");
					} else {
						showErrorAlert("Błąd", "Autoryzacja zwróciła wynik negatywny.");
					}
				},
				error -> showErrorAlert("Błąd autoryzacji", error.getMessage()),
				"Testowanie połączenia...");
	}

	/**
	 * These ActionEvent overloads suit FXML onAction handlers; the builder calls the no-argument
	 * versions.
	 */
	public void testToken(ActionEvent actionEvent) {
		testToken();
	}

	public void testCertificate(ActionEvent actionEvent) {
		testCertificate();
	}

	private void showInfoAlert(String title, String content) {
		// showAndWait blocks until the dialog is closed; the header is left empty.
		Dialogi.alert(Alert.AlertType.INFORMATION, title, null, content).showAndWait();
	}

	private void showErrorAlert(String title, String content) {
		Dialogi.alert(Alert.AlertType.ERROR, title, "Wystąpił błąd", content).showAndWait();
	}

	private Integer resolvePreferredSchemeId(List<SchematNumeracji> schematy) {
		// Returns the id of the first scheme whose name exactly matches the first preferred name;
		// failing that, the first match for "Standardowa Faktura Roczna"; failing both, null.
		return schematy.stream()
				.filter(schemat -> "Numer/Rok (00004/2026)".equals(schemat.getNazwa()))
				.map(SchematNumeracji::getId)
				.findFirst()
				.orElseGet(() -> schematy.stream()
						.filter(schemat -> "Standardowa Faktura Roczna".equals(schemat.getNazwa()))
						.map(SchematNumeracji::getId)
						.findFirst()
						.orElse(null));
	}

}
