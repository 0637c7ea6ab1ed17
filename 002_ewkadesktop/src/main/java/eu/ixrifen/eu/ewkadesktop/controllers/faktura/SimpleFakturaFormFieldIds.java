/*
 * String constants, one per control of an invoice form, grouped by form section. The class holds
 * no state and no logic. Each value is distinct, so a single string identifies exactly one
 * control.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

public final class SimpleFakturaFormFieldIds {

    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * static constants.
     */
    private SimpleFakturaFormFieldIds() {
    }

    /**
     * The header section covers the invoice number and its auto-number button, the currency, the
     * dates of issue, sale and delivery, the sale period, and the tax obligation kind and date.
     */
    public static final String NUMER_FAKTURY = "numerFaktury";
    public static final String BTN_AUTO_NUMBER = "btnAutoNumberFaktury";
    public static final String KOD_WALUTY = "kodWaluty";
    public static final String DATA_WYSTAWIENIA = "dataWystawienia";
    public static final String DATA_SPRZEDAZY = "dataSprzedazy";
    public static final String DATA_DOSTAWY = "dataDostawy";
    public static final String OKRES_SPRZEDAZY_OD = "okresSprzedazyOd";
    public static final String OKRES_SPRZEDAZY_DO = "okresSprzedazyDo";
    public static final String RODZAJ_OBOWIAZKU_PODATKOWEGO = "rodzajObowiazkuPodatkowego";
    public static final String DATA_OBOWIAZKU_PODATKOWEGO = "dataObowiazkuPodatkowego";
    public static final String LBL_TAX_OBLIGATION_INFO = "lblTaxObligationInfo";

    /**
     * These are the four mutually named buyer variants: PL, UE, foreign and without an identifier.
     */
    public static final String VARIANT_PL = "variantBuyerPL";
    public static final String VARIANT_UE = "variantBuyerUE";
    public static final String VARIANT_FOREIGN = "variantBuyerForeign";
    public static final String VARIANT_NO_ID = "variantBuyerNoId";

    /**
     * The buyer section holds the contractor picker, the identifiers for each variant, the name,
     * the address lines with country, and the JST and GV fields.
     */
    public static final String KONTRAHENT_COMBO = "kontrahentCombo";
    public static final String NABYWCA_NIP = "nabywcaNip";
    public static final String BTN_GUS = "btnGus";
    public static final String NABYWCA_KOD_UE = "nabywcaKodUe";
    public static final String NABYWCA_NR_VAT_UE = "nabywcaNrVatUe";
    public static final String NABYWCA_KOD_KRAJU_TIN = "nabywcaKodKrajuTin";
    public static final String NABYWCA_NR_ID = "nabywcaNrId";
    public static final String NABYWCA_NAZWA = "nabywcaNazwa";
    public static final String NABYWCA_ADRES_L1 = "nabywcaAdresL1";
    public static final String NABYWCA_ADRES_L2 = "nabywcaAdresL2";
    public static final String NABYWCA_ADRES_KOD_KRAJU = "nabywcaAdresKodKraju";
    public static final String NABYWCA_JST = "nabywcaJst";
    public static final String NABYWCA_GV = "nabywcaGv";

    /**
     * The payment section holds the form, the due date, the account and bank details, and the paid
     * amount and date.
     */
    public static final String FORMA_PLATNOSCI = "formaPlatnosci";
    public static final String TERMIN_PLATNOSCI = "terminPlatnosci";
    public static final String NUMER_RACHUNKU_FIELD = "numerRachunkuField";
    public static final String WYBIERZ_KONTO_FIELD = "wybierzKontoField";
    public static final String NAZWA_BANKU = "nazwaBanku";
    public static final String SWIFT = "swift";
    public static final String TS_ZAPLACONO = "tsZaplacono";
    public static final String KWOTA_ZAPLACONA = "kwotaZaplacona";
    public static final String DATA_ZAPLATY = "dataZaplaty";

    /**
     * These controls add invoice rows, either from a chosen product or as an empty row.
     */
    public static final String BTN_ADD_PRODUCT = "btnAddProduct";
    public static final String BTN_ADD_EMPTY_ROW = "btnAddEmptyRow";
    public static final String PRODUCT_COMBO = "productCombo";

    /**
     * The exchange-rate section has a shared rate with its own fetch button and info label, plus a
     * separate fetch button and label for the header rate.
     */
    public static final String CB_KURS_WSPOLNY = "cbKursWspolny";
    public static final String TF_KURS_WSPOLNY = "tfKursWspolny";
    public static final String BTN_FETCH_RATE = "btnFetchRate";
    public static final String LBL_RATE_INFO = "lblRateInfo";
    public static final String BTN_FETCH_HEADER_RATE = "btnFetchHeaderRate";
    public static final String LBL_HEADER_RATE_INFO = "lblHeaderRateInfo";

    /**
     * These are the actions that close the form.
     */
    public static final String BTN_SAVE = "btnSave";
    public static final String BTN_CANCEL = "btnCancel";
}
