/*
 * Shows KSeF submission sessions in a tree table, with each session node able to expand into the
 * invoices it contains. The filter controls build a query request, and pages of sessions are
 * fetched in background tasks. Each new page is appended at the bottom of the tree and advanced by
 * a continuation token, so reaching the bottom of the scroll bar pulls in the next page after a
 * short pause. Session invoices are fetched only when a node is first expanded. Downloading an
 * invoice's UPO either attaches it to the matching local invoice or saves it to a file. Failures
 * are turned into user notifications.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.ksef;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefAuthorizationException;
import eu.ixrifen.eu.ewkadesktop.helpers.SaveDialogProvider;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefSessionRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.MaskerPane;

import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.ExceptionResponse;
import pl.akmf.ksef.sdk.client.model.StatusInfo;
import pl.akmf.ksef.sdk.client.model.session.CommonSessionStatus;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoicesResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionType;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryResponseItem;

/**
 * Widok sesji wysylki i ich faktur (KSeF) jako dwupoziomowy {@link TreeTableView}:
 * poziom 1 sesja (numer referencyjny, data, status, statystyki), poziom 2 faktura
 * w sesji (numer KSeF/faktury, data przyjecia, status).
 *
 * <p>Parametry zapytania o sesje (status, typ sesji, data utworzenia od/do) buduje
 * {@link #buildRequest()}. Paginacja sesji dziala kursorowo ({@code continuationToken}).
 * Faktury wewnatrz sesji pobierane sa jedna strona o stalym rozmiarze
 * {@link #INVOICES_PAGE_SIZE}.
 */
@Slf4j
public class KsefSessionsListController extends AbstractController {

	/** Rozmiar strony sesji (paginacja kursorowa). */
	private static final int SESSIONS_PAGE_SIZE = 20;
	/**
	 * Expanding a session sends a single request with no continuation token, so this is the most
	 * invoice rows a session node can show.
	 */
	private static final int INVOICES_PAGE_SIZE = 50;
	/**
	 * Used to turn the date pickers' calendar days into offset date-times. A "from" day becomes
	 * midnight in this zone, and a "to" day becomes the last nanosecond of that day.
	 */
	private static final ZoneId KSEF_ZONE = ZoneId.of("Europe/Warsaw");
	/**
	 * Formats each timestamp in the offset it carries; it is not converted into KSEF_ZONE first.
	 */
	private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	@FXML private BorderPane root;
	@FXML private DatePicker dateFromPicker;
	@FXML private DatePicker dateToPicker;
	@FXML private ComboBox<CommonSessionStatus> statusCombo;
	@FXML private ComboBox<SessionType> typeCombo;
	@FXML private TreeTableView<KsefSessionRow> sessionsTree;
	/**
	 * Enabled only while an invoice row is selected; the selection listener in setupTree keeps it
	 * in step.
	 */
	@FXML private Button downloadUpoButton;
	/**
	 * May be absent from the FXML, so initialize checks it for null before hiding it.
	 */
	@FXML private MaskerPane maskerPane;

	private final KsefSessionService sessionService;
	private final SaveDialogProvider saveDialogProvider;
	private final FakturaService fakturaService;
	private final FakturaUpoService fakturaUpoService;

	/**
	 * The background task reads this field when it actually runs, not when it is created. The
	 * generation check then discards results from any request that has since been superseded.
	 */
	private SessionsQueryRequest currentRequest = new SessionsQueryRequest();
	/**
	 * A null or blank value means there is no further page; applyFilters resets it, and each
	 * loaded response overwrites it.
	 */
	private String continuationToken;
	/**
	 * Set and cleared on the FX thread; canLoadMore reads it to drop scroll-triggered loads while
	 * a page is in flight.
	 */
	private volatile boolean loadingPage;
	/** Numer biezacego zapytania o strone; odpowiedzi starszych zapytan sa pomijane. */
	private int pageGeneration;
	/**
	 * Keeps the scroll listener from being added twice if the skin is replaced. It stays false
	 * when no vertical bar was found, so a later skin change tries again.
	 */
	private boolean scrollListenerAttached;
	/**
	 * Every scroll that lands at the bottom restarts this timer. The next page loads only after
	 * 300 ms without another restart, so rapid scrolling produces one request.
	 */
	private final PauseTransition scrollDebounce = new PauseTransition(Duration.millis(300));

	/**
	 * The three ways a downloaded UPO can end up, chosen in the background task and acted on in
	 * handleUpoOutcome.
	 */
	private enum UpoStatus { ATTACHED, ALREADY, NO_LOCAL_INVOICE }

	/** Wynik pobrania i dopasowania UPO wykonywanego w watku w tle. */
	private record UpoOutcome(UpoStatus status, byte[] upo, String invoiceNumber) {
	}

	@Inject
	public KsefSessionsListController(KsefSessionService sessionService, SaveDialogProvider saveDialogProvider,
									  FakturaService fakturaService, FakturaUpoService fakturaUpoService) {
		this.sessionService = sessionService;
		this.saveDialogProvider = saveDialogProvider;
		this.fakturaService = fakturaService;
		this.fakturaUpoService = fakturaUpoService;
	}

	@FXML
	public void initialize() {
		setupCombos();
		setupTree();
		if (maskerPane != null) {
			maskerPane.setVisible(false);
		}
		downloadUpoButton.setDisable(true);
		// Rechecks canLoadMore when the timer fires, because a page may have started loading or
		// the token may have run out during the pause.
		scrollDebounce.setOnFinished(e -> {
			if (canLoadMore()) {
				loadSessionsPage(false);
			}
		});
		// The tree's internal scroll bar exists only once a skin is installed; runLater gives the
		// skin a pulse to build its children before the lookup.
		sessionsTree.skinProperty().addListener((obs, old, skin) -> {
			if (skin != null) {
				Platform.runLater(this::attachInfiniteScroll);
			}
		});
		Platform.runLater(this::applyFilters);
	}

	/**
	 * Gdy uzytkownik schodzi do konca listy, ladowana jest kolejna strona (kursor).
	 * Podpinane do wewnetrznego paska przewijania gotowego {@link TreeTableView}.
	 */
	private void attachInfiniteScroll() {
		if (scrollListenerAttached) {
			return;
		}
		for (Node node : sessionsTree.lookupAll(".scroll-bar")) {
			if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.VERTICAL) {
				bar.valueProperty().addListener((obs, oldValue, value) -> {
					// The max > 0 guard skips a bar with nothing to scroll; a value at max means
					// the user has reached the bottom.
					if (bar.getMax() > 0 && value.doubleValue() >= bar.getMax() && canLoadMore()) {
						scrollDebounce.playFromStart();
					}
				});
				scrollListenerAttached = true;
			}
		}
	}

	private boolean canLoadMore() {
		// True only when no page is loading and the last response returned a non-blank
		// continuation token.
		return !loadingPage && continuationToken != null && !continuationToken.isBlank();
	}


	private void setupCombos() {
		// No status is preselected, so by default buildRequest sends no status filter.
		statusCombo.getItems().setAll(CommonSessionStatus.values());
		statusCombo.setConverter(new StringConverter<>() {
			@Override
			public String toString(CommonSessionStatus s) {
				if (s == null) {
					return "";
				}
				return switch (s) {
					case SUCCEEDED -> "Zakończona sukcesem";
					case INPROGRESS -> "W toku";
					case FAILED -> "Błąd";
					case CANCELLED -> "Anulowana";
				};
			}

			@Override
			public CommonSessionStatus fromString(String s) {
				return null;
			}
		});

		// Only ONLINE and BATCH are offered; ONLINE is also the fallback used by buildRequest and
		// clearFilters.
		typeCombo.getItems().setAll(SessionType.ONLINE, SessionType.BATCH);
		typeCombo.setValue(SessionType.ONLINE);
		typeCombo.setConverter(new StringConverter<>() {
			@Override
			public String toString(SessionType t) {
				if (t == null) {
					return "";
				}
				return t == SessionType.ONLINE ? "Online (interaktywna)" : "Wsadowa";
			}

			@Override
			public SessionType fromString(String s) {
				return null;
			}
		});
	}

	/**
	 * Every column derives its text from the row through one of the helpers below, which return an
	 * empty string for a null row. The root is hidden and acts only as the container for session
	 * nodes.
	 */
	private void setupTree() {
		TreeTableColumn<KsefSessionRow, String> identCol = new TreeTableColumn<>("Sesja / Faktura");
		identCol.setPrefWidth(360);
		identCol.setCellValueFactory(cellData ->
				new ReadOnlyStringWrapper(identifier(cellData.getValue().getValue())));

		TreeTableColumn<KsefSessionRow, String> dateCol = new TreeTableColumn<>("Data utworzenia");
		dateCol.setPrefWidth(150);
		dateCol.setCellValueFactory(cellData ->
				new ReadOnlyStringWrapper(createdDate(cellData.getValue().getValue())));

		TreeTableColumn<KsefSessionRow, String> statusCol = new TreeTableColumn<>("Status");
		statusCol.setPrefWidth(160);
		statusCol.setCellValueFactory(cellData ->
				new ReadOnlyStringWrapper(statusText(cellData.getValue().getValue())));

		TreeTableColumn<KsefSessionRow, String> countCol = new TreeTableColumn<>("Faktury");
		countCol.setPrefWidth(150);
		countCol.setCellValueFactory(cellData ->
				new ReadOnlyStringWrapper(invoiceSummary(cellData.getValue().getValue())));

		sessionsTree.getColumns().add(identCol);
		sessionsTree.getColumns().add(dateCol);
		sessionsTree.getColumns().add(statusCol);
		sessionsTree.getColumns().add(countCol);
		sessionsTree.setShowRoot(false);
		sessionsTree.setRoot(new TreeItem<>());

		sessionsTree.getSelectionModel().selectedItemProperty().addListener(
				(obs, oldItem, newItem) -> downloadUpoButton.setDisable(
						newItem == null || newItem.getValue() == null || newItem.getValue().isSession()));
	}

	/**
	 * Invoice rows prefer the KSeF number, fall back to the invoice number, and show "-" when that
	 * is null or blank. The KSeF number is checked only for null, not for blank.
	 */
	private String identifier(KsefSessionRow row) {
		if (row == null) {
			return "";
		}
		if (row.isSession()) {
			return row.getSession().getReferenceNumber();
		}
		SessionInvoiceStatusResponse inv = row.getInvoice();
		return inv.getKsefNumber() != null ? inv.getKsefNumber() : nullToDash(inv.getInvoiceNumber());
	}

	/**
	 * Sessions show their creation date and invoices their acquisition date, both passed through
	 * formatDate.
	 */
	private String createdDate(KsefSessionRow row) {
		if (row == null) {
			return "";
		}
		if (row.isSession()) {
			return formatDate(row.getSession().getDateCreated());
		}
		return formatDate(row.getInvoice().getAcquisitionDate());
	}

	/**
	 * Uses the description when it is non-blank, otherwise the code. For example, a status with
	 * code 200 and a blank description renders as "Kod 200"; with neither present, the cell is
	 * empty.
	 */
	private String statusText(KsefSessionRow row) {
		if (row == null) {
			return "";
		}
		StatusInfo status = row.isSession() ? row.getSession().getStatus() : row.getInvoice().getStatus();
		if (status == null) {
			return "";
		}
		if (status.getDescription() != null && !status.getDescription().isBlank()) {
			return status.getDescription();
		}
		return status.getCode() != null ? "Kod " + status.getCode() : "";
	}

	/**
	 * For invoice rows this column repeats the invoice number. For sessions, missing counts read
	 * as zero: total 5, successful 4 and failed null give "5 (✓ 4 / ✗ 0)".
	 */
	private String invoiceSummary(KsefSessionRow row) {
		if (row == null || !row.isSession()) {
			return row != null && row.getInvoice() != null ? nullToDash(row.getInvoice().getInvoiceNumber()) : "";
		}
		SessionsQueryResponseItem s = row.getSession();
		int total = orZero(s.getTotalInvoiceCount());
		int ok = orZero(s.getSuccessfulInvoiceCount());
		int failed = orZero(s.getFailedInvoiceCount());
		return total + " (✓ " + ok + " / ✗ " + failed + ")";
	}


	@FXML
	public void applyFilters(ActionEvent event) {
		applyFilters();
	}

	/**
	 * Starts a fresh query. It takes a new request from the controls, drops the old cursor,
	 * empties the tree at once, and loads the first page as a replace load.
	 */
	private void applyFilters() {
		currentRequest = buildRequest();
		continuationToken = null;
		sessionsTree.getRoot().getChildren().clear();
		loadSessionsPage(true);
	}

	@FXML
	public void clearFilters(ActionEvent event) {
		dateFromPicker.setValue(null);
		dateToPicker.setValue(null);
		// Both calls are made so the combo shows no selection and its value is null; buildRequest
		// then omits the status filter.
		statusCombo.getSelectionModel().clearSelection();
		statusCombo.setValue(null);
		typeCombo.setValue(SessionType.ONLINE);
		applyFilters();
	}

	/**
	 * A chosen status is sent as a one-element list, and the session type is always set. The date
	 * bounds are inclusive of whole days, and either bound may be missing.
	 */
	private SessionsQueryRequest buildRequest() {
		SessionsQueryRequest request = new SessionsQueryRequest();

		if (statusCombo.getValue() != null) {
			request.setStatuses(List.of(statusCombo.getValue()));
		}

		request.setSessionType(typeCombo.getValue() != null ? typeCombo.getValue() : SessionType.ONLINE);

		LocalDate from = dateFromPicker.getValue();
		if (from != null) {
			request.setDateCreatedFrom(from.atStartOfDay(KSEF_ZONE).toOffsetDateTime());
		}
		LocalDate to = dateToPicker.getValue();
		if (to != null) {
			request.setDateCreatedTo(to.atTime(LocalTime.MAX).atZone(KSEF_ZONE).toOffsetDateTime());
		}
		return request;
	}

	private void loadSessionsPage(boolean replace) {
		// A replace load ignores an in-flight request; only scroll loads are dropped while one is
		// pending or when no cursor remains.
		if (loadingPage && !replace) {
			return;
		}
		if (!replace && (continuationToken == null || continuationToken.isBlank())) {
			return;
		}
		// The flag is cleared only in the success and error callbacks, so a failed request still
		// allows later loads. While it is set, further scroll loads are dropped; a filter reload
		// supersedes the request in flight, whose result is then ignored.
		loadingPage = true;
		int generation = ++pageGeneration;
		// The cursor is captured now so a later change to the field cannot alter this request; a
		// replace load always starts from the first page.
		String tokenForThisCall = replace ? null : continuationToken;
		Task<SessionsQueryResponse> task = new Task<>() {
			@Override
			protected SessionsQueryResponse call() throws Exception {
				updateMessage("Pobieranie sesji z KSeF...");
				return sessionService.getSessions(currentRequest, SESSIONS_PAGE_SIZE, tokenForThisCall);
			}
		};
		// The masker and root are passed only for a replace load; scroll-triggered loads pass null
		// for both.
		executeBackgroundTask(
				task,
				replace ? maskerPane : null,
				replace ? root : null,
				resp -> {
					if (generation == pageGeneration) {
						loadingPage = false;
						onSessionsLoaded(resp, replace);
					}
				},
				err -> {
					if (generation == pageGeneration) {
						loadingPage = false;
						notifyApiError("Nie udało się pobrać listy sesji.", err);
					}
				});
	}

	/**
	 * A replace clears the tree again here, because rows may have been appended between the clear
	 * in applyFilters and this callback. A null response or list counts as empty, and a null token
	 * ends paging.
	 */
	private void onSessionsLoaded(SessionsQueryResponse resp, boolean replace) {
		if (replace) {
			sessionsTree.getRoot().getChildren().clear();
		}
		List<SessionsQueryResponseItem> sessions = resp != null && resp.getSessions() != null
				? resp.getSessions() : List.of();
		for (SessionsQueryResponseItem s : sessions) {
			sessionsTree.getRoot().getChildren().add(new SessionTreeItem(s));
		}
		continuationToken = resp != null ? resp.getContinuationToken() : null;
		// The "no sessions" notice appears only for a first page that comes back empty, not when a
		// later page adds nothing.
		if (replace && sessions.isEmpty() && getApplication() != null) {
			getApplication().showNotification("Brak sesji dla wybranych kryteriów.", "Sesje KSeF", "info");
		}
	}


	/**
	 * Pobiera UPO wybranej faktury i dopasowuje je do faktury lokalnej.
	 *
	 * <ul>
	 *     <li>faktura lokalna bez zapisanego UPO &mdash; UPO zostaje do niej dolaczone;</li>
	 *     <li>faktura lokalna, ktora ma juz UPO &mdash; uzytkownik dostaje informacje,
	 *         ze UPO bylo zapisane wczesniej;</li>
	 *     <li>brak faktury lokalnej &mdash; UPO zapisywane jest do pliku na dysku.</li>
	 * </ul>
	 *
	 * <p>Faktura lokalna wyszukiwana jest po numerze KSeF i NIP-ie biezacego kontekstu.
	 */
	@FXML
	public void downloadUpo(ActionEvent event) {
		TreeItem<KsefSessionRow> selected = sessionsTree.getSelectionModel().getSelectedItem();
		// Repeats the button's enable rule, so the handler does nothing but notify when no invoice
		// row is selected.
		if (selected == null || selected.getValue() == null || selected.getValue().isSession()) {
			notifyInfo("Wybierz fakturę w sesji, aby pobrać jej UPO.");
			return;
		}
		KsefSessionRow row = selected.getValue();
		String ksefNumber = row.getInvoice().getKsefNumber();
		if (ksefNumber == null || ksefNumber.isBlank()) {
			notifyInfo("Faktura nie ma numeru KSeF — UPO niedostępne.");
			return;
		}
		// These values are read on the FX thread before the task starts, and the task uses only
		// these captured copies.
		String sessionRef = row.getSessionReference();
		Kontekst k = getApplication() != null ? getApplication().getKontekst() : null;
		String kontekstNip = k != null ? k.getNip() : null;

		Task<UpoOutcome> task = new Task<>() {
			@Override
			protected UpoOutcome call() throws Exception {
				updateMessage("Pobieranie UPO...");
				// The UPO is fetched before the local lookup, so it is still available to save to
				// a file when no local invoice matches. Any exception here goes to the error
				// callback.
				byte[] upo = sessionService.getSessionInvoiceUpoByKsefNumber(sessionRef, ksefNumber);
				// Without a context NIP the lookup is skipped, which makes the outcome
				// NO_LOCAL_INVOICE and leads to the file dialog.
				FakturaDb faktura = kontekstNip != null
						? fakturaService.findByNumerKsef(ksefNumber, kontekstNip) : null;
				if (faktura == null) {
					return new UpoOutcome(UpoStatus.NO_LOCAL_INVOICE, upo, null);
				}
				// A false result means the invoice already had an UPO, which is reported as
				// ALREADY.
				boolean stored = fakturaUpoService.attachUpoIfAbsent(faktura.getId(), upo);
				return new UpoOutcome(stored ? UpoStatus.ATTACHED : UpoStatus.ALREADY, upo, faktura.getNumerFaktury());
			}
		};
		executeBackgroundTask(
				task,
				maskerPane,
				root,
				outcome -> handleUpoOutcome(outcome, ksefNumber),
				err -> notifyApiError("Nie udało się pobrać UPO faktury.", err));
	}

	/**
	 * Runs in the task's success callback; only the NO_LOCAL_INVOICE case opens a dialog.
	 */
	private void handleUpoOutcome(UpoOutcome outcome, String ksefNumber) {
		switch (outcome.status()) {
			case ATTACHED -> notifyInfo("UPO zapisane w fakturze " + outcome.invoiceNumber() + ".");
			case ALREADY -> notifyInfo("Faktura " + outcome.invoiceNumber() + " ma już zapisane UPO.");
			case NO_LOCAL_INVOICE -> saveUpoToFile(outcome.upo(), ksefNumber);
		}
	}

	/**
	 * Suggests "UPO_<KSeF number>.xml"; a null file means the dialog was cancelled and nothing is
	 * written. Files.write creates the file or truncates an existing one.
	 */
	private void saveUpoToFile(byte[] upo, String ksefNumber) {
		Window owner = getCurrentStage();
		File file = saveDialogProvider.chooseSavePath(owner, "Zapisz UPO", "UPO_" + ksefNumber + ".xml", "*.xml");
		if (file == null) {
			return;
		}
		try {
			Files.write(file.toPath(), upo);
			notifyInfo("Faktura nie jest pobrana lokalnie — zapisano UPO do pliku: " + file.getName());
		} catch (IOException ex) {
			notifyError("Nie udało się zapisać pliku UPO.", ex);
		}
	}

	@FXML
	public void close(ActionEvent event) {
		if (getCurrentStage() != null) {
			getCurrentStage().close();
		}
	}

	// --- pomocnicy ---

	private void notifyInfo(String message) {
		// Without an application the message is silently dropped.
		if (getApplication() != null) {
			getApplication().showNotification(message, "Sesje KSeF", "info");
		}
	}

	private void notifyError(String message, Throwable error) {
		// The error is logged even when no application is available to show the notification.
		log.error("{}", message, error);
		if (getApplication() != null) {
			getApplication().showNotification(message, "Sesje KSeF", "error");
		}
	}

	/**
	 * Tlumaczy blad KSeF na zrozumialy komunikat uzytkownika: przekroczenie limitu zapytan
	 * (429), brak autoryzacji oraz ogolny blad API wraz z pierwszym detalem z
	 * {@code ExceptionResponse}. {@code ApiException} wyszukiwany jest po lancuchu przyczyn.
	 */
	private void notifyApiError(String fallback, Throwable error) {
		log.error("{}", fallback, error);
		if (getApplication() != null) {
			getApplication().showNotification(describeApiError(error, fallback), "Sesje KSeF", "error");
		}
	}

	/**
	 * The checks run in order: rate limit (429), authorisation (401/403), then the first API
	 * detail. A 500 carrying the detail "X" yields "Błąd KSeF (HTTP 500): X". Non-API errors fall
	 * back unless their root cause is a KsefAuthorizationException.
	 */
	private static String describeApiError(Throwable error, String fallback) {
		ApiException api = asApiException(error);
		if (api != null) {
			int code = api.getCode();
			if (code == 429) {
				// A null retry-after produces the generic rate-limit text without a number of
				// seconds.
				Integer retry = retryAfterSeconds(api);
				return retry != null
						? "Przekroczono limit zapytań do KSeF (maks. 10/min). Spróbuj ponownie za " + retry + " s."
						: "Przekroczono limit zapytań do KSeF. Spróbuj ponownie za chwilę.";
			}
			if (code == 401 || code == 403) {
				return "Brak autoryzacji do KSeF — zaloguj się ponownie.";
			}
			String detail = firstApiDetail(api);
			return detail != null ? "Błąd KSeF (HTTP " + code + "): " + detail : "Błąd KSeF (HTTP " + code + ").";
		}
		if (rootCause(error) instanceof KsefAuthorizationException) {
			return "Nie udało się zalogować do KSeF. Sprawdź certyfikat/token dla kontekstu.";
		}
		return fallback;
	}

	private static ApiException asApiException(Throwable error) {
		// Returns the outermost ApiException in the cause chain, or null if there is none.
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t instanceof ApiException api) {
				return api;
			}
		}
		return null;
	}

	private static Throwable rootCause(Throwable error) {
		Throwable t = error;
		// Stops at a throwable that has no cause or that names itself as its own cause.
		while (t != null && t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}

	private static Integer retryAfterSeconds(ApiException api) {
		ExceptionResponse response = api.getExceptionResponse();
		// Returns null unless both the error response and its status block are present.
		if (response != null && response.getStatus() != null) {
			return response.getStatus().getRetryAfterSeconds();
		}
		return null;
	}

	private static String firstApiDetail(ApiException api) {
		ExceptionResponse response = api.getExceptionResponse();
		// Only the first entry of the detail list is used; a missing or empty list gives null.
		if (response != null && response.getException() != null
				&& response.getException().getExceptionDetailList() != null
				&& !response.getException().getExceptionDetailList().isEmpty()) {
			return response.getException().getExceptionDetailList().get(0).getExceptionDescription();
		}
		return null;
	}

	private static String formatDate(OffsetDateTime when) {
		return when == null ? "" : DATE_FMT.format(when);
	}

	/**
	 * Blank strings count as missing, just as null does.
	 */
	private static String nullToDash(String value) {
		return (value == null || value.isBlank()) ? "-" : value;
	}

	private static int orZero(Integer value) {
		return value == null ? 0 : value;
	}

	/**
	 * Wiersz sesji leniwie dolacza swoje faktury przy rozwinieciu wezla
	 * ({@code getSessionInvoices}).
	 */
	private final class SessionTreeItem extends TreeItem<KsefSessionRow> {

		/**
		 * Set before the request so repeated expanding while it runs does not issue another one.
		 * The failure handler resets it so the next expand retries.
		 */
		private boolean childrenLoaded;

		SessionTreeItem(SessionsQueryResponseItem session) {
			super(KsefSessionRow.ofSession(session));
			expandedProperty().addListener((obs, was, isExpanded) -> {
				if (isExpanded && !childrenLoaded) {
					loadInvoices();
				}
			});
		}

		@Override
		public boolean isLeaf() {
			Integer total = getValue().getSession().getTotalInvoiceCount();
			return total != null && total == 0;
		}

		private void loadInvoices() {
			childrenLoaded = true;
			final String sessionRef = getValue().getSession().getReferenceNumber();
			Task<SessionInvoicesResponse> task = new Task<>() {
				@Override
				protected SessionInvoicesResponse call() throws Exception {
					// Passes a null continuation token, so only the first page of at most
					// INVOICES_PAGE_SIZE invoices is requested.
					return sessionService.getSessionInvoices(sessionRef, null, INVOICES_PAGE_SIZE, false);
				}
			};
			// Task handlers run on the JavaFX application thread, so the children can be replaced
			// here directly. Each child is a plain TreeItem carrying the session reference for UPO
			// downloads.
			task.setOnSucceeded(e -> {
				SessionInvoicesResponse resp = task.getValue();
				List<SessionInvoiceStatusResponse> invoices = resp != null && resp.getInvoices() != null
						? resp.getInvoices() : List.of();
				getChildren().setAll(invoices.stream()
						.map(inv -> new TreeItem<>(KsefSessionRow.ofInvoice(sessionRef, inv)))
						.toList());
			});
			task.setOnFailed(e -> {
				childrenLoaded = false;
				notifyError("Nie udało się pobrać faktur sesji.", task.getException());
			});
			// Runs on its own daemon thread, so a pending request does not keep the JVM alive at
			// exit. It also shows no masker over the view.
			Thread thread = new Thread(task, "ksef-session-invoices");
			thread.setDaemon(true);
			thread.start();
		}
	}

}
