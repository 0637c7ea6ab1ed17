/*
 * Turns stored invoices into three kinds of JPK XML: the JPK_FA(4) invoice file, and the version-3
 * JPK_V7M and JPK_V7K registers, which can also carry a VAT declaration. Each public entry point
 * follows the same steps: it checks the input list (rejecting an empty list and dropping nulls),
 * builds the JAXB model (header, taxpayer, rows, control sums), marshals it, validates the text
 * against a bundled XSD and returns it. Per-rate amounts come either from the invoice header
 * buckets or from sums over positions, chosen by naglowekJestZrodlemKwot for V7 and by
 * kwotyZNaglowka for FA(4). Foreign-currency V7 amounts are converted to PLN through toPln. Apart
 * from static constants, the only state is the optional conversion service.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.enums.CelZlozeniaJpk;
import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkV7ControlSums;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkV7OkresStruktury;
import eu.ixrifen.eu.ewkadesktop.helpers.PodstawaZwolnienia;
import eu.ixrifen.eu.ewkadesktop.helpers.ProceduraMarzy;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.JpkV7QuarterContext;
import eu.ixrifen.eu.ewkadesktop.model.jpkfa4.JPK;
import eu.ixrifen.eu.ewkadesktop.model.jpkfa4.TKodWaluty;
import eu.ixrifen.eu.ewkadesktop.model.jpkfa4.TKodyKrajowUE;
import eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TAdresPolski1;
import eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TAdresZagraniczny;
import eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TKodFormularzaVATK;
import eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TDowoduSprzedazy;
import eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TKodFormularza;
import eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TKodFormularzaVAT7;
import eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.kk.TKodKraju;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieWiersz;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.JpkXmlConverter;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@Slf4j
public class JpkXmlConverterImpl implements JpkXmlConverter {

	/**
	 * Optional injection: when the injector has no binding for the service, the field stays null
	 * and toPln multiplies by the rate stored on the invoice instead of calling a service.
	 */
	@Inject(optional = true)
	private CurrencyConversionService currencyConversionService;

	/** Sets the conversion service without injection. */
	void setCurrencyConversionService(CurrencyConversionService currencyConversionService) {
		// Package-private, so code in this package can supply the service without an injector.
		// Null is accepted and selects the stored-rate path in toPln.
		this.currencyConversionService = currencyConversionService;
	}

	/**
	 * Written to NazwaSystemu in both JPK_V7 headers; the FA(4) header does not set it.
	 */
	private static final String DEFAULT_SYSTEM_NAME = "ELFiK";
	/**
	 * Returned by buildAddressText when both address lines are blank, so P_3B and P_3D are never
	 * empty.
	 */
	private static final String DEFAULT_UNKNOWN_ADDRESS = "Brak adresu";
	/** Roles of the authorised entity: 1 and 2 fill the P_20 group, 3 fills the P_21 group. */
	private static final int ROLA_ORGAN_EGZEKUCYJNY = 1;
	private static final int ROLA_KOMORNIK = 2;
	private static final int ROLA_PRZEDSTAWICIEL = 3;

	/**
	 * Returned by extractCity when neither address line leaves any text once postal codes are
	 * removed.
	 */
	private static final String DEFAULT_UNKNOWN_CITY = "Nieznana";
	/**
	 * Fills the voivodeship, county and commune of every Polish address, because the invoice holds
	 * only two free-text address lines.
	 */
	private static final String DEFAULT_UNKNOWN_REGION = "Nieznane";
	/**
	 * Used for the Polish address only when no NN-NNN pattern is found in the address lines;
	 * foreign addresses keep a null postal code instead.
	 */
	private static final String DEFAULT_UNKNOWN_POSTAL_CODE = "00-000";
	/**
	 * Serves both as the seller country when none is stored and as the code that selects a Polish
	 * address and marks a supplier EU prefix as domestic.
	 */
	private static final String DEFAULT_COUNTRY_CODE = "PL";
	/**
	 * Placeholder for a missing counterparty name, document number or counterparty identifier in
	 * rows.
	 */
	private static final String BRAK_DANYCH = "BRAK";

	/**
	 * Classpath resource paths resolved by getClass().getResource. The leading slash makes them
	 * absolute from the classpath root, and loadSchema fails with IllegalStateException if one is
	 * missing.
	 */
	private static final String SCHEMA_FA4 = "/xsd/jpkfa4/schemat.xsd";
	private static final String SCHEMA_V7M3 = "/xsd/jpkv7m3/schemat.xsd";
	private static final String SCHEMA_V7K3 = "/xsd/jpkv7k3/schemat.xsd";

	/**
	 * Used with String.matches, so the whole trimmed code must be exactly four digits: "1471"
	 * passes, while "147" and "14710" fail.
	 */
	private static final String KOD_URZEDU_REGEX = "\\d{4}";

	// Country codes accepted by the JPK_V7(3) dictionary.
	private static final Predicate<String> SLOWNIK_KRAJOW_V7_3 = kod -> naSlowniku(kod, TKodKraju::fromValue);

	/**
	 * Single shared instance, used only to ask whether a correction carries a snapshot of its
	 * original positions before the header warning is logged.
	 */
	private static final CorrectionDeltaCalculator CORRECTION_DELTA_CALCULATOR = new CorrectionDeltaCalculator();

	/**
	 * Header dates come from the arguments or else from the min/max issue dates, and Podmiot1
	 * comes from the seller of the first invoice. Each invoice yields one Faktura and each
	 * non-null position one FakturaWiersz. Both control blocks count and sum exactly what was
	 * added to the lists.
	 */
	@Override
	public String convertToJpkFa4(List<FakturaDb> faktury, String kodUrzedu, LocalDate dateFrom,
			LocalDate dateTo) {
		return marshalGuard("JPK_FA (4)", () -> {
			// Throws IllegalArgumentException for a null or empty list or a list of only nulls;
			// being unchecked, it leaves marshalGuard unwrapped.
			List<FakturaDb> sanitized = sanitizeInvoices(faktury);

			JPK jpk = new JPK();
			jpk.setNaglowek(createNaglowekFa4(kodUrzedu, resolveRangeStart(sanitized, dateFrom),
					resolveRangeEnd(sanitized, dateTo)));
			// getFirst cannot fail here, because sanitizeInvoices has already rejected an empty
			// result.
			jpk.setPodmiot1(createPodmiot1Fa4(sanitized.getFirst()));

			BigDecimal wartoscFaktur = BigDecimal.ZERO;
			BigDecimal wartoscWierszyFaktur = BigDecimal.ZERO;
			int liczbaWierszy = 0;

			for (FakturaDb faktura : sanitized) {
				JPK.Faktura invoice = createFa4Invoice(faktura);
				jpk.getFakturas().add(invoice);
				// P_15 is already scaled to cents by createFa4Invoice, so WartoscFaktur is a sum
				// of cent values; zeroIfNull only guards a missing total.
				wartoscFaktur = wartoscFaktur.add(zeroIfNull(invoice.getP15()));

				// A null position list counts as no rows. A null entry is skipped before the
				// counter increments, so LiczbaWierszyFaktur always equals the number of
				// FakturaWiersz elements.
				List<FakturaPozycja> pozycje = faktura.getPozycje() == null ? List.of() : faktura.getPozycje();
				for (FakturaPozycja pozycja : pozycje) {
					if (pozycja == null) {
						continue;
					}
					JPK.FakturaWiersz row = createFa4InvoiceRow(faktura, pozycja);
					jpk.getFakturaWierszs().add(row);
					// P_11 is set only when the net value is non-zero, so rows without a net value
					// add nothing to WartoscWierszyFaktur.
					wartoscWierszyFaktur = wartoscWierszyFaktur.add(zeroIfNull(row.getP11()));
					liczbaWierszy++;
				}
			}

			JPK.FakturaCtrl fakturaCtrl = new JPK.FakturaCtrl();
			// Equals the number of Faktura elements, since the loop adds exactly one per sanitized
			// invoice.
			fakturaCtrl.setLiczbaFaktur(toBigInteger(sanitized.size()));
			fakturaCtrl.setWartoscFaktur(scaleCurrency(wartoscFaktur));
			jpk.setFakturaCtrl(fakturaCtrl);

			JPK.FakturaWierszCtrl fakturaWierszCtrl = new JPK.FakturaWierszCtrl();
			fakturaWierszCtrl.setLiczbaWierszyFaktur(toBigInteger(liczbaWierszy));
			fakturaWierszCtrl.setWartoscWierszyFaktur(scaleCurrency(wartoscWierszyFaktur));
			jpk.setFakturaWierszCtrl(fakturaWierszCtrl);

			// Validation runs on the marshalled text. Schema errors throw IllegalStateException
			// with every collected message, and that exception passes through marshalGuard
			// unchanged.
			String xml = marshal(jpk);
			validateXml(xml, SCHEMA_FA4);
			return xml;
		});
	}

	/**
	 * Convenience overload that files with the PIERWOTNE purpose.
	 */
	@Override
	public String convertToJpkV7M3(List<FakturaDb> faktury, String kodUrzedu, YearMonth period,
			JpkExportMode mode) {
		return convertToJpkV7M3(faktury, kodUrzedu, period, mode, CelZlozeniaJpk.PIERWOTNE);
	}

	@Override
	public String convertToJpkV7M3(List<FakturaDb> faktury, String kodUrzedu, YearMonth period,
			JpkExportMode mode, CelZlozeniaJpk cel) {
		// Checked before any invoice is read. The IllegalArgumentException message is built by
		// JpkV7OkresStruktury from the format label, the first covered period and the rejected
		// period.
		wymagajOkresuWzoru3("JPK_V7M (3)", period);
		return marshalGuard("JPK_V7M (3)", () -> {
			// Also logs, per sale, any use of the special procedure that the V7 register leaves
			// out.
			List<FakturaDb> sanitized = sanitizeInvoicesV7(faktury);

			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK jpk = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK();
			jpk.setNaglowek(createNaglowekV7M3(period, kodUrzedu, cel));
			// Podmiot1 is the taxpayer found through the context NIP, who may be the buyer on
			// purchase invoices, not simply the first seller.
			jpk.setPodmiot1(createPodmiot1V7M3(resolveTaxpayerIdentity(sanitized)));

			// The register is built first because the declaration sums are read back from its
			// finished rows.
			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja ewidencja = createEwidencjaV7M3(sanitized);
			jpk.setEwidencja(ewidencja);

			// Only FULL adds a Deklaracja; any other mode yields a register-only file.
			if (mode == JpkExportMode.FULL) {
				jpk.setDeklaracja(buildDeklaracjaV7M3(ewidencja));
			}

			String xml = marshal(jpk);
			validateXml(xml, SCHEMA_V7M3);
			return xml;
		});
	}

	/**
	 * Convenience overload that files with the PIERWOTNE purpose.
	 */
	@Override
	public String convertToJpkV7K3(List<FakturaDb> faktury, String kodUrzedu, YearMonth period,
			JpkExportMode mode, JpkV7QuarterContext quarterContext) {
		return convertToJpkV7K3(faktury, kodUrzedu, period, mode, quarterContext, CelZlozeniaJpk.PIERWOTNE);
	}

	@Override
	public String convertToJpkV7K3(List<FakturaDb> faktury, String kodUrzedu, YearMonth period,
			JpkExportMode mode, JpkV7QuarterContext quarterContext, CelZlozeniaJpk cel) {
		// Same period check as the monthly variant, with the quarterly label in the message.
		wymagajOkresuWzoru3("JPK_V7K (3)", period);
		return marshalGuard("JPK_V7K (3)", () -> {
			List<FakturaDb> sanitized = sanitizeInvoicesV7(faktury);

			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK jpk = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK();
			jpk.setNaglowek(createNaglowekV7K3(period, kodUrzedu, cel));
			jpk.setPodmiot1(createPodmiot1V7K3(resolveTaxpayerIdentity(sanitized)));

			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja ewidencja = createEwidencjaV7K3(sanitized);
			jpk.setEwidencja(ewidencja);

			// The quarterly declaration is attached only in the last month of a quarter, and there
			// it sums this month's register plus the earlier months taken from quarterContext.
			if (mode == JpkExportMode.FULL && isEndOfQuarter(period)) {
				jpk.setDeklaracja(buildDeklaracjaV7K3(ewidencja, period, quarterContext));
			}

			String xml = marshal(jpk);
			validateXml(xml, SCHEMA_V7K3);
			return xml;
		});
	}

	/** Rejects periods not covered by version 3 of the JPK_V7 structure. */
	private static void wymagajOkresuWzoru3(String format, YearMonth period) {
		// The check is delegated wholly to JpkV7OkresStruktury.objety, and its message is
		// delegated to komunikatSprzedWzoru.
		if (!JpkV7OkresStruktury.objety(period)) {
			throw new IllegalArgumentException(JpkV7OkresStruktury.komunikatSprzedWzoru(format,
					JpkV7OkresStruktury.PIERWSZY_OKRES, period));
		}
	}

	/**
	 * Runs the builder and wraps only the four listed checked exception types into
	 * RuntimeException, naming the format in the message. Unchecked exceptions such as
	 * IllegalStateException from validation, IllegalArgumentException or
	 * MissingExchangeRateException reach the caller as thrown.
	 */
	private String marshalGuard(String label, JpkMarshaller body) {
		try {
			return body.marshal();
		} catch (JAXBException | javax.xml.datatype.DatatypeConfigurationException | org.xml.sax.SAXException
				| java.io.IOException e) {
			throw new RuntimeException("Nie udało się wygenerować " + label, e);
		}
	}

	/**
	 * Marks a JPK_V7 row: the KSeF number when known, {@code OFF} for invoices
	 * issued offline, otherwise {@code BFK}.
	 */
	private void applyKsefMarker(FakturaDb faktura,
			Consumer<String> setNrKSeF,
			Consumer<Byte> setOFF,
			Consumer<Byte> setBFK,
			Consumer<Byte> setDI) {
		// A non-blank KSeF number wins over both markers, so exactly one of NrKSeF, OFF and BFK is
		// set on each row.
		String nrKsef = faktura.getNumerKSeF();
		if (nrKsef != null && !nrKsef.isBlank()) {
			setNrKSeF.accept(nrKsef.trim());
		} else if (faktura.isTrybOffline() || faktura.getLocalStatus() == LocalStatus.ISSUED_OFFLINE) {
			setOFF.accept(MARKER_YES);
		} else {
			setBFK.accept(MARKER_YES);
		}
	}

	/**
	 * Sets the sale date only when it differs from the issue date; falls back
	 * to the end of the sale period.
	 */
	private void applyDataSprzedazyIfDifferent(FakturaDb faktura, LocalDate dataWystawieniaWiersza,
			Consumer<XMLGregorianCalendar> setDataSprzedazy)
			throws javax.xml.datatype.DatatypeConfigurationException {
		// Example: with issue on day 10, no sale date and a sale period ending on day 31, day 31
		// is written. If the sale date equals the issue date and no period end is stored, nothing
		// is written.
		LocalDate sprzedaz = faktura.getDataSprzedazy();
		if (sprzedaz == null || sprzedaz.equals(dataWystawieniaWiersza)) {
			sprzedaz = faktura.getOkresSprzedazyDo();
		}
		// The fallback period end is compared with the issue date again, so a period ending on the
		// issue day also leaves DataSprzedazy unset.
		if (sprzedaz != null && !sprzedaz.equals(dataWystawieniaWiersza)) {
			setDataSprzedazy.accept(toXmlDate(sprzedaz));
		}
	}

	/** Marks an invoice issued to a receipt with the {@code FP} document type. */
	private <T> void applyTypDokumentuFP(FakturaDb faktura, T fp, Consumer<T> setTypDokumentu) {
		// When the flag is off, TypDokumentu stays unset. Rows marked FP are later left out of
		// control sums and declarations while still counted in LiczbaWierszySprzedazy.
		if (faktura.isFakturaDoParagonu()) {
			setTypDokumentu.accept(fp);
		}
	}

	/**
	 * Builds the monthly header: form code with system code and schema version, variant 3, the
	 * creation timestamp from the local clock and zone, and the purpose code (PIERWOTNE when cel
	 * is null) at position P_7. It also sets the validated office code and the year and month of
	 * the period.
	 */
	private eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Naglowek createNaglowekV7M3(YearMonth period, String kodUrzedu,
			CelZlozeniaJpk cel)
			throws javax.xml.datatype.DatatypeConfigurationException {
		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Naglowek naglowek = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Naglowek();
		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TNaglowek.KodFormularza kodFormularza = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TNaglowek.KodFormularza();
		kodFormularza.setValue(TKodFormularza.JPK_VAT);
		kodFormularza.setKodSystemowy("JPK_V7M (3)");
		kodFormularza.setWersjaSchemy("1-0E");
		naglowek.setKodFormularza(kodFormularza);
		naglowek.setWariantFormularza((byte) 3);
		naglowek.setDataWytworzeniaJPK(toXmlDateTime(LocalDateTime.now()));
		naglowek.setNazwaSystemu(DEFAULT_SYSTEM_NAME);

		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TNaglowek.CelZlozenia celZlozenia = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TNaglowek.CelZlozenia();
		// kodXml supplies the numeric purpose value from the enum, so a correction filing depends
		// only on the CelZlozeniaJpk passed in.
		celZlozenia.setValue((cel == null ? CelZlozeniaJpk.PIERWOTNE : cel).kodXml());
		celZlozenia.setPoz("P_7");
		naglowek.setCelZlozenia(celZlozenia);

		// Throws IllegalStateException for a blank or non-four-digit code, which aborts the export
		// without wrapping.
		naglowek.setKodUrzedu(validateKodUrzedu(kodUrzedu));

		// Rok is written as an XML year-only value; Miesiac is the month number 1–12 narrowed to
		// byte.
		naglowek.setRok(toXmlYear(period.getYear()));
		naglowek.setMiesiac((byte) period.getMonthValue());

		return naglowek;
	}

	/**
	 * Same as the monthly header except for the quarterly model classes and system code. The month
	 * is still written here, while the quarter number belongs to the declaration header.
	 */
	private eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Naglowek createNaglowekV7K3(YearMonth period, String kodUrzedu,
			CelZlozeniaJpk cel)
			throws javax.xml.datatype.DatatypeConfigurationException {
		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Naglowek naglowek = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Naglowek();
		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TNaglowek.KodFormularza kodFormularza = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TNaglowek.KodFormularza();
		kodFormularza.setValue(eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TKodFormularza.JPK_VAT);
		kodFormularza.setKodSystemowy("JPK_V7K (3)");
		kodFormularza.setWersjaSchemy("1-0E");
		naglowek.setKodFormularza(kodFormularza);
		naglowek.setWariantFormularza((byte) 3);
		naglowek.setDataWytworzeniaJPK(toXmlDateTime(LocalDateTime.now()));
		naglowek.setNazwaSystemu(DEFAULT_SYSTEM_NAME);

		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TNaglowek.CelZlozenia celZlozenia = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TNaglowek.CelZlozenia();
		celZlozenia.setValue((cel == null ? CelZlozeniaJpk.PIERWOTNE : cel).kodXml());
		celZlozenia.setPoz("P_7");
		naglowek.setCelZlozenia(celZlozenia);

		naglowek.setKodUrzedu(validateKodUrzedu(kodUrzedu));

		naglowek.setRok(toXmlYear(period.getYear()));
		naglowek.setMiesiac((byte) period.getMonthValue());

		return naglowek;
	}

	/**
	 * Lets each builder lambda throw the checked JAXB, datatype, SAX and IO exceptions that
	 * marshalGuard converts.
	 */
	@FunctionalInterface
	private interface JpkMarshaller {
		String marshal()
				throws JAXBException, javax.xml.datatype.DatatypeConfigurationException,
				org.xml.sax.SAXException, java.io.IOException;
	}

	/**
	 * Finds the taxpayer by the context NIP, first among sellers, then among
	 * buyers; falls back to the seller of the first invoice.
	 */
	private TaxpayerIdentity resolveTaxpayerIdentity(List<FakturaDb> sanitized) {
		// Takes the first non-empty normalized context NIP in list order. Later invoices with a
		// different context NIP do not change the taxpayer.
		String taxpayerNip = sanitized.stream()
				.map(FakturaDb::getKontekstNip)
				.map(TaxIdValidator::normalize)
				.filter(n -> !n.isEmpty())
				.findFirst()
				.orElse(null);
		if (taxpayerNip != null) {
			// All sellers are searched before any buyer, so a seller match on a later invoice wins
			// over a buyer match on the first. Name, email and phone come from the matching
			// invoice.
			for (FakturaDb f : sanitized) {
				if (taxpayerNip.equals(TaxIdValidator.normalize(f.getSprzedawcaNip()))) {
					return new TaxpayerIdentity(taxpayerNip, f.getSprzedawcaNazwa(),
							f.getSprzedawcaEmail(), f.getSprzedawcaTelefon());
				}
			}
			for (FakturaDb f : sanitized) {
				if (taxpayerNip.equals(TaxIdValidator.normalize(f.getNabywcaNip()))) {
					return new TaxpayerIdentity(taxpayerNip, f.getNabywcaNazwa(),
							f.getNabywcaEmail(), f.getNabywcaTelefon());
				}
			}
		}
		// Reached when no context NIP exists or it matches no party. The warning records both
		// NIPs, and the identity falls back to the first invoice's seller.
		FakturaDb first = sanitized.getFirst();
		log.warn("Nie ustalono podatnika z kontekstu (kontekstNip={}) — fallback do sprzedawcy pierwszej faktury (NIP {}). Podmiot1 może być błędny (issue #199).",
				taxpayerNip, first.getSprzedawcaNip());
		return new TaxpayerIdentity(TaxIdValidator.normalize(first.getSprzedawcaNip()),
				first.getSprzedawcaNazwa(), first.getSprzedawcaEmail(), first.getSprzedawcaTelefon());
	}

	/**
	 * Carries the four values that both Podmiot1 builders need, so the lookup runs once per
	 * export.
	 */
	private record TaxpayerIdentity(String nip, String pelnaNazwa, String email, String telefon) {
	}

	/**
	 * Missing NIP, name or email get fixed defaults so the required elements are present; the name
	 * is cut to 240 characters and a blank phone is omitted.
	 */
	private eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Podmiot1 createPodmiot1V7M3(TaxpayerIdentity podatnik) {
		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Podmiot1 podmiot1 = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Podmiot1();
		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TPodmiotDowolnyBezAdresu.OsobaNiefizyczna osoba = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.TPodmiotDowolnyBezAdresu.OsobaNiefizyczna();
		osoba.setNIP(trimOrDefault(podatnik.nip(), "0000000000"));
		osoba.setPelnaNazwa(truncate(trimOrDefault(podatnik.pelnaNazwa(), "Podatnik"), MAX_PELNA_NAZWA_JPK));
		osoba.setEmail(trimOrDefault(podatnik.email(), "kontakt@example.com"));
		osoba.setTelefon(nullIfBlank(podatnik.telefon()));
		podmiot1.setOsobaNiefizyczna(osoba);
		podmiot1.setRola("Podatnik");
		return podmiot1;
	}

	/**
	 * Identical to the monthly builder, but typed for the quarterly model.
	 */
	private eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Podmiot1 createPodmiot1V7K3(TaxpayerIdentity podatnik) {
		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Podmiot1 podmiot1 = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Podmiot1();
		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TPodmiotDowolnyBezAdresu.OsobaNiefizyczna osoba = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TPodmiotDowolnyBezAdresu.OsobaNiefizyczna();
		osoba.setNIP(trimOrDefault(podatnik.nip(), "0000000000"));
		osoba.setPelnaNazwa(truncate(trimOrDefault(podatnik.pelnaNazwa(), "Podatnik"), MAX_PELNA_NAZWA_JPK));
		osoba.setEmail(trimOrDefault(podatnik.email(), "kontakt@example.com"));
		osoba.setTelefon(nullIfBlank(podatnik.telefon()));
		podmiot1.setOsobaNiefizyczna(osoba);
		podmiot1.setRola("Podatnik");
		return podmiot1;
	}

	/**
	 * Each invoice becomes at most one row. Sales are tested first, so an invoice classified both
	 * ways becomes a sale, and one classified neither way is skipped. The two Lp counters are
	 * independent and start at 1.
	 */
	private eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja createEwidencjaV7M3(List<FakturaDb> faktury)
			throws javax.xml.datatype.DatatypeConfigurationException {
		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja ewidencja = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja();

		int lpSprzedazy = 1;
		int lpZakupu = 1;

		for (FakturaDb faktura : faktury) {
			if (InvoiceDirectionClassifier.isSalesForExport(faktura)) {
				eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz row = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz();
				populateSprzedazWierszV7M3(faktura, row, lpSprzedazy++);
				ewidencja.getSprzedazWierszs().add(row);
			} else if (InvoiceDirectionClassifier.isPurchaseForExport(faktura)) {
				eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.ZakupWiersz row = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.ZakupWiersz();
				populateZakupWierszV7M3(faktura, row, lpZakupu++);
				ewidencja.getZakupWierszs().add(row);
			}
		}

		// FP rows are split off: with three sales rows of which one is FP, LiczbaWierszySprzedazy
		// is 3 while PodatekNalezny sums only the other two.
		Map<Boolean, List<eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz>> podzial = ewidencja
				.getSprzedazWierszs().stream()
				.collect(Collectors.partitioningBy(r -> r.getTypDokumentu() == TDowoduSprzedazy.FP));
		List<eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz> fakturyDoParagonu = podzial.get(true);
		BigDecimal podatekNalezny = JpkV7ControlSums.podatekNalezny(podzial.get(false).stream()
				.map(JpkXmlConverterImpl::ctrlJPKV7M3Sprzedaz)
				.toList());
		warnIfPominietoFakturyDoParagonu(fakturyDoParagonu, JpkXmlConverterImpl::ctrlJPKV7M3Sprzedaz);
		// Purchase rows have no FP exclusion; every row feeds PodatekNaliczony.
		BigDecimal podatekNaliczony = JpkV7ControlSums.podatekNaliczony(ewidencja.getZakupWierszs().stream()
				.map(JpkXmlConverterImpl::ctrlJPKV7M3Zakup)
				.toList());

		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazCtrl sprzedazCtrl = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazCtrl();
		sprzedazCtrl.setLiczbaWierszySprzedazy(toBigInteger(ewidencja.getSprzedazWierszs().size()));
		// The helper sums are rounded half-up to cents before they are set.
		sprzedazCtrl.setPodatekNalezny(scaleCurrency(podatekNalezny));
		ewidencja.setSprzedazCtrl(sprzedazCtrl);

		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.ZakupCtrl zakupCtrl = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.ZakupCtrl();
		zakupCtrl.setLiczbaWierszyZakupow(toBigInteger(ewidencja.getZakupWierszs().size()));
		zakupCtrl.setPodatekNaliczony(scaleCurrency(podatekNaliczony));
		ewidencja.setZakupCtrl(zakupCtrl);

		return ewidencja;
	}

	private void populateSprzedazWierszV7M3(FakturaDb faktura,
			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz row, int lp)
			throws javax.xml.datatype.DatatypeConfigurationException {
		// Lp is the 1-based position among sales rows only, as handed out by the caller's counter.
		row.setLpSprzedazy(toBigInteger(lp));

		// The buyer identifier tries NIP, then EU VAT number, then other ID; a country code is
		// attached only to the latter two and only if it is in the V7 dictionary.
		IdentyfikatorKontrahenta nabywca = identyfikatorNabywcy(faktura, SLOWNIK_KRAJOW_V7_3);
		row.setKodKrajuNadaniaTIN(nabywca.kodKraju());
		row.setNrKontrahenta(nabywca.numer());
		row.setNazwaKontrahenta(trimOrDefault(faktura.getNabywcaNazwa(), BRAK_DANYCH));
		row.setDowodSprzedazy(trimOrDefault(faktura.getNumerFaktury(), BRAK_DANYCH));
		// A missing issue date becomes today, and that same date is then used for the sale-date
		// comparison so both agree.
		LocalDate dataWystawieniaWiersza = Objects.requireNonNullElse(faktura.getDataWystawienia(), LocalDate.now());
		row.setDataWystawienia(toXmlDate(dataWystawieniaWiersza));
		applyDataSprzedazyIfDifferent(faktura, dataWystawieniaWiersza, row::setDataSprzedazy);
		applyKsefMarker(faktura, row::setNrKSeF, row::setOFF, row::setBFK, row::setDI);
		applyTypDokumentuFP(faktura, TDowoduSprzedazy.FP, row::setTypDokumentu);

		// All K amounts are computed once and already converted to PLN. A missing exchange rate
		// throws here and stops the whole export.
		SaleRowKValues k = computeSaleRowKValues(faktura);

		// Single values are omitted when they round to 0.00. Pairs are written together when
		// either side is non-zero: a 5% net of 100.00 with no VAT yields K_15 = 100.00 and K_16 =
		// 0.00.
		setIfNonZero(k.k10(), row::setK10);
		setIfNonZero(k.k11(), row::setK11);
		setIfNonZero(k.k12(), row::setK12);
		setIfNonZero(k.k13(), row::setK13);
		setPairIfAnyNonZero(k.k15(), k.k16(), row::setK15, row::setK16);
		setPairIfAnyNonZero(k.k17(), k.k18(), row::setK17, row::setK18);
		setPairIfAnyNonZero(k.k19(), k.k20(), row::setK19, row::setK20);
		setIfNonZero(k.k21(), row::setK21);
		setIfNonZero(k.k22(), row::setK22);
		// k32 is always zero in computeSaleRowKValues, so K_32 appears only as 0.00 beside a
		// non-zero K_31.
		setPairIfAnyNonZero(k.k31(), k.k32(), row::setK31, row::setK32);

		// Setter i in the GTU list receives code GTU_(i+1), so the list must stay in order 01 to
		// 13. Procedure markers are matched by their exact upper-case code.
		applySalesMarkings(faktura, row::setTP,
				List.of(
						row::setGTU01, row::setGTU02, row::setGTU03, row::setGTU04, row::setGTU05,
						row::setGTU06, row::setGTU07, row::setGTU08, row::setGTU09, row::setGTU10,
						row::setGTU11, row::setGTU12, row::setGTU13),
				Map.of(
						"WSTO_EE", (Consumer<Byte>) row::setWSTOEE,
						"IED", (Consumer<Byte>) row::setIED,
						"TT_D", (Consumer<Byte>) row::setTTD,
						"I_42", (Consumer<Byte>) row::setI42,
						"I_63", (Consumer<Byte>) row::setI63,
						"B_SPV", (Consumer<Byte>) row::setBSPV,
						"B_SPV_DOSTAWA", (Consumer<Byte>) row::setBSPVDOSTAWA,
						"B_MPV_PROWIZJA", (Consumer<Byte>) row::setBMPVPROWIZJA));

		// Sets MR_T or MR_UZ and the gross margin sale; a missing rate there is logged, not
		// thrown.
		applyProceduraMarzy(faktura, row::setMRT, row::setMRUZ, row::setSprzedazVATMarza);

		// Runs last; it adds fields only when the invoice has the bad-debt flag.
		applyUlgaNaZleDlugiV7M3(faktura, row);
	}

	/** Bad-debt relief: base correction marker with the payment term, or else the payment date. */
	private void applyUlgaNaZleDlugiV7M3(FakturaDb faktura,
			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz row)
			throws javax.xml.datatype.DatatypeConfigurationException {
		if (!faktura.isUlgaNaZleDlugi()) {
			return;
		}
		// The payment term takes precedence. If both dates are null, no marker is set even though
		// the flag is on, and the row is written without the correction marker.
		if (faktura.getTerminPlatnosci() != null) {
			row.setKorektaPodstawyOpodt(MARKER_YES);
			row.setTerminPlatnosci(toXmlDate(faktura.getTerminPlatnosci()));
		} else if (faktura.getDataZaplaty() != null) {
			row.setKorektaPodstawyOpodt(MARKER_YES);
			row.setDataZaplaty(toXmlDate(faktura.getDataZaplaty()));
		}
	}

	private void populateZakupWierszV7M3(FakturaDb faktura,
			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.ZakupWiersz row, int lp)
			throws javax.xml.datatype.DatatypeConfigurationException {
		// Lp counts purchase rows separately from sales rows.
		row.setLpZakupu(toBigInteger(lp));

		// The supplier's country code is attached only for a non-PL EU prefix that is found in the
		// V7 dictionary.
		IdentyfikatorKontrahenta dostawca = identyfikatorDostawcy(faktura, SLOWNIK_KRAJOW_V7_3);
		row.setKodKrajuNadaniaTIN(dostawca.kodKraju());
		row.setNrDostawcy(dostawca.numer());
		row.setNazwaDostawcy(trimOrDefault(faktura.getSprzedawcaNazwa(), BRAK_DANYCH));
		row.setDowodZakupu(trimOrDefault(faktura.getNumerFaktury(), BRAK_DANYCH));
		// The purchase date is the issue date, or today when none is stored; no separate receipt
		// date is read.
		row.setDataZakupu(toXmlDate(Objects.requireNonNullElse(faktura.getDataWystawienia(), LocalDate.now())));

		applyKsefMarker(faktura, row::setNrKSeF, row::setOFF, row::setBFK, row::setDI);
		// K_40–K_43 come from PLN totals; K_44–K_47 come from the stored correction amounts.
		emitPurchaseRowKValues(faktura,
				row::setK40, row::setK41, row::setK42, row::setK43,
				row::setK44, row::setK45, row::setK46, row::setK47);
	}

	private eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja createEwidencjaV7K3(List<FakturaDb> faktury)
			throws javax.xml.datatype.DatatypeConfigurationException {
		// The reported month logs FP exclusions; the overload with false is used when prior months
		// are rebuilt for the quarter.
		return createEwidencjaV7K3(faktury, true);
	}

	/**
	 * Same classification, numbering and control sums as the monthly register, typed for the
	 * quarterly model.
	 */
	private eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja createEwidencjaV7K3(List<FakturaDb> faktury,
			boolean ostrzegajOFakturachDoParagonu)
			throws javax.xml.datatype.DatatypeConfigurationException {
		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja ewidencja = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja();

		int lpSprzedazy = 1;
		int lpZakupu = 1;

		for (FakturaDb faktura : faktury) {
			if (InvoiceDirectionClassifier.isSalesForExport(faktura)) {
				eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz row = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz();
				populateSprzedazWierszV7K3(faktura, row, lpSprzedazy++);
				ewidencja.getSprzedazWierszs().add(row);
			} else if (InvoiceDirectionClassifier.isPurchaseForExport(faktura)) {
				eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.ZakupWiersz row = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.ZakupWiersz();
				populateZakupWierszV7K3(faktura, row, lpZakupu++);
				ewidencja.getZakupWierszs().add(row);
			}
		}

		Map<Boolean, List<eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz>> podzial = ewidencja
				.getSprzedazWierszs().stream()
				.collect(Collectors
						.partitioningBy(r -> r.getTypDokumentu() == eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TDowoduSprzedazy.FP));
		List<eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz> fakturyDoParagonu = podzial.get(true);
		BigDecimal podatekNalezny = JpkV7ControlSums.podatekNalezny(podzial.get(false).stream()
				.map(JpkXmlConverterImpl::ctrlJPKV7K3Sprzedaz)
				.toList());
		// Skipped for prior-month rebuilds, so those FP rows are not reported again from inside
		// buildDeklaracjaV7K3.
		if (ostrzegajOFakturachDoParagonu) {
			warnIfPominietoFakturyDoParagonu(fakturyDoParagonu, JpkXmlConverterImpl::ctrlJPKV7K3Sprzedaz);
		}
		BigDecimal podatekNaliczony = JpkV7ControlSums.podatekNaliczony(ewidencja.getZakupWierszs().stream()
				.map(JpkXmlConverterImpl::ctrlJPKV7K3Zakup)
				.toList());

		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazCtrl sprzedazCtrl = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazCtrl();
		sprzedazCtrl.setLiczbaWierszySprzedazy(toBigInteger(ewidencja.getSprzedazWierszs().size()));
		// Rounded half-up to cents, as in the monthly register.
		sprzedazCtrl.setPodatekNalezny(scaleCurrency(podatekNalezny));
		ewidencja.setSprzedazCtrl(sprzedazCtrl);

		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.ZakupCtrl zakupCtrl = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.ZakupCtrl();
		zakupCtrl.setLiczbaWierszyZakupow(toBigInteger(ewidencja.getZakupWierszs().size()));
		zakupCtrl.setPodatekNaliczony(scaleCurrency(podatekNaliczony));
		ewidencja.setZakupCtrl(zakupCtrl);

		return ewidencja;
	}

	private void populateSprzedazWierszV7K3(FakturaDb faktura,
			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz row, int lp)
			throws javax.xml.datatype.DatatypeConfigurationException {
		// Lp restarts at 1 in each register build, including the prior-month rebuilds.
		row.setLpSprzedazy(toBigInteger(lp));

		IdentyfikatorKontrahenta nabywca = identyfikatorNabywcy(faktura, SLOWNIK_KRAJOW_V7_3);
		row.setKodKrajuNadaniaTIN(nabywca.kodKraju());
		row.setNrKontrahenta(nabywca.numer());
		row.setNazwaKontrahenta(trimOrDefault(faktura.getNabywcaNazwa(), BRAK_DANYCH));
		row.setDowodSprzedazy(trimOrDefault(faktura.getNumerFaktury(), BRAK_DANYCH));
		// Same issue-date fallback as the monthly row, shared with the sale-date check.
		LocalDate dataWystawieniaWiersza = Objects.requireNonNullElse(faktura.getDataWystawienia(), LocalDate.now());
		row.setDataWystawienia(toXmlDate(dataWystawieniaWiersza));
		applyDataSprzedazyIfDifferent(faktura, dataWystawieniaWiersza, row::setDataSprzedazy);
		applyKsefMarker(faktura, row::setNrKSeF, row::setOFF, row::setBFK, row::setDI);
		applyTypDokumentuFP(faktura, eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TDowoduSprzedazy.FP, row::setTypDokumentu);

		// Same K computation as the monthly row, so both variants report identical amounts for the
		// same invoice.
		SaleRowKValues k = computeSaleRowKValues(faktura);

		setIfNonZero(k.k10(), row::setK10);
		setIfNonZero(k.k11(), row::setK11);
		setIfNonZero(k.k12(), row::setK12);
		setIfNonZero(k.k13(), row::setK13);
		setPairIfAnyNonZero(k.k15(), k.k16(), row::setK15, row::setK16);
		setPairIfAnyNonZero(k.k17(), k.k18(), row::setK17, row::setK18);
		setPairIfAnyNonZero(k.k19(), k.k20(), row::setK19, row::setK20);
		setIfNonZero(k.k21(), row::setK21);
		setIfNonZero(k.k22(), row::setK22);
		setPairIfAnyNonZero(k.k31(), k.k32(), row::setK31, row::setK32);

		// Same GTU ordering and procedure codes as the monthly row.
		applySalesMarkings(faktura, row::setTP,
				List.of(
						row::setGTU01, row::setGTU02, row::setGTU03, row::setGTU04, row::setGTU05,
						row::setGTU06, row::setGTU07, row::setGTU08, row::setGTU09, row::setGTU10,
						row::setGTU11, row::setGTU12, row::setGTU13),
				Map.of(
						"WSTO_EE", (Consumer<Byte>) row::setWSTOEE,
						"IED", (Consumer<Byte>) row::setIED,
						"TT_D", (Consumer<Byte>) row::setTTD,
						"I_42", (Consumer<Byte>) row::setI42,
						"I_63", (Consumer<Byte>) row::setI63,
						"B_SPV", (Consumer<Byte>) row::setBSPV,
						"B_SPV_DOSTAWA", (Consumer<Byte>) row::setBSPVDOSTAWA,
						"B_MPV_PROWIZJA", (Consumer<Byte>) row::setBMPVPROWIZJA));

		applyProceduraMarzy(faktura, row::setMRT, row::setMRUZ, row::setSprzedazVATMarza);

		applyUlgaNaZleDlugiV7K3(faktura, row);
	}

	/** Bad-debt relief: base correction marker with the payment term, or else the payment date. */
	private void applyUlgaNaZleDlugiV7K3(FakturaDb faktura,
			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz row)
			throws javax.xml.datatype.DatatypeConfigurationException {
		if (!faktura.isUlgaNaZleDlugi()) {
			return;
		}
		// The payment term takes precedence; with neither date present, nothing is written.
		if (faktura.getTerminPlatnosci() != null) {
			row.setKorektaPodstawyOpodt(MARKER_YES);
			row.setTerminPlatnosci(toXmlDate(faktura.getTerminPlatnosci()));
		} else if (faktura.getDataZaplaty() != null) {
			row.setKorektaPodstawyOpodt(MARKER_YES);
			row.setDataZaplaty(toXmlDate(faktura.getDataZaplaty()));
		}
	}

	private void populateZakupWierszV7K3(FakturaDb faktura,
			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.ZakupWiersz row, int lp)
			throws javax.xml.datatype.DatatypeConfigurationException {
		row.setLpZakupu(toBigInteger(lp));

		// Same supplier rule as the monthly purchase row.
		IdentyfikatorKontrahenta dostawca = identyfikatorDostawcy(faktura, SLOWNIK_KRAJOW_V7_3);
		row.setKodKrajuNadaniaTIN(dostawca.kodKraju());
		row.setNrDostawcy(dostawca.numer());
		row.setNazwaDostawcy(trimOrDefault(faktura.getSprzedawcaNazwa(), BRAK_DANYCH));
		row.setDowodZakupu(trimOrDefault(faktura.getNumerFaktury(), BRAK_DANYCH));
		row.setDataZakupu(toXmlDate(Objects.requireNonNullElse(faktura.getDataWystawienia(), LocalDate.now())));

		// The same purchase K logic is shared with the monthly row through method references.
		applyKsefMarker(faktura, row::setNrKSeF, row::setOFF, row::setBFK, row::setDI);
		emitPurchaseRowKValues(faktura,
				row::setK40, row::setK41, row::setK42, row::setK43,
				row::setK44, row::setK45, row::setK46, row::setK47);
	}

	/**
	 * Builds the VAT-7 declaration with a fixed header (variant 23, obligation type Z). The
	 * detailed positions are summed from the register's non-FP sales rows and all purchase rows,
	 * and Pouczenia is always 1.
	 */
	private eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja buildDeklaracjaV7M3(
			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja ewidencja) {
		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja dekl = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja();

		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja.Naglowek nag = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja.Naglowek();
		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja.Naglowek.KodFormularzaDekl kod = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja.Naglowek.KodFormularzaDekl();
		kod.setValue(TKodFormularzaVAT7.VAT_7);
		kod.setKodSystemowy("VAT-7 (23)");
		kod.setKodPodatku("VAT");
		kod.setRodzajZobowiazania("Z");
		kod.setWersjaSchemy("1-0E");
		nag.setKodFormularzaDekl(kod);
		nag.setWariantFormularzaDekl((byte) 23);
		dekl.setNaglowek(nag);

		// FP rows are dropped so the declaration matches the control sum rather than the raw row
		// count.
		List<eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz> sprzedaz = bezFakturDoParagonuV7M3(
				ewidencja.getSprzedazWierszs());
		List<eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.ZakupWiersz> zakup = ewidencja.getZakupWierszs();

		eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja.PozycjeSzczegolowe poz = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja.PozycjeSzczegolowe();
		fillDeklaracjaV7M3(poz, sprzedaz, zakup);

		dekl.setPozycjeSzczegolowe(poz);
		dekl.setPouczenia(BigDecimal.ONE);
		return dekl;
	}

	/**
	 * Builds the VAT-7K declaration. The quarter number is (month − 1) / 3 + 1: month 9 gives 8 /
	 * 3 = 2, then 3; month 12 gives 11 / 3 = 3, then 4.
	 */
	private eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja buildDeklaracjaV7K3(
			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja ewidencja,
			YearMonth period,
			JpkV7QuarterContext quarterContext)
			throws javax.xml.datatype.DatatypeConfigurationException {
		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja dekl = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja();

		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja.Naglowek nag = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja.Naglowek();
		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja.Naglowek.KodFormularzaDekl kod = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja.Naglowek.KodFormularzaDekl();
		kod.setValue(TKodFormularzaVATK.VAT_7_K);
		kod.setKodSystemowy("VAT-7K (17)");
		kod.setKodPodatku("VAT");
		kod.setRodzajZobowiazania("Z");
		kod.setWersjaSchemy("1-0E");
		nag.setKodFormularzaDekl(kod);
		nag.setWariantFormularzaDekl((byte) 17);
		nag.setKwartal((byte) (((period.getMonthValue() - 1) / 3) + 1));
		dekl.setNaglowek(nag);

		// Copied into mutable lists because prior-month rows are appended below; the register's
		// own lists stay untouched.
		ArrayList<eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz> sprzedaz = new ArrayList<>(
				bezFakturDoParagonuV7K3(ewidencja.getSprzedazWierszs()));
		ArrayList<eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.ZakupWiersz> zakup = new ArrayList<>(
				ewidencja.getZakupWierszs());

		// An empty prior-month list sums only the current month without a warning, while a null
		// context logs one. Prior invoices are only null-filtered, not passed through
		// sanitizeInvoicesV7, so its rate and procedure logs do not run for them.
		if (quarterContext != null && !quarterContext.priorMonthInvoices().isEmpty()) {
			List<FakturaDb> priorSanitized = quarterContext.priorMonthInvoices().stream()
					.filter(Objects::nonNull)
					.toList();
			if (!priorSanitized.isEmpty()) {
				// Prior months are rebuilt into a throwaway register only to obtain rows; that
				// register is never attached to the document.
				eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja priorEwidencja = createEwidencjaV7K3(
						priorSanitized, false);
				sprzedaz.addAll(bezFakturDoParagonuV7K3(priorEwidencja.getSprzedazWierszs()));
				zakup.addAll(priorEwidencja.getZakupWierszs());
			}
		} else if (quarterContext == null) {
			log.warn("buildDeklaracjaV7K3 wywołane bez JpkV7QuarterContext dla {} — deklaracja sumuje TYLKO bieżącą ewidencję (1 miesiąc).",
					period);
		}

		eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja.PozycjeSzczegolowe poz = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja.PozycjeSzczegolowe();
		fillDeklaracjaV7K3(poz, sprzedaz, zakup);

		dekl.setPozycjeSzczegolowe(poz);
		dekl.setPouczenia(BigDecimal.ONE);
		return dekl;
	}

	/**
	 * Months 3, 6, 9 and 12 end a quarter; the other eight months get no quarterly declaration.
	 */
	private boolean isEndOfQuarter(YearMonth period) {
		int m = period.getMonthValue();
		return m == 3 || m == 6 || m == 9 || m == 12;
	}

	/**
	 * Each P field is its K field summed over all rows and only then rounded half-up to whole
	 * units. Rows of 100.40 and 100.40 give 200.80, which becomes 201, not 200.
	 */
	private void fillDeklaracjaV7M3(
			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja.PozycjeSzczegolowe poz,
			List<eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz> sprzedaz,
			List<eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.ZakupWiersz> zakup) {

		BigInteger p10 = sumWhole(sprzedaz, r -> r.getK10());
		BigInteger p11 = sumWhole(sprzedaz, r -> r.getK11());
		BigInteger p13 = sumWhole(sprzedaz, r -> r.getK13());
		BigInteger p15 = sumWhole(sprzedaz, r -> r.getK15());
		BigInteger p17 = sumWhole(sprzedaz, r -> r.getK17());
		BigInteger p19 = sumWhole(sprzedaz, r -> r.getK19());
		BigInteger p21 = sumWhole(sprzedaz, r -> r.getK21());
		BigInteger p22 = sumWhole(sprzedaz, r -> r.getK22());
		BigInteger p31 = sumWhole(sprzedaz, r -> r.getK31());

		setDeklIfNonZero(p10, poz::setP10);
		// P_12 and P_14 are reported as subsets of P_11 and P_13: the base is written whenever the
		// subset is non-zero, even if the base itself is zero.
		setDeklBaseWithSubset(p11, poz::setP11, sumWhole(sprzedaz, r -> r.getK12()), poz::setP12);
		setDeklBaseWithSubset(p13, poz::setP13, sumWhole(sprzedaz, r -> r.getK14()), poz::setP14);

		BigInteger p16 = sumWhole(sprzedaz, r -> r.getK16());
		BigInteger p18 = sumWhole(sprzedaz, r -> r.getK18());
		BigInteger p20 = sumWhole(sprzedaz, r -> r.getK20());
		BigInteger p32 = sumWhole(sprzedaz, r -> r.getK32());
		BigInteger p41 = sumWhole(zakup, r -> r.getK41());
		BigInteger p43 = sumWhole(zakup, r -> r.getK43());
		BigInteger p44 = sumWhole(zakup, r -> r.getK44());
		BigInteger p45 = sumWhole(zakup, r -> r.getK45());
		BigInteger p46 = sumWhole(zakup, r -> r.getK46());
		BigInteger p47 = sumWhole(zakup, r -> r.getK47());

		setDeklPair(p15, poz::setP15, p16, poz::setP16);
		setDeklPair(p17, poz::setP17, p18, poz::setP18);
		setDeklPair(p19, poz::setP19, p20, poz::setP20);
		setDeklIfNonZero(p21, poz::setP21);
		setDeklIfNonZero(p22, poz::setP22);
		setDeklPair(p31, poz::setP31, p32, poz::setP32);

		// Fixed-asset purchases go to P_40/P_41 and others to P_42/P_43; each pair is written
		// together when either side is non-zero.
		setDeklPair(sumWhole(zakup, r -> r.getK40()), poz::setP40, p41, poz::setP41);
		setDeklPair(sumWhole(zakup, r -> r.getK42()), poz::setP42, p43, poz::setP43);
		setDeklIfNonZero(p44, poz::setP44);
		setDeklIfNonZero(p45, poz::setP45);
		setDeklIfNonZero(p46, poz::setP46);
		setDeklIfNonZero(p47, poz::setP47);

		// P_37 adds the rounded bases P_10 to P_31. The subsets P_12 and P_14 are not added again.
		setDeklIfNonZero(p10.add(p11).add(p13).add(p15).add(p17).add(p19).add(p21).add(p22).add(p31), poz::setP37);
		// Output tax is P_16 + P_18 + P_20 + P_32, and input tax is P_41 + P_43 + P_44 + P_45 +
		// P_46 + P_47, all from rounded sums.
		applyDeklaracjaTotals(
				p16.add(p18).add(p20).add(p32),
				p41.add(p43).add(p44).add(p45).add(p46).add(p47),
				poz::setP38, poz::setP48, poz::setP51, poz::setP53, poz::setP62);
	}

	/**
	 * Same position mapping as the monthly declaration, typed for the quarterly model.
	 */
	private void fillDeklaracjaV7K3(
			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja.PozycjeSzczegolowe poz,
			List<eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz> sprzedaz,
			List<eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.ZakupWiersz> zakup) {

		BigInteger p10 = sumWhole(sprzedaz, r -> r.getK10());
		BigInteger p11 = sumWhole(sprzedaz, r -> r.getK11());
		BigInteger p13 = sumWhole(sprzedaz, r -> r.getK13());
		BigInteger p15 = sumWhole(sprzedaz, r -> r.getK15());
		BigInteger p17 = sumWhole(sprzedaz, r -> r.getK17());
		BigInteger p19 = sumWhole(sprzedaz, r -> r.getK19());
		BigInteger p21 = sumWhole(sprzedaz, r -> r.getK21());
		BigInteger p22 = sumWhole(sprzedaz, r -> r.getK22());
		BigInteger p31 = sumWhole(sprzedaz, r -> r.getK31());

		setDeklIfNonZero(p10, poz::setP10);
		setDeklBaseWithSubset(p11, poz::setP11, sumWhole(sprzedaz, r -> r.getK12()), poz::setP12);
		setDeklBaseWithSubset(p13, poz::setP13, sumWhole(sprzedaz, r -> r.getK14()), poz::setP14);

		BigInteger p16 = sumWhole(sprzedaz, r -> r.getK16());
		BigInteger p18 = sumWhole(sprzedaz, r -> r.getK18());
		BigInteger p20 = sumWhole(sprzedaz, r -> r.getK20());
		BigInteger p32 = sumWhole(sprzedaz, r -> r.getK32());
		BigInteger p41 = sumWhole(zakup, r -> r.getK41());
		BigInteger p43 = sumWhole(zakup, r -> r.getK43());
		BigInteger p44 = sumWhole(zakup, r -> r.getK44());
		BigInteger p45 = sumWhole(zakup, r -> r.getK45());
		BigInteger p46 = sumWhole(zakup, r -> r.getK46());
		BigInteger p47 = sumWhole(zakup, r -> r.getK47());

		setDeklPair(p15, poz::setP15, p16, poz::setP16);
		setDeklPair(p17, poz::setP17, p18, poz::setP18);
		setDeklPair(p19, poz::setP19, p20, poz::setP20);
		setDeklIfNonZero(p21, poz::setP21);
		setDeklIfNonZero(p22, poz::setP22);
		setDeklPair(p31, poz::setP31, p32, poz::setP32);

		setDeklPair(sumWhole(zakup, r -> r.getK40()), poz::setP40, p41, poz::setP41);
		setDeklPair(sumWhole(zakup, r -> r.getK42()), poz::setP42, p43, poz::setP43);
		setDeklIfNonZero(p44, poz::setP44);
		setDeklIfNonZero(p45, poz::setP45);
		setDeklIfNonZero(p46, poz::setP46);
		setDeklIfNonZero(p47, poz::setP47);

		// Same P_37 base sum as the monthly declaration.
		setDeklIfNonZero(p10.add(p11).add(p13).add(p15).add(p17).add(p19).add(p21).add(p22).add(p31), poz::setP37);
		applyDeklaracjaTotals(
				p16.add(p18).add(p20).add(p32),
				p41.add(p43).add(p44).add(p45).add(p46).add(p47),
				poz::setP38, poz::setP48, poz::setP51, poz::setP53, poz::setP62);
	}

	/**
	 * Null counts as zero. HALF_UP rounds away from zero at .5, so 10.50 becomes 11 and −10.50
	 * becomes −11.
	 */
	private BigInteger roundToWhole(BigDecimal value) {
		if (value == null) {
			return BigInteger.ZERO;
		}
		return value.setScale(0, RoundingMode.HALF_UP).toBigInteger();
	}

	/**
	 * Null row values count as zero. Rounding happens once on the total, not per row.
	 */
	private <R> BigInteger sumWhole(List<R> rows, Function<R, BigDecimal> getter) {
		BigDecimal sum = rows.stream()
				.map(r -> zeroIfNull(getter.apply(r)))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		return roundToWhole(sum);
	}

	/**
	 * A zero total leaves the declaration field unset rather than writing 0.
	 */
	private void setDeklIfNonZero(BigInteger value, Consumer<BigInteger> setter) {
		if (value != null && value.signum() != 0) {
			setter.accept(value);
		}
	}

	/**
	 * Either non-zero side writes both sides, with a null side written as 0.
	 */
	private void setDeklPair(BigInteger first, Consumer<BigInteger> setFirst,
			BigInteger second, Consumer<BigInteger> setSecond) {
		boolean firstNonZero = first != null && first.signum() != 0;
		boolean secondNonZero = second != null && second.signum() != 0;
		if (firstNonZero || secondNonZero) {
			setFirst.accept(first != null ? first : BigInteger.ZERO);
			setSecond.accept(second != null ? second : BigInteger.ZERO);
		}
	}

	/**
	 * The subset is written only when non-zero. The base is written when either is non-zero, with
	 * a null base becoming 0.
	 */
	private void setDeklBaseWithSubset(BigInteger base, Consumer<BigInteger> setBase,
			BigInteger subset, Consumer<BigInteger> setSubset) {
		boolean subsetNonZero = subset != null && subset.signum() != 0;
		if ((base != null && base.signum() != 0) || subsetNonZero) {
			setBase.accept(base != null ? base : BigInteger.ZERO);
		}
		if (subsetNonZero) {
			setSubset.accept(subset);
		}
	}

	/**
	 * P_38 and P_48 are always set, even when 0. P_51 is output minus input, floored at 0. Any
	 * surplus of input tax goes to both P_53 and P_62: with output 1000 and input 1200, P_51 = 0
	 * and P_53 = P_62 = 200.
	 */
	private void applyDeklaracjaTotals(BigInteger podatekNalezny, BigInteger podatekNaliczony,
			Consumer<BigInteger> setP38, Consumer<BigInteger> setP48,
			Consumer<BigInteger> setP51, Consumer<BigInteger> setP53,
			Consumer<BigInteger> setP62) {
		setP38.accept(podatekNalezny);
		setP48.accept(podatekNaliczony);
		setP51.accept(podatekNalezny.subtract(podatekNaliczony).max(BigInteger.ZERO));
		BigInteger nadwyzka = podatekNaliczony.subtract(podatekNalezny).max(BigInteger.ZERO);
		if (nadwyzka.signum() > 0) {
			setP53.accept(nadwyzka);
			setP62.accept(nadwyzka);
		}
	}

	/**
	 * Rejects a null or empty list and a list containing only nulls. The returned list is
	 * unmodifiable and keeps the caller's order.
	 */
	private List<FakturaDb> sanitizeInvoices(List<FakturaDb> faktury) {
		if (faktury == null || faktury.isEmpty()) {
			throw new IllegalArgumentException("Brak faktur do eksportu JPK");
		}
		List<FakturaDb> sanitized = faktury.stream()
				.filter(Objects::nonNull)
				.toList();
		if (sanitized.isEmpty()) {
			throw new IllegalArgumentException("Brak poprawnych faktur do eksportu JPK");
		}
		// Only logs; invoices with unrecognized rates are still exported, without those amounts.
		sanitized.forEach(this::warnIfPositionsWithoutRecognizedRate);
		return sanitized;
	}

	/** {@link #sanitizeInvoices} plus a log entry for sales under the special OSS/IOSS procedure. */
	private List<FakturaDb> sanitizeInvoicesV7(List<FakturaDb> faktury) {
		List<FakturaDb> sanitized = sanitizeInvoices(faktury);
		sanitized.forEach(this::logSprzedazProceduraSzczegolna);
		return sanitized;
	}

	/**
	 * A new JAXBContext is created for the runtime class of each root, so one method serves all
	 * three model packages. Writing to a Writer yields characters; the encoding property only sets
	 * the declared encoding.
	 */
	private String marshal(Object jpk) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(jpk.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		marshaller.marshal(jpk, writer);
		return writer.toString();
	}

	/**
	 * CelZlozenia is fixed to 1. DataDo falls back to dateFrom and then to today, although the
	 * converter passes already resolved dates.
	 */
	private JPK.Naglowek createNaglowekFa4(String kodUrzedu, LocalDate dateFrom, LocalDate dateTo)
			throws javax.xml.datatype.DatatypeConfigurationException {
		JPK.Naglowek naglowek = new JPK.Naglowek();
		eu.ixrifen.eu.ewkadesktop.model.jpkfa4.TNaglowek.KodFormularza kodFormularza = new eu.ixrifen.eu.ewkadesktop.model.jpkfa4.TNaglowek.KodFormularza();
		kodFormularza.setValue(eu.ixrifen.eu.ewkadesktop.model.jpkfa4.TKodFormularza.JPK_FA);
		kodFormularza.setKodSystemowy("JPK_FA (4)");
		kodFormularza.setWersjaSchemy("1-0");
		naglowek.setKodFormularza(kodFormularza);
		naglowek.setWariantFormularza((byte) 4);
		naglowek.setCelZlozenia((byte) 1);
		naglowek.setDataWytworzeniaJPK(toXmlDateTime(LocalDateTime.now()));
		naglowek.setDataOd(toXmlDate(Objects.requireNonNullElse(dateFrom, LocalDate.now())));
		naglowek.setDataDo(toXmlDate(Objects.requireNonNullElse(dateTo, Objects.requireNonNullElse(dateFrom, LocalDate.now()))));
		naglowek.setKodUrzedu(validateKodUrzedu(kodUrzedu));
		return naglowek;
	}

	/**
	 * The NIP must be exactly 10 characters after stripping, or the default is used. A blank
	 * country counts as PL; "pl" also selects a Polish address, and any other code builds a
	 * foreign address, which rejects unknown codes.
	 */
	private JPK.Podmiot1 createPodmiot1Fa4(FakturaDb faktura) {
		JPK.Podmiot1 podmiot1 = new JPK.Podmiot1();
		eu.ixrifen.eu.ewkadesktop.model.jpkfa4.TIdentyfikatorOsobyNiefizycznej1 identyfikator = new eu.ixrifen.eu.ewkadesktop.model.jpkfa4.TIdentyfikatorOsobyNiefizycznej1();
		identyfikator.setNIP(sanitizeNip(faktura.getSprzedawcaNip(), "0000000000"));
		identyfikator.setPelnaNazwa(truncate(trimOrDefault(faktura.getSprzedawcaNazwa(), "Podatnik"), MAX_PELNA_NAZWA_JPK));
		podmiot1.setIdentyfikatorPodmiotu(identyfikator);

		String countryCode = firstNonBlank(faktura.getSprzedawcaAdresKodKraju(), DEFAULT_COUNTRY_CODE);
		if (isPolishCountryCode(countryCode)) {
			podmiot1.setAdresPodmiotu(createPolishAddress(faktura.getSprzedawcaAdresL1(),
					faktura.getSprzedawcaAdresL2()));
		} else {
			podmiot1.setAdresPodmiotu2(createForeignAddress(countryCode, faktura.getSprzedawcaAdresL1(),
					faktura.getSprzedawcaAdresL2()));
		}

		return podmiot1;
	}

	private JPK.Faktura createFa4Invoice(FakturaDb faktura) throws javax.xml.datatype.DatatypeConfigurationException {
		JPK.Faktura invoice = new JPK.Faktura();
		// An unknown or blank currency code silently becomes PLN instead of failing.
		invoice.setKodWaluty(resolveCurrency(faktura.getKodWaluty()));
		invoice.setP1(toXmlDate(resolveInvoiceDate(faktura)));
		invoice.setP2A(trimOrDefault(faktura.getNumerFaktury(), BRAK_DANYCH));
		// The buyer name is optional: blank becomes null, and long names are cut to 256
		// characters.
		invoice.setP3A(truncate(nullIfBlank(faktura.getNabywcaNazwa()), MAX_ZNAKOWY_JPK));
		invoice.setP3B(buildAddressText(faktura.getNabywcaAdresL1(), faktura.getNabywcaAdresL2()));
		invoice.setP3C(truncate(trimOrDefault(faktura.getSprzedawcaNazwa(), "Podatnik"), MAX_ZNAKOWY_JPK));
		invoice.setP3D(buildAddressText(faktura.getSprzedawcaAdresL1(), faktura.getSprzedawcaAdresL2()));
		// A prefix outside the EU dictionary yields null, which leaves P_4A out.
		invoice.setP4A(resolveEuCountryCode(faktura.getSprzedawcaPrefiksUe()));
		invoice.setP4B(nullIfBlank(sanitizeTaxId(faktura.getSprzedawcaNip())));
		// The buyer prefix falls back to the TIN country code. The tax ID tries EU VAT number,
		// then NIP, then other ID, keeping only letters and digits.
		invoice.setP5A(resolveEuCountryCode(firstNonBlank(faktura.getNabywcaPrefiksUe(), faktura.getNabywcaKodKrajuTin())));
		invoice.setP5B(nullIfBlank(sanitizeTaxId(firstNonBlank(faktura.getNabywcaNrVatUe(),
				faktura.getNabywcaNip(), faktura.getNabywcaNrId()))));
		// Unlike the V7 rows, there is no fallback to the sale period end here. P_6 appears only
		// for a stored sale date that differs from the issue date.
		LocalDate sprzedażDate = faktura.getDataSprzedazy();
		if (sprzedażDate != null && !sprzedażDate.equals(faktura.getDataWystawienia())) {
			invoice.setP6(toXmlDate(sprzedażDate));
		}
		// Header amounts are used whenever the positions cannot reproduce the rate groups reliably.
		boolean kwotyZNaglowka = naglowekJestZrodlemKwot(faktura)
				|| !hasMonetaryPositions(faktura)
				|| !pozycjeRozliczajaSieZKwotaOgol(faktura)
				|| pozycjeZNieznanymiKwotami(faktura)
				|| !kazdaKwotaPozycjiMaStawke(faktura);
		// The 23% group uses normalized keys, so positions at 22% also count; likewise 7% counts
		// in the 8% group.
		setFa4RateGroup(faktura,
				fa4Netto(faktura, "23", kwotyZNaglowka, faktura.getNetto23()),
				fa4Vat(faktura, "23", kwotyZNaglowka, faktura.getVat23()),
				faktura.getVat23W(),
				invoice::setP131, invoice::setP141, invoice::setP141W);
		setFa4RateGroup(faktura,
				fa4Netto(faktura, "8", kwotyZNaglowka, faktura.getNetto8()),
				fa4Vat(faktura, "8", kwotyZNaglowka, faktura.getVat8()),
				faktura.getVat8W(),
				invoice::setP132, invoice::setP142, invoice::setP142W);
		// This group matches only the raw key "5", because 4% and 3% positions belong to P_13_4;
		// normalizeRateKey would fold them into "5".
		setFa4RateGroup(faktura,
				fa4NettoRaw(faktura, kwotyZNaglowka, faktura.getNetto5(), "5"),
				fa4VatRaw(faktura, kwotyZNaglowka, faktura.getVat5(), "5"),
				faktura.getVat5W(),
				invoice::setP133, invoice::setP143, invoice::setP143W);
		// Rates 4% and 3% together with the OO net amount fill the P_13_4 group.
		setFa4RateGroup(faktura,
				fa4NettoRaw(faktura, kwotyZNaglowka, faktura.getNettoTaxi(), "4", "3")
						.add(fa4NettoRaw(faktura, kwotyZNaglowka, faktura.getNettoOo(), "OO")),
				fa4VatRaw(faktura, kwotyZNaglowka, faktura.getVatTaxi(), "4", "3"),
				faktura.getVatTaxiW(),
				invoice::setP134, invoice::setP144, invoice::setP144W);
		// Margin net and NP net share the P_13_5 group.
		BigDecimal nettoPozaKrajem = zeroIfNull(faktura.getNettoMarza())
				.add(fa4Netto(faktura, "NP", kwotyZNaglowka, faktura.getNettoNp()));
		// The margin net is always taken from the header whatever the amount source, while NP net
		// follows it. P_13_5 is written, possibly as 0.00, whenever either the net or the margin
		// VAT is non-zero.
		if (isNonZeroAmount(nettoPozaKrajem) || isNonZeroAmount(faktura.getVatMarza())) {
			invoice.setP135(scaleCurrency(nettoPozaKrajem));
			setIfNonZero(faktura.getVatMarza(), invoice::setP145);
		}

		// Domestic 0%, intra-EU supply and export nets are summed into one P_13_6 value.
		setIfNonZero(fa4Netto(faktura, "0", kwotyZNaglowka, faktura.getNetto0Kraj())
				.add(fa4Netto(faktura, "WDT", kwotyZNaglowka, faktura.getNettoWdt()))
				.add(fa4Netto(faktura, "EKSPORT", kwotyZNaglowka, faktura.getNettoEksport())), invoice::setP136);
		setIfNonZero(fa4Netto(faktura, "ZW", kwotyZNaglowka, faktura.getNettoZw()), invoice::setP137);
		// The header total is used with header amounts; otherwise gross values from positions are
		// summed.
		invoice.setP15(scaleCurrency(kwotyZNaglowka ? zeroIfNull(faktura.getKwotaOgol())
				: totalBruttoFromPositions(faktura)));
		invoice.setP16(faktura.isMetodaKasowa());
		invoice.setP17(faktura.isSamofakturowanie());
		// Reverse charge from the header flag or from any position with the OO rate.
		invoice.setP18(faktura.isOdwrotneObciazenie() || hasReverseChargePosition(faktura));
		invoice.setP18A(faktura.isMpp());
		invoice.setP19(faktura.isZwolnienieZpodatku());
		// The basis is placed in P_19A, P_19B or P_19C by its stored kind; any other
		// classification writes none of them.
		if (faktura.isZwolnienieZpodatku()) {
			String podstawa = nullIfBlank(faktura.getPodstawaZwolnienia());
			switch (PodstawaZwolnienia.zZapisanegoRodzaju(faktura.getPodstawaZwolnieniaRodzaj(), podstawa)) {
				case DYREKTYWA -> invoice.setP19B(podstawa);
				case USTAWA -> invoice.setP19A(podstawa);
				case INNA -> invoice.setP19C(podstawa);
				default -> {
				}
			}
		}
		// Resets P_20/P_21 and fills at most one of the two groups.
		ustawPodmiotUpowazniony(faktura, invoice);
		invoice.setP22(faktura.isNoweSrodkiTransportu());
		invoice.setP23(faktura.isProceduraUproszczona());

		final boolean artMarza = faktura.isProceduraMarzy();
		final ProceduraMarzy marza = ProceduraMarzy.zWariantu(faktura.getPMarzyWariant());
		// The two margin flags exclude each other; both are false outside the margin procedure.
		// The art. 120 description is written only with P_106E_3.
		invoice.setP106E2(artMarza && !marza.art120());
		invoice.setP106E3(artMarza && marza.art120());
		if (artMarza && marza.art120()) {
			invoice.setP106E3A(marza.opisJpk());
		}
		// Only KOREKTA, ZAL or VAT can come back, so this test catches every correction type
		// mapped there.
		invoice.setRodzajFaktury(resolveInvoiceType(faktura.getRodzajFaktury()));

		if ("KOREKTA".equals(invoice.getRodzajFaktury())) {
			invoice.setPrzyczynaKorekty(nullIfBlank(faktura.getPrzyczynaKorekty()));
			// The corrected invoice number is required here and defaults to the placeholder;
			// reason and period are optional.
			invoice.setNrFaKorygowanej(trimOrDefault(
					faktura.getNumerFakturyKorygowanej(), BRAK_DANYCH));
			invoice.setOkresFaKorygowanej(nullIfBlank(faktura.getOkresKorygowany()));
		}

		// Advance invoice numbers from both lists, without duplicates, joined with ", ".
		LinkedHashSet<String> numeryZaliczek = new LinkedHashSet<>();
		// Numbers are trimmed, blanks dropped, and the LinkedHashSet keeps first-seen order while
		// dropping a number listed in both sources.
		Stream.of(faktura.getFakturyZaliczkowe(), faktura.getFakturyZaliczkoweKsef())
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.map(s -> nullIfBlank(s))
				.filter(Objects::nonNull)
				.map(String::trim)
				.forEach(numeryZaliczek::add);
		// Only whole numbers are added up to 256 characters; the rest are logged.
		StringBuilder nrFaZaliczkowej = new StringBuilder();
		List<String> pominieteZaliczki = new ArrayList<>();
		for (String numer : numeryZaliczek) {
			// The length counts the ", " separator: with "FA/1" already present (4), adding "FA/2"
			// gives 4 + 2 + 4 = 10. A number that does not fit is skipped, but the loop continues,
			// so later shorter numbers may still fit.
			int dlugosc = nrFaZaliczkowej.length() == 0
					? numer.length()
					: nrFaZaliczkowej.length() + 2 + numer.length();
			if (dlugosc > MAX_ZNAKOWY_JPK) {
				pominieteZaliczki.add(numer);
			} else {
				if (nrFaZaliczkowej.length() > 0) {
					nrFaZaliczkowej.append(", ");
				}
				nrFaZaliczkowej.append(numer);
			}
		}
		if (!pominieteZaliczki.isEmpty()) {
			log.warn("JPK_FA(4): faktura {} — NrFaZaliczkowej mieści 256 znaków, "
							+ "pominięto {} numerów faktur zaliczkowych: {}",
					faktura.getNumerFaktury(), pominieteZaliczki.size(),
					String.join(", ", pominieteZaliczki));
		}
		// Null when no number fits or none exist, so the element is left out.
		invoice.setNrFaZaliczkowej(nrFaZaliczkowej.length() == 0 ? null : nrFaZaliczkowej.toString());

		return invoice;
	}

	/**
	 * Roles 1 and 2 fill the P_20 group, role 3 (tax representative) fills
	 * P_21; an incomplete group is skipped with a warning.
	 */
	private void ustawPodmiotUpowazniony(FakturaDb faktura, JPK.Faktura invoice) {
		// Both flags start false so the schema always gets explicit booleans, even when a group is
		// skipped.
		invoice.setP20(false);
		invoice.setP21(false);

		int rola = faktura.getUpowaznionyRola();
		// Role values other than 1, 2 or 3, including 0, leave both groups off.
		if (rola != ROLA_ORGAN_EGZEKUCYJNY && rola != ROLA_KOMORNIK && rola != ROLA_PRZEDSTAWICIEL) {
			return;
		}

		// The address is the two lines joined with ", "; both name and address are cut to 240
		// characters.
		String nazwa = truncate(nullIfBlank(faktura.getUpowaznionyNazwa()), MAX_PELNA_NAZWA_JPK);
		String adres = truncate(nullIfBlank(joinNonBlank(
				faktura.getUpowaznionyAdresL1(),
				faktura.getUpowaznionyAdresL2())), MAX_PELNA_NAZWA_JPK);

		// The representative group needs name, address and tax ID all present; a missing one skips
		// the whole group with a warning.
		if (rola == ROLA_PRZEDSTAWICIEL) {
			String nip = nullIfBlank(sanitizeTaxId(faktura.getUpowaznionyNip()));
			if (nazwa == null || adres == null || nip == null) {
				log.warn("JPK_FA(4): faktura {} ma przedstawiciela podatkowego, ale brakuje "
								+ "nazwy, adresu albo numeru — pomijam grupę P_21, bo schemat "
								+ "wymaga wszystkich trzech pól naraz.",
						faktura.getNumerFaktury());
				return;
			}
			invoice.setP21(true);
			invoice.setP21A(nazwa);
			invoice.setP21B(adres);
			invoice.setP21C(nip);
			return;
		}

		if (nazwa == null || adres == null) {
			log.warn("JPK_FA(4): faktura {} jest wystawiona w trybie art. 106c, ale brakuje "
							+ "nazwy albo adresu organu — pomijam grupę P_20, bo schemat "
							+ "wymaga obu pól naraz.",
					faktura.getNumerFaktury());
			return;
		}
		invoice.setP20(true);
		invoice.setP20A(nazwa);
		invoice.setP20B(adres);
	}

	/**
	 * Each row repeats the invoice number in P_2B to tie it to its Faktura. Text fields are cut to
	 * 256 characters, money is rounded to cents, quantity and the special-procedure rate keep up
	 * to 6 decimals.
	 */
	private JPK.FakturaWiersz createFa4InvoiceRow(FakturaDb faktura, FakturaPozycja pozycja) {
		JPK.FakturaWiersz row = new JPK.FakturaWiersz();
		row.setP2B(trimOrDefault(faktura.getNumerFaktury(), BRAK_DANYCH));
		row.setP7(truncate(nullIfBlank(pozycja.getNazwa()), MAX_ZNAKOWY_JPK));
		row.setP8A(truncate(nullIfBlank(pozycja.getJednostkaMiary()), MAX_ZNAKOWY_JPK));
		// Quantity keeps up to 6 fraction digits.
		setIfNonZeroPrecise(pozycja.getIlosc(), row::setP8B);
		setIfNonZero(pozycja.getCenaNetto(), row::setP9A);
		setIfNonZero(pozycja.getCenaBrutto(), row::setP9B);
		setIfNonZero(pozycja.getKwotaOpustu(), row::setP10);
		setIfNonZero(pozycja.getWartoscNetto(), row::setP11);
		setIfNonZero(pozycja.getWartoscBrutto(), row::setP11A);
		// Plain numeric rates stay as written ("23 %" becomes "23"). Zero-rated variants become
		// "0", exempt, reverse-charge and out-of-scope keys become lower-case codes, and anything
		// else becomes null.
		row.setP12(normalizeVatRate(pozycja.getStawkaVat()));
		setIfNonZeroPrecise(pozycja.getStawkaVatXII(), row::setP12XII);
		return row;
	}
	/**
	 * The handler records and never rethrows, so one pass collects every message, and even a
	 * warning fails validation. The schema is loaded afresh on each call.
	 */
	private void validateXml(String xml, String schemaPath) throws IOException, SAXException {
		Schema schema = loadSchema(schemaPath);
		Validator validator = schema.newValidator();
		List<String> errors = new ArrayList<>();
		validator.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException exception) {
				errors.add(formatValidationError("WARN", exception));
			}

			@Override
			public void error(SAXParseException exception) {
				errors.add(formatValidationError("ERROR", exception));
			}

			@Override
			public void fatalError(SAXParseException exception) {
				errors.add(formatValidationError("FATAL", exception));
			}
		});
		validator.validate(new StreamSource(new StringReader(xml)));
		if (!errors.isEmpty()) {
			throw new IllegalStateException("Walidacja JPK nie powiodła się:\n" + String.join("\n", errors));
		}
	}

	private Schema loadSchema(String schemaPath) throws IOException, SAXException {
		// Resolved relative to the class, but the absolute paths make it a classpath-root lookup.
		URL schemaUrl = getClass().getResource(schemaPath);
		if (schemaUrl == null) {
			throw new IllegalStateException("Nie znaleziono schemy XSD: " + schemaPath);
		}
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		try {
			// External schema access is opened fully so imported XSDs can be fetched, while
			// external DTD access is set to none. A factory that rejects either property is used
			// with its defaults.
			schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "all");
			schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		} catch (Exception ignored) {
			// the factory may not support these properties
		}
		Source source = new StreamSource(schemaUrl.openStream());
		// The system ID lets relative imports and includes in the XSD resolve against the
		// resource's own URL.
		source.setSystemId(schemaUrl.toExternalForm());
		return schemaFactory.newSchema(source);
	}

	/**
	 * Whitespace around the code is removed and the trimmed value is returned: " 1471 " becomes
	 * "1471".
	 */
	private String validateKodUrzedu(String kodUrzedu) {
		if (kodUrzedu == null || kodUrzedu.isBlank()) {
			throw new IllegalStateException("Kod urzedu skarbowego jest wymagany.");
		}
		String normalized = kodUrzedu.trim();
		if (!normalized.matches(KOD_URZEDU_REGEX)) {
			throw new IllegalStateException("Nieprawidlowy kod urzedu: '" + normalized + "'. Oczekiwano 4 cyfr.");
		}
		return normalized;
	}

	private LocalDate resolveReferenceDate(List<FakturaDb> faktury) {
		return faktury.stream()
				.map(FakturaDb::getDataWystawienia)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(LocalDate.now());
	}

	/**
	 * An explicit date wins; otherwise the earliest non-null issue date; with none at all, today.
	 */
	private LocalDate resolveRangeStart(List<FakturaDb> faktury, LocalDate requestedDateFrom) {
		if (requestedDateFrom != null) {
			return requestedDateFrom;
		}
		return faktury.stream()
				.map(FakturaDb::getDataWystawienia)
				.filter(Objects::nonNull)
				.min(LocalDate::compareTo)
				.orElse(LocalDate.now());
	}

	/**
	 * An explicit date wins; otherwise the latest non-null issue date; with none at all, today.
	 */
	private LocalDate resolveRangeEnd(List<FakturaDb> faktury, LocalDate requestedDateTo) {
		if (requestedDateTo != null) {
			return requestedDateTo;
		}
		return faktury.stream()
				.map(FakturaDb::getDataWystawienia)
				.filter(Objects::nonNull)
				.max(LocalDate::compareTo)
				.orElse(LocalDate.now());
	}

	/**
	 * Validation messages carry the level and the line and column within the generated XML, not
	 * within the schema.
	 */
	private String formatValidationError(String level, SAXParseException exception) {
		return level + " [linia " + exception.getLineNumber() + ", kolumna " + exception.getColumnNumber() + "] "
				+ exception.getMessage();
	}

	private XMLGregorianCalendar toXmlDateTime(LocalDateTime dateTime) throws javax.xml.datatype.DatatypeConfigurationException {
		// The system default zone supplies the offset, so the timestamp reflects the machine's
		// local time.
		java.util.GregorianCalendar calendar = java.util.GregorianCalendar.from(dateTime.atZone(ZoneId.systemDefault()));
		return javax.xml.datatype.DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
	}

	/**
	 * The time zone is left undefined so the value prints as a plain date without an offset.
	 */
	private XMLGregorianCalendar toXmlDate(LocalDate date) throws javax.xml.datatype.DatatypeConfigurationException {
		return javax.xml.datatype.DatatypeFactory.newInstance()
				.newXMLGregorianCalendarDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), DatatypeConstants.FIELD_UNDEFINED);
	}

	private XMLGregorianCalendar toXmlYear(int year) throws javax.xml.datatype.DatatypeConfigurationException {
		// Month and day stay undefined so the value serialises as a bare year.
		XMLGregorianCalendar xmlYear = javax.xml.datatype.DatatypeFactory.newInstance()
				.newXMLGregorianCalendarDate(year, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED);
		xmlYear.setMonth(DatatypeConstants.FIELD_UNDEFINED);
		xmlYear.setDay(DatatypeConstants.FIELD_UNDEFINED);
		return xmlYear;
	}

	private BigInteger toBigInteger(int value) {
		return BigInteger.valueOf(value);
	}

	private BigDecimal zeroIfNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** Runs of whitespace, collapsed to a single space by {@link #truncate}. */
	private static final java.util.regex.Pattern BIALE_ZNAKI =
			java.util.regex.Pattern.compile("\\s+");
	private static final int MAX_ZNAKOWY_JPK = 256;
	private static final int MAX_PELNA_NAZWA_JPK = 240;
	private static final int MAX_ULICA_JPK = 65;
	private static final int MAX_MIEJSCOWOSC_JPK = 56;

	/** Maximum number of fraction digits kept by {@link #scalePrecise}. */
	private static final int SKALA_ILOSCI = 6;

	/**
	 * Only reduces scale and never pads: 2.5 stays 2.5, while 1.2345678 becomes 1.234568.
	 */
	private BigDecimal scalePrecise(BigDecimal value) {
		if (value == null) {
			return null;
		}
		return value.scale() > SKALA_ILOSCI
				? value.setScale(SKALA_ILOSCI, RoundingMode.HALF_UP)
				: value;
	}

	private void setIfNonZeroPrecise(BigDecimal value, Consumer<BigDecimal> setter) {
		// The zero test runs after rounding, so 0.0000004 rounds to zero and is dropped.
		BigDecimal scaled = scalePrecise(value);
		if (scaled != null && scaled.compareTo(BigDecimal.ZERO) != 0) {
			setter.accept(scaled);
		}
	}

	/** `value` to 2 decimal places with `HALF_UP` rounding (PLN cent). */
	private BigDecimal scaleCurrency(BigDecimal value) {
		if (value == null) {
			return null;
		}
		// Half-up at the cent: 10.005 becomes 10.01 and 10.004 becomes 10.00.
		return value.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Converts a foreign-currency amount to PLN through
	 * {@link CurrencyConversionService}, or with the rate stored in the
	 * document when no service is available. PLN amounts and zero pass
	 * through unchanged.
	 */
	private BigDecimal toPln(BigDecimal value, FakturaDb faktura) {
		// Null, zero and non-foreign amounts are returned unchanged and unscaled; callers round
		// afterwards.
		if (value == null || value.signum() == 0 || !CurrencyRateResolver.isForeign(faktura)) {
			return value;
		}
		if (currencyConversionService != null) {
			return currencyConversionService.toPln(value, faktura);
		}
		// The stored rate is multiplied in without rounding, for example 100.00 × 4.3000 =
		// 430.000000, which later becomes 430.00. A missing rate throws
		// MissingExchangeRateException, which is unchecked and aborts the export unless a caller
		// catches it.
		return value.multiply(CurrencyRateResolver.resolveStored(faktura).orElseThrow(() ->
				new MissingExchangeRateException(faktura.getNumerFaktury(), faktura.getKodWaluty(),
						null, "Kursu nie ma w dokumencie, a tier NBP jest niedostępny (brak serwisu kursów).")));
	}

	private void setIfNonZero(BigDecimal value, Consumer<BigDecimal> setter) {
		// Values are compared after rounding, so 0.004 becomes 0.00 and is omitted.
		BigDecimal scaled = scaleCurrency(value);
		if (scaled != null && scaled.compareTo(BigDecimal.ZERO) != 0) {
			setter.accept(scaled);
		}
	}

	/**
	 * Sets both values when either is non-zero; a missing side becomes 0.00.
	 */
	private void setPairIfAnyNonZero(BigDecimal wet, BigDecimal vat,
									 Consumer<BigDecimal> wetSetter, Consumer<BigDecimal> vatSetter) {
		// Both sides are rounded before the zero test; a null side is written as 0.00 once the
		// other side qualifies.
		BigDecimal wetScaled = scaleCurrency(wet);
		BigDecimal vatScaled = scaleCurrency(vat);
		boolean wetNonZero = wetScaled != null && wetScaled.compareTo(BigDecimal.ZERO) != 0;
		boolean vatNonZero = vatScaled != null && vatScaled.compareTo(BigDecimal.ZERO) != 0;
		if (wetNonZero || vatNonZero) {
			wetSetter.accept(wetScaled == null ? BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP) : wetScaled);
			vatSetter.accept(vatScaled == null ? BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP) : vatScaled);
		}
	}

	private String trimOrDefault(String value, String defaultValue) {
		// Null or whitespace-only input gives the default; any other value comes back trimmed.
		if (value == null) {
			return defaultValue;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? defaultValue : trimmed;
	}

	private String nullIfBlank(String value) {
		// The opposite default to trimOrDefault: blank becomes null, so the caller can omit an
		// optional element.
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	private LocalDate resolveInvoiceDate(FakturaDb faktura) {
		return Objects.requireNonNullElse(faktura.getDataWystawienia(), LocalDate.now());
	}

	/**
	 * Rate as written on a position: upper case, without spaces and "%",
	 * with "," replaced by "."; empty for {@code null}.
	 */
	private static String rawRateKey(String stawka) {
		// Spaces and "%" are removed and the text is upper-cased: " 23 % " becomes "23", "np ii"
		// becomes "NPII" and "0,5" becomes "0.5". Null becomes the empty key.
		if (stawka == null) {
			return "";
		}
		return stawka.trim().toUpperCase(Locale.ROOT)
				.replace(" ", "").replace("%", "").replace(",", ".");
	}

	/**
	 * Rate bucket key: {@code 22 ⇒ "23"}, {@code 7 ⇒ "8"}, {@code 4/3 ⇒ "5"},
	 * {@code 0KR ⇒ "0"}, {@code NPI/NPII ⇒ "NP"}, {@code 0WDT ⇒ "WDT"},
	 * {@code EXP/0EX ⇒ "EKSPORT"}; anything else stays as the raw key.
	 */
	private static String normalizeRateKey(String stawka) {
		// Keys without a case come back raw and are not in RATE_BUCKET_KEYS, so, for example,
		// "0.5" falls into no bucket sum.
		return switch (rawRateKey(stawka)) {
			case "23", "22" -> "23";
			case "8", "7" -> "8";
			case "5", "4", "3" -> "5";
			case "0", "0KR" -> "0";
			case "ZW" -> "ZW";
			case "OO" -> "OO";
			case "NP", "NPI", "NPII" -> "NP";
			case "WDT", "0WDT" -> "WDT";
			case "EKSPORT", "EXP", "0EX" -> "EKSPORT";
			default -> rawRateKey(stawka);
		};
	}

	/**
	 * Null entries still count here; callers filter them out when streaming.
	 */
	private boolean hasPositions(FakturaDb f) {
		return f.getPozycje() != null && !f.getPozycje().isEmpty();
	}

	/** Invoice with at least one position carrying a non-zero net, VAT or gross amount. */
	private boolean hasMonetaryPositions(FakturaDb f) {
		// Positions whose amounts are all null or zero do not count, so such an invoice is treated
		// like one with no positions.
		return hasPositions(f) && f.getPozycje().stream()
				.filter(Objects::nonNull)
				.anyMatch(p -> !isZeroOrNull(p.getWartoscNetto())
						|| !isZeroOrNull(p.getKwotaVat())
						|| !isZeroOrNull(p.getWartoscBrutto()));
	}

	/** Any position marked with unknown amounts or with no amounts at all. */
	private boolean pozycjeZNieznanymiKwotami(FakturaDb f) {
		// A position counts as unknown when it is flagged so or when all three amounts are null; a
		// zero amount is still a known amount.
		return hasPositions(f) && f.getPozycje().stream()
				.filter(Objects::nonNull)
				.anyMatch(poz -> poz.isKwotyNieznane()
						|| (poz.getWartoscNetto() == null
						&& poz.getKwotaVat() == null
						&& poz.getWartoscBrutto() == null));
	}

	/** Every position with an amount has a rate that maps to a known bucket. */
	private boolean kazdaKwotaPozycjiMaStawke(FakturaDb f) {
		// Positions without any non-zero amount are ignored. The result is false for no positions,
		// but true when positions exist and none of them has an amount.
		return hasPositions(f) && f.getPozycje().stream()
				.filter(Objects::nonNull)
				.filter(poz -> !isZeroOrNull(poz.getWartoscNetto())
						|| !isZeroOrNull(poz.getKwotaVat())
						|| !isZeroOrNull(poz.getWartoscBrutto()))
				.allMatch(poz -> RATE_BUCKET_KEYS.contains(normalizeRateKey(poz.getStawkaVat())));
	}

	/**
	 * Whether the gross amounts of the positions add up to the invoice total
	 * (compared to the cent); a missing or zero total counts as matching.
	 */
	private boolean pozycjeRozliczajaSieZKwotaOgol(FakturaDb f) {
		// Both sides are compared at cents, so a position sum of 121.999 and a total of 122.00
		// match.
		if (!hasPositions(f)) {
			return false;
		}
		BigDecimal kwotaOgol = f.getKwotaOgol();
		if (isZeroOrNull(kwotaOgol)) {
			return true;
		}
		BigDecimal bruttoPozycji = f.getPozycje().stream()
				.filter(Objects::nonNull)
				.map(poz -> zeroIfNull(poz.getWartoscBrutto()))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		return scaleCurrency(bruttoPozycji).compareTo(scaleCurrency(kwotaOgol)) == 0;
	}

	/**
	 * The nine normalized keys that have a bucket; positions with any other key fall into none.
	 */
	private static final Set<String> RATE_BUCKET_KEYS = Set.of("23", "8", "5", "0", "ZW", "OO", "NP", "WDT", "EKSPORT");

	/**
	 * The byte value written for every yes-type marker in V7 rows.
	 */
	private static final byte MARKER_YES = 1;

	/** Logs sales positions with an amount whose rate falls into no bucket. */
	private void warnIfPositionsWithoutRecognizedRate(FakturaDb f) {
		// Only sales built from positions are checked. Positions with a special-procedure rate are
		// skipped because they belong outside the rate buckets.
		if (!hasMonetaryPositions(f) || naglowekJestZrodlemKwot(f) || InvoiceDirectionClassifier.isPurchaseForExport(f)) {
			return;
		}
		List<String> nierozpoznane = f.getPozycje().stream()
				.filter(Objects::nonNull)
				.filter(p -> !isZeroOrNull(p.getWartoscNetto()))
				.filter(p -> p.getStawkaVatXII() == null)
				.filter(p -> !RATE_BUCKET_KEYS.contains(normalizeRateKey(p.getStawkaVat())))
				.map(p -> p.getStawkaVat() == null ? "brak" : "'" + p.getStawkaVat() + "'")
				.toList();
		if (!nierozpoznane.isEmpty()) {
			log.warn("#251: faktura {} — {} pozycji z kwotą bez rozpoznanej stawki VAT ({}); nie wchodzą do żadnej stawki w JPK.",
					f.getNumerFaktury(), nierozpoznane.size(), String.join(", ", nierozpoznane));
		}
	}

	/**
	 * Logging only; the register output does not depend on this check.
	 */
	private void logSprzedazProceduraSzczegolna(FakturaDb f) {
		if (InvoiceDirectionClassifier.isPurchaseForExport(f)) {
			return;
		}
		boolean naglowek = !isZeroOrNull(f.getNettoMarza()) || !isZeroOrNull(f.getVatMarza());
		boolean pozycje = hasPositions(f) && f.getPozycje().stream()
				.filter(Objects::nonNull)
				.anyMatch(p -> p.getStawkaVatXII() != null);
		if (naglowek || pozycje) {
			log.info("JPK_V7: faktura {} — sprzedaż w procedurze szczególnej (OSS/IOSS, P_13_5) nie jest wykazywana w ewidencji JPK_V7.",
					f.getNumerFaktury());
		}
	}

	/**
	 * Matches only the raw key "NPII", while the "NP" bucket also folds NPII in, so K_12 is always
	 * part of K_11 from positions.
	 */
	private BigDecimal nettoNpII(FakturaDb f) {
		if (hasMonetaryPositions(f)) {
			return f.getPozycje().stream()
					.filter(Objects::nonNull)
					.filter(p -> "NPII".equals(rawRateKey(p.getStawkaVat())))
					.map(p -> p.getWartoscNetto() == null ? BigDecimal.ZERO : p.getWartoscNetto())
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		return zeroIfNull(f.getNettoNp2());
	}

	/**
	 * Positions are used as soon as any of them carries money; otherwise the header bucket is
	 * used. Null net values count as zero.
	 */
	private BigDecimal nettoForRate(FakturaDb f, String rate) {
		if (hasMonetaryPositions(f)) {
			return f.getPozycje().stream()
					.filter(Objects::nonNull)
					.filter(p -> rate.equalsIgnoreCase(normalizeRateKey(p.getStawkaVat())))
					.map(p -> p.getWartoscNetto() == null ? BigDecimal.ZERO : p.getWartoscNetto())
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		return fallbackHeaderNetto(f, rate);
	}

	/**
	 * Position VAT follows the same source choice as nettoForRate, with positionVat filling in
	 * missing VAT.
	 */
	private BigDecimal vatForRate(FakturaDb f, String rate) {
		if (hasMonetaryPositions(f)) {
			return f.getPozycje().stream()
					.filter(Objects::nonNull)
					.filter(p -> rate.equalsIgnoreCase(normalizeRateKey(p.getStawkaVat())))
					.map(p -> positionVat(p, rate))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		return fallbackHeaderVat(f, rate);
	}

	/** Position VAT; computed from the net amount only for numeric rates. */
	private BigDecimal positionVat(FakturaPozycja p, String normalizedRate) {
		// A stored VAT amount always wins. A computed value only comes from InvoicePriceHelper for
		// the 23, 8 and 5 buckets, using the raw rate text; any other rate without stored VAT adds
		// 0.
		if (p.getKwotaVat() != null) {
			return p.getKwotaVat();
		}
		if (p.getWartoscNetto() != null && isNumericRate(normalizedRate)) {
			return InvoicePriceHelper.vatFromNet(p.getWartoscNetto(), p.getStawkaVat());
		}
		return BigDecimal.ZERO;
	}

	/**
	 * The three buckets whose VAT can be computed from the net amount.
	 */
	private static boolean isNumericRate(String normalizedRate) {
		return "23".equals(normalizedRate) || "8".equals(normalizedRate) || "5".equals(normalizedRate);
	}

	private record SaleRowKValues(BigDecimal k10, BigDecimal k11, BigDecimal k12, BigDecimal k13, BigDecimal k15,
			BigDecimal k16, BigDecimal k17, BigDecimal k18, BigDecimal k19, BigDecimal k20, BigDecimal k21,
			BigDecimal k22, BigDecimal k31, BigDecimal k32) {
	}

	/**
	 * Fields follow the K numbers: ZW to K_10, NP to K_11, NPII to K_12, 0% to K_13, then 5/8/23
	 * net and VAT pairs, WDT to K_21, export to K_22 and reverse charge to K_31. The 5% bucket
	 * also takes 4% and 3% positions and the header taxi amounts.
	 */
	private SaleRowKValues computeSaleRowKValues(FakturaDb f) {
		warnIfCorrectionHeaderMissing(f);
		return new SaleRowKValues(
				toPln(v7Netto(f, "ZW"), f),
				toPln(v7Netto(f, "NP"), f),
				toPln(v7NettoNpII(f), f),
				toPln(v7Netto(f, "0"), f),
				toPln(v7Netto(f, "5"), f),
				toPln(v7Vat(f, "5"), f),
				toPln(v7Netto(f, "8"), f),
				toPln(v7Vat(f, "8"), f),
				toPln(v7Netto(f, "23"), f),
				toPln(v7Vat(f, "23"), f),
				toPln(v7Netto(f, "WDT"), f),
				toPln(v7Netto(f, "EKSPORT"), f),
				toPln(v7Netto(f, "OO"), f),
				BigDecimal.ZERO);
	}

	/** Adapts a JPK_V7M sales row to the control-sum helper. */
	static JpkV7ControlSums.SprzedazWiersz ctrlJPKV7M3Sprzedaz(
			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz row) {
		// Maps the output-tax K fields of a row onto the helper's record; fields never set on the
		// row reach it as null.
		return new JpkV7ControlSums.SprzedazWiersz(
				row.getK16(), row.getK18(), row.getK20(),
				row.getK24(), row.getK26(), row.getK28(), row.getK30(),
				row.getK32(), row.getK33(), row.getK34(), row.getK35(), row.getK36(), row.getK360());
	}

	static JpkV7ControlSums.ZakupWiersz ctrlJPKV7M3Zakup(
			eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.ZakupWiersz row) {
		// Only the input-tax K fields are passed; the net fields K_40 and K_42 do not enter
		// PodatekNaliczony.
		return new JpkV7ControlSums.ZakupWiersz(
				row.getK41(), row.getK43(), row.getK44(), row.getK45(),
				row.getK46(), row.getK47());
	}

	/** Adapts a JPK_V7K sales row to the control-sum helper. */
	static JpkV7ControlSums.SprzedazWiersz ctrlJPKV7K3Sprzedaz(
			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz row) {
		// Same field mapping as the monthly adapter, for the quarterly row type.
		return new JpkV7ControlSums.SprzedazWiersz(
				row.getK16(), row.getK18(), row.getK20(),
				row.getK24(), row.getK26(), row.getK28(), row.getK30(),
				row.getK32(), row.getK33(), row.getK34(), row.getK35(), row.getK36(), row.getK360());
	}

	static JpkV7ControlSums.ZakupWiersz ctrlJPKV7K3Zakup(
			eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.ZakupWiersz row) {
		// Same field mapping as the monthly purchase adapter.
		return new JpkV7ControlSums.ZakupWiersz(
				row.getK41(), row.getK43(), row.getK44(), row.getK45(),
				row.getK46(), row.getK47());
	}

	private static List<eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz> bezFakturDoParagonuV7M3(
			List<eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Ewidencja.SprzedazWiersz> wiersze) {
		// Returns a new list without FP rows; the register's own list stays unchanged.
		return wiersze.stream()
				.filter(r -> r.getTypDokumentu() != TDowoduSprzedazy.FP)
				.toList();
	}

	private static List<eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz> bezFakturDoParagonuV7K3(
			List<eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Ewidencja.SprzedazWiersz> wiersze) {
		// Same FP filter for the quarterly row type.
		return wiersze.stream()
				.filter(r -> r.getTypDokumentu()
						!= eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.TDowoduSprzedazy.FP)
				.toList();
	}

	/** Logs the FP rows left out of the control sum and the declaration. */
	private <T> void warnIfPominietoFakturyDoParagonu(List<T> fakturyDoParagonu,
			Function<T, JpkV7ControlSums.SprzedazWiersz> adapter) {
		// Computes the left-out tax with the same helper as the control sum, so the logged amount
		// matches what the total omits.
		if (fakturyDoParagonu.isEmpty()) {
			return;
		}
		int liczbaFP = fakturyDoParagonu.size();
		BigDecimal pominietyPodatek = JpkV7ControlSums.podatekNalezny(
				fakturyDoParagonu.stream().map(adapter).toList());
		log.warn("Ewidencja JPK_V7 zawiera {} faktur oznaczonych FP; podatek należny {} zł nie wchodzi do sumy kontrolnej ani do deklaracji (art. 109 ust. 3d — ta sprzedaż jest wykazana w raporcie z kasy rejestrującej, którego program nie generuje).",
				liczbaFP, pominietyPodatek);
	}

	private void applySalesMarkings(FakturaDb f, Consumer<Byte> setTP, List<Consumer<Byte>> gtuSetters,
			Map<String, Consumer<Byte>> procedureSetters) {
		// Codes are collected from positions and order rows, trimmed and upper-cased, so " gtu_05
		// " sets GTU_05. Index 0 formats as GTU_01.
		if (f.isPodmiotPowiazany()) {
			setTP.accept(MARKER_YES);
		}
		Set<String> gtu = aggregateDocumentCodes(f, FakturaPozycja::getKodGtu, FakturaZamowienieWiersz::getKodGtu);
		for (int i = 0; i < gtuSetters.size(); i++) {
			if (gtu.contains(String.format("GTU_%02d", i + 1))) {
				gtuSetters.get(i).accept(MARKER_YES);
			}
		}
		Set<String> procedury = aggregateDocumentCodes(f, FakturaPozycja::getProcedura,
				FakturaZamowienieWiersz::getProcedura);
		procedureSetters.forEach((code, setter) -> {
			if (procedury.contains(code)) {
				setter.accept(MARKER_YES);
			}
		});
	}

	/** Codes from the positions and from the rows of the attached order, upper-cased. */
	private Set<String> aggregateDocumentCodes(FakturaDb f, Function<FakturaPozycja, String> fromPosition,
			Function<FakturaZamowienieWiersz, String> fromOrderRow) {
		// Duplicates collapse in the set, so a code present in several positions or order rows
		// sets its marker once.
		Set<String> codes = new HashSet<>(aggregatePositionCodes(f, fromPosition));
		FakturaZamowienie zamowienie = f.getZamowienie();
		if (zamowienie != null && zamowienie.getWiersze() != null) {
			zamowienie.getWiersze().stream()
					.filter(Objects::nonNull)
					.map(fromOrderRow)
					.filter(s -> s != null && !s.isBlank())
					.map(s -> s.trim().toUpperCase(Locale.ROOT))
					.forEach(codes::add);
		}
		return codes;
	}

	/**
	 * Margin scheme: MR_UZ for the art. 120 variant, otherwise MR_T, plus the
	 * gross margin sale in PLN when it is known.
	 */
	private void applyProceduraMarzy(FakturaDb f, Consumer<Byte> setMRT, Consumer<Byte> setMRUZ,
			Consumer<BigDecimal> setSprzedazVATMarza) {
		// A blank variant only logs; the marker then depends on what ProceduraMarzy.zWariantu
		// returns for it.
		if (!f.isProceduraMarzy()) {
			return;
		}
		if (f.getPMarzyWariant() == null || f.getPMarzyWariant().isBlank()) {
			log.warn("JPK_V7: faktura {} jest w procedurze marży bez zapisanego wariantu (P_PMarzy_*) — wykazano MR_T (usługi turystyki), tak jak P_PMarzy_2 w FA(3). Dla towarów używanych właściwe jest MR_UZ.",
					f.getNumerFaktury());
		}
		if (ProceduraMarzy.zWariantu(f.getPMarzyWariant()).art120()) {
			setMRUZ.accept(MARKER_YES);
		} else {
			setMRT.accept(MARKER_YES);
		}
		BigDecimal brutto = f.getSumaBruttoMarza();
		if (brutto == null) {
			log.warn("JPK_V7: faktura {} jest w procedurze marży, ale nie ma wartości sprzedaży brutto (P_13_11) — SprzedazVAT_Marza nie zostanie wykazana.",
					f.getNumerFaktury());
			return;
		}
		BigDecimal bruttoPln;
		// A missing rate is caught here, so the row keeps its other fields and only
		// SprzedazVAT_Marza is dropped.
		try {
			bruttoPln = toPln(brutto, f);
		} catch (MissingExchangeRateException e) {
			log.warn("JPK_V7: faktura {} w procedurze marży — brak kursu {}, SprzedazVAT_Marza nie zostanie wykazana: {}",
					f.getNumerFaktury(), f.getKodWaluty(), e.getMessage());
			return;
		}
		setIfNonZero(bruttoPln, setSprzedazVATMarza);
	}

	/**
	 * Returns an immutable empty set when there are no positions.
	 */
	private Set<String> aggregatePositionCodes(FakturaDb f, Function<FakturaPozycja, String> extractor) {
		if (!hasPositions(f)) {
			return Set.of();
		}
		return f.getPozycje().stream()
				.filter(Objects::nonNull)
				.map(extractor)
				.filter(s -> s != null && !s.isBlank())
				.map(s -> s.trim().toUpperCase(Locale.ROOT))
				.collect(Collectors.toSet());
	}

	/**
	 * The type is trimmed and upper-cased before InvoiceTypeHelper decides; a null invoice or type
	 * is passed on as null.
	 */
	private boolean isCorrectionDoc(FakturaDb f) {
		String rodzaj = f == null ? null : f.getRodzajFaktury();
		return InvoiceTypeHelper.isCorrection(rodzaj == null ? null : rodzaj.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * Header-sourced invoices read their bucket directly, and all others go through nettoForRate,
	 * which may still fall back to the header.
	 */
	private BigDecimal v7Netto(FakturaDb f, String rate) {
		return naglowekJestZrodlemKwot(f) ? fallbackHeaderNetto(f, rate) : nettoForRate(f, rate);
	}

	private BigDecimal v7Vat(FakturaDb f, String rate) {
		return naglowekJestZrodlemKwot(f) ? fallbackHeaderVat(f, rate) : vatForRate(f, rate);
	}

	/**
	 * The header-sourced path reads the separate stored NP II net.
	 */
	private BigDecimal v7NettoNpII(FakturaDb f) {
		return naglowekJestZrodlemKwot(f) ? zeroIfNull(f.getNettoNp2()) : nettoNpII(f);
	}

	/**
	 * Header amounts are authoritative for corrections and settlement
	 * invoices, and when the header buckets add up to the total and use the
	 * same rates as the positions.
	 */
	private boolean naglowekJestZrodlemKwot(FakturaDb f) {
		// Corrections and settlements always use the header. Otherwise the header is used only
		// when its buckets add up to the total and mark the same set of rates as the positions.
		return headerCarriesTaxBase(f)
				|| (HeaderRateBuckets.rozliczaSieZKwotaOgol(f) && stawkiNaglowkaJakWPozycjach(f));
	}

	/** Every rate bucket is non-zero in the header exactly when it is non-zero in the positions. */
	private boolean stawkiNaglowkaJakWPozycjach(FakturaDb f) {
		if (!hasMonetaryPositions(f)) {
			return true;
		}
		// A position with money and an unknown rate forces the positions path unless the invoice
		// is in the margin procedure; positions with a special-procedure rate are exempt from the
		// test.
		boolean pozycjaBezStawki = f.getPozycje().stream()
				.filter(Objects::nonNull)
				.filter(p -> !isZeroOrNull(p.getWartoscNetto())
						|| !isZeroOrNull(p.getKwotaVat())
						|| !isZeroOrNull(p.getWartoscBrutto()))
				.filter(p -> p.getStawkaVatXII() == null)
				.anyMatch(p -> !RATE_BUCKET_KEYS.contains(normalizeRateKey(p.getStawkaVat())));
		if (pozycjaBezStawki && !f.isProceduraMarzy()) {
			return false;
		}
		// Only presence is compared, not amounts: a header with 23% alone against positions at 23%
		// and 8% fails on the 8 bucket.
		return RATE_BUCKET_KEYS.stream()
				.allMatch(k -> niezerowa(fallbackHeaderNetto(f, k), fallbackHeaderVat(f, k))
						== niezerowa(nettoForRate(f, k), vatForRate(f, k)));
	}

	private boolean niezerowa(BigDecimal netto, BigDecimal vat) {
		return !isZeroOrNull(netto) || !isZeroOrNull(vat);
	}

	private boolean headerCarriesTaxBase(FakturaDb f) {
		return isCorrectionDoc(f) || isSettlementDoc(f);
	}

	/**
	 * Only the exact type "ROZ", after trimming and upper-casing, counts as a settlement.
	 */
	private boolean isSettlementDoc(FakturaDb f) {
		String rodzaj = f == null ? null : f.getRodzajFaktury();
		return rodzaj != null && "ROZ".equals(rodzaj.trim().toUpperCase(Locale.ROOT));
	}

	/** Warns when a correction has positions, an empty header and no snapshot of the original positions. */
	private void warnIfCorrectionHeaderMissing(FakturaDb f) {
		if (!isCorrectionDoc(f) || !hasPositions(f)) {
			return;
		}
		// Tests only net and VAT buckets that feed V7 fields; margin and taxi buckets are not
		// checked.
		boolean headerEmpty = isZeroOrNull(f.getNetto23()) && isZeroOrNull(f.getVat23())
				&& isZeroOrNull(f.getNetto8()) && isZeroOrNull(f.getVat8())
				&& isZeroOrNull(f.getNetto5()) && isZeroOrNull(f.getVat5())
				&& isZeroOrNull(f.getNettoZw()) && isZeroOrNull(f.getNettoNp())
				&& isZeroOrNull(f.getNettoOo()) && isZeroOrNull(f.getNetto0Kraj())
				&& isZeroOrNull(f.getNettoWdt()) && isZeroOrNull(f.getNettoEksport());
		// Logging only; the correction is still exported with whatever the header holds.
		if (headerEmpty && CORRECTION_DELTA_CALCULATOR.originalPositions(f).isEmpty()) {
			log.warn("#231: korekta {} ma wiersze z kwotami, zerowy nagłówek i brak snapshotu stanu przed korektą — ewidencja JPK_V7 wykaże zera, delty nie ma z czego odtworzyć.",
					f.getNumerFaktury());
		}
	}

	private boolean isZeroOrNull(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	/**
	 * With header amounts the stored bucket is used as-is; otherwise positions are summed by
	 * normalized key.
	 */
	private BigDecimal fa4Netto(FakturaDb f, String rate, boolean kwotyZNaglowka, BigDecimal headerValue) {
		if (kwotyZNaglowka) {
			return zeroIfNull(headerValue);
		}
		return nettoForRate(f, rate);
	}

	/** Net sum of positions whose raw rate is one of {@code rawRates}. */
	private BigDecimal fa4NettoRaw(FakturaDb f, boolean kwotyZNaglowka, BigDecimal headerValue, String... rawRates) {
		// Reached only when kwotyZNaglowka is false, which requires monetary positions, so
		// getPozycje is non-null here. Set.of requires the raw rates to be distinct.
		Set<String> klucze = Set.of(rawRates);
		if (kwotyZNaglowka) {
			return zeroIfNull(headerValue);
		}
		return f.getPozycje().stream()
				.filter(Objects::nonNull)
				.filter(p -> klucze.contains(rawRateKey(p.getStawkaVat())))
				.map(p -> zeroIfNull(p.getWartoscNetto()))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/** VAT sum of positions whose raw rate is one of {@code rawRates}. */
	private BigDecimal fa4VatRaw(FakturaDb f, boolean kwotyZNaglowka, BigDecimal headerValue, String... rawRates) {
		// Position VAT is computed with the normalized key, so 4% and 3% positions without stored
		// VAT fall into the 5 bucket and are computed from the raw rate text.
		Set<String> klucze = Set.of(rawRates);
		if (kwotyZNaglowka) {
			return zeroIfNull(headerValue);
		}
		return f.getPozycje().stream()
				.filter(Objects::nonNull)
				.filter(p -> klucze.contains(rawRateKey(p.getStawkaVat())))
				.map(p -> positionVat(p, normalizeRateKey(p.getStawkaVat())))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private void setFa4RateGroup(FakturaDb faktura, BigDecimal netto, BigDecimal vat, BigDecimal vatW,
			Consumer<BigDecimal> nettoSetter, Consumer<BigDecimal> vatSetter, Consumer<BigDecimal> vatWSetter) {
		// The group is skipped only when net, VAT and PLN VAT are all zero or null; otherwise net
		// and VAT are written even as 0.00.
		if (!isNonZeroAmount(netto) && !isNonZeroAmount(vat) && !isNonZeroAmount(vatW)) {
			return;
		}
		nettoSetter.accept(scaleCurrency(zeroIfNull(netto)));
		vatSetter.accept(scaleCurrency(zeroIfNull(vat)));
		setIfNonZero(fa4VatW(faktura, vat, vatW), vatWSetter);
	}

	/** PLN VAT of a foreign-currency invoice, converted when it was not stored. */
	private BigDecimal fa4VatW(FakturaDb faktura, BigDecimal vat, BigDecimal vatW) {
		// A stored PLN VAT wins. Conversion runs only for foreign invoices with non-zero VAT; a
		// missing rate returns the stored value, which setIfNonZero then drops.
		if (!isNonZeroAmount(vatW) && isNonZeroAmount(vat) && CurrencyRateResolver.isForeign(faktura)) {
			try {
				return scaleCurrency(toPln(vat, faktura));
			} catch (MissingExchangeRateException e) {
				log.warn("JPK_FA(4): faktura {} ({}) bez P_14_xW i bez kursu — pole zostaje puste.",
						faktura.getNumerFaktury(), faktura.getKodWaluty());
				return vatW;
			}
		}
		return vatW;
	}

	/**
	 * Scale-independent test: 0.00 and 0 both count as zero.
	 */
	private boolean isNonZeroAmount(BigDecimal value) {
		return value != null && value.compareTo(BigDecimal.ZERO) != 0;
	}

	/**
	 * Mirrors fa4Netto for VAT; header mode never calls positionVat.
	 */
	private BigDecimal fa4Vat(FakturaDb f, String rate, boolean kwotyZNaglowka, BigDecimal headerValue) {
		if (kwotyZNaglowka) {
			return zeroIfNull(headerValue);
		}
		return vatForRate(f, rate);
	}

	/**
	 * The 5 bucket adds the taxi header amount, matching the positions path where 4% and 3% fold
	 * into "5". Unknown keys give 0.
	 */
	private BigDecimal fallbackHeaderNetto(FakturaDb f, String rate) {
		return switch (rate) {
			case "23" -> zeroIfNull(f.getNetto23());
			case "8" -> zeroIfNull(f.getNetto8());
			case "5" -> zeroIfNull(f.getNetto5()).add(zeroIfNull(f.getNettoTaxi()));
			case "0" -> zeroIfNull(f.getNetto0Kraj());
			case "ZW" -> zeroIfNull(f.getNettoZw());
			case "NP" -> zeroIfNull(f.getNettoNp());
			case "OO" -> zeroIfNull(f.getNettoOo());
			case "WDT" -> zeroIfNull(f.getNettoWdt());
			case "EKSPORT" -> zeroIfNull(f.getNettoEksport());
			default -> BigDecimal.ZERO;
		};
	}

	/**
	 * Only the 23, 8 and 5 buckets carry VAT in the header; every other key gives 0.
	 */
	private BigDecimal fallbackHeaderVat(FakturaDb f, String rate) {
		return switch (rate) {
			case "23" -> zeroIfNull(f.getVat23());
			case "8" -> zeroIfNull(f.getVat8());
			case "5" -> zeroIfNull(f.getVat5()).add(zeroIfNull(f.getVatTaxi()));
			default -> BigDecimal.ZERO;
		};
	}

	/**
	 * Sums position gross values when any position carries money; otherwise it falls back to the
	 * header total.
	 */
	private BigDecimal totalBruttoFromPositions(FakturaDb f) {
		if (hasMonetaryPositions(f)) {
			return f.getPozycje().stream()
					.filter(Objects::nonNull)
					.map(p -> p.getWartoscBrutto() == null ? BigDecimal.ZERO : p.getWartoscBrutto())
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		return zeroIfNull(f.getKwotaOgol());
	}

	private boolean hasReverseChargePosition(FakturaDb f) {
		if (!hasPositions(f)) {
			return false;
		}
		// One reverse-charge position is enough to set P_18 for the whole invoice.
		return f.getPozycje().stream()
				.filter(Objects::nonNull)
				.anyMatch(p -> "OO".equalsIgnoreCase(normalizeRateKey(p.getStawkaVat())));
	}

	/**
	 * NP and OO are not included, so out-of-scope and reverse-charge purchase nets never reach
	 * K_40 or K_42 from positions.
	 */
	private static final List<String> STAWKI_ZAKUPU_NETTO =
			List.of("23", "8", "5", "0", "ZW", "WDT", "EKSPORT");
	/**
	 * Only these three buckets contribute input VAT from positions.
	 */
	private static final List<String> STAWKI_ZAKUPU_VAT =
			List.of("23", "8", "5");
	/**
	 * Header base keys; any of them among the invoice's source buckets forces header totals for
	 * purchases.
	 */
	private static final Set<String> KLUCZE_PODSTAW_NAGLOWKA = Set.of(
			"P_13_1", "P_13_2", "P_13_3", "P_13_4", "P_13_5", "P_13_6_1", "P_13_6_2", "P_13_6_3",
			"P_13_7", "P_13_8", "P_13_9", "P_13_10", "P_13_11");

	/**
	 * Purchase totals come from the positions only when the source buckets
	 * name no header tax base, the header carries no rate buckets, it is not a
	 * correction or settlement, and the positions carry amounts.
	 */
	private boolean zakupZPozycji(FakturaDb f) {
		// A null source-bucket list also forces header totals, as does any header rate bucket,
		// read or unread.
		return f.getKubelkiZrodla() != null
				&& MapperCommons.kubelkiZrodla(f).stream().noneMatch(KLUCZE_PODSTAW_NAGLOWKA::contains)
				&& HeaderRateBuckets.odczytaj(f).isEmpty()
				&& HeaderRateBuckets.pozaOdczytem(f).isEmpty()
				&& !headerCarriesTaxBase(f)
				&& hasMonetaryPositions(f);
	}

	private BigDecimal sumPurchaseNetto(FakturaDb faktura) {
		if (zakupZPozycji(faktura)) {
			return STAWKI_ZAKUPU_NETTO.stream()
					.map(k -> nettoForRate(faktura, k))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		// The header path also includes the margin net and taxi net, which the positions path has
		// no bucket for.
		return zeroIfNull(faktura.getNetto23()).add(zeroIfNull(faktura.getNetto8()))
				.add(zeroIfNull(faktura.getNetto5())).add(zeroIfNull(faktura.getNettoTaxi()))
				.add(zeroIfNull(faktura.getNettoMarza())).add(zeroIfNull(faktura.getNettoZw()))
				.add(zeroIfNull(faktura.getNetto0Kraj())).add(zeroIfNull(faktura.getNettoWdt()))
				.add(zeroIfNull(faktura.getNettoEksport()));
	}

	private BigDecimal sumPurchaseVat(FakturaDb faktura) {
		if (zakupZPozycji(faktura)) {
			return STAWKI_ZAKUPU_VAT.stream()
					.map(k -> vatForRate(faktura, k))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		// The header path adds taxi and margin VAT to the three rate buckets.
		return zeroIfNull(faktura.getVat23()).add(zeroIfNull(faktura.getVat8()))
				.add(zeroIfNull(faktura.getVat5())).add(zeroIfNull(faktura.getVatTaxi()))
				.add(zeroIfNull(faktura.getVatMarza()));
	}

	/**
	 * Emits K_40–K_47 for a purchase row: the PLN totals go to K_40/K_41 for
	 * fixed assets and to K_42/K_43 otherwise; the correction amounts go to
	 * K_44–K_47.
	 */
	private void emitPurchaseRowKValues(FakturaDb faktura,
			Consumer<BigDecimal> setK40, Consumer<BigDecimal> setK41,
			Consumer<BigDecimal> setK42, Consumer<BigDecimal> setK43,
			Consumer<BigDecimal> setK44, Consumer<BigDecimal> setK45,
			Consumer<BigDecimal> setK46, Consumer<BigDecimal> setK47) {
		// Totals are converted to PLN and then rounded to cents. A purchase with 1000.00 net and
		// 230.00 VAT that is not a fixed asset gets K_42 = 1000.00 and K_43 = 230.00.
		BigDecimal netto = scaleCurrency(toPln(sumPurchaseNetto(faktura), faktura));
		BigDecimal vat = scaleCurrency(toPln(sumPurchaseVat(faktura), faktura));
		boolean hasNetto = netto != null && netto.compareTo(BigDecimal.ZERO) != 0;
		boolean hasVat = vat != null && vat.compareTo(BigDecimal.ZERO) != 0;

		if (hasNetto || hasVat) {
			BigDecimal zero = scaleCurrency(BigDecimal.ZERO);
			BigDecimal nettoVal = netto != null ? netto : zero;
			BigDecimal vatVal = vat != null ? vat : zero;
			if (faktura.isSrodekTrwaly()) {
				setK40.accept(nettoVal);
				setK41.accept(vatVal);
			} else {
				setK42.accept(nettoVal);
				setK43.accept(vatVal);
			}
		}
		// Correction amounts are written independently of the totals, each only when non-zero
		// after rounding; they are not converted to PLN.
		setIfNonZero(faktura.getKwotaKorektyNaliczonegoSt(), setK44);
		setIfNonZero(faktura.getKwotaKorektyNaliczonegoPozostale(), setK45);
		setIfNonZero(faktura.getKwotaKorekty89bUst1(), setK46);
		setIfNonZero(faktura.getKwotaKorekty89bUst4(), setK47);
	}

	private String buildAddressText(String line1, String line2) {
		// Lines are joined with ", " and cut at 240 characters by plain substring, without the
		// whitespace collapsing that truncate does.
		String joined = firstNonBlank(joinNonBlank(line1, line2), DEFAULT_UNKNOWN_ADDRESS);
		return joined.length() > MAX_PELNA_NAZWA_JPK ? joined.substring(0, MAX_PELNA_NAZWA_JPK) : joined;
	}

	private TAdresPolski1 createPolishAddress(String line1, String line2) {
		TAdresPolski1 address = new TAdresPolski1();
		address.setKodKraju(eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TKodKraju.PL);
		// Region fields use the same placeholder, and the house number is always "1", because the
		// source has no structured address.
		address.setWojewodztwo(DEFAULT_UNKNOWN_REGION);
		address.setPowiat(DEFAULT_UNKNOWN_REGION);
		address.setGmina(DEFAULT_UNKNOWN_REGION);
		address.setUlica(truncate(nullIfBlank(line1), MAX_ULICA_JPK));
		address.setNrDomu("1");
		address.setMiejscowosc(extractCity(line1, line2));
		// The NN-NNN postal code is searched in both lines, with the default used when none is
		// found.
		address.setKodPocztowy(firstNonBlank(extractPostalCode(line1, line2), DEFAULT_UNKNOWN_POSTAL_CODE));
		return address;
	}

	private TAdresZagraniczny createForeignAddress(String countryCode, String line1, String line2) {
		TAdresZagraniczny address = new TAdresZagraniczny();
		address.setKodKraju(resolveCountryCode(countryCode));
		// A foreign postal code may be null; no default is put in its place.
		address.setKodPocztowy(extractPostalCode(line1, line2));
		address.setMiejscowosc(extractCity(line1, line2));
		address.setUlica(truncate(nullIfBlank(line1), MAX_ULICA_JPK));
		address.setNrDomu("1");
		return address;
	}

	private boolean isPolishCountryCode(String countryCode) {
		// Blank or null input counts as PL; the match ignores case.
		return DEFAULT_COUNTRY_CODE.equalsIgnoreCase(firstNonBlank(countryCode, DEFAULT_COUNTRY_CODE));
	}

	private TKodWaluty resolveCurrency(String code) {
		// A blank code becomes PLN, and an unknown code also becomes PLN through the catch.
		String normalized = firstNonBlank(code, "PLN").toUpperCase(Locale.ROOT);
		try {
			return TKodWaluty.fromValue(normalized);
		} catch (IllegalArgumentException ex) {
			return TKodWaluty.PLN;
		}
	}

	private eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TKodKraju resolveCountryCode(String code) {
		String normalized = firstNonBlank(code, DEFAULT_COUNTRY_CODE).toUpperCase(Locale.ROOT);
		final eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TKodKraju resolved;
		try {
			// An unknown code throws IllegalStateException with guidance, and so does PL, because
			// a foreign address must name another country.
			resolved = eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TKodKraju.fromValue(normalized);
		} catch (IllegalArgumentException ex) {
			throw new IllegalStateException(
					"Nieznany kod kraju kontrahenta zagranicznego: '" + code + "'. "
							+ "Adres zagraniczny w JPK_FA(4) wymaga kodu kraju z listy MF "
							+ "(ISO 3166-1, np. DE, FR). Popraw kod kraju kontrahenta przed eksportem.");
		}
		if (resolved == eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TKodKraju.PL) {
			throw new IllegalStateException(
					"Adres zagraniczny kontrahenta nie może mieć kodu kraju PL (kod: '" + code + "'). "
							+ "Sprawdź dane adresowe kontrahenta przed eksportem JPK_FA(4).");
		}
		return resolved;
	}

	private TKodyKrajowUE resolveEuCountryCode(String code) {
		// Blank yields null, and a code outside the EU dictionary also yields null, so P_4A/P_5A
		// are omitted rather than failing.
		String normalized = nullIfBlank(code);
		if (normalized == null) {
			return null;
		}
		try {
			return TKodyKrajowUE.fromValue(normalized.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	private String resolveInvoiceType(String invoiceType) {
		// Blank becomes VAT. Correction types fold into KOREKTA, advance types into ZAL, and
		// everything else, including settlements, becomes VAT.
		String normalized = firstNonBlank(invoiceType, "VAT").trim().toUpperCase(Locale.ROOT);
		return switch (normalized) {
			case "KOR", "KOR_ZAL", "KOR_ROZ", "KOREKTA" -> "KOREKTA";
			case "ZAL", "ZALICZKOWA" -> "ZAL";
			default -> "VAT";
		};
	}

	private String normalizeVatRate(String vatRate) {
		return switch (rawRateKey(vatRate)) {
			case "23", "22", "8", "7", "5", "4", "3", "0" -> rawRateKey(vatRate);
			case "0KR", "0WDT", "WDT", "0EX", "EKSPORT", "EXP" -> "0";
			case "ZW" -> "zw";
			case "OO" -> "oo";
			case "NP", "NPI", "NPII" -> "np";
			default -> null;
		};
	}

	/**
	 * Letters survive stripping, so "PL 123-456-78-90" gives "PL1234567890", 12 characters long,
	 * and the fallback is used.
	 */
	private String sanitizeNip(String value, String fallback) {
		String digits = sanitizeTaxId(value);
		return digits != null && digits.length() == 10 ? digits : fallback;
	}

	/**
	 * The number is always non-null (BRAK when missing); the country code may be null.
	 */
	private record IdentyfikatorKontrahenta(String numer, String kodKraju) {
	}

	/**
	 * Buyer identifier: NIP, then EU VAT number, then other tax ID; the
	 * country code is set only for the last two.
	 */
	private IdentyfikatorKontrahenta identyfikatorNabywcy(FakturaDb faktura, Predicate<String> slownikKrajow) {
		// The first non-empty identifier wins; a domestic NIP never carries a country code, even
		// if a prefix is stored.
		String nip = sanitizeTaxId(faktura.getNabywcaNip());
		if (nip != null) {
			return new IdentyfikatorKontrahenta(nip, null);
		}
		String nrVatUe = sanitizeTaxId(faktura.getNabywcaNrVatUe());
		if (nrVatUe != null) {
			return new IdentyfikatorKontrahenta(nrVatUe, kodKrajuNadaniaTin(faktura.getNabywcaPrefiksUe(), slownikKrajow, faktura));
		}
		String nrId = sanitizeTaxId(faktura.getNabywcaNrId());
		if (nrId != null) {
			return new IdentyfikatorKontrahenta(nrId, kodKrajuNadaniaTin(faktura.getNabywcaKodKrajuTin(), slownikKrajow, faktura));
		}
		return new IdentyfikatorKontrahenta(BRAK_DANYCH, null);
	}

	/** Supplier identifier: the NIP, with a country code only for a non-PL EU prefix. */
	private IdentyfikatorKontrahenta identyfikatorDostawcy(FakturaDb faktura, Predicate<String> slownikKrajow) {
		// A missing NIP gives the placeholder without a country. A "PL" prefix in any case is
		// treated as domestic.
		String nip = sanitizeTaxId(faktura.getSprzedawcaNip());
		if (nip == null) {
			return new IdentyfikatorKontrahenta(BRAK_DANYCH, null);
		}
		String prefiks = nullIfBlank(faktura.getSprzedawcaPrefiksUe());
		boolean zagraniczny = prefiks != null && !DEFAULT_COUNTRY_CODE.equalsIgnoreCase(prefiks);
		return new IdentyfikatorKontrahenta(nip, zagraniczny ? kodKrajuNadaniaTin(prefiks, slownikKrajow, faktura) : null);
	}

	/** Country code from the dictionary; Greece (GR or EL) is reported as {@code EL}. */
	private String kodKrajuNadaniaTin(String kod, Predicate<String> slownikKrajow, FakturaDb faktura) {
		// The code is upper-cased before the lookup. GR and EL both report EL without consulting
		// the dictionary; other codes outside it are logged and left out.
		String normalized = nullIfBlank(kod);
		if (normalized == null) {
			return null;
		}
		normalized = normalized.toUpperCase(Locale.ROOT);
		if ("GR".equals(normalized) || "EL".equals(normalized)) {
			return "EL";
		}
		if (slownikKrajow.test(normalized)) {
			return normalized;
		}
		log.warn("JPK_V7: kod kraju '{}' kontrahenta z faktury {} spoza słownika MF — pomijam KodKrajuNadaniaTIN",
				kod, faktura.getNumerFaktury());
		return null;
	}

	/**
	 * Treats only IllegalArgumentException from fromValue as "not in the dictionary"; any other
	 * exception propagates.
	 */
	private static boolean naSlowniku(String kod, Function<String, ?> fromValue) {
		try {
			fromValue.apply(kod);
			return true;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	private String sanitizeTaxId(String value) {
		String normalized = nullIfBlank(value);
		if (normalized == null) {
			return null;
		}
		// Keeps ASCII letters and digits only: "DE 123 456" becomes "DE123456". Input of only
		// punctuation becomes null.
		String digits = normalized.replaceAll("[^A-Za-z0-9]", "");
		return digits.isBlank() ? null : digits;
	}

	private String extractPostalCode(String line1, String line2) {
		String source = joinNonBlank(line1, line2);
		if (source == null) {
			return null;
		}
		// The first NN-NNN match in the joined lines wins. Word boundaries stop it from matching
		// inside longer digit runs.
		Matcher matcher = Pattern.compile("\\b\\d{2}-\\d{3}\\b").matcher(source);
		return matcher.find() ? matcher.group() : null;
	}

	private String extractCity(String line1, String line2) {
		String candidate = nullIfBlank(line2);
		if (candidate == null) {
			candidate = nullIfBlank(line1);
		}
		if (candidate == null) {
			return DEFAULT_UNKNOWN_CITY;
		}
		candidate = candidate.replaceAll("\\b\\d{2}-\\d{3}\\b", "").trim();
		if (candidate.isEmpty()) {
			return DEFAULT_UNKNOWN_CITY;
		}
		return truncate(candidate, MAX_MIEJSCOWOSC_JPK);
	}

	/**
	 * Blank values are skipped and kept values trimmed; all blank gives null instead of an empty
	 * string.
	 */
	private String joinNonBlank(String... values) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			String normalized = nullIfBlank(value);
			if (normalized != null) {
				if (!builder.isEmpty()) {
					builder.append(", ");
				}
				builder.append(normalized);
			}
		}
		return builder.isEmpty() ? null : builder.toString();
	}

	private String firstNonBlank(String... values) {
		// Returns the first non-blank value trimmed, or null when every value is blank.
		for (String value : values) {
			String normalized = nullIfBlank(value);
			if (normalized != null) {
				return normalized;
			}
		}
		return null;
	}

	private String truncate(String value, int maxLength) {
		// A trimmed text that fits is returned unchanged, internal spacing included. If only the
		// collapsed form fits, that is returned: "ab   cd" (7) with limit 5 becomes "ab cd".
		String oryginal = nullIfBlank(value);
		if (oryginal == null) {
			return null;
		}
		// Whitespace runs are collapsed before the text is cut to the limit.
		String znormalizowany = BIALE_ZNAKI.matcher(oryginal.trim()).replaceAll(" ");
		if (znormalizowany.length() <= maxLength) {
			return oryginal.length() <= maxLength ? oryginal : znormalizowany;
		}
		// Do not cut inside a surrogate pair.
		int koniec = maxLength;
		// If the last kept char is a high surrogate, the cut moves one earlier, so the result can
		// be one char shorter than the limit.
		if (Character.isHighSurrogate(znormalizowany.charAt(koniec - 1))) {
			koniec--;
		}
		return znormalizowany.substring(0, koniec);
	}

}
