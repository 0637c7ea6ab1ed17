/*
 * Converts a list of invoice entities into the four row lists of an accounting export, plus the
 * labels of skipped invoices. map drives the batch: for each invoice it builds the header row
 * (mapInvoice), all line rows (mapLines), a payment row (mapPayment) and, for correction types
 * only, a correction row (mapCorrection). It adds them only when every step succeeds. Every value
 * is turned into a string by the null-safe format helpers, so absent data becomes an empty cell.
 * Foreign-currency header amounts get PLN equivalents from a rate that resolveRate takes from the
 * optional conversion service or, when that service is absent, from the invoice.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration.accounting;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.Podmiot2KDane;
import eu.ixrifen.eu.ewkadesktop.helpers.SkippedInvoiceLabel;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.MissingExchangeRateException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.AccountingExportContent;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceAccountingMapper;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceCorrectionExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceLineExportRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoicePaymentExportRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Maps invoices to the accounting export rows.
 *
 * <p>An invoice that fails to map is skipped and reported; it never aborts the
 * whole batch.
 */
@Slf4j
public class InvoiceAccountingMapperImpl implements InvoiceAccountingMapper {

	/**
	 * Formatters are immutable and thread-safe, so one shared instance serves every call.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** Optional; when absent, the rate stored on the invoice is used. */
	@Inject(optional = true)
	private CurrencyConversionService currencyConversionService;

	/**
	 * Lets the conversion service be set without injection; passing null makes resolveRate fall
	 * back to the rate stored on the invoice.
	 */
	void setCurrencyConversionService(CurrencyConversionService currencyConversionService) {
		this.currencyConversionService = currencyConversionService;
	}

	@Override
	public AccountingExportContent map(List<FakturaDb> invoices) {
		List<InvoiceExportRow> invoiceRows = new ArrayList<>();
		List<InvoiceLineExportRow> lineRows = new ArrayList<>();
		List<InvoicePaymentExportRow> paymentRows = new ArrayList<>();
		List<InvoiceCorrectionExportRow> correctionRows = new ArrayList<>();
		List<String> skipped = new ArrayList<>();

		for (FakturaDb invoice : invoices) {
			InvoiceExportRow invoiceRow;
			List<InvoiceLineExportRow> invoiceLines;
			InvoicePaymentExportRow paymentRow;
			InvoiceCorrectionExportRow correctionRow;
			// All mappings finish before anything is added to the shared lists, so an invoice that
			// throws part way leaves none of its rows behind.
			try {
				invoiceRow = mapInvoice(invoice);
				invoiceLines = mapLines(invoice);
				paymentRow = mapPayment(invoice);
				correctionRow = isCorrection(invoice) ? mapCorrection(invoice) : null;
			} catch (RuntimeException ex) {
				log.warn("Pominięto fakturę {} podczas eksportu księgowego: {}", SkippedInvoiceLabel.describe(invoice),
						ex.getMessage());
				skipped.add(SkippedInvoiceLabel.of(invoice, ex));
				continue;
			}

			invoiceRows.add(invoiceRow);
			lineRows.addAll(invoiceLines);
			paymentRows.add(paymentRow);
			if (correctionRow != null) {
				correctionRows.add(correctionRow);
			}
		}
		return new AccountingExportContent(invoiceRows, lineRows, paymentRows, correctionRows, skipped);
	}

	// -------------------------------------------------------------------------
	// Invoice header
	// -------------------------------------------------------------------------

	private InvoiceExportRow mapInvoice(FakturaDb f) {
		// The rate is resolved once and reused for the rate column and all three PLN totals. A
		// missing rate is therefore logged once per invoice and leaves all four cells empty
		// together.
		Optional<BigDecimal> rate = resolveRate(f);

		// Argument order must follow the InvoiceExportRow constructor and its header list;
		// swapping two string arguments still compiles but shifts values into the wrong columns.
		// The cash-method flag appears both as its own column and as the MK marker.
		return new InvoiceExportRow(str(f.getRodzajFaktury()), str(f.getNumerFaktury()), str(f.getNumerKSeF()),
				date(f.getDataWystawienia()), date(f.getDataSprzedazy()), str(f.getMiejsceWystawienia()),
				str(f.getKodWaluty()), money(rate.orElse(null)),

				str(f.getSprzedawcaNip()), str(f.getSprzedawcaNazwa()),
				joinAddress(f.getSprzedawcaAdresL1(), f.getSprzedawcaAdresL2()),
				str(f.getNabywcaNip()), str(f.getNabywcaNazwa()),
				joinAddress(f.getNabywcaAdresL1(), f.getNabywcaAdresL2()), str(f.getNabywcaAdresKodKraju()),
				bool(f.isNabywcaBrakId()),

				money(f.getNetto23()), money(f.getVat23()), money(f.getNetto8()), money(f.getVat8()),
				money(f.getNetto5()), money(f.getVat5()), money(zeroRateNet(f)), money(f.getNettoZw()),
				money(f.getNettoNp()), money(f.getNettoOo()),

				money(f.getSumaNetto()), money(f.getSumaVat()), money(f.getKwotaOgol()),

				bool(f.isMetodaKasowa()), bool(f.isSamofakturowanie()), bool(f.isOdwrotneObciazenie()),
				bool(f.isMpp()), bool(f.isProceduraMarzy()),

				aggregateGtu(f.getPozycje()), aggregateProcedurySpecjalne(f),

				date(f.getTerminPlatnosci()), paymentForm(f.getFormaPlatnosci()),
				str(f.getNumerRachunku()),

				ksefStatus(f.getLocalStatus()), dateTime(f.getDataWysylkiKsef()),
				joinNonBlank(f.getDodatkoweOpisy(), "; "),

				str(f.getNumerFakturyKorygowanej()), str(f.getNumerKsefFakturyKorygowanej()),
				str(f.getPrzyczynaKorekty()),

				bool(f.isOplacona()), str(f.getOpisDlaKsiegowej()),
				money(toPln(f.getSumaNetto(), f, rate)), money(toPln(f.getSumaVat(), f, rate)),
				money(toPln(f.getKwotaOgol(), f, rate)));
	}

	// -------------------------------------------------------------------------
	// Lines
	// -------------------------------------------------------------------------

	private List<InvoiceLineExportRow> mapLines(FakturaDb f) {
		List<InvoiceLineExportRow> rows = new ArrayList<>();
		List<FakturaPozycja> pozycje = f.getPozycje();
		if (pozycje != null) {
			for (int i = 0; i < pozycje.size(); i++) {
				// Numbering restarts at 1 for the before-correction lines, which are told apart by
				// the last column. For example, 3 current and 2 earlier lines give numbers 1, 2, 3
				// marked NIE, unless a current line carries its own before-state flag, and then 1,
				// 2 marked TAK.
				rows.add(mapLine(f, pozycje.get(i), i + 1, false));
			}
		}
		List<FakturaPozycja> przed = f.getPozycjePrzedKorekta();
		if (przed != null) {
			for (int i = 0; i < przed.size(); i++) {
				rows.add(mapLine(f, przed.get(i), i + 1, true));
			}
		}
		return rows;
	}

	private InvoiceLineExportRow mapLine(FakturaDb f, FakturaPozycja p, int rowNumber, boolean stanPrzed) {
		return new InvoiceLineExportRow(str(f.getNumerFaktury()), date(f.getDataWystawienia()), str(f.getNabywcaNip()),
				str(f.getNabywcaNazwa()),

				Integer.toString(rowNumber),
				str(p.getUuId()), str(p.getNazwa()), str(p.getIndeks()), str(p.getGtin()), str(p.getPkwiu()),
				str(p.getCn()), str(p.getJednostkaMiary()),

				money(p.getIlosc()), money(p.getCenaNetto()), money(p.getCenaBrutto()), money(p.getKwotaOpustu()),
				money(p.getWartoscNetto()), money(p.getWartoscBrutto()), money(p.getKwotaVat()),

				str(p.getStawkaVat()), str(p.getKodGtu()), str(p.getProcedura()), bool(p.isZalacznik15()),
				bool(stanPrzed || p.isStanPrzed()));
	}

	// -------------------------------------------------------------------------
	// Payment
	// -------------------------------------------------------------------------

	private InvoicePaymentExportRow mapPayment(FakturaDb f) {
		// Due falls back to the invoice total. Paid takes a stored amount first; otherwise a set
		// paid flag means the whole due amount, partial payment leaves it unknown (empty cell),
		// and an unpaid invoice gets zero. Example: no due amount, total 123.00, paid flag set, no
		// stored amount gives due 123.00, paid 123.00, status OPLACONA.
		BigDecimal due = f.getDoZaplaty() != null ? f.getDoZaplaty() : f.getKwotaOgol();
		BigDecimal paid;
		if (f.getKwotaZaplacona() != null) {
			paid = f.getKwotaZaplacona();
		} else if (f.isZaplacono()) {
			paid = due;
		} else if (f.isZaplataCzesciowa()) {
			paid = null;
		} else {
			paid = BigDecimal.ZERO;
		}
		String status;
		// The status comes from the flags alone, even when a stored paid amount differs from due;
		// the fully-paid flag wins when both flags are set.
		if (f.isZaplacono()) {
			status = "OPLACONA";
		} else if (f.isZaplataCzesciowa()) {
			status = "CZESCIOWO";
		} else {
			status = "OCZEKUJACA";
		}
		return new InvoicePaymentExportRow(str(f.getNumerFaktury()), date(f.getDataWystawienia()),
				str(f.getNabywcaNip()), str(f.getNabywcaNazwa()),
				date(f.getTerminPlatnosci()), paymentForm(f.getFormaPlatnosci()),
				money(due), money(paid), str(f.getKodWaluty()), str(f.getNumerRachunku()), status);
	}

	// -------------------------------------------------------------------------
	// Correction
	// -------------------------------------------------------------------------

	private InvoiceCorrectionExportRow mapCorrection(FakturaDb f) {
		// An empty before-correction list counts the same as none.
		boolean dotyczyPozycji = f.getPozycjePrzedKorekta() != null && !f.getPozycjePrzedKorekta().isEmpty();
		boolean dotyczyNabywcy = Podmiot2KDane.niesieDane(f);
		return new InvoiceCorrectionExportRow(str(f.getNumerFaktury()), date(f.getDataWystawienia()),
				str(f.getNumerFakturyKorygowanej()), str(f.getNumerKsefFakturyKorygowanej()),
				date(f.getDataFakturyKorygowanej()), str(f.getPrzyczynaKorekty()), str(f.getTypKorekty()),
				money(f.getSumaNetto()), money(f.getSumaVat()), money(f.getKwotaOgol()),
				bool(dotyczyPozycji), bool(dotyczyNabywcy), str(f.getNrFaKorygowany()));
	}

	private boolean isCorrection(FakturaDb f) {
		return InvoiceTypeHelper.isCorrection(f.getRodzajFaktury());
	}

	/** Net amount at 0%: WDT + export + domestic 0%. */
	private BigDecimal zeroRateNet(FakturaDb f) {
		// Example: WDT 100.00, export null, domestic 50.00 gives 150.00. When all three are null
		// the column stays empty instead of showing zero.
		return sum(f.getNettoWdt(), f.getNettoEksport(), f.getNetto0Kraj());
	}

	private static BigDecimal sum(BigDecimal... values) {
		// Starts at null rather than zero so that a sum of only null values stays null, which
		// money turns into an empty cell.
		BigDecimal total = null;
		for (BigDecimal v : values) {
			if (v != null) {
				total = total == null ? v : total.add(v);
			}
		}
		return total;
	}

	/** Distinct non-blank GTU codes of the sale positions, comma-separated. */
	private static String aggregateGtu(List<FakturaPozycja> pozycje) {
		if (pozycje == null || pozycje.isEmpty()) {
			return "";
		}
		// distinct keeps first-occurrence order, so GTU_12, null, GTU_13, GTU_12 give
		// GTU_12,GTU_13.
		return pozycje.stream().map(FakturaPozycja::getKodGtu).filter(InvoiceAccountingMapperImpl::isNotBlank)
				.distinct().collect(Collectors.joining(","));
	}

	/** Special-procedure markers present on the header, comma-separated (stable order). */
	private static String aggregateProcedurySpecjalne(FakturaDb f) {
		// Markers are appended in the fixed order of these checks, so the same flags always
		// produce the same string; with no flag set the result is an empty string.
		List<String> markers = new ArrayList<>();
		if (f.isFakturaDoParagonu()) {
			markers.add("FP");
		}
		if (f.isPodmiotPowiazany()) {
			markers.add("TP");
		}
		if (f.isMetodaKasowa()) {
			markers.add("MK");
		}
		if (f.isProceduraUproszczona()) {
			markers.add("PU");
		}
		if (f.isProceduraMarzy()) {
			markers.add("MR");
		}
		return String.join(",", markers);
	}

	private static String paymentForm(int code) {
		// Codes outside 1 to 7, including 0, give an empty cell.
		return switch (code) {
			case 1 -> "Gotówka";
			case 2 -> "Karta";
			case 3 -> "Bon";
			case 4 -> "Czek";
			case 5 -> "Kredyt";
			case 6 -> "Przelew";
			case 7 -> "Mobilna";
			default -> "";
		};
	}

	private static String ksefStatus(LocalStatus status) {
		if (status == null) {
			return "";
		}
		// There is no default branch because the switch covers every constant. Adding a
		// LocalStatus constant without a case here therefore stops compilation.
		return switch (status) {
			case DRAFT -> "Szkic";
			case ISSUED_OFFLINE -> "Wystawiona offline";
			case ISSUED -> "Wysłana do KSeF";
			case PREPARED_TO_SEND -> "Przygotowana do wysyłki";
			case ERROR -> "Błąd wysyłki";
			case SENT_UNCONFIRMED -> "Wysłana, brak potwierdzenia KSeF";
		};
	}

	// -------------------------------------------------------------------------
	// Format helpers (null-safe)
	// -------------------------------------------------------------------------

	private static String date(LocalDate date) {
		return date == null ? "" : date.format(DATE);
	}

	private static String dateTime(LocalDateTime value) {
		return value == null ? "" : value.format(DATE_TIME);
	}

	/** Plain decimal string with a dot separator and no thousands separators. */
	private static String money(BigDecimal value) {
		if (value == null) {
			return "";
		}
		// toPlainString avoids exponent notation, so 1E+3 is written as 1000, and it keeps the
		// value's scale, so 5.00 stays 5.00.
		return value.toPlainString();
	}

	private static String bool(boolean value) {
		return value ? "TAK" : "NIE";
	}

	private static String str(String value) {
		return value == null ? "" : value;
	}

	private static boolean isNotBlank(String value) {
		return value != null && !value.isBlank();
	}

	/**
	 * Blank parts are dropped, so the comma appears only when both lines carry text: A and B give
	 * "A, B", while A and a blank give A.
	 */
	private static String joinAddress(String l1, String l2) {
		if (isNotBlank(l1) && isNotBlank(l2)) {
			return l1 + ", " + l2;
		}
		if (isNotBlank(l1)) {
			return l1;
		}
		if (isNotBlank(l2)) {
			return l2;
		}
		return "";
	}

	private static String joinNonBlank(List<String> values, String separator) {
		if (values == null || values.isEmpty()) {
			return "";
		}
		return values.stream().filter(InvoiceAccountingMapperImpl::isNotBlank).collect(Collectors.joining(separator));
	}

	// -------------------------------------------------------------------------
	// Currency (PLN equivalents)
	// -------------------------------------------------------------------------

	private Optional<BigDecimal> resolveRate(FakturaDb f) {
		// Invoices not treated as foreign get no rate, which leaves the rate column empty.
		if (!CurrencyRateResolver.isForeign(f)) {
			return Optional.empty();
		}
		// When the service is present its answer is final: after a missing rate, the rate stored
		// on the invoice is not consulted.
		if (currencyConversionService != null) {
			try {
				return Optional.of(currencyConversionService.rateFor(f));
			} catch (MissingExchangeRateException e) {
				log.warn("Eksport księgowy: faktura {} ({}) nie ma kursu — kolumny PLN zostaną puste.",
						f.getNumerFaktury(), f.getKodWaluty());
				return Optional.empty();
			}
		}
		Optional<BigDecimal> rate = CurrencyRateResolver.resolveStored(f);
		if (rate.isEmpty()) {
			log.warn("Eksport księgowy: faktura {} ({}) nie ma kursu — kolumny PLN zostaną puste.",
					f.getNumerFaktury(), f.getKodWaluty());
		}
		return rate;
	}

	/** Converts a foreign-currency amount to PLN using the rate; null when there is no rate. */
	private BigDecimal toPln(BigDecimal amount, FakturaDb f, Optional<BigDecimal> rate) {
		if (amount == null) {
			return null;
		}
		// Amounts of invoices not treated as foreign are returned unchanged, since their rate is
		// always empty.
		if (!CurrencyRateResolver.isForeign(f)) {
			return amount;
		}
		// The product is rounded half up to two places: 10.05 at a rate of 4.3215 gives 43.431075,
		// written as 43.43.
		return rate.map(r -> amount.multiply(r).setScale(2, RoundingMode.HALF_UP)).orElse(null);
	}
}
