/*
 * Exposes two read-only MCP tools in the FAKTURY group: an invoice trend over calendar periods and
 * a ranking of counterparties. tools() registers both on the shared filter schema from
 * FakturyMcpTools.filtry(), adding one option and the required fields to each, and binds them to
 * trend and ranking. Each handler resolves the Kontekst, validates its arguments and builds a
 * criteria Supplier through FakturyMcpTools.kryteriaWywolania. It then hands the work to
 * TrendFaktur or RankingKontrahentow around a new ZestawienieFaktur, and wraps the result in a
 * record that echoes the accepted filters. Both share the optional NBP converter, which stays null
 * when Guice has no binding for it.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Supplier;

/**
 * Statystyki kontekstu MCP: trend faktur w okresach kalendarzowych
 * ({@link TrendFaktur}) i ranking kontrahentów ({@link RankingKontrahentow}).
 * Oba reużywają mechanik {@link ZestawienieFaktur} — pro-formy, korekty,
 * zaliczki i przeliczenia NBP liczą się tak samo.
 */
public class StatystykiMcpTools implements McpToolProvider {

	/**
	 * Description returned to the client for faktury_trend; it is the contract the model reads, so
	 * it must stay in step with the limits and defaults that trend enforces, such as the
	 * 366-period cap named in its error message.
	 */
	static final String OPIS_TRENDU = "Trend sprzedaży albo zakupów w okresach kalendarzowych (grupowanie: "
			+ "dzien, miesiac — domyślnie, kwartal, rok) dla zakresu data_od–data_do, z filtrami jak w "
			+ "faktury_zestawienie. Okres to dokumenty z datą wystawienia w jego granicach (podstawa_daty: "
			+ "wystawienia); okresy są wszystkie, także bez dokumentów (liczba 0, pusta lista walut), a "
			+ "pierwszy i ostatni ma niepelny: true, gdy zakres go przycina — nie porównuj go z pełnym "
			+ "okresem bez zastrzeżenia. Jedno wywołanie obejmuje najwyżej 366 okresów. Każdy okres i razem "
			+ "liczy się jak faktury_zestawienie za ich daty: korekta w okresie swojej daty wystawienia, "
			+ "różnicą ze znakiem; faktura rozliczeniowa kwotą po odjęciu zaliczek, więc zaliczka i "
			+ "rozliczenie dają razem pełną wartość także w różnych okresach; pro-formy tylko w "
			+ "liczba_dokumentow; bez status szkice wchodzą do sum. Kwot w różnych walutach się nie "
			+ "dodaje: pln podaje netto i VAT w PLN kursem NBP jak w JPK_V7, a gdy żaden dokument waluty "
			+ "w okresie nie ma kursu — tylko liczba_bez_kursu, bez kwot. Sumę zakresu podawaj z razem: "
			+ "suma okresów może różnić się od niej o grosze (zaokrąglenia). Porównanie rok do roku: "
			+ "grupowanie miesiac za dwa lata albo rok. Blok jakosc dotyczy całego zakresu (sumy_pewne, "
			+ "kwoty_pln_pelne, ostrzezenia, dokumenty_do_sprawdzenia), a liczba_do_sprawdzenia okresu "
			+ "mówi, gdzie są te dokumenty. Rodzaje i stawki jednego okresu podaje faktury_zestawienie z "
			+ "jego datami. Pierwsze wywołanie może pobierać kursy NBP z sieci i zapisuje je przy fakturach.";

	/**
	 * Description for faktury_ranking_kontrahentow; its default of 20 and maximum of 100 groups
	 * repeat the bounds given to the limit property in tools() and to args.intValue in ranking.
	 */
	static final String OPIS_RANKINGU = "Ranking klientów (kierunek sprzedaz) albo dostawców (zakup): "
			+ "grupy drugiej strony faktur od największej wartości netto w PLN (sortuj: wartosc, "
			+ "domyślnie) albo liczby dokumentów (liczba_dokumentow), najwyżej limit grup (domyślnie 20, "
			+ "najwyżej 100), z filtrami jak w faktury_zestawienie. Grupę wyznacza klucz: NIP (bez "
			+ "myślników, spacji i PL), VAT UE albo numer spoza UE, jak przy duplikatach kartoteki; bez "
			+ "identyfikatora — dokładna nazwa (tozsamosc: nazwa), a bez nazwy grupa BRAK. Grupy po "
			+ "nazwie są niepewne: ta sama osoba może mieć kilka zapisów nazwy, a różne osoby tę samą "
			+ "nazwę — powiedz to użytkownikowi (liczba_bez_identyfikatora). nazwa pochodzi z "
			+ "najnowszego dokumentu grupy, a liczba_innych_nazw mówi o zmianach nazwy. Sumy liczy się "
			+ "jak w faktury_zestawienie: korekta w grupie kontrahenta z korekty, różnicą ze znakiem; "
			+ "faktura rozliczeniowa kwotą po odjęciu zaliczek, więc zaliczka i rozliczenie dają razem "
			+ "pełną wartość; bez status szkice wchodzą do sum; pro-formy są poza rankingiem (ich "
			+ "liczba jest w jakosc). Kwot w różnych walutach się nie dodaje: pln i razem_pln "
			+ "przeliczają kursem NBP jak w JPK_V7, a grupa bez żadnego kursu nie ma netto i jest na "
			+ "końcu. udzial_wartosci i udzial_dokumentow to procent całości z razem (suma udziałów "
			+ "może nie dać 100 przez zaokrąglenia); pozostali sumuje grupy spoza limitu, więc udział "
			+ "czołówki to 100 minus udzial pozostali. Sumę całości podawaj z razem: suma grup może "
			+ "różnić się od niej o grosze. Dokumenty grupy daje faktury_szukaj albo faktury_zestawienie "
			+ "z kontrahent równym klucz grupy. Blok jakosc dotyczy wszystkich dokumentów (sumy_pewne, "
			+ "kwoty_pln_pelne, ostrzezenia, dokumenty_do_sprawdzenia), a liczba_do_sprawdzenia grupy "
			+ "mówi, gdzie są.";

	/**
	 * Resolves the Kontekst of each call from its arguments; its NIP scopes both computations and
	 * is echoed in each result.
	 */
	private final McpAccess access;

	private final FakturaService fakturaService;

	/** Konwerter walut kursem NBP; opcjonalny. */
	@Inject(optional = true)
	private CurrencyConversionService currencyConversionService;

	/**
	 * The converter is not a constructor parameter, so an instance built here has a null converter
	 * until Guice injects one or the setter is called.
	 */
	@Inject
	public StatystykiMcpTools(McpAccess access, FakturaService fakturaService) {
		this.access = access;
		this.fakturaService = fakturaService;
	}

	/**
	 * Package-private, so code in the same package can set or replace the converter without an
	 * injector.
	 */
	void setCurrencyConversionService(CurrencyConversionService currencyConversionService) {
		this.currencyConversionService = currencyConversionService;
	}

	@Override
	public List<McpTool> tools() {
		// Trend requires kierunek, data_od and data_do because periods need a bounded range, while
		// the ranking requires only kierunek and takes its dates as optional filters.
		return List.of(
				McpTool.of(McpToolGroup.FAKTURY, "faktury_trend", "Trend faktur w okresach", OPIS_TRENDU,
						FakturyMcpTools.filtry().oneOf("grupowanie", "Długość okresu: dzien, miesiac "
								+ "(domyślnie), kwartal albo rok.", TrendFaktur.Grupowanie.kody())
								.required("kierunek", "data_od", "data_do"),
						McpTool.readOnly(), this::trend),
				McpTool.of(McpToolGroup.FAKTURY, "faktury_ranking_kontrahentow", "Ranking kontrahentów",
						OPIS_RANKINGU, FakturyMcpTools.filtry().oneOf("sortuj", "Kolejność: wartosc (netto "
								+ "w PLN, domyślnie) albo liczba_dokumentow.", RankingKontrahentow.Sortowanie.kody())
								.integer("limit", "Najwięcej grup w wyniku (domyślnie 20); reszta trafia do "
										+ "pozostali.", 1, 100).required("kierunek"),
						McpTool.readOnly(), this::ranking));
	}

	/**
	 * Validates the arguments, caps the number of periods, builds both filter views, then lets
	 * TrendFaktur sum each period and the whole range.
	 */
	Object trend(McpArgs args) {
		Kontekst kontekst = access.context(args);
		String kierunek = args.text("kierunek");
		LocalDate od = args.date("data_od");
		LocalDate doDnia = args.date("data_do");
		// Rejects missing values before any query, since args.text and args.date can return null.
		if (kierunek == null || od == null || doDnia == null) {
			throw new McpToolException("Podaj kierunek, data_od i data_do.");
		}
		// Equal dates pass and give a one-day range.
		if (od.isAfter(doDnia)) {
			throw new McpToolException("Data data_od jest późniejsza niż data_do.");
		}
		String kodGrupowania = args.text("grupowanie");
		// An absent grupowanie falls back to MIESIAC, matching the default stated in the schema
		// and description; any other code goes through zKodu.
		TrendFaktur.Grupowanie grupowanie = kodGrupowania == null ? TrendFaktur.Grupowanie.MIESIAC
				: TrendFaktur.Grupowanie.zKodu(kodGrupowania);
		// The count is checked before TrendFaktur.okresy builds the list, so an oversized range
		// fails early with a hint to shorten it or pick a longer grouping.
		long liczba = TrendFaktur.liczbaOkresow(od, doDnia, grupowanie);
		if (liczba > TrendFaktur.MAX_OKRESOW) {
			throw new McpToolException("Zakres daje " + liczba + " okresów, a jedno wywołanie obejmuje najwyżej "
					+ "366. Skróć zakres albo wybierz dłuższe grupowanie.");
		}
		// The Supplier is passed on so the computation can request criteria itself; wzor is taken
		// here only to read the resolved filter values for echoing and for the summary filters.
		Supplier<FakturaSearchCriteria> kryteria = FakturyMcpTools.kryteriaWywolania(
				fakturaService, kontekst, args);
		FakturaSearchCriteria wzor = kryteria.get();
		// Echo of the accepted criteria: dates come straight from the arguments, kontrahent and
		// status are the raw argument texts, and the other fields are read from wzor.
		Filtry filtry = new Filtry(kierunek, od, doDnia, wzor.getGlobalText(), wzor.getNumerFaktury(),
				wzor.getNumerKsef(), wzor.getKontrahentNip(), args.text("kontrahent"), args.text("status"),
				wzor.getWaluta(), grupowanie.kod);
		// Same values as Filtry minus the grouping code, in the form ZestawienieFaktur consumes.
		ZestawienieFaktur.Filtry filtryZestawienia = new ZestawienieFaktur.Filtry(kierunek, od, doDnia,
				wzor.getGlobalText(), wzor.getNumerFaktury(), wzor.getNumerKsef(), wzor.getKontrahentNip(),
				args.text("kontrahent"), args.text("status"), wzor.getWaluta());
		// A fresh ZestawienieFaktur per call receives the current converter, which may be null.
		TrendFaktur.Wynik wynik = new TrendFaktur(new ZestawienieFaktur(fakturaService, currencyConversionService))
				.policz(kontekst.getNip(), filtryZestawienia, kryteria,
						TrendFaktur.okresy(od, doDnia, grupowanie));
		// The date basis is fixed to "wystawienia" because periods are assigned by issue date.
		return new Trend(kontekst.getNip(), filtry, "wystawienia", wynik.okresy(), wynik.razem(),
				wynik.jakosc());
	}

	/**
	 * Unlike trend, the date range is optional here and comes from the resolved criteria (wzor)
	 * instead of the raw arguments.
	 */
	Object ranking(McpArgs args) {
		Kontekst kontekst = access.context(args);
		String kierunek = args.text("kierunek");
		if (kierunek == null) {
			throw new McpToolException("Podaj kierunek: sprzedaz albo zakup.");
		}
		String kodSortowania = args.text("sortuj");
		// An absent sortuj defaults to WARTOSC, ordering by net value in PLN.
		RankingKontrahentow.Sortowanie sortowanie = kodSortowania == null ? RankingKontrahentow.Sortowanie.WARTOSC
				: RankingKontrahentow.Sortowanie.zKodu(kodSortowania);
		// Defaults to 20 with bounds 1 and 100, the same as the schema.
		int limit = args.intValue("limit", 20, 1, 100);
		Supplier<FakturaSearchCriteria> kryteria = FakturyMcpTools.kryteriaWywolania(
				fakturaService, kontekst, args);
		FakturaSearchCriteria wzor = kryteria.get();
		ZestawienieFaktur.Filtry filtryZestawienia = new ZestawienieFaktur.Filtry(kierunek,
				wzor.getDataWystawieniaOd(), wzor.getDataWystawieniaDo(), wzor.getGlobalText(),
				wzor.getNumerFaktury(), wzor.getNumerKsef(), wzor.getKontrahentNip(), args.text("kontrahent"),
				args.text("status"), wzor.getWaluta());
		// RankingKontrahentow also gets fakturaService directly, besides the ZestawienieFaktur it
		// uses for sums.
		RankingKontrahentow.Wynik wynik = new RankingKontrahentow(fakturaService,
				new ZestawienieFaktur(fakturaService, currencyConversionService)).policz(kontekst.getNip(),
				filtryZestawienia, kryteria, sortowanie, limit);
		// The effective sortowanie code and limit are echoed, so the response shows the defaults
		// actually applied even when the caller omitted them.
		return new Ranking(kontekst.getNip(), new FiltryRankingu(kierunek, wzor.getDataWystawieniaOd(),
				wzor.getDataWystawieniaDo(), wzor.getGlobalText(), wzor.getNumerFaktury(), wzor.getNumerKsef(),
				wzor.getKontrahentNip(), args.text("kontrahent"), args.text("status"), wzor.getWaluta(),
				sortowanie.kod, limit), "wystawienia", wynik.liczbaKontrahentow(),
				wynik.liczbaBezIdentyfikatora(), wynik.kontrahenci(), wynik.pozostali(), wynik.razem(),
				wynik.jakosc());
	}

	/** Przyjęte kryteria zliczenia trendu. */
	record Filtry(String kierunek, LocalDate dataOd, LocalDate dataDo, String fraza, String numer,
			String numerKsef, String kontrahentNip, String kontrahent, String status, String waluta,
			String grupowanie) {
	}

	/** Przyjęte kryteria rankingu — z domyślnym sortowaniem i limitem. */
	record FiltryRankingu(String kierunek, LocalDate dataOd, LocalDate dataDo, String fraza, String numer,
			String numerKsef, String kontrahentNip, String kontrahent, String status, String waluta,
			String sortuj, int limit) {
	}

	/** Wynik faktury_ranking_kontrahentow — grupy drugiej strony, domknięte resztą i całością. */
	record Ranking(String kontekst, FiltryRankingu filtry, String podstawaDaty, long liczbaKontrahentow,
			long liczbaBezIdentyfikatora, List<RankingKontrahentow.Kontrahent> kontrahenci,
			RankingKontrahentow.Pozostali pozostali, TrendFaktur.Sumy razem, JakoscDanych jakosc) {
	}

	/** Wynik faktury_trend — okresy z sumami i blokiem jakości na znanej podstawie daty. */
	record Trend(String kontekst, Filtry filtry, String podstawaDaty, List<TrendFaktur.Okres> okresy,
			TrendFaktur.Sumy razem, JakoscDanych jakosc) {
	}
}
