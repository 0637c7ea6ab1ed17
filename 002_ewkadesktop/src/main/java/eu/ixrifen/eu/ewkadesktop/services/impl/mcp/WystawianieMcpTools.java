/*
 * Exposes three MCP tools: one issues a PLN VAT invoice draft, one issues a correction draft for a
 * sales VAT invoice that has a KSeF number, and one deletes a draft that was never sent. Both
 * issuing paths build a FakturaDb from the arguments. They add the buyer, positions, payment and
 * rate annotations, recalculate totals and choose a number, then hand the draft to saveValidated.
 * saveValidated always persists the draft first. It then checks for a number clash and, for
 * corrections, for a correction saved in between, both by comparing database ids. Next it
 * validates the reloaded draft with form checks and KsefInvoicePreparer, and deletes the draft
 * again unless it is kept. The class holds no state of its own between calls beyond the injected
 * services and the date supplier.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.faktura.CorrectionDraftFactory;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.BuyerPodmiotMapper;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceNumberingType;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstSellerApplier;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektyFaktury;
import eu.ixrifen.eu.ewkadesktop.helpers.Liczebnik;
import eu.ixrifen.eu.ewkadesktop.helpers.StanPoKorektach;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.helpers.WymaganiaFaktury;
import eu.ixrifen.eu.ewkadesktop.helpers.Zdanie;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefInvoicePreparer;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Wystawianie faktur VAT i faktur korygujących przez MCP.
 * Każdy szkic jest sprawdzany jak przed wysyłką do KSeF; do KSeF wysyła go użytkownik w programie.
 */
@Slf4j
public class WystawianieMcpTools implements McpToolProvider {

	/**
	 * Mapuje `forma_platnosci` z API na kod formy płatności.
	 */
	static final Map<String, Integer> PAYMENT_FORMS = Map.of(
			"gotowka", 1,
			"karta", 2,
			"bon", 3,
			"czek", 4,
			"kredyt", 5,
			"przelew", 6,
			"mobilna", 7);

	/**
	 * Kod formy płatności przelewem.
	 */
	static final int TRANSFER = 6;

	/**
	 * Name of the dictionary whose keys limit the accepted stawka_vat values in checkedRate; when
	 * that dictionary has no keys, any rate is accepted.
	 */
	static final String VAT_RATES = "TStawkaPodatku";

	/**
	 * Rodzaj podstawy zwolnienia z API na wartość zapisywaną w fakturze.
	 */
	static final Map<String, String> EXEMPTION_KINDS = Map.of(
			"ustawa", "USTAWA",
			"dyrektywa", "DYREKTYWA",
			"inna", "INNA");

	private final McpAccess access;
	private final FakturaService fakturaService;
	private final PodmiotService podmiotService;
	private final ProduktService produktService;
	/**
	 * Produces the scheme-based number that is used when no own numer is given; the result is
	 * still checked for duplicates before and after saving.
	 */
	private final SchematNumeracjiService numeracja;
	private final KsefInvoicePreparer preparer;
	private final SlownikService slownikService;
	/**
	 * Notified only when a draft is actually kept or deleted, not after dry runs or rolled-back
	 * drafts.
	 */
	private final McpDataEvents events;
	/**
	 * Default for data_wystawienia in both issuing tools; the package-private constructor lets a
	 * fixed date be supplied instead of LocalDate::now.
	 */
	private final Supplier<LocalDate> today;

	/**
	 * Constructor used by injection; it delegates with the system clock as the date source.
	 */
	@Inject
	public WystawianieMcpTools(McpAccess access,
			FakturaService fakturaService,
			PodmiotService podmiotService,
			ProduktService produktService,
			SchematNumeracjiService numeracja,
			KsefInvoicePreparer preparer,
			SlownikService slownikService,
			McpDataEvents events) {
		this(access, fakturaService, podmiotService, produktService, numeracja, preparer, slownikService, events,
				LocalDate::now);
	}

	/** Konstruktor z własnym źródłem dzisiejszej daty. */
	WystawianieMcpTools(McpAccess access,
			FakturaService fakturaService,
			PodmiotService podmiotService,
			ProduktService produktService,
			SchematNumeracjiService numeracja,
			KsefInvoicePreparer preparer,
			SlownikService slownikService,
			McpDataEvents events,
			Supplier<LocalDate> today) {
		this.access = access;
		this.fakturaService = fakturaService;
		this.podmiotService = podmiotService;
		this.produktService = produktService;
		this.numeracja = numeracja;
		this.preparer = preparer;
		this.slownikService = slownikService;
		this.events = events;
		this.today = today;
	}

	/**
	 * Builds the three tool definitions; the nested object schemas below are built first so they
	 * can be embedded in the invoice and correction schemas.
	 */
	@Override
	public List<McpTool> tools() {
		// Only read by buyer() when nabywca_id is absent; only nazwa is required by the schema,
		// and identifier and country rules are enforced later in buyer().
		var nabywca = McpInputSchema.object()
				.text("nazwa", "Nazwa albo imię i nazwisko.", 512)
				.text("nip", "Polski NIP.")
				.text("prefiks_ue", "Kod kraju UE numeru VAT.")
				.text("nr_vat_ue", "Numer VAT UE bez prefiksu.")
				.text("kod_kraju_tin", "Kod kraju numeru identyfikacyjnego spoza UE.")
				.text("nr_id", "Numer identyfikacyjny spoza UE.", 50)
				.bool("brak_id", "Nabywca bez identyfikatora podatkowego.")
				.text("adres_kod_kraju",
						"Kod kraju (domyślnie z prefiksu VAT UE albo kraju numeru spoza UE, inaczej PL).")
				.text("adres_linia1", "Ulica i numer.", 512)
				.text("adres_linia2", "Kod pocztowy i miejscowość.", 512)
				.text("email", "E-mail.", 255)
				.text("telefon", "Telefon.", 16)
				.required("nazwa");

		// Only ilosc is required here because the name, unit, rate and net price can come from
		// produkt_id; position() enforces the name, rate and price after merging product and
		// argument fields.
		var pozycja = McpInputSchema.object()
				.integer("produkt_id",
						"Produkt z kartoteki; pola podane obok go nadpisują. Cena w innej walucie niż PLN wymaga ceny w pozycji.")
				.text("nazwa", "Nazwa towaru albo usługi.")
				.number("ilosc", "Ilość, większa od 0.")
				.text("jednostka_miary", "Jednostka miary, wymagana; domyślnie z produktu.")
				.number("cena_netto", "Cena jednostkowa netto (przy cenach netto).")
				.number("cena_brutto", "Cena jednostkowa brutto (przy cenach brutto).")
				.text("stawka_vat", "Stawka VAT, np. 23, 8, 5, zw.")
				.text("kod_gtu", "Kod GTU, np. GTU_12.")
				.text("pkwiu", "Symbol PKWiU.")
				.text("indeks", "Indeks.")
				.required("ilosc");

		// lp is the 1-based position number within the correction draft, checked against its size
		// in issueCorrection.
		var zmiana = McpInputSchema.object()
				.integer("lp", "Numer pozycji (lp) z faktura_szczegoly.")
				.text("nazwa", "Nowa nazwa.")
				.number("ilosc", "Ilość po korekcie (0 usuwa pozycję).")
				.text("jednostka_miary", "Jednostka miary po korekcie.")
				.number("cena_netto", "Cena netto po korekcie.")
				.number("cena_brutto", "Cena brutto po korekcie.")
				.text("stawka_vat", "Stawka VAT po korekcie.")
				.required("lp");

		// rodzaj is translated through EXEMPTION_KINDS in applyRateAnnotations; when it is absent,
		// the stored kind is set to null.
		var zwolnienie = McpInputSchema.object()
				.text("podstawa", "Podstawa prawna zwolnienia, np. art. 43 ust. 1 pkt 37 ustawy o VAT.")
				.oneOf("rodzaj", "Rodzaj podstawy: ustawa (P_19A), dyrektywa (P_19B), inna (P_19C); domyślnie rozpoznawany z treści.", List.of("ustawa", "dyrektywa", "inna"))
				.required("podstawa");

		// Payment form options go through a TreeSet because Map.of has no defined iteration order;
		// sorting gives the schema a stable, alphabetical list.
		return List.of(
				McpTool.of(McpToolGroup.WYSTAWIANIE, "faktura_wystaw", "Wystawienie faktury VAT",
						"Zapisuje w programie szkic faktury VAT w PLN z numerem ze schematu numeracji kontekstu i "
								+ "sprawdza go jak przed wysyłką do KSeF (schemat FA(3) i kontrole KSeF). Szkic z błędami "
								+ "nie jest zapisywany, chyba że zapisz_mimo_bledow = true. Do KSeF szkic wysyła użytkownik "
								+ "w programie. Podaj nabywca_id z kartoteki albo dane nabywcy.",
						McpInputSchema.object()
								.text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
								.integer("nabywca_id", "Kontrahent z kontrahenci_szukaj.")
								.object("nabywca", "Dane nabywcy spoza kartoteki.", nabywca)
								.array("pozycje", "Pozycje faktury (co najmniej jedna).", pozycja)
								.oneOf("ceny", "Czy ceny pozycji są netto (domyślnie) czy brutto.", List.of("netto", "brutto"))
								.date("data_wystawienia", "Data wystawienia (domyślnie dziś).")
								.date("data_sprzedazy", "Data dostawy lub wykonania usługi (domyślnie data wystawienia).")
								.oneOf("forma_platnosci", "Forma płatności (domyślnie z ustawień kontekstu).", List.copyOf(new TreeSet<>(PAYMENT_FORMS.keySet())))
								.date("termin_platnosci", "Termin płatności (domyślnie data wystawienia).")
								.text("numer_rachunku", "Rachunek do przelewu, tylko przy tej formie płatności (domyślnie konto PLN kontekstu).")
								.bool("mpp", "Mechanizm podzielonej płatności.")
								.object("zwolnienie", "Zwolnienie z podatku; wymagane przy pozycjach ze stawką zw.", zwolnienie)
								.bool("odwrotne_obciazenie", "Adnotacja „odwrotne obciążenie” (P_18); przy stawkach oo i np II ustawiana zawsze.")
								.text("miejsce_wystawienia", "Miejsce wystawienia.")
								.text("numer", "Własny numer faktury zamiast numeru ze schematu.")
								.bool("tylko_sprawdz", "Tylko sprawdź poprawność, nie zapisuj szkicu.")
								.bool("zapisz_mimo_bledow", "Zapisz szkic także wtedy, gdy walidacja zgłosi błędy.")
								.text("waluta", "Tylko PLN.")
								.required("pozycje"),
						McpTool.write(false, false, false), this::issueInvoice),
				McpTool.of(McpToolGroup.WYSTAWIANIE, "korekta_wystaw", "Wystawienie faktury korygującej",
						"Zapisuje szkic faktury korygującej (KOR) do faktury VAT sprzedaży, która ma numer KSeF. "
								+ "Pozycje korekty to kopia faktury korygowanej z podanymi zmianami (stan po korekcie); "
								+ "do_zera koryguje całą fakturę do zera. Kolejna korekta liczy się od stanu po poprzedniej. "
								+ "Tylko faktura w PLN; korektę faktury walutowej wystawia się w programie. Walidacja i zapis "
								+ "jak w faktura_wystaw.",
						McpInputSchema.object()
								.text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
								.integer("faktura_id", "Faktura korygowana.")
								.text("numer_ksef", "Numer KSeF faktury korygowanej.")
								.text("numer_rachunku", "Rachunek do przelewu, gdy faktura korygowana ma przelew bez rachunku (domyślnie konto PLN kontekstu).")
								.text("przyczyna", "Przyczyna korekty.")
								.oneOf("typ_korekty", "1: w dacie ujęcia faktury pierwotnej, 2: w dacie wystawienia korekty.", List.of("1", "2"))
								.array("zmiany", "Zmienione pozycje (stan po korekcie).", zmiana)
								.bool("do_zera", "Korekta całej faktury do zera.")
								.object("zwolnienie", "Zwolnienie z podatku, gdy korekta ma pozycje ze stawką zw (domyślnie z faktury korygowanej).", zwolnienie)
								.bool("odwrotne_obciazenie", "Adnotacja „odwrotne obciążenie” (P_18); domyślnie z faktury korygowanej, przy stawkach oo i np II zawsze.")
								.date("data_wystawienia", "Data wystawienia korekty (domyślnie dziś), nie wcześniejsza niż poprzednia wystawiona korekta.")
								.text("numer", "Własny numer korekty zamiast numeru ze schematu.")
								.bool("tylko_sprawdz", "Tylko sprawdź poprawność, nie zapisuj.")
								.bool("zapisz_mimo_bledow", "Zapisz mimo błędów walidacji.")
								.required("przyczyna"),
						McpTool.write(false, false, false), this::issueCorrection),
				McpTool.of(McpToolGroup.WYSTAWIANIE, "szkic_usun", "Usunięcie szkicu faktury",
						"Usuwa szkic faktury, który nie został wysłany do KSeF ani wystawiony offline. Pro-formy "
								+ "rozliczonej fakturą usunąć nie można.",
						McpInputSchema.object()
								.text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
								.integer("id", "Identyfikator szkicu.")
								.required("id"),
						McpTool.write(true, true, false), this::deleteDraft));
	}

	/**
	 * Steps run in a fixed order. Dates come before positions because each position copies the
	 * sale date. Positions come before rate annotations because those inspect position rates.
	 * Totals come before saving so the result carries sums, and the number is assigned last with
	 * its duplicate check.
	 */
	Object issueInvoice(McpArgs args) {
		Kontekst kontekst = access.context(args);
		// A missing waluta means PLN; any other value, compared case-insensitively, is rejected
		// before anything is built.
		String currency = args.text("waluta");
		if (currency != null && !"PLN".equalsIgnoreCase(currency))
			throw new McpToolException("Przez MCP można wystawić fakturę tylko w PLN. Fakturę w walucie obcej wystaw w programie.");
		// Only the exact value "brutto" selects gross prices; a missing ceny or "netto" gives
		// FROM_NET.
		VatCalculationMode mode = "brutto".equals(args.text("ceny")) ? VatCalculationMode.FROM_GROSS
				: VatCalculationMode.FROM_NET;
		LocalDate issueDate = args.date("data_wystawienia") == null ? today.get() : args.date("data_wystawienia");
		FakturaDb f = new FakturaDb();
		f.setKontekstNip(kontekst.getNip());
		f.setRodzajFaktury("VAT");
		f.setKodWaluty("PLN");
		f.setLocalStatus(LocalStatus.DRAFT);
		f.setSystemInfo("ELFIK");
		f.setVatCalculationMode(mode);
		// Seller data from the context is applied before the caller's fields, so buyer and dates
		// set afterwards are not affected by it.
		KontekstSellerApplier.applyTo(f, kontekst);
		f.setDataWystawienia(issueDate);
		// The sale date defaults to the issue date; for example, with neither date given, both
		// become today.get().
		f.setDataSprzedazy(args.date("data_sprzedazy") == null ? issueDate : args.date("data_sprzedazy"));
		f.setMiejsceWystawienia(args.text("miejsce_wystawienia"));
		BuyerPodmiotMapper.applyToInvoice(buyer(kontekst, args), f);
		List<McpArgs> positions = args.objects("pozycje");
		if (positions.isEmpty())
			throw new McpToolException("Faktura musi mieć co najmniej jedną pozycję.");
		// Each position receives the sale date as its delivery date, which is why data_sprzedazy
		// is set above first.
		for (McpArgs position : positions)
			f.getPozycje().add(position(kontekst, position, mode, f.getDataSprzedazy()));
		// Payment uses issueDate as the default due date, so a missing termin_platnosci means
		// payment on the day of issue.
		applyPayment(f, kontekst, args, issueDate);
		f.setMpp(args.bool("mpp", false));
		applyRateAnnotations(f, args);
		new FakturaCalculator().recalculateTotals(f);
		// The number's kind is "VAT", which selects the numbering discriminator through
		// InvoiceNumberingType.
		f.setNumerFaktury(number(kontekst, args, "VAT"));
		return saveValidated(f, args);
	}

	Object issueCorrection(McpArgs args) {
		Kontekst kontekst = access.context(args);
		// Looks the invoice up by faktura_id if given, otherwise by numer_ksef; either way it must
		// belong to the context.
		FakturaDb source = findInvoice(kontekst, args.longValue("faktura_id"), args.text("numer_ksef"));
		if (!InvoiceDirectionClassifier.isSales(kontekst.getNip(), source))
			throw new McpToolException("Korektę wystawia się tylko do faktury sprzedaży.");
		if (!"VAT".equals(source.getRodzajFaktury()))
			throw new McpToolException("Przez MCP można skorygować tylko fakturę VAT. Korektę faktury "
					+ source.getRodzajFaktury() + " wystaw w programie.");
		// A blank currency on the source counts as PLN (see walutaPln).
		if (!walutaPln(source.getKodWaluty()))
			throw new McpToolException("Przez MCP można skorygować tylko fakturę w PLN. Korektę faktury w "
					+ source.getKodWaluty() + " wystaw w programie.");
		// Korygować można tylko fakturę z numerem KSeF.
		if (McpTexts.isBlank(source.getNumerKSeF()))
			throw new McpToolException("Faktura " + source.getNumerFaktury()
					+ " nie ma numeru KSeF, więc nie można jej jeszcze skorygować.");
		// Fails when earlier corrections cannot be combined or when a draft correction already
		// exists; the returned state lists the corrections already included.
		StanPoKorektach.Wynik stan = stanDoKorekty(kontekst, source);
		boolean toZero = args.bool("do_zera", false);
		List<McpArgs> changes = args.objects("zmiany");
		// do_zera alone is enough; without it, at least one entry in zmiany is required.
		if (!toZero && changes.isEmpty())
			throw new McpToolException("Podaj zmiany pozycji albo do_zera = true.");
		LocalDate issueDate = args.date("data_wystawienia") == null ? today.get() : args.date("data_wystawienia");
		// A non-null message from problemDaty rejects an issue date that conflicts with the
		// corrections already included in the state.
		String problemDaty = StanPoKorektach.problemDaty(stan.uwzglednione(), issueDate);
		if (problemDaty != null)
			throw new McpToolException(problemDaty);
		// The draft starts from the state after previous corrections, so a second correction is
		// computed from the first one's result, not from the original invoice.
		FakturaDb kor = CorrectionDraftFactory.fromInvoice(source, stan, kontekst, issueDate);
		kor.setPrzyczynaKorekty(args.requiredText("przyczyna"));
		kor.setTypKorekty(args.text("typ_korekty"));
		// The account is set only for transfer payments; an account already copied from the
		// corrected invoice is kept unless numer_rachunku is given.
		ustawRachunek(kor, kontekst, args);
		// Zeroing happens before the changes loop, so with do_zera a listed change can still set a
		// position's quantity back above zero.
		if (toZero)
			kor.getPozycje().forEach(p -> p.setIlosc(BigDecimal.ZERO));
		// Tryb liczenia cen z faktury korygowanej, domyślnie od netto.
		VatCalculationMode mode = kor.getVatCalculationMode() == null ? VatCalculationMode.FROM_NET
				: kor.getVatCalculationMode();
		// Holds 0-based indexes of changed positions; a repeated lp applies its fields again over
		// the same position and counts once.
		Set<Integer> zmienione = new HashSet<>();
		for (McpArgs change : changes) {
			// lp is 1-based; for example, with 3 positions, lp 2 edits index 1 and lp 4 is
			// rejected with the position count.
			long lp = change.requiredLong("lp");
			if (lp < 1 || lp > kor.getPozycje().size())
				throw new McpToolException("Faktura korygowana ma "
						+ Liczebnik.zLiczba(kor.getPozycje().size(), "pozycję", "pozycje", "pozycji") + "; nie ma lp " + lp + ".");
			zmienione.add((int) lp - 1);
			// The correction flag allows quantity 0 and adjusts the gross-price error message.
			applyPositionFields(kor.getPozycje().get((int) lp - 1), change, mode, true);
		}
		// Pozycja z zerową ilością traci opust.
		wyzerujOpustPozycjiBezIlosci(kor, toZero, zmienione);
		// For a correction, exemption and reverse-charge values copied from the source stay in
		// effect unless arguments override them.
		applyRateAnnotations(kor, args);
		new FakturaCalculator().recalculateTotals(kor);
		// Opust większy niż wartość pozycji dałby ujemną wartość netto.
		odrzucUjemnaPoOpuscie(kor);
		// With do_zera every position changes on purpose, so the check that unchanged positions
		// keep their amounts is skipped.
		if (!toZero)
			odrzucPrzeliczoneBezZmian(kor, zmienione);
		// The number kind comes from the draft built by CorrectionDraftFactory rather than a fixed
		// string.
		kor.setNumerFaktury(number(kontekst, args, kor.getRodzajFaktury()));
		// Po zapisie sprawdzane jest, czy w międzyczasie nie powstała inna korekta tej faktury.
		return saveValidated(kor, args, saved -> odrzucGdyPowstalaInnaKorekta(kontekst, source, stan, saved));
	}

	/**
	 * Clears the discount only on positions the caller touched (all of them with do_zera) whose
	 * quantity is exactly zero; positions with a null quantity are left alone.
	 */
	private static void wyzerujOpustPozycjiBezIlosci(FakturaDb kor, boolean toZero, Set<Integer> zmienione) {
		List<FakturaPozycja> pozycje = kor.getPozycje();
		for (int i = 0; i < pozycje.size(); i++) {
			BigDecimal ilosc = pozycje.get(i).getIlosc();
			if ((toZero || zmienione.contains(i)) && ilosc != null && ilosc.signum() == 0)
				pozycje.get(i).setKwotaOpustu(null);
		}
	}

	/**
	 * Odrzuca korektę, w której niezmieniona pozycja po przeliczeniu ma inną wartość netto
	 * albo brutto niż przed korektą.
	 */
	private static void odrzucPrzeliczoneBezZmian(FakturaDb kor, Set<Integer> zmienione) {
		// Iterates up to the shorter of the two lists so a length mismatch cannot cause an index
		// error; changed positions are skipped because their amounts are expected to differ.
		List<FakturaPozycja> przed = kor.getPozycjePrzedKorekta();
		List<FakturaPozycja> po = kor.getPozycje();
		for (int i = 0; i < Math.min(przed.size(), po.size()); i++) {
			if (zmienione.contains(i))
				continue;
			if (rozneKwoty(przed.get(i).getWartoscNetto(),  po.get(i).getWartoscNetto())
					|| rozneKwoty(przed.get(i).getWartoscBrutto(), po.get(i).getWartoscBrutto()))
				throw new McpToolException("Pozycja " + (i + 1) + " ma kwoty, których program nie odtworzy z "
						+ "ilości i ceny, np. z faktury pobranej z KSeF. Korekta zmieniłaby ją bez polecenia, więc "
						+ "wystaw ją w programie.");
		}
	}

	/**
	 * Null is treated as zero and both sides are rounded to grosz before comparing; compareTo
	 * ignores scale, so 1.5 and 1.50 count as equal.
	 */
	private static boolean rozneKwoty(BigDecimal kwotaPrzed, BigDecimal kwotaPo) {
		return InvoicePriceHelper.roundToGrosz(kwotaPrzed == null ? BigDecimal.ZERO : kwotaPrzed)
				.compareTo(InvoicePriceHelper.roundToGrosz(kwotaPo == null ? BigDecimal.ZERO : kwotaPo)) != 0;
	}

	/**
	 * Odrzuca pozycję z opustem, której wartość netto po przeliczeniu jest ujemna.
	 */
	private static void odrzucUjemnaPoOpuscie(FakturaDb kor) {
		// Runs after recalculateTotals because the net value checked here is only computed there;
		// positions without a positive discount are never rejected.
		List<FakturaPozycja> pozycje = kor.getPozycje();
		for (int i = 0; i < pozycje.size(); i++) {
			FakturaPozycja p = pozycje.get(i);
			boolean maOpust = p.getKwotaOpustu() != null && p.getKwotaOpustu().signum() > 0;
			if (maOpust && p.getWartoscNetto() != null && p.getWartoscNetto().signum() < 0)
				throw new McpToolException("Pozycja " + (i + 1) + " po zmianie w parametrze zmiany ma ujemną wartość, "
						+ "bo opust przekracza jej wartość. Popraw ilość albo cenę lub wystaw korektę w programie.");
		}
	}

	/**
	 * KorektyFaktury.zPozycjami supplies the existing corrections with their positions, from which
	 * StanPoKorektach derives the current state of the invoice.
	 */
	private StanPoKorektach.Wynik stanDoKorekty(Kontekst kontekst, FakturaDb source) {
		StanPoKorektach.Wynik stan = StanPoKorektach.ustal(source,
				KorektyFaktury.zPozycjami(fakturaService, kontekst.getNip(), source));
		if (stan.problem() != null)
			throw new McpToolException(stan.problem() + " Kolejną korektę wystaw w programie.");
		// Any existing draft correction blocks a new one; the message uses singular or plural
		// wording depending on whether there is exactly one draft.
		if (!stan.szkice().isEmpty()) {
			boolean jeden = stan.szkice().size() == 1;
			throw new McpToolException("Faktura " + source.getNumerFaktury()
					+ (jeden ? " ma szkic korekty " : " ma szkice korekty ") + stan.numerySzkicow()
					+ (jeden ? ". Wyślij go" : ". Wyślij je")
					+ " albo usuń przed wystawieniem kolejnej korekty.");
		}
		return stan;
	}

	/**
	 * Odrzuca zapisany szkic, gdy przed nim powstała inna korekta tej faktury,
	 * nieuwzględniona w wyliczonym stanie.
	 */
	private void odrzucGdyPowstalaInnaKorekta(Kontekst kontekst, FakturaDb source,
			StanPoKorektach.Wynik stan, FakturaDb saved) {
		// Runs after the new draft is saved, inside saveValidated's rollback scope. A seller
		// correction of the same invoice with a lower id that is not in ERROR status and was not
		// included in the state counts as created in between. The check treats a lower id as saved
		// earlier, and the new draft itself is excluded because its id is not lower than its own.
		Set<Long> uwzglednione = stan.uwzglednione().stream().map(FakturaDb::getId).collect(Collectors.toSet());
		List<String> inne = KorektyFaktury.sprzedawcy(fakturaService, kontekst.getNip(), source).stream()
				.filter(k -> k.getLocalStatus() != LocalStatus.ERROR)
				.filter(k -> k.getId() < saved.getId())
				.filter(k -> !uwzglednione.contains(k.getId()))
				.map(FakturaDb::getNumerFaktury)
				.toList();
		if (!inne.isEmpty())
			throw new McpToolException("W tym czasie powstała korekta " + String.join(", ", inne)
					+ " faktury " + source.getNumerFaktury()
					+ ". Szkic cofnięto; sprawdź stan faktury i wystaw korektę ponownie.");
	}

	/**
	 * Ustawia adnotacje zwolnienia z podatku i odwrotnego obciążenia zależne od stawek pozycji.
	 */
	static void applyRateAnnotations(FakturaDb f, McpArgs args) {
		// Exemption details are accepted only when some position has rate zw. Once any zw position
		// exists, the draft must end up with the exemption flag and a non-blank basis, whether
		// from the argument or from data already on the invoice.
		boolean exempt = hasRate(f, Set.of("zw"));
		McpArgs exemption = args.object("zwolnienie");
		if (exemption != null) {
			if (!exempt)
				throw new McpToolException("Parametr zwolnienie dotyczy pozycji ze stawką zw, a faktura ich nie ma.");
			f.setZwolnienieZpodatku(true);
			f.setPodstawaZwolnienia(exemption.requiredText("podstawa"));
			String kind = exemption.text("rodzaj");
			// An unknown rodzaj value maps to null through Map.get instead of failing.
			f.setPodstawaZwolnieniaRodzaj(kind == null ? null : EXEMPTION_KINDS.get(kind));
		}
		if (exempt && (!f.isZwolnienieZpodatku() || McpTexts.isBlank(f.getPodstawaZwolnienia())))
			throw new McpToolException("Pozycja ze stawką zw wymaga podstawy zwolnienia z podatku: podaj zwolnienie.podstawa.");
		// Rates are compared after normalizeVatRateCode, so the set holds normalized codes. An
		// explicit false is rejected when such rates exist, while an explicit true is accepted
		// with any rates. Without the argument, the flag is forced on only for such rates and
		// otherwise left as it was.
		boolean reverseCharge = hasRate(f, Set.of("oo", "np ii"));
		if (args.has("odwrotne_obciazenie")) {
			boolean value = args.bool("odwrotne_obciazenie", false);
			if (reverseCharge && !value)
				throw new McpToolException("Pozycje ze stawką oo albo np II wymagają adnotacji „odwrotne obciążenie”.");
			f.setOdwrotneObciazenie(value);
		} else if (reverseCharge)
			f.setOdwrotneObciazenie(true);
	}

	/**
	 * Positions without a rate are ignored; the result is true if at least one normalized rate is
	 * in the given set.
	 */
	private static boolean hasRate(FakturaDb f, Set<String> rates) {
		return f.getPozycje().stream()
				.map(FakturaPozycja::getStawkaVat)
				.filter(Objects::nonNull)
				.map(InvoicePriceHelper::normalizeVatRateCode)
				.anyMatch(rates::contains);
	}

	/**
	 * Only a local draft qualifies: DRAFT status, no KSeF number and not issued offline. A
	 * pro-forma is additionally refused when an invoice issued from it exists. Listeners are
	 * notified after deletion.
	 */
	Object deleteDraft(McpArgs args) {
		Kontekst kontekst = access.context(args);
		FakturaDb faktura = findInvoice(kontekst, args.requiredLong("id"), null);
		if (faktura.getLocalStatus() != LocalStatus.DRAFT || !McpTexts.isBlank(faktura.getNumerKSeF())
				|| faktura.isTrybOffline())
			throw new McpToolException("Faktura " + faktura.getNumerFaktury()
					+ " nie jest szkicem, więc nie można jej usunąć.");
		// Pro-formy rozliczonej fakturą nie można usunąć.
		if (InvoiceTypeHelper.isProforma(faktura.getRodzajFaktury())) {
			// Looks up, by the pro-forma's number in this context, the number of an invoice issued
			// from it; a blank result means none.
			String rozliczajaca = fakturaService.findNumerFakturyWystawionejZProformy(kontekst.getNip(),
					faktura.getNumerFaktury());
			if (!McpTexts.isBlank(rozliczajaca))
				throw new McpToolException("Pro-forma " + faktura.getNumerFaktury() + " jest rozliczona fakturą "
						+ rozliczajaca + ", więc nie można jej usunąć.");
		}
		fakturaService.delete(faktura);
		events.invoicesChanged();
		return new Usuniety(faktura.getKontekstNip(), faktura.getId(), faktura.getNumerFaktury(), true);
	}

	/**
	 * Zapis szkicu ze sprawdzeniem i cofnięciem, gdy wystawienie wywróci się
	 * w środku.
	 */
	private Object saveValidated(FakturaDb f, McpArgs args) {
		// Variant for plain invoices, whose post-save hook does nothing.
		return saveValidated(f, args, saved -> {
		});
	}

	/**
	 * Wariant z dodatkowym sprawdzeniem świeżo zapisanego szkicu przed walidacją.
	 */
	private Object saveValidated(FakturaDb f, McpArgs args, Consumer<FakturaDb> poZapisie) {
		// The draft is created even for tylko_sprawdz, because the number check compares database
		// ids and validation reloads the draft by id; a draft that is not kept is deleted below.
		boolean dryRun = args.bool("tylko_sprawdz", false);
		boolean saveAnyway = args.bool("zapisz_mimo_bledow", false);
		FakturaDb saved = fakturaService.create(f);
		List<String> errors;
		try {
			// Both concurrent callers may pass the earlier duplicate check in number(); after
			// saving, the one with the higher id sees the other and is rolled back.
			odrzucGdyNumerZajety(saved);
			poZapisie.accept(saved);
			errors = validate(saved);
		} catch (RuntimeException | Error e) {
			// Szkic, którego nie udało się sprawdzić, jest usuwany.
			cofnijSzkic(saved, e);
			// The original exception is rethrown after rollback, with any deletion failure
			// attached as suppressed.
			throw e;
		}
		// Kept only outside dry-run mode and when validation passed or zapisz_mimo_bledow is set;
		// for example, tylko_sprawdz with no errors still deletes the draft.
		boolean keep = !dryRun && (errors.isEmpty() || saveAnyway);
		if (!keep)
			fakturaService.delete(saved);
		else
			events.invoicesChanged();
		// The id is null when nothing was kept, and the error list is null rather than empty when
		// validation passed; sums come from the saved entity either way.
		return new Wynik(saved.getKontekstNip(), keep ? saved.getId() : null, keep, saved.getNumerFaktury(),
				saved.getRodzajFaktury(),
				new FakturyMcpTools.Sumy(saved.getSumaNetto(), saved.getSumaVat(), saved.getKwotaOgol(), saved.getDoZaplaty()),
				errors.isEmpty() ? null : errors,
				keep
						? "Szkic zapisany w programie. Do KSeF wysyła go użytkownik w programie."
						: errors.isEmpty()
								? "Sprawdzono bez zapisu: faktura jest poprawna."
								: "Szkic nie został zapisany, bo walidacja zgłosiła błędy.");
	}

	/**
	 * Odrzuca szkic, gdy jego numer ma wcześniej zapisana faktura sprzedaży.
	 */
	private void odrzucGdyNumerZajety(FakturaDb saved) {
		// The saved draft itself appears in the results but is excluded by the strict id
		// comparison.
		boolean zajety = fakturaService
				.findIdsSprzedazyONumerze(saved.getKontekstNip(), saved.getNumerFaktury()).stream()
				.anyMatch(id -> id < saved.getId());
		if (zajety)
			throw new McpToolException("Numer " + saved.getNumerFaktury() + " zajęła w tym czasie inna faktura "
					+ "albo trwające sprawdzenie. Szkic cofnięto; wystaw fakturę ponownie.");
	}

	/**
	 * A failed delete is logged and attached to the original cause instead of replacing it, so the
	 * caller still sees why issuing failed.
	 */
	private void cofnijSzkic(FakturaDb saved, Throwable przyczyna) {
		try {
			fakturaService.delete(saved);
		} catch (RuntimeException e) {
			// Błąd usunięcia dołączany do pierwotnej przyczyny, żeby jej nie zasłonić.
			log.error("Nie udało się cofnąć szkicu z MCP, id={}", saved.getId(), e);
			przyczyna.addSuppressed(e);
		}
	}

	/** Zbiera braki formularza i błędy walidacji KSeF zapisanego szkicu. */
	private List<String> validate(FakturaDb saved) {
		// Form gaps are collected before calling the preparer, so they stay in the list even when
		// the preparer then throws a validation exception.
		List<String> errors = new ArrayList<>();
		try {
			// Reloads the draft by id so validation sees the persisted state rather than the
			// in-memory object passed to create.
			FakturaDb faktura = fakturaService.findById(saved.getId());
			errors.addAll(brakiFormularza(faktura));
			preparer.przygotuj(faktura);
		} catch (KsefSendInvoiceException e) {
			// Każda niepusta linia komunikatu to osobny błąd walidacji.
			String message = e.getMessage();
			if (message == null) {
				// A message-less exception still yields one error: its simple class name.
				message = e.getClass().getSimpleName();
			}
			for (String line : message.split("\n"))
				if (!line.isBlank())
					errors.add(line.trim());
		} catch (Exception e) {
			// Any other failure becomes an McpToolException, which saveValidated catches, so the
			// draft is rolled back.
			log.error("Nie udało się sprawdzić szkicu z MCP, id={}", saved.getId(), e);
			throw new McpToolException("Nie udało się sprawdzić faktury (" + e.getClass().getSimpleName()
					+ "). Szkic nie został zapisany; szczegóły są w logu programu.");
		}
		return errors;
	}

	/**
	 * Each gap reported by WymaganiaFaktury gets a hint naming the tool parameter that fills it;
	 * positions are numbered from 1.
	 */
	private static List<String> brakiFormularza(FakturaDb faktura) {
		List<String> braki = new ArrayList<>();
		WymaganiaFaktury.rachunek(faktura.getFormaPlatnosci(), faktura.getNumerRachunku())
				.ifPresent(brak -> braki.add(brak + " (parametr numer_rachunku)."));
		List<FakturaPozycja> pozycje = faktura.getPozycje();
		for (int i = 0; i < pozycje.size(); i++)
			WymaganiaFaktury.jednostkaMiary(i + 1, pozycje.get(i))
					.ifPresent(brak -> braki.add(brak + " (parametr jednostka_miary)."));
		return braki;
	}

	/**
	 * Pusta waluta oznacza złotówki.
	 */
	private static boolean walutaPln(String waluta) {
		// For example, null, "" and " pln " all count as PLN because the value is trimmed and
		// compared case-insensitively.
		return McpTexts.isBlank(waluta) || "PLN".equalsIgnoreCase(waluta.trim());
	}

	/**
	 * An own numer bypasses the numbering scheme but still goes through the duplicate check; the
	 * scheme's kind is chosen from rodzaj through InvoiceNumberingType.
	 */
	private String number(Kontekst kontekst, McpArgs args, String rodzaj) {
		String own = args.text("numer");
		String numer = own != null ? own
				: numeracja.generujPodgladNumeru(schemeId(kontekst), kontekst.getNip(),
						InvoiceNumberingType.forInvoiceType(rodzaj).discriminator());
		// Numer nie może powtarzać numeru innej faktury sprzedaży.
		rejectDuplicateNumber(kontekst, numer);
		return numer;
	}

	/**
	 * Runs before the draft is saved, so any sales invoice found with this number is a conflict.
	 */
	private void rejectDuplicateNumber(Kontekst kontekst, String numer) {
		if (!fakturaService.findIdsSprzedazyONumerze(kontekst.getNip(), numer).isEmpty())
			throw new McpToolException("Numer " + numer + " ma już inna faktura sprzedaży.");
	}

	/**
	 * A missing or non-positive scheme id is passed to the numbering service as null.
	 */
	private static Integer schemeId(Kontekst kontekst) {
		Integer id = kontekst.getIdSchematNumeracji();
		return id != null && id > 0 ? id : null;
	}

	/**
	 * nabywca_id wins over nabywca. The id is matched by scanning all of the context's
	 * contractors, and a missing match is an error rather than a fallback to the inline data.
	 */
	private Podmiot buyer(Kontekst kontekst, McpArgs args) {
		Long id = args.longValue("nabywca_id");
		if (id != null)
			return podmiotService.getAllPodmioty(kontekst.getNip()).stream()
					.filter(kontrahent -> kontrahent.getId() == id.longValue())
					.findFirst()
					.orElseThrow(() -> new McpToolException(
							"Nie ma kontrahenta o id " + id + " w kontekście " + kontekst.getNip() + "."));
		McpArgs data = args.object("nabywca");
		if (data == null)
			throw new McpToolException("Podaj nabywca_id z kartoteki albo dane nabywcy.");
		Podmiot p = new Podmiot();
		p.setNazwa(data.requiredText("nazwa"));
		p.setNip(data.text("nip"));
		p.setPrefiksUE(data.text("prefiks_ue"));
		p.setNrVatUE(data.text("nr_vat_ue"));
		p.setKodKrajuNadaniaTIN(data.text("kod_kraju_tin"));
		p.setNrID(data.text("nr_id"));
		p.setBrakID(data.bool("brak_id", false));
		p.setAdresKodKraju(data.text("adres_kod_kraju"));
		p.setAdresL1(data.text("adres_linia1"));
		p.setAdresL2(data.text("adres_linia2"));
		p.setEmail(data.text("email"));
		p.setTelefon(data.text("telefon"));
		// Normalizes first and fills the country before the identifier and country checks run on
		// the completed entity.
		McpPodmioty.normalizuj(p);
		McpPodmioty.uzupelnijKraj(p);
		McpPodmioty.sprawdzIdentyfikator(p, "nabywcy");
		McpPodmioty.sprawdzKraj(p);
		return p;
	}

	/**
	 * Builds one invoice position. Product fields are copied first, and explicit arguments
	 * (indeks, pkwiu, kod_gtu and the fields in applyPositionFields) then override them. Name,
	 * positive quantity, rate and the price matching the calculation mode are enforced only after
	 * that merge.
	 */
	private FakturaPozycja position(Kontekst kontekst, McpArgs args, VatCalculationMode mode, LocalDate deliveryDate) {
		FakturaPozycja p = new FakturaPozycja();
		p.setUuId(UUID.randomUUID().toString());
		p.setWaluta("PLN");
		p.setDataDostawy(deliveryDate);
		Long productId = args.longValue("produkt_id");
		if (productId != null) {
			Produkt produkt = produktService.findById(productId);
			// Produkt musi należeć do kartoteki tego kontekstu.
			if (produkt == null || !TaxIdValidator.normalize(produkt.getKontekst())
					.equals(TaxIdValidator.normalize(kontekst.getNip())))
				throw new McpToolException("Nie ma produktu o id " + productId + " w kontekście " + kontekst.getNip() + ".");
			p.setNazwa(produkt.getNazwa());
			p.setIndeks(produkt.getIndeks());
			p.setGtin(produkt.getGtin());
			p.setPkwiu(produkt.getPkwiu());
			p.setCn(produkt.getCn());
			p.setPkob(produkt.getPkob());
			p.setJednostkaMiary(produkt.getJednostkaMiary());
			p.setKodGtu(produkt.getKodGtu());
			p.setStawkaVat(produkt.getStawkaVat());
			// Cena produktu w innej walucie nie trafia do faktury w PLN; wtedy cenę trzeba podać w pozycji.
			if (produkt.getCenaNetto() != null) {
				if (walutaPln(produkt.getWaluta()))
					p.setCenaNetto(InvoicePriceHelper.roundToGrosz(produkt.getCenaNetto()));
				else if (!args.has("cena_netto") && !args.has("cena_brutto"))
					throw new McpToolException("Produkt " + produkt.getNazwa() + " ma cenę w " + produkt.getWaluta()
							+ ", a faktura jest w PLN. Podaj cena_netto albo cena_brutto pozycji.");
			}
		}
		McpTexts.set(args, "indeks", p::setIndeks);
		McpTexts.set(args, "pkwiu", p::setPkwiu);
		McpTexts.set(args, "kod_gtu", kod -> p.setKodGtu(checkedGtu(kod)));
		applyPositionFields(p, args, mode, false);
		if (McpTexts.isBlank(p.getNazwa()))
			throw new McpToolException("Pozycja " + args.path("nazwa") + " musi mieć nazwę.");
		if (p.getIlosc() == null || p.getIlosc().signum() <= 0)
			throw new McpToolException("Ilość w pozycji " + p.getNazwa() + " musi być większa od 0.");
		if (McpTexts.isBlank(p.getStawkaVat()))
			throw new McpToolException(Zdanie.zKropka("Podaj stawkę VAT pozycji " + p.getNazwa()));
		// Only the price for the active mode is required; for example, FROM_GROSS with only
		// cena_netto given fails, asking for cena_brutto.
		BigDecimal price = mode == VatCalculationMode.FROM_GROSS ? p.getCenaBrutto() : p.getCenaNetto();
		if (price == null) {
			String pole = mode == VatCalculationMode.FROM_GROSS ? "cena_brutto" : "cena_netto";
			throw new McpToolException(Zdanie.zKropka("Podaj " + pole + " pozycji " + p.getNazwa()));
		}
		return p;
	}

	/**
	 * Blank codes pass through unchanged; others are upper-cased with Locale.ROOT, for example
	 * "gtu_12" becomes "GTU_12", before matching the TGTU dictionary keys.
	 */
	private String checkedGtu(String kod) {
		if (McpTexts.isBlank(kod))
			return kod;
		String wielkimi = kod.toUpperCase(Locale.ROOT);
		List<String> allowed = kluczeSlownika("TGTU");
		// Pusty słownik nie ogranicza kodów.
		if (!allowed.isEmpty() && !allowed.contains(wielkimi))
			throw new McpToolException("Niedozwolony kod_gtu " + kod + ". Dozwolone: " + String.join(", ", allowed) + ".");
		return wielkimi;
	}

	/**
	 * Dictionary entries with a null key are skipped, so they never make a code or rate
	 * acceptable.
	 */
	private List<String> kluczeSlownika(String slownik) {
		return slownikService.getAllValues(slownik).stream()
				.map(WartoscSlownikowa::getKlucz)
				.filter(Objects::nonNull)
				.toList();
	}

	/**
	 * Nadpisuje pola pozycji podanymi parametrami; w korekcie dopuszczalna jest ilość 0.
	 */
	private void applyPositionFields(FakturaPozycja p, McpArgs args, VatCalculationMode mode, boolean correction) {
		// Shared by new positions and correction changes; only fields present in the arguments are
		// touched, so a correction change with just ilosc keeps the copied name, rate and prices.
		McpTexts.set(args, "nazwa", p::setNazwa);
		McpTexts.set(args, "jednostka_miary", p::setJednostkaMiary);
		if (args.has("ilosc")) {
			BigDecimal quantity = args.decimal("ilosc");
			// Negative quantities are always rejected, and zero is rejected except in a
			// correction, where it removes the position's value.
			if (quantity.signum() < 0 || !correction && quantity.signum() == 0)
				throw new McpToolException("Parametr " + args.path("ilosc") + " ma złą wartość.");
			p.setIlosc(quantity);
		}
		if (args.has("stawka_vat"))
			p.setStawkaVat(checkedRate(args.text("stawka_vat")));
		if (args.has("cena_netto")) {
			p.setCenaNetto(nonNegative(args, "cena_netto"));
			// Przy cenach brutto policzona cena brutto jest kasowana, żeby przeliczyć ją z nowej ceny netto.
			if (mode == VatCalculationMode.FROM_GROSS)
				p.setCenaBruttoPoliczona(null);
		}
		if (args.has("cena_brutto")) {
			if (mode != VatCalculationMode.FROM_GROSS)
				throw new McpToolException(correction
						? "Faktura korygowana jest liczona od netto; podaj cena_netto."
						: "Ceny są liczone od netto; podaj cena_netto albo ceny = brutto.");
			// When both prices are given in gross mode, the net price is set and its computed
			// gross cleared first, then the explicit gross price is stored.
			p.setCenaBrutto(nonNegative(args, "cena_brutto"));
		}
	}

	/**
	 * Zero is allowed; a missing value or a negative value is rejected with the parameter's path.
	 */
	private static BigDecimal nonNegative(McpArgs args, String name) {
		BigDecimal value = args.decimal(name);
		if (value == null || value.signum() < 0)
			throw new McpToolException("Parametr " + args.path(name) + " nie może być ujemny.");
		return value;
	}

	/**
	 * Unlike kod_gtu, the rate is not case-normalized; it must equal a dictionary key exactly
	 * unless the dictionary is empty.
	 */
	private String checkedRate(String rate) {
		if (rate == null)
			return null;
		List<String> allowed = kluczeSlownika(VAT_RATES);
		if (!allowed.isEmpty() && !allowed.contains(rate))
			throw new McpToolException("Niedozwolona stawka VAT " + rate + ". Dozwolone: " + String.join(", ", allowed) + ".");
		return rate;
	}

	/**
	 * The payment form name is lower-cased with Locale.ROOT before lookup, so "Przelew" maps to 6.
	 * Without forma_platnosci, the context default is used when set, otherwise the form is not set
	 * here.
	 */
	private void applyPayment(FakturaDb f, Kontekst kontekst, McpArgs args, LocalDate issueDate) {
		String form = args.text("forma_platnosci");
		if (form != null) {
			Integer code = PAYMENT_FORMS.get(form.toLowerCase(Locale.ROOT));
			if (code == null)
				throw new McpToolException("Nieznana forma płatności: " + form + ".");
			f.setFormaPlatnosci(code);
		} else if (kontekst.getDomyslnaFormaPlatnosci() != null)
			f.setFormaPlatnosci(kontekst.getDomyslnaFormaPlatnosci());
		f.setTerminPlatnosci(args.date("termin_platnosci") == null ? issueDate : args.date("termin_platnosci"));
		ustawRachunek(f, kontekst, args);
	}

	/**
	 * Rachunek bankowy tylko przy przelewie: podany wprost, już ustawiony w fakturze
	 * albo konto PLN kontekstu.
	 */
	private static void ustawRachunek(FakturaDb f, Kontekst kontekst, McpArgs args) {
		// The order of checks decides the account. An account given for a non-transfer form is
		// rejected. An explicit account wins, with no bank or SWIFT. An account already on the
		// invoice is kept. Otherwise the context's PLN account is used if one qualifies.
		String account = args.text("numer_rachunku");
		if (f.getFormaPlatnosci() != TRANSFER) {
			if (account != null)
				throw new McpToolException("Parametr numer_rachunku dotyczy płatności przelewem. Zmień forma_platnosci albo usuń numer_rachunku.");
			return;
		}
		if (account != null) {
			f.ustawRachunekBankowyZKonta(account, null, null);
			return;
		}
		if (!McpTexts.isBlank(f.getNumerRachunku()))
			return;
		List<KontaBankowe> accounts = kontekst.getKontaBankowe();
		if (accounts != null)
			kontoPln(accounts)
					.ifPresent(k -> f.ustawRachunekBankowyZKonta(k.getNumerKonta(), k.getBank(), k.getSwift()));
	}

	/**
	 * A default PLN account wins; otherwise a single PLN account is used. For example, two
	 * non-default PLN accounts give empty and no account is set.
	 */
	private static Optional<KontaBankowe> kontoPln(List<KontaBankowe> konta) {
		List<KontaBankowe> pln = konta.stream().filter(k -> walutaPln(k.getWaluta())).toList();
		Optional<KontaBankowe> domyslne = pln.stream().filter(KontaBankowe::isDomyslne).findFirst();
		// Domyślne konto PLN, a bez niego jedyne konto PLN.
		return domyslne.isPresent() || pln.size() != 1 ? domyslne : Optional.of(pln.getFirst());
	}

	/**
	 * Szuka faktury po id albo numerze KSeF; faktura musi należeć do kontekstu.
	 */
	private FakturaDb findInvoice(Kontekst kontekst, Long id, String ksefNumber) {
		// faktura_id takes precedence over numer_ksef. The KSeF lookup returns a header that is
		// then reloaded by id, and a result from either path must match the context's NIP.
		FakturaDb faktura;
		if (id != null) {
			faktura = fakturaService.findById(id);
		} else if (ksefNumber != null) {
			FakturaDb header = fakturaService.findByNumerKsef(ksefNumber, kontekst.getNip());
			faktura = header == null ? null : fakturaService.findById(header.getId());
		} else {
			throw new McpToolException("Podaj identyfikator albo numer KSeF faktury.");
		}
		if (faktura == null || !FakturyMcpTools.sameNip(faktura.getKontekstNip(), kontekst.getNip()))
			throw new McpToolException("Nie ma takiej faktury w kontekście " + kontekst.getNip() + ".");
		return faktura;
	}

	/**
	 * id is null and zapisano is false when the draft was not kept; bledyWalidacji is null when
	 * validation reported nothing.
	 */
	record Wynik(String kontekst, Long id, boolean zapisano, String numer, String rodzaj, FakturyMcpTools.Sumy sumy,
			List<String> bledyWalidacji, String uwagi) {
	}

	/**
	 * Result of deleteDraft; usunieto is only ever constructed as true, since failures throw
	 * instead.
	 */
	record Usuniety(String kontekst, long id, String numer, boolean usunieto) {
	}
}
