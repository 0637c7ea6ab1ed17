/*
 * Builds ValidatorFX checks over one FakturaDb invoice model, so the form reports errors and
 * warnings while fields change. Each check registers observable properties under string keys with
 * dependsOn. Its method reads them back with c.get or straight from the model, then emits messages
 * with c.error or c.warn, and immediate() makes it run at registration and again on every
 * dependency change. registerSchemaDependentValidation and registerCorrectionFormValidation
 * register groups of whole-invoice checks. The other public methods tie a check to one control and
 * also paint a red border on it, gated by the shared validationFeedbackVisible flag. All checks
 * share the same validator and model passed to the constructor.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.OkresSprzedazy;
import eu.ixrifen.eu.ewkadesktop.helpers.Podmiot2KDane;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.helpers.TrybDeltyKorekty;
import eu.ixrifen.eu.ewkadesktop.helpers.WymaganiaFaktury;
import eu.ixrifen.eu.ewkadesktop.helpers.ZaliczkiCzesciowe;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaliczkaCzesciowa;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Control;

import net.synedra.validatorfx.Validator;

public class FakturaValidatorSetup {

    private final Validator validator;
    private final FakturaDb model;
    /**
     * Gates only the red-border styling, not the checks themselves; only Boolean.TRUE shows the
     * border, so false or null hides it.
     */
    private final ObservableValue<Boolean> validationFeedbackVisible;

    public FakturaValidatorSetup(Validator validator, FakturaDb model) {
        // A constant true property means the borders are always shown and never hidden by this
        // flag.
        this(validator, model, new SimpleBooleanProperty(true));
    }

    public FakturaValidatorSetup(Validator validator, FakturaDb model, ObservableValue<Boolean> validationFeedbackVisible) {
        this.validator = validator;
        this.model = model;
        this.validationFeedbackVisible = validationFeedbackVisible;
    }

    /**
     * Rejestruje walidacje przekrojowe całej faktury.
     */
    public void registerSchemaDependentValidation() {
        // Each call registers an independent immediate check, so every one is evaluated once at
        // this point and afterwards on its own dependencies.
        addRequiredCoreFieldsValidation();
        addSprzedazDateOrPeriodChoiceValidation();
        addNabywcaIdentificationChoiceValidation();
        addKorektaDependenciesValidation();
        addZwolnienieDependenciesValidation();
        addPlatnoscDependenciesValidation();
        addPozycjeRequiredFieldsValidation();
        addStawkiWymagajaceAdnotacjiValidation();
        addZaliczkiCzescioweValidation();
    }

    /**
     * Schemat FA(3) dopuszcza najwyżej 31 zaliczek częściowych, każdą z datą i kwotą.
     */
    private void addZaliczkiCzescioweValidation() {
        // Depends on a synthetic change counter rather than the list property, so editing the
        // date, amount or rate of an existing entry also reruns this check, not just adding or
        // removing rows.
        validator.createCheck()
                .dependsOn("zaliczkiCzesciowe", zmianyZaliczekCzesciowych())
                .withMethod(c -> {
                    List<FakturaZaliczkaCzesciowa> zaliczki = model.getZaliczkiCzesciowe();
                    // A null list has nothing to check, so no message is raised.
                    if (zaliczki == null) return;
                    // The count to emit comes from the helper, and the 31 limit from the Javadoc
                    // applies to that count rather than to the raw list size.
                    int doEmisji = ZaliczkiCzesciowe.doEmisji(model);
                    if (doEmisji > 31) {
                        c.error("Faktura może mieć najwyżej 31 zaliczek częściowych — tyle dopuszcza schemat FA(3). " +
                                "Wypełnionych wpisów jest " + doEmisji + "; zmniejsz ich liczbę.");
                    }
                    // Each incomplete row gets its own error with a 1-based number, so three
                    // incomplete rows produce three messages.
                    for (int i = 0; i < zaliczki.size(); i++) {
                        FakturaZaliczkaCzesciowa zaliczka = zaliczki.get(i);
                        if (ZaliczkiCzesciowe.niekompletny(zaliczka)) {
                            // Labels what is missing: both null gives "daty i kwoty", only the
                            // date null gives "daty", and any other incomplete row gives "kwoty".
                            // For example, p6Z set and p15Z null gives "kwoty".
                            String brak = zaliczka.getP6Z() == null && zaliczka.getP15Z() == null
                                    ? "daty i kwoty"
                                    : zaliczka.getP6Z() == null ? "daty" : "kwoty";
                            c.error("Zaliczka częściowa nr " + (i + 1) + " nie ma " + brak +
                                    " — uzupełnij albo usuń wiersz; schemat FA(3) wymaga daty i kwoty.");
                        }
                    }
                }).immediate();
    }

    /**
     * Returns a counter whose value means nothing; only its changes matter. It starts at 0 and
     * goes up by one on every watched field change or list change, which the Validator sees as a
     * dependency change.
     */
    private ObservableValue<Number> zmianyZaliczekCzesciowych() {
        IntegerProperty zmiany = new SimpleIntegerProperty();
        // One listener instance is shared by all entries, because removeListener in obserwujWpis
        // must receive the same instance that was added.
        ChangeListener<Object> polaWpisu = (obs, stara, nowa) -> zmiany.set(zmiany.get() + 1);
        if (model.getZaliczkiCzesciowe() != null) {
            // Entries already in the list at setup time are subscribed here; later ones are
            // handled by the list listener below.
            model.getZaliczkiCzesciowe().forEach(z -> obserwujWpis(z, polaWpisu, true));
        }
        // Cast needed so the lambda resolves to the list-change overload of addListener on the
        // list property.
        model.zaliczkiCzesciowProperty().addListener((ListChangeListener<FakturaZaliczkaCzesciowa>) zmiana -> {
            // A single Change can carry several sub-changes, and next() must be called to move
            // through each of them.
            while (zmiana.next()) {
                // Removed entries are unsubscribed, so a row deleted from the list no longer bumps
                // the counter when its fields change.
                zmiana.getRemoved().forEach(z -> obserwujWpis(z, polaWpisu, false));
                zmiana.getAddedSubList().forEach(z -> obserwujWpis(z, polaWpisu, true));
            }
            // Bumped once per change batch, after all subscriptions are updated, so the rerun sees
            // the final list.
            zmiany.set(zmiany.get() + 1);
        });
        return zmiany;
    }

    private static void obserwujWpis(FakturaZaliczkaCzesciowa zaliczka, ChangeListener<Object> sluchacz, boolean dodaj) {
        // Null entries in the list are ignored rather than failing.
        if (zaliczka == null) return;
        // The exchange rate field is watched along with date and amount, even though the check
        // method does not read it, so a rate edit still triggers a rerun.
        for (ObservableValue<?> pole : List.of(zaliczka.p6ZProperty(), zaliczka.p15ZProperty(), zaliczka.kursWalutyZWProperty())) {
            if (dodaj) {
                pole.addListener(sluchacz);
            } else {
                pole.removeListener(sluchacz);
            }
        }
    }

    public void registerCorrectionFormValidation() {
        // Correction-form checks are a separate group. addSettlementCorrectionModeValidation is
        // not part of it and must be called on its own with its predicate.
        addCorrectionCoreValidation();
        addCorrectionPartyValidation();
        addCorrectionBaselineWarning();
        addSettlementCorrectionAmountsWarning();
    }

    /**
     * Ostrzega, gdy żaden wiersz korekty nie jest oznaczony jako „Stan przed".
     */
    private void addCorrectionBaselineWarning() {
        // Created once and captured by the check lambda, so every rerun reuses this calculator.
        CorrectionDeltaCalculator deltaCalculator = new CorrectionDeltaCalculator();
        validator.createCheck()
                .dependsOn("rodzajKorekty", model.rodzajFakturyProperty())
                .dependsOn("pozycjeKorekty", model.pozycjeProperty())
                .dependsOn("sumaNettoKorekty", model.sumaNettoProperty())
                .withMethod(c -> {
                    // lacksBaseline reads the model directly. The three dependencies only decide
                    // when it is re-asked, and the result is a warning, which does not count as an
                    // error.
                    if (deltaCalculator.lacksBaseline(model)) {
                        c.warn("Żaden wiersz nie jest oznaczony jako „Stan przed”, więc kwotą korekty będzie pełna wartość " +
                                "wpisanych pozycji, a nie różnica względem faktury pierwotnej. Jeżeli korygujesz cenę lub ilość, " +
                                "dodaj wiersz ze stanem sprzed korekty i zaznacz w nim „Stan przed”. Zostaw tak, jak jest, " +
                                "tylko wtedy, gdy korekta dolicza nową pozycję.");
                    }
                }).immediate();
    }

    /**
     * Ostrzega, gdy korekta rozliczeniowa ma pozycje z kwotami, ale zerowe kwoty korekty w nagłówku.
     */
    private void addSettlementCorrectionAmountsWarning() {
        validator.createCheck()
                .dependsOn("rodzajRozliczeniowej", model.rodzajFakturyProperty())
                .dependsOn("naglowekRozliczeniowej", model.sumaNettoProperty())
                .dependsOn("pozycjeRozliczeniowej", model.pozycjeProperty())
                .withMethod(c -> {
                    // Applies only to settlement corrections; every other invoice type returns
                    // with no message.
                    if (!InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury())) return;
                    // The header counts as empty only when both the net and the VAT sums from
                    // HeaderRateBuckets have signum 0, so 0.00 and 0 compare the same way.
                    boolean pusty = HeaderRateBuckets.sumaNetto(model).signum() == 0 && HeaderRateBuckets.sumaVat(model).signum() == 0;
                    // True when at least one item has a non-null, non-zero net value. For example,
                    // a header of 0 net and 0 VAT with one item at net 100 gives the warning.
                    boolean pozycjeZKwotami = model.getPozycje() != null && model.getPozycje().stream()
                            .anyMatch(p -> p.getWartoscNetto() != null && p.getWartoscNetto().signum() != 0);
                    if (pusty && pozycjeZKwotami) {
                        c.warn("Korekta rozliczeniowa nie ma wpisanych kwot korekty, więc do ewidencji VAT nie wejdzie z niej nic. " +
                                "Pozycje pokazują pełną wartość transakcji — deltę rozliczenia wpisz w sekcji „Kwoty korekty rozliczenia”.");
                    }
                }).immediate();
    }

    /**
     * Tryb „stan po korekcie" korekty rozliczeniowej wymaga znanego stanu przed korektą.
     */
    public void addSettlementCorrectionModeValidation(Predicate<FakturaDb> maStanPrzed) {
        // The caller's predicate decides whether the pre-correction state is known. The error
        // applies only to a settlement correction in STANY mode, and the corrected-invoice numbers
        // are dependencies so the check reruns when they change.
        validator.createCheck()
                .dependsOn("rodzajTrybu", model.rodzajFakturyProperty())
                .dependsOn("trybDelty", model.trybDeltyKorektyProperty())
                .dependsOn("numerKorygowanej", model.numerFakturyKorygowanejProperty())
                .dependsOn("numerKsefKorygowanej", model.numerKsefFakturyKorygowanejProperty())
                .withMethod(c -> {
                    if (!InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury()) ||
                            model.getTrybDeltyKorekty() != TrybDeltyKorekty.STANY) {
                        return;
                    }
                    if (!maStanPrzed.test(model)) {
                        c.error("Wybrano tryb „stan po korekcie”, ale nie znam stanu przed korektą (korekta zbiorcza, " +
                                "korekta korekty albo brak faktury pierwotnej w bazie). Przełącz na „wpisuję różnicę” " +
                                "i podaj kwoty korekty wprost.");
                    }
                }).immediate();
    }

    public void addNabywcaNipValidation(Node control) {
        // The check decorates the control with ValidatorFX messages. The listeners below paint a
        // separate red border using the same rule: blank, or rejected by validatePolishNip.
        validator.createCheck()
                .dependsOn("nabywcaNip", model.nabywcaNipProperty())
                .withMethod(c -> {
                    String nip = c.get("nabywcaNip");
                    if (nip == null || nip.trim().isEmpty()) {
                        c.error("NIP nabywcy jest wymagany");
                    } else {
                        TaxIdValidator.validatePolishNip(nip).ifPresent(c::error);
                    }
                })
                .decorates(control)
                .immediate();

        model.nabywcaNipProperty().addListener((obs, oldVal, newVal) -> applyErrorStyle(control,
                shouldShowValidationFeedback() && isInvalidNabywcaNip(newVal)));
        validationFeedbackVisible.addListener((obs, oldVal, newVal) -> applyErrorStyle(control,
                shouldShowValidationFeedback() && isInvalidNabywcaNip(model.getNabywcaNip())));
        // Styles the control once at setup, because the listeners fire only on later changes.
        applyErrorStyle(control, shouldShowValidationFeedback() && isInvalidNabywcaNip(model.getNabywcaNip()));
    }

    public void addDataSprzedazyValidation(Node control) {
        // True while no sale period is given, and that is exactly when the sale date is required.
        // For example, with a period filled in, the binding is false and an empty date raises no
        // error.
        BooleanBinding bezOkresu = Bindings.createBooleanBinding(
                () -> !OkresSprzedazy.wskazany(model),
                model.okresSprzedazyOdProperty(), model.okresSprzedazyDoProperty());
        addConditionalRequiredFieldValidation(control, "dataSprzedazy", model.dataSprzedazyProperty(), bezOkresu);
    }

    public void addNumerFakturyValidation(Node control) {
        addRequiredFieldValidation(control, "numerFaktury", model.numerFakturyProperty());
    }

    public void addConditionalRequiredFieldValidation(Node control, String key,
                                                      ObservableValue<?> attr,
                                                      ObservableValue<Boolean> enabled) {
        // The flag gets its own key, built by suffixing the field key, so the two dependencies do
        // not collide under one name.
        String enabledKey = key + "$enabled";
        var check = validator.createCheck()
                .dependsOn(key, attr)
                .dependsOn(enabledKey, enabled)
                .withMethod(c -> {
                    // Only TRUE enables the requirement, so a null flag means the field is
                    // optional.
                    Boolean on = c.get(enabledKey);
                    Object val = c.get(key);
                    if (Boolean.TRUE.equals(on) && isInvalidRequired(val)) {
                        c.error("Pole jest wymagane");
                    }
                });
        if (control != null) {
            check.decorates(control);
            // Recomputes the border from current values rather than the listener arguments, so
            // each of the three listeners below can share it.
            Runnable refresh = () -> applyErrorStyle(control,
                    shouldShowValidationFeedback() && Boolean.TRUE.equals(enabled.getValue()) &&
                            isInvalidRequired(readCurrentValue(attr)));
            attr.addListener((obs, oldVal, newVal) -> refresh.run());
            enabled.addListener((obs, oldVal, newVal) -> refresh.run());
            validationFeedbackVisible.addListener((obs, oldVal, newVal) -> refresh.run());
            // Applies the initial border before any change fires the listeners.
            refresh.run();
        }
        // immediate is called last, after the check is tied to the control.
        check.immediate();
    }

    /**
     * Required means non-null and, for strings, not blank after trimming. Any other non-null value
     * passes, for example any LocalDate.
     */
    public void addRequiredFieldValidation(Node control, String key, ObservableValue<?> attr) {
        var check = validator.createCheck()
                .dependsOn(key, attr)
                .withMethod(c -> {
                    Object val = c.get(key);
                    boolean isInvalid = false;
                    if (val == null) isInvalid = true;
                    else if (val instanceof String s && s.trim().isEmpty()) isInvalid = true;

                    if (isInvalid) c.error("Pole jest wymagane");
                });
        if (control != null) {
            check.decorates(control);
            // Uses the new value from the event; the flag listener below has no field value, so it
            // reads the current one instead.
            attr.addListener((obs, oldVal, newVal) -> applyErrorStyle(control,
                    shouldShowValidationFeedback() && isInvalidRequired(newVal)));
            validationFeedbackVisible.addListener((obs, oldVal, newVal) -> applyErrorStyle(control,
                    shouldShowValidationFeedback() && isInvalidRequired(readCurrentValue(attr))));
            // Initial border state at setup time.
            applyErrorStyle(control, shouldShowValidationFeedback() && isInvalidRequired(readCurrentValue(attr)));
        }
        check.immediate();
    }

    /**
     * Reruns whenever any of the six core fields changes and reports each problem as a separate
     * error.
     */
    private void addRequiredCoreFieldsValidation() {
        validator.createCheck()
                .dependsOn("numerFaktury", model.numerFakturyProperty())
                .dependsOn("dataWystawienia", model.dataWystawieniaProperty())
                .dependsOn("kodWaluty", model.kodWalutyProperty())
                .dependsOn("sprzedawcaNip", model.sprzedawcaNipProperty())
                .dependsOn("nabywcaJst", model.nabywcaJstProperty())
                .dependsOn("nabywcaGv", model.nabywcaGvProperty())
                .withMethod(c -> {
                    String numer = c.get("numerFaktury");
                    LocalDate dataWystawienia = c.get("dataWystawienia");
                    String kodWaluty = c.get("kodWaluty");
                    String sprzedawcaNip = c.get("sprzedawcaNip");
                    String jst = c.get("nabywcaJst");
                    String gv = c.get("nabywcaGv");

                    if (isBlank(numer)) c.error("Numer faktury jest wymagany");
                    if (dataWystawienia == null) c.error("Data wystawienia jest wymagana");
                    if (isBlank(kodWaluty)) c.error("Kod waluty jest wymagany");
                    if (isBlank(sprzedawcaNip)) {
                        c.error("NIP sprzedawcy jest wymagany");
                    } else {
                        TaxIdValidator.validatePolishNip(sprzedawcaNip).ifPresent(c::error);
                    }
                    // JST and GV must be exactly the string "1" or "2"; null, empty, " 1" or "3"
                    // all fail.
                    if (!isOneOrTwo(jst)) c.error("JST musi mieć wartość 1 albo 2");
                    if (!isOneOrTwo(gv)) c.error("GV musi mieć wartość 1 albo 2");
                }).immediate();
    }

    /**
     * Checks the sale period bounds and their order, and that a single date and a period are not
     * both given. When all three are null, this check raises no error.
     */
    private void addSprzedazDateOrPeriodChoiceValidation() {
        validator.createCheck()
                .dependsOn("dataSprzedazy", model.dataSprzedazyProperty())
                .dependsOn("okresOd", model.okresSprzedazyOdProperty())
                .dependsOn("okresDo", model.okresSprzedazyDoProperty())
                .withMethod(c -> {
                    LocalDate dataSprzedazy = c.get("dataSprzedazy");
                    LocalDate okresOd = c.get("okresOd");
                    LocalDate okresDo = c.get("okresDo");
                    boolean hasPeriod = okresOd != null || okresDo != null;

                    if (okresOd != null && okresDo == null) {
                        c.error("Dla okresu sprzedaży wymagane jest pole 'Do'");
                    }
                    if (okresOd == null && okresDo != null) {
                        c.error("Dla okresu sprzedaży wymagane jest pole 'Od'");
                    }
                    // isBefore lets a one-day period with equal bounds pass.
                    if (okresOd != null && okresDo != null && okresDo.isBefore(okresOd)) {
                        c.error("Okres sprzedaży: data końcowa nie może być wcześniejsza niż początkowa");
                    }
                    // A date together with even one period bound is rejected, on top of the
                    // missing-bound error above.
                    if (dataSprzedazy != null && hasPeriod) {
                        c.error("Podaj datę sprzedaży albo okres sprzedaży (P_6 lub OkresFa)");
                    }
                }).immediate();
    }

    /**
     * Enforces exactly one buyer identification branch, or BrakID with a name and no identifiers.
     */
    private void addNabywcaIdentificationChoiceValidation() {
        validator.createCheck()
                .dependsOn("brakId", model.nabywcaBrakIdProperty())
                .dependsOn("nip", model.nabywcaNipProperty())
                .dependsOn("nrId", model.nabywcaNrIdProperty())
                .dependsOn("kodKrajuTin", model.nabywcaKodKrajuTinProperty())
                .dependsOn("kodUe", model.nabywcaPrefiksUeProperty())
                .dependsOn("nrVatUe", model.nabywcaNrVatUeProperty())
                .dependsOn("nazwa", model.nabywcaNazwaProperty())
                .withMethod(c -> {
                    Boolean brakId = c.get("brakId");
                    String nipRaw = c.get("nip");
                    String nrId = c.get("nrId");
                    String kodKrajuTin = c.get("kodKrajuTin");
                    String kodUe = c.get("kodUe");
                    String nrVatUe = c.get("nrVatUe");
                    String nazwa = c.get("nazwa");

                    // Only digits are kept, so separators are ignored and a value with no digits
                    // counts as no NIP at all.
                    String nip = normalizeNip(nipRaw);
                    boolean hasNip = !isBlank(nip);
                    boolean hasNrId = !isBlank(nrId);
                    boolean hasUeKod = !isBlank(kodUe);
                    boolean hasUeNr = !isBlank(nrVatUe);
                    boolean hasUePair = hasUeKod || hasUeNr;

                    // BrakID returns early, so the branch-count and format checks below never run
                    // for it.
                    if (Boolean.TRUE.equals(brakId)) {
                        if (isBlank(nazwa)) c.error("Przy BrakID wymagane jest podanie nazwy nabywcy");
                        if (hasNip || hasNrId || hasUePair) c.error("Przy BrakID nie podawaj NIP/NrID/NrVatUE");
                        return;
                    }

                    // Exactly one half of the EU pair filled in is an error. In that case the pair
                    // also does not count as a branch below.
                    if (hasUeKod ^ hasUeNr) c.error("Dla VAT UE podaj jednocześnie kod UE i numer VAT UE");

                    // Counts filled branches; the EU branch counts only when both halves are set.
                    // For example, NIP plus NrID gives 2 and the "only one type" error.
                    int selectedBranches = (hasNip ? 1 : 0) + (hasNrId ? 1 : 0) + ((hasUeKod && hasUeNr) ? 1 : 0);
                    if (selectedBranches == 0) {
                        c.error("Nabywca musi mieć identyfikator: NIP, NrID albo VAT UE");
                    } else if (selectedBranches > 1) {
                        c.error("Dla nabywcy można podać tylko jeden typ identyfikatora");
                    }

                    // Formats are validated for every filled identifier independently, so several
                    // format errors can appear at once. The NIP is validated in its digits-only
                    // form.
                    if (hasNip) {
                        TaxIdValidator.validatePolishNip(nip).ifPresent(c::error);
                    }
                    if (hasUeKod && hasUeNr) {
                        TaxIdValidator.validateVatUe(kodUe, nrVatUe).ifPresent(c::error);
                    }
                    if (hasNrId) {
                        // The TIN country code is passed even when blank; the helper decides what
                        // to make of it.
                        TaxIdValidator.validateForeignTin(kodKrajuTin, nrId).ifPresent(c::error);
                    }
                }).immediate();
    }

    private void addKorektaDependenciesValidation() {
        validator.createCheck()
                .dependsOn("rodzaj", model.rodzajFakturyProperty())
                .dependsOn("nrKor", model.numerFakturyKorygowanejProperty())
                .dependsOn("dataKor", model.dataFakturyKorygowanejProperty())
                .dependsOn("przyczynaKor", model.przyczynaKorektyProperty())
                .withMethod(c -> {
                    String rodzaj = c.get("rodzaj");
                    String nrKor = c.get("nrKor");
                    LocalDate dataKor = c.get("dataKor");
                    String przyczynaKor = c.get("przyczynaKor");

                    boolean isKorekta = InvoiceTypeHelper.isCorrection(rodzaj);
                    // Any one filled correction field counts as correction data.
                    boolean hasAnyKorektaData = !isBlank(nrKor) || dataKor != null || !isBlank(przyczynaKor);

                    if (isKorekta) {
                        if (isBlank(nrKor)) c.error("Dla faktury korygującej wymagany jest numer faktury korygowanej");
                        if (dataKor == null) c.error("Dla faktury korygującej wymagana jest data faktury korygowanej");
                    } else if (hasAnyKorektaData) {
                        c.error("Uzupełniono dane korekty dla rodzaju faktury innego niż KOR/KOR_ZAL/KOR_ROZ");
                    }
                }).immediate();
    }

    private void addZwolnienieDependenciesValidation() {
        validator.createCheck()
                .dependsOn("zw", model.zwolnienieZpodatkuProperty())
                .dependsOn("podstawaZw", model.podstawaZwolnieniaProperty())
                .withMethod(c -> {
                    Boolean zw = c.get("zw");
                    String podstawa = c.get("podstawaZw");

                    // An exemption flag that is null or false never requires a basis.
                    if (Boolean.TRUE.equals(zw) && isBlank(podstawa)) {
                        c.error("Przy zwolnieniu z podatku podaj podstawę zwolnienia");
                    }
                }).immediate();
    }

    /**
     * Checks that payment date, partial payments and bank details agree with each other and with
     * the payment form.
     */
    private void addPlatnoscDependenciesValidation() {
        validator.createCheck()
                .dependsOn("zaplacono", model.zaplaconoProperty())
                .dependsOn("znacznikCzesciowy", model.znacznikZaplatyCzesciowejProperty())
                .dependsOn("kwotaZaplacona", model.kwotaZaplaconaProperty())
                .dependsOn("dataZaplaty", model.dataZaplatyProperty())
                .dependsOn("formaPlatnosci", model.formaPlatnosciProperty())
                .dependsOn("nrRachunku", model.numerRachunkuProperty())
                .dependsOn("nazwaBanku", model.nazwaBankuProperty())
                .dependsOn("swift", model.swiftProperty())
                .withMethod(c -> {
                    Boolean zaplacono = c.get("zaplacono");
                    LocalDate dataZaplaty = c.get("dataZaplaty");
                    Integer formaPlatnosci = c.get("formaPlatnosci");
                    String nrRachunku = c.get("nrRachunku");
                    String nazwaBanku = c.get("nazwaBanku");
                    String swift = c.get("swift");

                    boolean hasRachunek = !isBlank(nrRachunku);
                    boolean hasBankMeta = !isBlank(nazwaBanku) || !isBlank(swift);
                    Number znacznikCzesciowy = c.get("znacznikCzesciowy");
                    // A payment counts as recorded when the paid flag is TRUE or the partial
                    // marker is above 0. A null marker counts as no partial payment.
                    boolean zaplataOdnotowana = Boolean.TRUE.equals(zaplacono)
                            || znacznikCzesciowy != null && znacznikCzesciowy.intValue() > 0;
                    boolean zaplataCzesciowa = znacznikCzesciowy != null && znacznikCzesciowy.intValue() > 0;

                    if (Boolean.TRUE.equals(zaplacono) && dataZaplaty == null) {
                        c.error("Przy odnotowanej zapłacie data zapłaty jest wymagana");
                    }
                    if (zaplataCzesciowa) {
                        // The partial payment list is read straight from the model, not through a
                        // dependency key.
                        if (model.getZaplatyCzesciowe().isEmpty()) {
                            c.error("Zapłata częściowa wymaga podania kwoty zapłaty częściowej");
                        } else if (model.getZaplatyCzesciowe().stream().anyMatch(z -> z == null || z.getData() == null)) {
                            c.error("Każda zapłata częściowa wymaga daty");
                        }
                    }
                    // For example, paid false, marker 0 and a payment date set gives this error.
                    if (!zaplataOdnotowana && dataZaplaty != null) {
                        c.error("Data zapłaty może być podana tylko przy odnotowanej zapłacie");
                    }
                    // A bank name or SWIFT needs an account number; an account number alone is
                    // fine.
                    if (hasBankMeta && !hasRachunek) {
                        c.error("Przy podanym banku lub SWIFT wymagany jest numer rachunku");
                    }
                    // Whatever rule the payment form sets for the account number comes from the
                    // helper as an optional message.
                    WymaganiaFaktury.rachunek(formaPlatnosci, nrRachunku).ifPresent(c::error);
                }).immediate();
    }

    private void addPozycjeRequiredFieldsValidation() {
        validator.createCheck()
                .dependsOn("pozycje", model.pozycjeProperty())
                .dependsOn("kodWaluty", model.kodWalutyProperty())
                .withMethod(c -> {
                    List<FakturaPozycja> pozycje = model.getPozycje();
                    // A null item list raises no item errors at all.
                    if (pozycje == null) return;

                    String fakturaWaluta = c.get("kodWaluty");
                    // A null invoice currency counts as PLN, and the comparison ignores case, so
                    // "pln" is PLN.
                    boolean fakturaNotPLN = fakturaWaluta != null && !"PLN".equalsIgnoreCase(fakturaWaluta);

                    for (int i = 0; i < pozycje.size(); i++) {
                        FakturaPozycja p = pozycje.get(i);
                        WymaganiaFaktury.jednostkaMiary(i + 1, p).ifPresent(c::error);

                        boolean pozycjaNotPLN = p.getWaluta() != null && !"PLN".equalsIgnoreCase(p.getWaluta());

                        // A rate is required when either the invoice or the item currency is
                        // foreign. The message names the item currency if it is foreign, otherwise
                        // the invoice's. For example, an invoice in EUR with an item currency of
                        // null and no rate gives "waluta EUR".
                        if (fakturaNotPLN || pozycjaNotPLN) {
                            if (p.getKursWaluty() == null) {
                                String waluta = pozycjaNotPLN ? p.getWaluta() : fakturaWaluta;
                                c.error("Pozycja " + (i + 1) + ": brak kursu waluty (waluta " + waluta + ")");
                            }
                        }
                    }
                }).immediate();
    }

    /**
     * Stawki zw, oo i np ii wymagają zaznaczenia odpowiedniej adnotacji na fakturze.
     */
    private void addStawkiWymagajaceAdnotacjiValidation() {
        // Checks only the annotation flags. A missing exemption basis is reported by
        // addZwolnienieDependenciesValidation.
        validator.createCheck()
                .dependsOn("pozycje", model.pozycjeProperty())
                .dependsOn("zw", model.zwolnienieZpodatkuProperty())
                .dependsOn("oo", model.odwrotneObciazenieProperty())
                .withMethod(c -> {
                    List<FakturaPozycja> pozycje = model.getPozycje();
                    if (pozycje == null) return;

                    boolean zwolnienie = Boolean.TRUE.equals(c.get("zw"));
                    boolean odwrotne = Boolean.TRUE.equals(c.get("oo"));

                    for (int i = 0; i < pozycje.size(); i++) {
                        String stawka = pozycje.get(i).getStawkaVat();
                        // Matching is done on the normalized code, while the message at 507 shows
                        // the raw rate text as entered.
                        String kod = InvoicePriceHelper.normalizeVatRateCode(stawka);
                        if ("zw".equals(kod) && !zwolnienie) {
                            c.error("Pozycja " + (i + 1) + ": stawka zw wymaga zaznaczenia „Zwolnienie VAT” i podania podstawy zwolnienia (P_19)");
                        } else if (("oo".equals(kod) || "np ii".equals(kod)) && !odwrotne) {
                            c.error("Pozycja " + (i + 1) + ": stawka " + stawka + " wymaga zaznaczenia „Odwrotne obciążenie” (P_18)");
                        }
                    }
                }).immediate();
    }

    /**
     * Runs only for correction types and checks the corrected invoice reference, KSeF origin,
     * period and P_15ZK.
     */
    private void addCorrectionCoreValidation() {
        validator.createCheck()
                .dependsOn("rodzaj", model.rodzajFakturyProperty())
                .dependsOn("typKorekty", model.typKorektyProperty())
                .dependsOn("nrKor", model.numerFakturyKorygowanejProperty())
                .dependsOn("dataKor", model.dataFakturyKorygowanejProperty())
                .dependsOn("nrKsefKor", model.numerKsefFakturyKorygowanejProperty())
                .dependsOn("pozaKsef", model.fakturaKorygowanaPozaKsefProperty())
                .dependsOn("okres", model.okresKorygowanyProperty())
                .dependsOn("nrFaKorygowany", model.nrFaKorygowanyProperty())
                .dependsOn("p15Zk", model.p15ZKProperty())
                .withMethod(c -> {
                    String rodzaj = c.get("rodzaj");
                    String typKorekty = c.get("typKorekty");
                    String nrKor = c.get("nrKor");
                    LocalDate dataKor = c.get("dataKor");
                    String nrKsefKor = c.get("nrKsefKor");
                    Boolean pozaKsef = c.get("pozaKsef");
                    String okres = c.get("okres");
                    String nrFaKorygowany = c.get("nrFaKorygowany");
                    Object p15Zk = c.get("p15Zk");

                    boolean isKorekta = InvoiceTypeHelper.isCorrection(rodzaj);
                    if (!isKorekta) return;

                    if (isBlank(rodzaj)) c.error("Rodzaj faktury korygującej jest wymagany");
                    if (isBlank(nrKor)) c.error("Dla korekty wymagany jest numer faktury korygowanej");
                    if (dataKor == null) c.error("Dla korekty wymagana jest data faktury korygowanej");

                    boolean hasKsef = !isBlank(nrKsefKor);
                    boolean outsideKsef = Boolean.TRUE.equals(pozaKsef);
                    // The KSeF number and the outside-KSeF flag are mutually exclusive, and
                    // exactly one of the two must be given.
                    if (!hasKsef && !outsideKsef) {
                        c.error("Dla faktury korygowanej wskaż numer KSeF albo zaznacz, że dokument był wystawiony poza KSeF");
                    }
                    if (hasKsef && outsideKsef) {
                        c.error("Dla faktury korygowanej podaj numer KSeF albo zaznacz wystawienie poza KSeF, ale nie oba naraz");
                    }

                    // Only the exact string "3" makes the period required.
                    if ("3".equals(typKorekty) && isBlank(okres)) {
                        c.error("Dla typu korekty 3 należy uzupełnić okres faktury korygowanej");
                    }

                    // The comparison is exact string equality, so a value that differs only in
                    // spacing or case passes.
                    if (!isBlank(nrFaKorygowany) && nrFaKorygowany.equals(nrKor)) {
                        c.error("Pole NrFaKorygowany powinno zawierać poprawny numer inny niż NrFaKorygowanej");
                    }

                    // The P_15ZK value is only checked for null; its content is not looked at.
                    if (InvoiceTypeHelper.isAdvanceCorrection(rodzaj) && p15Zk == null) {
                        c.error("Dla korekty zaliczkowej lub rozliczeniowej należy podać P_15ZK");
                    }
                }).immediate();
    }

    /**
     * Podmiot1K is all-or-nothing. Podmiot2K, when the helper says it carries data, needs a name
     * and exactly one identifier.
     */
    private void addCorrectionPartyValidation() {
        validator.createCheck()
                .dependsOn("podmiot1KNazwa", model.podmiot1KNazwaProperty())
                .dependsOn("podmiot1KNip", model.podmiot1KNipProperty())
                .dependsOn("podmiot1KAdresL1", model.podmiot1KAdresL1Property())
                .dependsOn("podmiot2KNazwa", model.podmiot2KNazwaProperty())
                .dependsOn("podmiot2KNip", model.podmiot2KNipProperty())
                .dependsOn("podmiot2KNrId", model.podmiot2KNrIdProperty())
                .dependsOn("podmiot2KNrVatUe", model.podmiot2KNrVatUeProperty())
                .dependsOn("podmiot2KPrefiksUe", model.podmiot2KPrefiksUeProperty())
                .dependsOn("podmiot2KBrakId", model.podmiot2KBrakIdProperty())
                .dependsOn("podmiot2KAdresL1", model.podmiot2KAdresL1Property())
                .dependsOn("podmiot2KIdNabywcy", model.podmiot2KIdNabywcyProperty())
                .dependsOn("podmiot2KKodKrajuTin", model.podmiot2KKodKrajuTinProperty())
                .dependsOn("podmiot2KAdresKodKraju", model.podmiot2KAdresKodKrajuProperty())
                .dependsOn("podmiot2KAdresL2", model.podmiot2KAdresL2Property())
                .dependsOn("podmiot2KAdresGln", model.podmiot2KAdresGlnProperty())
                .withMethod(c -> {
                    String podmiot1KNazwa = c.get("podmiot1KNazwa");
                    String podmiot1KNip = c.get("podmiot1KNip");
                    String podmiot1KAdresL1 = c.get("podmiot1KAdresL1");

                    // Filling any one of the three Podmiot1K fields makes all three required.
                    boolean hasPodmiot1K = !isBlank(podmiot1KNazwa)
                            || !isBlank(podmiot1KNip)
                            || !isBlank(podmiot1KAdresL1);
                    if (hasPodmiot1K) {
                        if (isBlank(podmiot1KNazwa)) c.error("Podmiot1K wymaga nazwy sprzedawcy sprzed korekty");
                        if (isBlank(podmiot1KNip)) {
                            c.error("Podmiot1K wymaga NIP sprzedawcy sprzed korekty");
                        } else {
                            TaxIdValidator.validatePolishNip(podmiot1KNip).ifPresent(c::error);
                        }
                        if (isBlank(podmiot1KAdresL1)) c.error("Podmiot1K wymaga adresu sprzedawcy sprzed korekty");
                    }

                    // The Podmiot2K values are read from the model through the helper. The keys
                    // above serve only to trigger reruns.
                    if (Podmiot2KDane.niesieDane(model)) {
                        if (isBlank(model.getPodmiot2KNazwa())) c.error("Podmiot2K wymaga nazwy nabywcy sprzed korekty");

                        // The count comes from the helper, so BrakID counts as one identifier
                        // alongside NIP, NrID and VAT UE.
                        int identifierCount = Podmiot2KDane.identyfikatory(model).size();

                        if (identifierCount == 0) {
                            c.error("Podmiot2K wymaga identyfikatora: NIP, NrID, VAT UE albo BrakID");
                        }
                        if (identifierCount > 1) {
                            c.error("Podmiot2K może zawierać tylko jeden rodzaj identyfikatora");
                        }
                    }
                }).immediate();
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Null becomes an empty string and every non-digit is removed.
     */
    private String normalizeNip(String value) {
        if (value == null) return "";
        return value.replaceAll("[^0-9]", "");
    }

    private boolean isOneOrTwo(String value) {
        return "1".equals(value) || "2".equals(value);
    }

    /**
     * A null observable yields null, which the required rule treats as missing.
     */
    private Object readCurrentValue(ObservableValue<?> attr) {
        return attr != null ? attr.getValue() : null;
    }

    /**
     * The same rule as the required check at 251, reused for the red border.
     */
    private boolean isInvalidRequired(Object val) {
        if (val == null) return true;
        if (val instanceof String s) return s.trim().isEmpty();
        return false;
    }

    /**
     * Validates the raw value without stripping separators, unlike the identification check at
     * 342.
     */
    private boolean isInvalidNabywcaNip(String nipRaw) {
        if (nipRaw == null || nipRaw.trim().isEmpty()) {
            return true;
        }
        return TaxIdValidator.validatePolishNip(nipRaw).isPresent();
    }

    /**
     * Non-Control nodes are left unstyled. The style present on the first call is stored in the
     * control's properties map and reused, so repeated calls never stack borders. Clearing the
     * border restores that stored style, and any style set on the control afterwards is
     * overwritten.
     */
    private void applyErrorStyle(Node control, boolean invalid) {
        if (!(control instanceof Control c)) return;

        final String key = "_ewka_base_style";

        String baseStyle = (String) c.getProperties().get(key);
        if (baseStyle == null) {
            baseStyle = (c.getStyle() == null) ? "" : c.getStyle();
            c.getProperties().put(key, baseStyle);
        }

        if (invalid) {
            // Adds a semicolon only when the base style is non-empty and does not already end with
            // one.
            String separator = (baseStyle.isEmpty() || baseStyle.endsWith(";")) ? "" : ";";
            c.setStyle(baseStyle + separator + "-fx-border-color: #d32f2f; -fx-border-width: 1;");
        } else {
            c.setStyle(baseStyle);
        }
    }

    private boolean shouldShowValidationFeedback() {
        // Null counts as hidden.
        return Boolean.TRUE.equals(validationFeedbackVisible.getValue());
    }
}
