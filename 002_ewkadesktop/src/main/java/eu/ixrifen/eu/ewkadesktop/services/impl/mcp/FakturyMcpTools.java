/*
 * Exposes saved sales and purchase invoices to an MCP client through four read-only tools: a paged
 * search, a totals summary, full invoice details and the invoice XML. tools() binds each tool name
 * and input schema to one of the handlers search, zestawienie, details and xml. Every handler
 * first resolves the company context from the arguments through McpAccess. Search and summary
 * share one argument parser so that both filter the same way, while details and xml load a single
 * invoice through find, which rejects invoices of another context. Details are copied from the
 * database entity into nested records that form the response, with positions and order rows cut to
 * a requested range by Zakres, and with an NBP rate only when a CurrencyConversionService is
 * present.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektyFaktury;
import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpPorownanie;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.model.dto.PageResult;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieWiersz;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontrahentWarunek;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.InvoiceXmlContentResolver;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Narzędzia MCP do faktur sprzedaży i zakupu ({@code FakturaDb}): wyszukiwanie, zestawienie,
 * szczegóły i XML faktury.
 */
@Slf4j
public class FakturyMcpTools implements McpToolProvider {

	/** Największy rozmiar strony wyszukiwania faktur. */
	static final int MAX_PAGE_SIZE = 50;

	/** Najwięcej pozycji zwracanych naraz w szczegółach faktury. */
	static final int MAX_POSITIONS = 200;

	/**
	 * Description of faktury_zestawienie shown to the client. Its statements about sums, signs,
	 * rates and the jakosc block describe what ZestawienieFaktur computes, so they must be kept in
	 * step with that class.
	 */
	static final String OPIS_ZESTAWIENIA =
			"Liczba dokumentów i sumy netto, VAT i brutto wszystkich faktur pasujących do filtrów (te "
					+ "same co w faktury_szukaj, bez stronicowania i bez listy faktur; kontrahent z klucza "
					+ "z faktury_ranking_kontrahentow daje sumy jednej grupy rankingu), osobno dla "
					+ "każdej waluty, z podziałem na rodzaje dokumentów i stawki VAT. Podawaj te liczby "
					+ "i kwoty zamiast dodawać kwoty z faktury_szukaj. Kierunek jest wymagany: sprzedaż "
					+ "i zakup liczy się osobno. Korekty wchodzą różnicą ze znakiem (stan po korekcie "
					+ "minus stan przed korektą). Faktura rozliczeniowa wchodzi kwotą pozostałą po "
					+ "odjęciu zaliczek, więc zaliczka i rozliczenie jednej sprzedaży dają razem jej "
					+ "pełną wartość. Faktury pro-forma są tylko w podziale na rodzaje i w liczba_dokumentow, "
					+ "nie w sumach walut, stawek ani kwot w PLN. Kwot w różnych walutach się nie dodaje: "
					+ "dla waluty obcej pln podaje netto i VAT w PLN kursem NBP z dnia przed obowiązkiem "
					+ "podatkowym, tak jak w JPK_V7 (korekta: kurs faktury korygowanej; bez notowania NBP "
					+ "kurs z dokumentu, liczba_kurs_z_dokumentu; dokument bez żadnego kursu jest poza "
					+ "kwotami w PLN, liczba_bez_kursu). razem_pln sumuje wszystkie waluty w PLN. Bez "
					+ "status liczą się dokumenty w każdym statusie, a liczba_szkicow mówi, ile z nich "
					+ "to szkice. "
					+ "kompletne: false znaczy, że sumy mogą liczyć zaliczkę dwa razy "
					+ "(rozliczenia_do_sprawdzenia: faktura rozliczeniowa zapisana bez odjęcia zaliczek, "
					+ "z powodem i radą) albo że program nie mógł tego sprawdzić (rozliczenia_nieustalone, "
					+ "np. faktura rozliczeniowa od dostawcy pobrana z KSeF). Powiedz o tym użytkownikowi, "
					+ "np. „nie mogę sprawdzić, czy faktura rozliczeniowa X ma odjęte zaliczki”, i nie "
					+ "przedstawiaj tego jako błędu programu. Blok jakosc zbiera to razem: liczby "
					+ "dokumentów (wszystkich, w sumach, pro-form, szkiców, bez kursu), sumy_pewne (false: "
					+ "rozliczenia do sprawdzenia albo nieustalone), kwoty_pln_pelne (false: dokumenty "
					+ "bez kursu, pominięte w PLN), ostrzezenia z kodem i tekstem oraz "
					+ "dokumenty_do_sprawdzenia z id dla faktura_szczegoly (każdy dokument raz, z kody "
					+ "wszystkich jego przyczyn); przekaż ostrzeżenia użytkownikowi. "
					+ "Pierwsze wywołanie może pobierać kursy NBP z sieci i zapisuje je przy fakturach.";

	/**
	 * Payment form codes stored on the invoice, mapped to the names shown in details. A code
	 * missing from the map gives a null forma.
	 */
	static final Map<Integer, String> PAYMENT_FORMS = Map.of(1, "gotówka", 2, "karta", 3, "bon", 4, "czek", 5, "kredyt", 6, "przelew", 7, "mobilna");

	/**
	 * Turns the call arguments into the context (Kontekst) each handler works in.
	 */
	private final McpAccess access;
	/**
	 * Source of page headers, full invoices and KSeF lookups. It is also passed on to the summary
	 * and to the counterparty filter.
	 */
	private final FakturaService fakturaService;
	/**
	 * Produces the XML text returned by faktura_xml.
	 */
	private final InvoiceXmlContentResolver xmlResolver;

	/**
	 * Opcjonalny: bez niego szczegóły faktury nie mają kursu NBP.
	 */
	@Inject(optional = true)
	private CurrencyConversionService currencyConversionService;

	/**
	 * Guice constructor. The optional currency service is injected into its field separately after
	 * construction, so it may still be null when handlers run.
	 */
	@Inject
	public FakturyMcpTools(McpAccess access, FakturaService fakturaService, InvoiceXmlContentResolver xmlResolver) {
		this.access = access;
		this.fakturaService = fakturaService;
		this.xmlResolver = xmlResolver;
	}

	/**
	 * Ustawia usługę kursów z pominięciem wstrzykiwania przez Guice.
	 */
	void setCurrencyConversionService(CurrencyConversionService currencyConversionService) {
		// Package-private way to supply the service without Guice. Passing null turns NBP rates
		// off again.
		this.currencyConversionService = currencyConversionService;
	}

	@Override
	public List<McpTool> tools() {
		// Each tool is read-only and delegates to a handler by method reference. The integer
		// bounds in the schemas repeat the ones the handlers pass to intValue, so both places must
		// change together.
		return List.of(
				McpTool.of(McpToolGroup.FAKTURY, "faktury_szukaj", "Wyszukiwanie faktur",
						"Faktury sprzedaży i zakupu zapisane w programie, od najnowszej "
								+ "daty wystawienia. Fraza przeszukuje numer, numer KSeF, nazwy stron "
								+ "i walutę. kontrahent (klucz z faktury_ranking_kontrahentow) zawęża "
								+ "wynik do dokumentów jednej grupy rankingu, także kontrahenta "
								+ "bez NIP. Wynik jest stronicowany. Liczbę i sumy wszystkich "
								+ "pasujących faktur podaje faktury_zestawienie.",
						filtry()
								.integer("strona", "Numer strony wyników (od 1).", 1, 100000)
								.integer("rozmiar_strony", "Liczba faktur na stronie (domyślnie 20).", 1,
										MAX_PAGE_SIZE),
						McpTool.readOnly(), this::search),
				McpTool.of(McpToolGroup.FAKTURY, "faktury_zestawienie", "Zestawienie faktur", OPIS_ZESTAWIENIA,
						filtry().required("kierunek"),
						McpTool.readOnly(), this::zestawienie),
				McpTool.of(McpToolGroup.FAKTURY, "faktura_szczegoly", "Szczegóły faktury",
						"Pełne dane faktury: strony, pozycje, sumy, płatność, dane korekty i KSeF. "
								+ "Podaj id z faktury_szukaj albo numer KSeF. Sumy korekty to różnica: "
								+ "stan po korekcie minus stan przed korektą. Pozycje przychodzą po "
								+ "najwyżej 200; gdy jest ich więcej, nastepne_pozycje_od podaje "
								+ "wartość pozycje_od dla kolejnej części. Faktura w walucie obcej ma waluta_obca: kurs i VAT w PLN "
								+ "z dokumentu oraz kurs NBP, którym program liczy kwoty w PLN "
								+ "(JPK, eksporty), i zgodna_z_nbp.",
						McpInputSchema.object()
								.text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst "
										+ "wybrany w programie.")
								.integer("id", "Identyfikator faktury.")
								.text("numer_ksef", "Numer KSeF faktury.")
								.integer("pozycje_od", "Numer lp pierwszej zwracanej pozycji "
										+ "(domyślnie 1).", 1, Integer.MAX_VALUE)
								.integer("pozycje_limit", "Najwięcej zwracanych pozycji "
										+ "(domyślnie 200).", 1, MAX_POSITIONS),
						McpTool.readOnly(), this::details),
				McpTool.of(McpToolGroup.FAKTURY, "faktura_xml", "XML faktury",
						"Dokument XML faktury w schemacie FA(3). Dla szkicu XML powstaje z bieżących "
								+ "danych, dla wysłanej faktury jest to zapisany dokument.",
						McpInputSchema.object()
								.text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst "
										+ "wybrany w programie.")
								.integer("id", "Identyfikator faktury.")
								.required("id"),
						McpTool.readOnly(), this::xml));
	}

	/** Filtry wspólne dla faktury_szukaj i faktury_zestawienie. */
	static McpInputSchema filtry() {
		// Shared by search and summary; zestawienie adds required("kierunek") on its own copy. The
		// status choices come from the Status codes, so a new constant extends the allowed values
		// automatically.
		return McpInputSchema.object()
				.text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
				.oneOf("kierunek", "sprzedaz: kontekst jest sprzedawcą, zakup: nabywcą.",
						List.of("sprzedaz", "zakup"))
				.date("data_od", "Data wystawienia od.")
				.date("data_do", "Data wystawienia do.")
				.text("fraza", "Szukany tekst.")
				.text("numer", "Fragment numeru faktury.")
				.text("numer_ksef", "Fragment numeru KSeF.")
				.text("kontrahent_nip", "NIP drugiej strony faktury: nabywcy, gdy kontekst sprzedaje, "
						+ "sprzedawcy, gdy kupuje. Myślniki, spacje i prefiks PL są pomijane.")
				.text("kontrahent", "Klucz grupy z wyniku faktury_ranking_kontrahentow "
						+ "(np. NIP:5260250274, UE:DE123456789, ID:UA12345, NAZWA:Jan Kowalski "
						+ "albo BRAK): dokumenty drugiej strony o tym kluczu. Sam NIP podaj w kontrahent_nip.")
				.oneOf("status", "Status w programie.",
						Arrays.stream(Status.values()).map(Status::code).toList())
				.text("waluta", "Kod waluty, np. PLN.");
	}

	/** Jeden rozbiór argumentów: wyszukiwanie i zestawienie muszą filtrować identycznie. */
	static FakturaSearchCriteria kryteria(Kontekst kontekst, McpArgs args) {
		// Only kierunek, status and waluta are rewritten; the other texts pass through as given,
		// and kontrahent is handled by kryteriaWywolania. Any kierunek other than zakup becomes
		// Sprzedaż, which relies on the schema limiting the value to the two choices. An unknown
		// status code throws McpToolException. The currency is upper-cased with Locale.ROOT, so
		// eur becomes EUR whatever the system locale.
		FakturaSearchCriteria criteria = new FakturaSearchCriteria();
		criteria.setKontekstNip(kontekst.getNip());
		String direction = args.text("kierunek");
		if (direction != null) {
			criteria.setTyp("zakup".equals(direction) ? "Zakup" : "Sprzedaż");
		}
		criteria.setDataWystawieniaOd(args.date("data_od"));
		criteria.setDataWystawieniaDo(args.date("data_do"));
		criteria.setGlobalText(args.text("fraza"));
		criteria.setNumerFaktury(args.text("numer"));
		criteria.setNumerKsef(args.text("numer_ksef"));
		criteria.setKontrahentNip(args.text("kontrahent_nip"));
		String status = args.text("status");
		if (status != null) {
			criteria.setLocalStatus(Status.fromCode(status).localStatus);
		}
		String currency = args.text("waluta");
		criteria.setWaluta(currency == null ? null : currency.toUpperCase(Locale.ROOT));
		return criteria;
	}

	/**
	 * Warunek grupy rankingu liczony raz; każde wywołanie dostawcy buduje nowe kryteria
	 * z tym samym warunkiem.
	 */
	static Supplier<FakturaSearchCriteria> kryteriaWywolania(FakturaService fakturaService, Kontekst kontekst,
															McpArgs args) {
		// Without a kontrahent key, each get() simply parses the arguments again. With a key, its
		// form is checked first and the group condition is computed once from the base criteria.
		// Every get() then returns new criteria carrying that same condition, so a caller that
		// sets paging or sorting on one instance does not change the next.
		String klucz = args.text("kontrahent");
		if (klucz == null) {
			return () -> kryteria(kontekst, args);
		}
		KluczKontrahenta.sprawdzPostac(klucz);
		KontrahentWarunek warunek = FiltrKontrahenta.warunek(fakturaService, () -> kryteria(kontekst, args), klucz);
		return () -> {
			FakturaSearchCriteria criteria = kryteria(kontekst, args);
			criteria.setKontrahentWarunek(warunek);
			return criteria;
		};
	}

	Object search(McpArgs args) {
		Kontekst kontekst = access.context(args);
		FakturaSearchCriteria criteria = kryteriaWywolania(fakturaService, kontekst, args).get();
		// Page number defaults to 1 and page size to 20, within the same bounds as the schema.
		// Sorting is fixed to newest issue date first.
		criteria.setPageNumber(args.intValue("strona", 1, 1, 100000));
		criteria.setPageSize(args.intValue("rozmiar_strony", 20, 1, MAX_PAGE_SIZE));
		criteria.setSortBy("data_wystawienia");
		criteria.setSortDirection("DESC");
		PageResult<FakturaDb> page = fakturaService.findNaglowkiByCriteria(criteria);
		// Counts and page data come from the service's page result. Each row is reduced to a
		// FakturaSkrot whose direction is seen from the context.
		return new Strona(kontekst.getNip(), page.getPageNumber(), page.getPageSize(), page.getTotalCount(),
				page.getTotalPages(), page.getItems().stream()
				.map(f -> summary(kontekst, f)).toList());
	}

	Object zestawienie(McpArgs args) {
		Kontekst kontekst = access.context(args);
		String kierunek = args.text("kierunek");
		// Checked here as well as in the schema, because the summary cannot count without a
		// direction.
		if (kierunek == null) {
			throw new McpToolException("Podaj kierunek: sprzedaz albo zakup.");
		}
		var kryteria = kryteriaWywolania(fakturaService, kontekst, args);
		// One criteria instance is built only to read the parsed filter values, such as the
		// upper-cased currency, for Filtry. The supplier itself is passed on so the summary can
		// build fresh criteria. The kontrahent key and status code go through as the client wrote
		// them.
		FakturaSearchCriteria wzor = kryteria.get();
		// A new ZestawienieFaktur is created for each call, and the currency service handed to it
		// may be null.
		return new ZestawienieFaktur(fakturaService, currencyConversionService).policz(kontekst.getNip(),
				new ZestawienieFaktur.Filtry(kierunek, wzor.getDataWystawieniaOd(), wzor.getDataWystawieniaDo(),
						wzor.getGlobalText(), wzor.getNumerFaktury(), wzor.getNumerKsef(),
						wzor.getKontrahentNip(), args.text("kontrahent"), args.text("status"),
						wzor.getWaluta()), kryteria);
	}

	Object details(McpArgs args) {
		Kontekst kontekst = access.context(args);
		FakturaDb faktura = find(kontekst, args);
		// Corrections are looked up only for an original invoice, and each one is reduced to a
		// KorektaRef carrying its status code.
		List<KorektaRef> corrections = InvoiceTypeHelper.isCorrection(faktura.getRodzajFaktury())
				? List.of()                               // nie schodzimy w górny łańcuch korekty
				: KorektyFaktury.sprzedawcy(fakturaService, kontekst.getNip(), faktura).stream()
				.map(k -> new KorektaRef(k.getId(), k.getNumerFaktury(), McpTexts.nullIfBlank(k.getNumerKSeF()),
						k.getDataWystawienia(), Status.of(k.getLocalStatus()))).toList();
		// Defaults are lp 1 and at most 200 positions. In full, the same Zakres also limits order
		// rows and positions before correction.
		Zakres zakres = new Zakres(args.intValue("pozycje_od", 1, 1, Integer.MAX_VALUE),
				args.intValue("pozycje_limit", MAX_POSITIONS, 1, MAX_POSITIONS));
		// Bez usługi kursów szczegóły nie mają kursu NBP.
		KursNbp nbp = currencyConversionService == null ? null
				: currencyConversionService.kursNbp(faktura).orElse(null);
		return full(kontekst, faktura, corrections, zakres, foreignCurrency(faktura, nbp));
	}

	Object xml(McpArgs args) {
		Kontekst kontekst = access.context(args);
		FakturaDb faktura = find(kontekst, args);
		// Any failure of the resolver, checked or unchecked, is logged with its stack trace and
		// replaced by a generic message, so the exception text does not reach the client.
		try {
			return new Xml(faktura.getId(), faktura.getNumerFaktury(), xmlResolver.resolve(faktura));
		} catch (Exception e) {
			log.warn("MCP: nie udało się przygotować XML faktury", e);
			throw new McpToolException("Nie udało się przygotować XML faktury; szczegóły są "
					+ "w dzienniku programu.");
		}
	}

	FakturaDb find(Kontekst kontekst, McpArgs args) {
		// When both id and numer_ksef are given, id wins.
		Long id = args.longValue("id");
		String ksefNumber = args.text("numer_ksef");
		FakturaDb faktura;
		if (id != null) {
			faktura = fakturaService.findById(id);
		} else if (ksefNumber != null) {
			// po numerze KSeF znajdujemy nagłówek, pełne dane ładujemy po jego id
			FakturaDb header = fakturaService.findByNumerKsef(ksefNumber, kontekst.getNip());
			// The KSeF lookup is limited to the context NIP. The header it returns is loaded again
			// by id, because full data comes from findById.
			faktura = header == null ? null : fakturaService.findById(header.getId());
		} else {
			throw new McpToolException("Podaj id albo numer_ksef faktury.");
		}
		// The context check runs after either lookup, so an id belonging to another company gets
		// the same message as a missing invoice.
		if (faktura == null || !sameNip(faktura.getKontekstNip(), kontekst.getNip())) {
			throw new McpToolException("Nie ma takiej faktury w kontekście " + kontekst.getNip() + ".");
		}
		return faktura;
	}

	/** Porównuje NIP-y po normalizacji. */
	static boolean sameNip(String a, String b) {
		// Both values go through TaxIdValidator.normalize before equals, so differences that
		// normalize removes do not matter.
		return TaxIdValidator.normalize(a).equals(TaxIdValidator.normalize(b));
	}

	static String direction(Kontekst kontekst, FakturaDb f) {
		// Sales is tested first, so a document in which the context is both seller and buyer is
		// reported as sales.
		if (InvoiceDirectionClassifier.isSales(kontekst.getNip(), f)) {
			return "sprzedaz";
		}
		if (InvoiceDirectionClassifier.isPurchase(kontekst.getNip(), f)) {
			return "zakup";
		}
		return "inna"; // dokument, w którym kontekst nie występuje żadną stroną
	}

	static FakturaSkrot summary(Kontekst kontekst, FakturaDb f) {
		// Short row for search results. Blank texts become null, and party identifiers follow the
		// same rules as in full details.
		return new FakturaSkrot(f.getId(), f.getNumerFaktury(), McpTexts.nullIfBlank(f.getNumerKSeF()),
				f.getRodzajFaktury(), direction(kontekst, f), Status.of(f.getLocalStatus()),
				f.getDataWystawienia(), f.getDataSprzedazy(),
				new StronaSkrot(seller(f), McpTexts.nullIfBlank(f.getSprzedawcaNazwa())),
				new StronaSkrot(buyerId(f), McpTexts.nullIfBlank(f.getNabywcaNazwa())),
				f.getKodWaluty(), f.getSumaNetto(), f.getSumaVat(), f.getKwotaOgol(),
				f.getTerminPlatnosci(), f.isZaplacono(), f.isOplacona(), f.isZaplataCzesciowa());
	}

	/** Pełne dane ze wszystkimi pozycjami, bez kursu NBP. */
	static Faktura full(Kontekst kontekst, FakturaDb f, List<KorektaRef> corrections) {
		// Uses every position and no NBP rate, so walutaObca carries only the document's own
		// values.
		return full(kontekst, f, corrections, Zakres.WSZYSTKIE, foreignCurrency(f, null));
	}

	/** Pełne dane faktury z pozycjami w podanym zakresie. */
	static Faktura full(Kontekst kontekst, FakturaDb f, List<KorektaRef> corrections, Zakres zakres, Waluta walutaObca) {
		// Positions, positions before correction and order rows are all cut by the same Zakres.
		// nastepnePozycjeOd is set when any of the three lists reaches past the range. With od 1,
		// limit 200 and 250 positions it is 201. With 150 positions, no order and no correction it
		// is null.
		boolean correction = InvoiceTypeHelper.isCorrection(f.getRodzajFaktury());
		Zamowienie zamowienie = order(f, zakres);
		return new Faktura(f.getId(), f.getNumerFaktury(), f.getRodzajFaktury(), direction(kontekst, f),
				Status.of(f.getLocalStatus()), f.getDataWystawienia(),
				McpTexts.nullIfBlank(f.getMiejsceWystawienia()), f.getDataSprzedazy(),
				f.getOkresSprzedazyOd(), f.getOkresSprzedazyDo(), f.getKodWaluty(),
				new Strona3(seller(f), McpTexts.nullIfBlank(f.getSprzedawcaNazwa()),
						McpTexts.join(", ", f.getSprzedawcaAdresL1(), f.getSprzedawcaAdresL2()),
						McpTexts.nullIfBlank(f.getSprzedawcaAdresKodKraju()),
						McpTexts.nullIfBlank(f.getSprzedawcaEmail()),
						McpTexts.nullIfBlank(f.getSprzedawcaTelefon())),
				new Strona3(buyerId(f), McpTexts.nullIfBlank(f.getNabywcaNazwa()),
						McpTexts.join(", ", f.getNabywcaAdresL1(), f.getNabywcaAdresL2()),
						McpTexts.nullIfBlank(f.getNabywcaAdresKodKraju()),
						McpTexts.nullIfBlank(f.getNabywcaEmail()),
						McpTexts.nullIfBlank(f.getNabywcaTelefon())),
				thirdParties(f), positions(f.getPozycje(), zakres), f.getPozycje().size(),
				// Przy korekcie zakres obcina też pozycje przed korektą,
				zakres.nastepne(f.getPozycje().size(), correction ? f.getPozycjePrzedKorekta().size() : 0,
						// a zawsze także wiersze zamówienia.
						zamowienie == null ? 0 : zamowienie.liczbaPozycji()),
				zamowienie,
				new Sumy(f.getSumaNetto(), f.getSumaVat(), f.getKwotaOgol(), f.getDoZaplaty(),
						correction ? "różnica: stan po korekcie minus stan przed korektą" : null),
				walutaObca,
				new Platnosc(PAYMENT_FORMS.get(f.getFormaPlatnosci()), f.getTerminPlatnosci(),
						f.isZaplacono(), f.getDataZaplaty(), f.isOplacona(), f.isZaplataCzesciowa(),
						f.getKwotaZaplacona(),
						f.getZaplatyCzesciowe().stream().map(z -> new ZaplataCzesciowa(z.getKwota(), z.getData())).toList(),
						McpTexts.nullIfBlank(f.getOpisPlatnosci()),
						f.getTerminyPlatnosciOpisy().stream()
								.map(t -> McpTexts.join(" ", t.getIlosc() == null ? null : t.getIlosc().toString(),
										t.getJednostka(), t.getZdarzeniePoczatkowe())).toList(),
						McpTexts.nullIfBlank(f.getNumerRachunku()),
						McpTexts.nullIfBlank(f.getNazwaBanku()),
						f.isMpp()),
				correction ? new Korekta(McpTexts.nullIfBlank(f.getPrzyczynaKorekty()),
						McpTexts.nullIfBlank(f.getTypKorekty()),
						McpTexts.nullIfBlank(f.getNumerFakturyKorygowanej()),
						f.getDataFakturyKorygowanej(),
						McpTexts.nullIfBlank(f.getNumerKsefFakturyKorygowanej()),
						positions(f.getPozycjePrzedKorekta(), zakres),
						f.getPozycjePrzedKorekta().size()) : null,
				corrections.isEmpty() ? null : corrections,
				new Ksef(McpTexts.nullIfBlank(f.getNumerKSeF()), f.getDataWysylkiKsef(),
						f.isTrybOffline()));
	}

	private static List<Strona3> thirdParties(FakturaDb f) {
		// A third party's identifier is its EU prefix joined to its NIP, or to its EU VAT number
		// when the NIP is blank. A blank result becomes null.
		List<Strona3> list = f.getPodmiotyTrzecie().stream()
				.map(p -> new Strona3(
						McpTexts.nullIfBlank(McpTexts.join("", p.getPrefiksUE(),
								McpTexts.isBlank(p.getNip()) ? p.getNrVatUE() : p.getNip())),
						McpTexts.nullIfBlank(p.getNazwa()),
						McpTexts.join(", ", p.getAdresL1(), p.getAdresL2()),
						McpTexts.nullIfBlank(p.getAdresKodKraju()),
						McpTexts.nullIfBlank(p.getEmail()),
						McpTexts.nullIfBlank(p.getTelefon()),
						McpTexts.nullIfBlank(p.getRola()))).toList();
		// An empty list becomes null, as the corrections list does in full.
		return list.isEmpty() ? null : list;
	}

	private static Zamowienie order(FakturaDb f, Zakres zakres) {
		// An order that is missing, or that has no rows, gives null.
		FakturaZamowienie zamowienie = f.getZamowienie();
		if (zamowienie == null || zamowienie.getWiersze().isEmpty()) {
			return null;
		}
		List<FakturaZamowienieWiersz> wiersze = zamowienie.getWiersze();
		// liczbaPozycji holds the full row count, while pozycje holds only the rows in range. Each
		// lp is the row's index in the full list plus one, so row 201 keeps lp 201 on a later
		// part.
		return new Zamowienie(zamowienie.getWartoscZamowienia(), wiersze.size(),
				zakres.indeksy(wiersze.size()).mapToObj(i -> new PozycjaZamowienia(i + 1,
						McpTexts.nullIfBlank(wiersze.get(i).getNazwa()),
						McpTexts.nullIfBlank(wiersze.get(i).getJednostkaMiary()),
						wiersze.get(i).getIlosc(), wiersze.get(i).getCenaNetto(),
						wiersze.get(i).getWartoscNetto(), wiersze.get(i).getKwotaVat(),
						McpTexts.nullIfBlank(wiersze.get(i).getStawkaVat()))).toList());
	}

	/**
	 * Kursy i VAT w PLN faktury w walucie obcej; {@code null} dla faktury w walucie krajowej.
	 */
	static Waluta foreignCurrency(FakturaDb f, KursNbp nbp) {
		// A domestic-currency invoice gets null, so walutaObca stays empty in details.
		if (!CurrencyRateResolver.isForeign(f)) {
			return null;
		}
		// Adds up the PLN VAT amounts stored per rate on the document. The result is null only
		// when all four are null.
		BigDecimal vatPln = Stream.of(f.getVat23W(), f.getVat8W(), f.getVat5W(), f.getVatTaxiW())
				.filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
		// The rate declared on the document, or null when none can be resolved.
		BigDecimal kurs = CurrencyRateResolver.resolveDeclaredRate(f).orElse(null);
		if (nbp == null) {
			// Without an NBP rate, the NBP fields and the comparison stay null.
			return new Waluta(f.getKodWaluty(), kurs, vatPln, null, null, null, null);
		}
		// VAT w walucie przeliczony kursem NBP, zaokrąglony osobno dla każdej stawki.
		BigDecimal vatPlnNbp = Stream.of(f.getVat23(), f.getVat8(), f.getVat5(), f.getVatTaxi())
				.filter(v -> v != null && v.signum() != 0)
				.map(v -> v.multiply(nbp.kurs()).setScale(2, RoundingMode.HALF_UP))
				.reduce(BigDecimal::add).orElse(null);
		// zgodna_z_nbp is the result of KursNbpPorownanie comparing the document with the NBP
		// rate.
		return new Waluta(f.getKodWaluty(), kurs, vatPln, nbp.kurs(),
				nbp.zDnia(), vatPlnNbp, KursNbpPorownanie.porownaj(f, nbp).zgodny());
	}

	/**
	 * Wszystkie pozycje z kolejnymi numerami lp.
	 */
	static List<Pozycja> positions(List<FakturaPozycja> pozycje) {
		return positions(pozycje, Zakres.WSZYSTKIE);
	}

	static List<Pozycja> positions(List<FakturaPozycja> pozycje, Zakres zakres) {
		// Each lp is the index in the full list plus one, so numbering continues across parts. A
		// range starting at lp 201 begins with lp 201.
		return zakres.indeksy(pozycje.size())
				.mapToObj(i -> position(i + 1, pozycje.get(i))).toList();
	}

	static Pozycja position(int lp, FakturaPozycja p) {
		// The position's discount amount goes out as rabat. The stored row number nrWierszaFa is
		// kept next to the computed lp.
		return new Pozycja(lp, p.getNrWierszaFa(), McpTexts.nullIfBlank(p.getNazwa()),
				McpTexts.nullIfBlank(p.getIndeks()), McpTexts.nullIfBlank(p.getGtin()),
				McpTexts.nullIfBlank(p.getPkwiu()), McpTexts.nullIfBlank(p.getJednostkaMiary()),
				p.getIlosc(), p.getCenaNetto(), p.getCenaBrutto(), p.getKwotaOpustu(),
				p.getWartoscNetto(), p.getKwotaVat(), p.getWartoscBrutto(),
				McpTexts.nullIfBlank(p.getStawkaVat()), McpTexts.nullIfBlank(p.getKodGtu()));
	}

	private static String seller(FakturaDb f) {
		// Joins the EU prefix and NIP without a separator; a blank result becomes null.
		return McpTexts.nullIfBlank(McpTexts.join("", f.getSprzedawcaPrefiksUe(), f.getSprzedawcaNip()));
	}

	/** NIP nabywcy, numer VAT UE z prefiksem albo kod kraju z numerem identyfikacyjnym. */
	private static String buyerId(FakturaDb f) {
		// NIP comes first and is only trimmed. Next comes the EU prefix joined to the EU VAT
		// number. Otherwise the country code and identification number are joined with a space.
		if (!McpTexts.isBlank(f.getNabywcaNip())) {
			return f.getNabywcaNip().trim();
		}
		if (!McpTexts.isBlank(f.getNabywcaNrVatUe())) {
			return McpTexts.join("", f.getNabywcaPrefiksUe(), f.getNabywcaNrVatUe());
		}
		return McpTexts.join(" ", f.getNabywcaKodKrajuTin(), f.getNabywcaNrId());
	}

	/** Statusy faktury w programie i ich kody w narzędziach. */
	enum Status {
		/**
		 * Each code belongs to exactly one LocalStatus. The codes are the values offered by the
		 * status filter and returned in results.
		 */
		SZKIC("szkic", LocalStatus.DRAFT),
		WYSLANA("wyslana", LocalStatus.ISSUED),
		OFFLINE("offline", LocalStatus.ISSUED_OFFLINE),
		DO_WYSLANIA("do_wyslania", LocalStatus.PREPARED_TO_SEND),
		BLAD("blad", LocalStatus.ERROR),
		WYSLANA_NIEPOTWIERDZONA("wyslana_niepotwierdzona", LocalStatus.SENT_UNCONFIRMED);

		private final String code;
		private final LocalStatus localStatus;

		Status(String code, LocalStatus localStatus) {
			this.code = code;
			this.localStatus = localStatus;
		}

		String code() {
			return code;
		}

		/**
		 * A LocalStatus with no constant here gives a null status rather than an error.
		 */
		static String of(LocalStatus status) {
			return Arrays.stream(values()).filter(s -> s.localStatus == status)
					.map(Status::code).findFirst().orElse(null);
		}

		/**
		 * An unknown code throws McpToolException naming the rejected code.
		 */
		static Status fromCode(String code) {
			return Arrays.stream(values()).filter(s -> s.code.equals(code))
					.findFirst().orElseThrow(() -> new McpToolException("Nieznany status: " + code + "."));
		}
	}

	/**
	 * One page of search results, with totals the service counted over all matches.
	 */
	record Strona(String kontekst, int strona, int rozmiarStrony, long liczbaWszystkich,
				  int liczbaStron, List<FakturaSkrot> faktury) {
	}

	/**
	 * Strona faktury w skrócie: identyfikator podatkowy i nazwa.
	 */
	record StronaSkrot(String identyfikator, String nazwa) {
	}

	/**
	 * Search row. netto, vat and brutto are in the invoice currency, as stored.
	 */
	record FakturaSkrot(long id, String numer, String numerKsef, String rodzaj, String kierunek, String status,
						LocalDate dataWystawienia, LocalDate dataSprzedazy, StronaSkrot sprzedawca,
						StronaSkrot nabywca, String waluta, BigDecimal netto,
						BigDecimal vat, BigDecimal brutto, LocalDate terminPlatnosci,
						boolean zaplacono, boolean oplacona, boolean zaplataCzesciowa) {
	}

	/**
	 * Strona faktury z adresem i kontaktem; {@code rola} jest tylko przy podmiotach trzecich.
	 */
	record Strona3(String identyfikator, String nazwa, String adres, String kodKraju, String email,
				   String telefon, String rola) {

		/**
		 * Used for seller and buyer, which have no role.
		 */
		Strona3(String identyfikator, String nazwa, String adres, String kodKraju, String email,
				String telefon) {
			this(identyfikator, nazwa, adres, kodKraju, email, telefon, null);
		}
	}

	/**
	 * Pozycja faktury; {@code rabat} to kwota opustu.
	 */
	record Pozycja(int lp, Integer nrWiersza, String nazwa, String indeks, String gtin, String pkwiu, String jednostkaMiary,
				   BigDecimal ilosc, BigDecimal cenaNetto, BigDecimal cenaBrutto, BigDecimal rabat,
				   BigDecimal wartoscNetto, BigDecimal kwotaVat, BigDecimal wartoscBrutto,
				   String stawkaVat, String kodGtu) {
	}

	/**
	 * Sumy faktury; {@code opis} jest tylko przy korekcie, której sumy są różnicą
	 * stanu po korekcie i stanu przed nią.
	 */
	record Sumy(BigDecimal netto, BigDecimal vat, BigDecimal brutto, BigDecimal doZaplaty, String opis) {

		/**
		 * Leaves opis null.
		 */
		Sumy(BigDecimal netto, BigDecimal vat, BigDecimal brutto, BigDecimal doZaplaty) {
			this(netto, vat, brutto, doZaplaty, null);
		}
	}

	/**
	 * {@code kurs} i {@code vatPln} pochodzą z dokumentu; {@code kursNbp} i {@code vatPlnNbp} to kurs NBP,
	 * którym program liczy kwoty w PLN, i VAT przeliczony tym kursem.
	 */
	record Waluta(String kod, BigDecimal kurs, BigDecimal vatPln, BigDecimal kursNbp,
				  @JsonProperty("kurs_nbp_z_dnia") LocalDate kursNbpZDnia,
				  BigDecimal vatPlnNbp,
				  @JsonProperty("zgodna_z_nbp") Boolean zgodnaZNbp) {

		/**
		 * The JSON name is set on the accessor as well as on the component, so both carry
		 * kurs_nbp_z_dnia.
		 */
		@JsonProperty("kurs_nbp_z_dnia")
		public LocalDate kursNbpZDnia() {
			return kursNbpZDnia;
		}

		/**
		 * Same as above, for zgodna_z_nbp.
		 */
		@JsonProperty("zgodna_z_nbp")
		public Boolean zgodnaZNbp() {
			return zgodnaZNbp;
		}
	}

	/**
	 * One partial payment: its amount and date.
	 */
	record ZaplataCzesciowa(BigDecimal kwota, LocalDate data) {
	}

	/**
	 * Płatność: forma, termin, stan zapłaty z zapłatami częściowymi, opisy terminów i rachunek.
	 */
	record Platnosc(String forma, LocalDate termin, boolean zaplacono, LocalDate dataZaplaty,
					boolean oplacona, boolean zaplataCzesciowa, BigDecimal kwotaZaplacona,
					List<ZaplataCzesciowa> zaplatyCzesciowe, String opis, List<String> terminyOpisowe,
					String numerRachunku, String nazwaBanku,
					boolean mpp) {
	}

	/**
	 * Order row, with lp counted over all rows of the order.
	 */
	record PozycjaZamowienia(int lp, String nazwa, String jednostkaMiary, BigDecimal ilosc,
							 BigDecimal cenaNetto, BigDecimal wartoscNetto, BigDecimal kwotaVat,
							 String stawkaVat) {
	}

	/**
	 * Zamówienie z faktury z wierszami w podanym zakresie.
	 */
	record Zamowienie(BigDecimal wartosc, int liczbaPozycji, List<PozycjaZamowienia> pozycje) {
	}

	/**
	 * Dane korekty z pozycjami przed korektą.
	 */
	record Korekta(String przyczyna, String typ, String numerFakturyKorygowanej, LocalDate dataFakturyKorygowanej,
				   String numerKsefFakturyKorygowanej, List<Pozycja> pozycjePrzedKorekta, int liczbaPozycjiPrzedKorekta) {
	}

	/** Korekta wystawiona do faktury. */
	record KorektaRef(long id, String numer, String numerKsef, LocalDate dataWystawienia, String status) {
	}

	/**
	 * KSeF number, send time and offline mode flag; a blank number becomes null.
	 */
	record Ksef(String numerKsef, LocalDateTime dataWysylki, boolean trybOffline) {
	}

	/**
	 * Full details response. nastepnePozycjeOd is null when nothing was cut. korekta is set only
	 * for a correction invoice, and korekty only when corrections exist.
	 */
	record Faktura(long id, String numer, String rodzaj, String kierunek, String status, LocalDate dataWystawienia,
				   String miejsceWystawienia, LocalDate dataSprzedazy, LocalDate okresSprzedazyOd,
				   LocalDate okresSprzedazyDo, String waluta, Strona3 sprzedawca, Strona3 nabywca,
				   List<Strona3> podmiotyTrzecie, List<Pozycja> pozycje, int liczbaPozycji,
				   Integer nastepnePozycjeOd, Zamowienie zamowienie, Sumy sumy, Waluta walutaObca,
				   Platnosc platnosc, Korekta korekta, List<KorektaRef> korekty, Ksef ksef) {
	}

	/**
	 * XML text with the invoice id and number.
	 */
	record Xml(long id, String numer, String xml) {
	}

	/**
	 * Zakres zwracanych pozycji: od numeru lp {@code od}, najwyżej {@code limit}.
	 * {@code nastepne} podaje lp początku kolejnej części albo {@code null}, gdy nic nie zostało ucięte.
	 */
	record Zakres(int od, int limit) {

		/**
		 * Starts at lp 1 with limit Integer.MAX_VALUE. For this range nastepne always returns
		 * null, since no int count exceeds that end.
		 */
		static final Zakres WSZYSTKIE = new Zakres(1, Integer.MAX_VALUE);

		IntStream indeksy(int liczba) {
			// When od lies beyond the count, the start is clamped to the count and the stream is
			// empty. For example, od 201, limit 200 and 250 items give indices 200 to 249.
			int poczatek = Math.min(od - 1, liczba);
			// The sum is computed as a long, because limit can be Integer.MAX_VALUE.
			int koniec = (int) Math.min((long) poczatek + limit, liczba);
			return IntStream.range(poczatek, koniec);
		}

		// long, bo od + limit może przekroczyć Integer.MAX_VALUE
		Integer nastepne(int... liczby) {
			// koniec is the last lp in range, and if any list is longer the next part starts at
			// koniec + 1. The int cast is then safe, because an int count above koniec means
			// koniec is below Integer.MAX_VALUE.
			long koniec = od - 1L + limit;
			return Arrays.stream(liczby).anyMatch(n -> n > koniec) ? (int) koniec + 1 : null;
		}
	}
}
