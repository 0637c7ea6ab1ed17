-- Schemat bazowy nowej bazy SQLite: tabele i kolumny, których używają mapery MyBatis
-- (persistance.mapper), eksport/import kontekstu oraz migracje Java (V20260915120000 i dalsze).
-- Typy kolumn według klas modelu (persistance.model):
--   String, enum                      -> TEXT
--   LocalDate, LocalDateTime          -> TEXT (ISO 8601, tak jak wiąże je sterownik sqlite-jdbc)
--   BigDecimal                        -> NUMERIC
--   int, long, Integer, BigInteger    -> INTEGER
--   boolean (0/1), LocalStatus (kod)  -> INTEGER
--   byte[]                            -> BLOB
-- Tabele z kolumną id mają INTEGER PRIMARY KEY AUTOINCREMENT (import kontekstu czyta
-- sqlite_sequence). Tabele podrzędne sortowane po rowid nie mają kolumny id.
-- Wiersze podrzędne faktury (faktura_id / id_faktury) i dokumentu JPK (jpk_id) wskazują rodzica
-- kluczem obcym z ON DELETE CASCADE: program usuwa fakturę i dokument JPK samym wierszem nadrzędnym
-- (klucze obce są włączone, PersistenceModule: JDBC.foreign_keys), a wiersze podrzędne idą razem z nim.

-- ---------------------------------------------------------------- słowniki i ustawienia

CREATE TABLE slownik (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    kod TEXT NOT NULL UNIQUE
);

CREATE TABLE wartosc_slownikowa (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    slownik_id INTEGER,
    klucz TEXT,
    wartosc TEXT,
    priorytet INTEGER
);

-- Ustawienie globalne ma pusty (albo NULL) nip_kontekstu; UPSERT działa na parze (klucz, nip_kontekstu).
CREATE TABLE ustawienia (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    klucz TEXT NOT NULL,
    wartosc TEXT,
    nip_kontekstu TEXT,
    UNIQUE (klucz, nip_kontekstu)
);

-- ---------------------------------------------------------------- numeracja

CREATE TABLE schematy_numeracji (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    nazwa TEXT,
    wzor TEXT,
    strategia_resetu TEXT,
    start_roku_finansowego INTEGER
);

CREATE TABLE liczniki_numeracji (
    id_schematu INTEGER NOT NULL,
    nip TEXT NOT NULL,
    dyskryminator TEXT NOT NULL,
    rok INTEGER NOT NULL,
    miesiac INTEGER NOT NULL,
    ostatnia_wartosc INTEGER NOT NULL,
    PRIMARY KEY (id_schematu, nip, dyskryminator, rok, miesiac)
);

-- ---------------------------------------------------------------- kontekst (firma)

CREATE TABLE kontekst (
    nip TEXT PRIMARY KEY,
    nazwa TEXT,
    sciezka_klucza_prywatnego TEXT,
    sciezka_klucza_publicznego TEXT,
    haslo_klucza_prywatnego TEXT,
    token TEXT,
    prefiks_podatnika TEXT,
    nr_eori TEXT,
    id_schematu_numeracji INTEGER,
    status_info_podatnika INTEGER,
    email TEXT,
    telefon TEXT,
    stopka_faktury TEXT,
    domyslna_forma_platnosci INTEGER,
    logo BLOB,
    rejestr_pelna_nazwa TEXT,
    rejestr_krs TEXT,
    rejestr_regon TEXT,
    rejestr_bdo TEXT,
    adres_kod_kraju TEXT,
    adres_l1 TEXT,
    adres_l2 TEXT,
    adres_gln TEXT,
    adres_koresp_kod_kraju TEXT,
    adres_koresp_l1 TEXT,
    adres_koresp_l2 TEXT,
    adres_koresp_gln TEXT
);

CREATE TABLE kontekst_konta_bankowe (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    kontekst_nip TEXT,
    numer_konta TEXT,
    bank TEXT,
    swift TEXT,
    alias TEXT,
    waluta TEXT,
    domyslne INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE podmioty (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    kontekst TEXT,
    nip TEXT,
    nazwa TEXT,
    prefiks_ue TEXT,
    nr_vat_ue TEXT,
    nr_eori TEXT,
    nr_id TEXT,
    kod_kraju_nadania_tin TEXT,
    id_wew TEXT,
    brak_id INTEGER,
    adres_kod_kraju TEXT,
    adres_l1 TEXT,
    adres_l2 TEXT,
    adres_gln TEXT,
    adres_koresp_kod_kraju TEXT,
    adres_koresp_l1 TEXT,
    adres_koresp_l2 TEXT,
    adres_koresp_gln TEXT,
    email TEXT,
    telefon TEXT,
    nr_klienta TEXT,
    id_nabywcy TEXT,
    rola TEXT,
    opis_roli_innej TEXT,
    udzial NUMERIC,
    status_info_podatnika INTEGER,
    jst INTEGER,
    gv INTEGER
);

CREATE TABLE produkty (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    kontekst TEXT,
    nazwa TEXT,
    indeks TEXT,
    gtin TEXT,
    pkwiu TEXT,
    cn TEXT,
    pkob TEXT,
    jednostka_miary TEXT,
    cena_netto NUMERIC,
    waluta TEXT,
    stawka_vat TEXT,
    kod_gtu TEXT
);

CREATE TABLE certyfikat_offline (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    kontekst_nip TEXT,
    numer_seryjny TEXT,
    nazwa TEXT,
    algorytm TEXT,
    certyfikat_der TEXT,
    klucz_prywatny_der TEXT,
    nr_ref_wniosku TEXT,
    status_wniosku TEXT,
    przyczyna_odrzucenia TEXT,
    wazny_od TEXT,
    wazny_do TEXT,
    uniewazniony INTEGER NOT NULL DEFAULT 0,
    data_utworzenia TEXT
);

-- UPSERT działa na trójce (kontekst_nip, klucz_kontrahenta, kierunek).
CREATE TABLE rozliczenia_kontrahentow (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    kontekst_nip TEXT NOT NULL,
    klucz_kontrahenta TEXT NOT NULL,
    kierunek TEXT NOT NULL,
    rozliczony_do TEXT,
    nazwa_kontrahenta TEXT,
    zmieniono TEXT,
    UNIQUE (kontekst_nip, klucz_kontrahenta, kierunek)
);

-- UPSERT działa na parze (waluta, dzien).
CREATE TABLE kursy_nbp (
    waluta TEXT NOT NULL,
    dzien TEXT NOT NULL,
    kurs NUMERIC,
    kurs_z_dnia TEXT,
    pobrano TEXT,
    PRIMARY KEY (waluta, dzien)
);

-- ---------------------------------------------------------------- faktury

-- Kolumny, których INSERT nie podaje (kurs_nbp, kurs_nbp_wersja, out_of_context, excluded_*),
-- dostają wartości domyślne.
CREATE TABLE faktury (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    kontekst_nip TEXT,
    data_wytworzenia TEXT,
    data_wytworzenia_offset_minutes INTEGER,
    data_wysylki_ksef TEXT,
    system_info TEXT,
    stopka_faktury TEXT,
    zalacznik_xml TEXT,
    local_status INTEGER,
    checksum TEXT,
    numer_faktury TEXT,
    numer_ksef TEXT,
    rodzaj_faktury TEXT,
    vat_calculation_mode TEXT,
    kod_waluty TEXT,
    data_wystawienia TEXT,
    miejsce_wystawienia TEXT,
    data_sprzedazy TEXT,
    emit_data_sprzedazy INTEGER,
    okres_sprzedazy_od TEXT,
    okres_sprzedazy_do TEXT,
    rodzaj_obowiazku_podatkowego TEXT,
    data_obowiazku_podatkowego TEXT,
    suma_netto NUMERIC,
    suma_vat NUMERIC,
    kwota_ogol NUMERIC,
    kurs_waluty_z NUMERIC,
    do_zaplaty NUMERIC,
    do_rozliczenia NUMERIC,
    suma_obciazen NUMERIC,
    suma_odliczen NUMERIC,
    netto_23 NUMERIC,
    vat_23 NUMERIC,
    vat_23_w NUMERIC,
    netto_8 NUMERIC,
    vat_8 NUMERIC,
    vat_8_w NUMERIC,
    netto_5 NUMERIC,
    vat_5 NUMERIC,
    vat_5_w NUMERIC,
    netto_taxi NUMERIC,
    vat_taxi NUMERIC,
    vat_taxi_w NUMERIC,
    netto_marza NUMERIC,
    vat_marza NUMERIC,
    netto_wdt NUMERIC,
    netto_eksport NUMERIC,
    netto_0_kraj NUMERIC,
    netto_zw NUMERIC,
    netto_np NUMERIC,
    netto_np2 NUMERIC,
    netto_oo NUMERIC,
    srodek_trwaly INTEGER,
    kwota_korekty_89b_ust1 NUMERIC,
    kwota_korekty_89b_ust4 NUMERIC,
    kwota_korekty_naliczonego_st NUMERIC,
    kwota_korekty_naliczonego_pozostale NUMERIC,
    osoba_fizyczna INTEGER,
    zaplacono INTEGER,
    data_zaplaty TEXT,
    znacznik_zaplaty_czesciowej INTEGER,
    kwota_zaplacona NUMERIC,
    oplacona INTEGER,
    opis_dla_ksiegowej TEXT,
    ulga_na_zle_dlugi INTEGER,
    termin_platnosci TEXT,
    opis_platnosci TEXT,
    forma_platnosci INTEGER,
    platnosc_inna INTEGER,
    link_do_platnosci TEXT,
    ipk_ksef TEXT,
    numer_rachunku TEXT,
    nazwa_banku TEXT,
    swift TEXT,
    opis_rachunku TEXT,
    rachunek_wlasny_banku INTEGER,
    emit_rachunek_bankowy INTEGER,
    kubelki_zrodla TEXT,
    faktura_do_paragonu INTEGER,
    podmiot_powiazany INTEGER,
    zwrot_akcyzy INTEGER,
    metoda_kasowa INTEGER,
    samofakturowanie INTEGER,
    odwrotne_obciazenie INTEGER,
    mpp INTEGER,
    zwolnienie_z_podatku INTEGER,
    podstawa_zwolnienia TEXT,
    podstawa_zwolnienia_rodzaj TEXT,
    nowe_srodki_transportu INTEGER,
    procedura_marzy INTEGER,
    p_marzy_wariant TEXT,
    suma_brutto_marza NUMERIC,
    procedura_uproszczona INTEGER,
    przyczyna_korekty TEXT,
    typ_korekty TEXT,
    numer_faktury_korygowanej TEXT,
    data_faktury_korygowanej TEXT,
    numer_ksef_faktury_korygowanej TEXT,
    faktura_korygowana_poza_ksef INTEGER,
    okres_korygowany TEXT,
    nr_fa_korygowany TEXT,
    p_15_zk NUMERIC,
    kurs_waluty_zk NUMERIC,
    tryb_delty_korekty TEXT,
    podmiot1k_nip TEXT,
    podmiot1k_nazwa TEXT,
    podmiot1k_prefiks_ue TEXT,
    podmiot1k_adres_kod_kraju TEXT,
    podmiot1k_adres_l1 TEXT,
    podmiot1k_adres_l2 TEXT,
    podmiot1k_adres_gln TEXT,
    podmiot2k_nip TEXT,
    podmiot2k_nazwa TEXT,
    podmiot2k_prefiks_ue TEXT,
    podmiot2k_nr_vat_ue TEXT,
    podmiot2k_nr_id TEXT,
    podmiot2k_kod_kraju_tin TEXT,
    podmiot2k_brak_id INTEGER,
    podmiot2k_id_nabywcy TEXT,
    podmiot2k_adres_kod_kraju TEXT,
    podmiot2k_adres_l1 TEXT,
    podmiot2k_adres_l2 TEXT,
    podmiot2k_adres_gln TEXT,
    warunki_dostawy TEXT,
    opis_ladunku TEXT,
    podmiot_posredniczacy INTEGER,
    sprzedawca_nip TEXT,
    sprzedawca_nazwa TEXT,
    sprzedawca_prefiks_ue TEXT,
    sprzedawca_prefiks_ze_zrodla INTEGER,
    sprzedawca_nr_eori TEXT,
    sprzedawca_email TEXT,
    sprzedawca_telefon TEXT,
    sprzedawca_adres_kod_kraju TEXT,
    sprzedawca_adres_l1 TEXT,
    sprzedawca_adres_l2 TEXT,
    sprzedawca_adres_gln TEXT,
    sprzedawca_koresp_kod_kraju TEXT,
    sprzedawca_koresp_l1 TEXT,
    sprzedawca_koresp_l2 TEXT,
    sprzedawca_koresp_gln TEXT,
    nabywca_nip TEXT,
    nabywca_nazwa TEXT,
    nabywca_prefiks_ue TEXT,
    nabywca_nr_vat_ue TEXT,
    nabywca_nr_eori TEXT,
    nabywca_nr_id TEXT,
    nabywca_kod_kraju_tin TEXT,
    nabywca_brak_id INTEGER,
    nabywca_jst TEXT,
    nabywca_gv TEXT,
    nabywca_email TEXT,
    nabywca_telefon TEXT,
    nabywca_nr_klienta TEXT,
    nabywca_id_nabywcy TEXT,
    nabywca_adres_kod_kraju TEXT,
    nabywca_adres_l1 TEXT,
    nabywca_adres_l2 TEXT,
    nabywca_adres_gln TEXT,
    nabywca_koresp_kod_kraju TEXT,
    nabywca_koresp_l1 TEXT,
    nabywca_koresp_l2 TEXT,
    nabywca_koresp_gln TEXT,
    upowazniony_nip TEXT,
    upowazniony_nazwa TEXT,
    upowazniony_nr_eori TEXT,
    upowazniony_rola INTEGER,
    upowazniony_adres_kod_kraju TEXT,
    upowazniony_adres_l1 TEXT,
    upowazniony_adres_l2 TEXT,
    proforma_zrodlowa_numer TEXT,
    tryb_offline INTEGER,
    data_wystawienia_offline TEXT,
    termin_wysylki TEXT,
    certyfikat_offline_numer TEXT,
    kurs_nbp NUMERIC,
    kurs_nbp_wersja INTEGER NOT NULL DEFAULT 0,
    out_of_context INTEGER NOT NULL DEFAULT 0,
    excluded_at TEXT,
    excluded_reason TEXT,
    excluded_by TEXT
);

CREATE INDEX faktury_kontekst_nip ON faktury (kontekst_nip);

-- Każde unieważnienie kursu NBP (kurs_nbp ustawiony na NULL, np. przy edycji faktury) podnosi
-- kurs_nbp_wersja, więc zapis kursu pobranego dla starszej wersji faktury (ustawKursNbp) nie trafia.
CREATE TRIGGER faktury_kurs_nbp_wersja AFTER UPDATE OF kurs_nbp ON faktury
WHEN NEW.kurs_nbp IS NULL
BEGIN
    UPDATE faktury SET kurs_nbp_wersja = OLD.kurs_nbp_wersja + 1 WHERE id = NEW.id;
END;

CREATE TABLE faktury_xml (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    tresc BLOB,
    tresc_offline BLOB
);

CREATE TABLE faktury_upo (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    tresc BLOB
);

-- UPSERT działa na parze (id_faktury, klucz).
CREATE TABLE faktury_meta (
    id_faktury INTEGER NOT NULL REFERENCES faktury(id) ON DELETE CASCADE,
    klucz TEXT NOT NULL,
    wartosc TEXT,
    PRIMARY KEY (id_faktury, klucz)
);

CREATE TABLE faktura_pozycje (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    uu_id TEXT,
    nr_wiersza_fa INTEGER,
    data_dostawy TEXT,
    emit_data_dostawy INTEGER,
    nazwa TEXT,
    indeks TEXT,
    gtin TEXT,
    pkwiu TEXT,
    cn TEXT,
    pkob TEXT,
    jednostka_miary TEXT,
    ilosc NUMERIC,
    emit_ilosc INTEGER,
    cena_netto NUMERIC,
    emit_cena_netto INTEGER,
    cena_brutto NUMERIC,
    emit_cena_brutto INTEGER,
    kwota_opustu NUMERIC,
    wartosc_netto NUMERIC,
    emit_wartosc_netto INTEGER,
    wartosc_brutto NUMERIC,
    emit_wartosc_brutto INTEGER,
    stawka_vat TEXT,
    kwota_vat NUMERIC,
    emit_kwota_vat INTEGER,
    stawka_vat_xii NUMERIC,
    zalacznik_15 INTEGER,
    kwota_akcyzy NUMERIC,
    kod_gtu TEXT,
    procedura TEXT,
    kurs_waluty NUMERIC,
    stan_przed INTEGER,
    waluta TEXT,
    kwoty_nieznane INTEGER,
    kolejnosc_zrodla INTEGER
);

-- Stan pozycji przed korektą: te same kolumny co faktura_pozycje.
CREATE TABLE faktura_pozycje_korekta_przed (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    uu_id TEXT,
    nr_wiersza_fa INTEGER,
    data_dostawy TEXT,
    emit_data_dostawy INTEGER,
    nazwa TEXT,
    indeks TEXT,
    gtin TEXT,
    pkwiu TEXT,
    cn TEXT,
    pkob TEXT,
    jednostka_miary TEXT,
    ilosc NUMERIC,
    emit_ilosc INTEGER,
    cena_netto NUMERIC,
    emit_cena_netto INTEGER,
    cena_brutto NUMERIC,
    emit_cena_brutto INTEGER,
    kwota_opustu NUMERIC,
    wartosc_netto NUMERIC,
    emit_wartosc_netto INTEGER,
    wartosc_brutto NUMERIC,
    emit_wartosc_brutto INTEGER,
    stawka_vat TEXT,
    kwota_vat NUMERIC,
    emit_kwota_vat INTEGER,
    stawka_vat_xii NUMERIC,
    zalacznik_15 INTEGER,
    kwota_akcyzy NUMERIC,
    kod_gtu TEXT,
    procedura TEXT,
    kurs_waluty NUMERIC,
    stan_przed INTEGER,
    waluta TEXT,
    kwoty_nieznane INTEGER,
    kolejnosc_zrodla INTEGER
);

-- Tabele podrzędne faktury z kolumną faktura_id.

CREATE TABLE faktura_dalsze_kontakty (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    podmiot INTEGER,
    kolejnosc INTEGER,
    email TEXT,
    telefon TEXT
);

CREATE TABLE faktura_dalsze_rachunki (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    nr_rb TEXT,
    swift TEXT,
    rachunek_wlasny_banku INTEGER,
    nazwa_banku TEXT,
    opis_rachunku TEXT
);

CREATE TABLE faktura_dalsze_stopki (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    tresc TEXT
);

CREATE TABLE faktura_dodatkowe_faktury_korygowane (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    numer_faktury TEXT,
    data_wystawienia TEXT,
    numer_ksef TEXT,
    korygowana_poza_ksef INTEGER
);

CREATE TABLE faktura_dodatkowe_terminy_platnosci (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    data TEXT
);

CREATE TABLE faktura_faktury_zaliczkowe_ksef (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    numer_ksef TEXT
);

CREATE TABLE faktura_terminy_platnosci_opisy (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    termin TEXT,
    termin_glowny INTEGER,
    ilosc INTEGER,
    jednostka TEXT,
    zdarzenie_poczatkowe TEXT
);

CREATE TABLE faktura_umowy (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    nr_umowy TEXT,
    data_umowy TEXT
);

-- Najwyżej jeden wiersz na fakturę (INSERT OR REPLACE).
CREATE TABLE faktura_zamowienie (
    faktura_id INTEGER NOT NULL UNIQUE REFERENCES faktury(id) ON DELETE CASCADE,
    wartosc_zamowienia NUMERIC
);

CREATE TABLE faktura_zamowienie_ref (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    numer_zamowienia TEXT,
    data_zamowienia TEXT
);

CREATE TABLE faktura_zamowienie_wiersze (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    nr_wiersza INTEGER,
    uu_id TEXT,
    nazwa TEXT,
    indeks TEXT,
    gtin TEXT,
    pkwiu TEXT,
    cn TEXT,
    pkob TEXT,
    jednostka_miary TEXT,
    ilosc NUMERIC,
    cena_netto NUMERIC,
    wartosc_netto NUMERIC,
    kwota_vat NUMERIC,
    stawka_vat TEXT,
    stawka_vat_xii NUMERIC,
    zalacznik_15 INTEGER,
    kod_gtu TEXT,
    procedura TEXT,
    kwota_akcyzy NUMERIC,
    stan_przed INTEGER
);

CREATE TABLE faktura_zaplaty_czesciowe (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    faktura_id INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    kwota NUMERIC,
    data TEXT,
    platnosc_inna INTEGER,
    opis_platnosci TEXT,
    forma_platnosci INTEGER
);

-- Tabele podrzędne faktury z kolumną id_faktury.

CREATE TABLE faktura_dodatkowe_opisy (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    klucz TEXT,
    wartosc TEXT,
    nr_wiersza INTEGER
);

CREATE TABLE faktura_nry_partii_towaru (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    nr_partii TEXT
);

CREATE TABLE faktura_podmioty_trzecie (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    nip TEXT,
    nazwa TEXT,
    prefiks_ue TEXT,
    nr_vat_ue TEXT,
    nr_eori TEXT,
    nr_id TEXT,
    kod_kraju_tin TEXT,
    id_wew TEXT,
    brak_id INTEGER,
    adres_kod_kraju TEXT,
    adres_l1 TEXT,
    adres_l2 TEXT,
    adres_gln TEXT,
    adres_koresp_kod_kraju TEXT,
    adres_koresp_l1 TEXT,
    adres_koresp_l2 TEXT,
    adres_koresp_gln TEXT,
    email TEXT,
    telefon TEXT,
    nr_klienta TEXT,
    id_nabywcy TEXT,
    rola TEXT,
    opis_roli_innej TEXT,
    udzial NUMERIC,
    status_info_podatnika INTEGER,
    jst INTEGER,
    gv INTEGER
);

CREATE TABLE faktura_rachunki_faktora (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    nr_rb TEXT,
    swift TEXT,
    rachunek_wlasny_banku INTEGER,
    nazwa_banku TEXT,
    opis_rachunku TEXT
);

CREATE TABLE faktura_rejestry (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    pelna_nazwa TEXT,
    krs TEXT,
    regon TEXT,
    bdo TEXT
);

CREATE TABLE faktura_rozliczenie_obciazenia (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    kwota NUMERIC,
    powod TEXT
);

CREATE TABLE faktura_rozliczenie_odliczenia (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    kwota NUMERIC,
    powod TEXT
);

CREATE TABLE faktura_transporty (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    transport_xml TEXT
);

CREATE TABLE faktura_wz (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    numer_wz TEXT
);

CREATE TABLE faktura_zaliczka_czesciowa (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    kolejnosc INTEGER,
    p_6z TEXT,
    p_15z NUMERIC,
    kurs_waluty_zw NUMERIC
);

CREATE TABLE faktura_zaliczkowe (
    id_faktury INTEGER REFERENCES faktury(id) ON DELETE CASCADE,
    numer_faktury_zaliczkowej TEXT
);

CREATE INDEX faktury_xml_faktura_id ON faktury_xml (faktura_id);
CREATE INDEX faktury_upo_faktura_id ON faktury_upo (faktura_id);
CREATE INDEX faktura_pozycje_faktura_id ON faktura_pozycje (faktura_id);
CREATE INDEX faktura_pozycje_korekta_przed_faktura_id ON faktura_pozycje_korekta_przed (faktura_id);
CREATE INDEX faktura_dalsze_kontakty_faktura_id ON faktura_dalsze_kontakty (faktura_id);
CREATE INDEX faktura_dalsze_rachunki_faktura_id ON faktura_dalsze_rachunki (faktura_id);
CREATE INDEX faktura_dalsze_stopki_faktura_id ON faktura_dalsze_stopki (faktura_id);
CREATE INDEX faktura_dodatkowe_faktury_korygowane_faktura_id ON faktura_dodatkowe_faktury_korygowane (faktura_id);
CREATE INDEX faktura_dodatkowe_terminy_platnosci_faktura_id ON faktura_dodatkowe_terminy_platnosci (faktura_id);
CREATE INDEX faktura_faktury_zaliczkowe_ksef_faktura_id ON faktura_faktury_zaliczkowe_ksef (faktura_id);
CREATE INDEX faktura_terminy_platnosci_opisy_faktura_id ON faktura_terminy_platnosci_opisy (faktura_id);
CREATE INDEX faktura_umowy_faktura_id ON faktura_umowy (faktura_id);
CREATE INDEX faktura_zamowienie_ref_faktura_id ON faktura_zamowienie_ref (faktura_id);
CREATE INDEX faktura_zamowienie_wiersze_faktura_id ON faktura_zamowienie_wiersze (faktura_id);
CREATE INDEX faktura_zaplaty_czesciowe_faktura_id ON faktura_zaplaty_czesciowe (faktura_id);
CREATE INDEX faktura_dodatkowe_opisy_id_faktury ON faktura_dodatkowe_opisy (id_faktury);
CREATE INDEX faktura_nry_partii_towaru_id_faktury ON faktura_nry_partii_towaru (id_faktury);
CREATE INDEX faktura_podmioty_trzecie_id_faktury ON faktura_podmioty_trzecie (id_faktury);
CREATE INDEX faktura_rachunki_faktora_id_faktury ON faktura_rachunki_faktora (id_faktury);
CREATE INDEX faktura_rejestry_id_faktury ON faktura_rejestry (id_faktury);
CREATE INDEX faktura_rozliczenie_obciazenia_id_faktury ON faktura_rozliczenie_obciazenia (id_faktury);
CREATE INDEX faktura_rozliczenie_odliczenia_id_faktury ON faktura_rozliczenie_odliczenia (id_faktury);
CREATE INDEX faktura_transporty_id_faktury ON faktura_transporty (id_faktury);
CREATE INDEX faktura_wz_id_faktury ON faktura_wz (id_faktury);
CREATE INDEX faktura_zaliczka_czesciowa_id_faktury ON faktura_zaliczka_czesciowa (id_faktury);
CREATE INDEX faktura_zaliczkowe_id_faktury ON faktura_zaliczkowe (id_faktury);

-- ---------------------------------------------------------------- JPK

CREATE TABLE jpk_dokumenty (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    format TEXT,
    kod_formularza TEXT,
    kod_systemowy TEXT,
    wersja_schemy TEXT,
    wariant_formularza INTEGER,
    data_wytworzenia_jpk TEXT,
    nazwa_systemu TEXT,
    cel_zlozenia INTEGER,
    cel_zlozenia_poz TEXT,
    kod_urzedu TEXT,
    rok INTEGER,
    miesiac INTEGER,
    podmiot_rola TEXT,
    podmiot_typ TEXT,
    podmiot_nip TEXT,
    podmiot_pelna_nazwa TEXT,
    podmiot_imie_pierwsze TEXT,
    podmiot_nazwisko TEXT,
    podmiot_data_urodzenia TEXT,
    podmiot_email TEXT,
    podmiot_telefon TEXT,
    deklaracja_kod_formularza TEXT,
    deklaracja_kod_systemowy TEXT,
    deklaracja_kod_podatku TEXT,
    deklaracja_rodzaj_zobowiazania TEXT,
    deklaracja_wersja_schemy TEXT,
    deklaracja_wariant_formularza INTEGER,
    deklaracja_kwartal INTEGER,
    deklaracja_pouczenia NUMERIC,
    deklaracja_pozycje_json TEXT,
    sprzedaz_ctrl_liczba_wierszy INTEGER,
    sprzedaz_ctrl_podatek_nalezny NUMERIC,
    zakup_ctrl_liczba_wierszy INTEGER,
    zakup_ctrl_podatek_naliczony NUMERIC,
    source_xml TEXT,
    updated_at TEXT
);

CREATE TABLE jpk_sprzedaz_wiersze (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    jpk_id INTEGER REFERENCES jpk_dokumenty(id) ON DELETE CASCADE,
    lp_sprzedazy INTEGER,
    kod_kraju_nadania_tin TEXT,
    nr_kontrahenta TEXT,
    nazwa_kontrahenta TEXT,
    dowod_sprzedazy TEXT,
    data_wystawienia TEXT,
    data_sprzedazy TEXT,
    typ_dokumentu TEXT,
    gtu_01 INTEGER,
    gtu_02 INTEGER,
    gtu_03 INTEGER,
    gtu_04 INTEGER,
    gtu_05 INTEGER,
    gtu_06 INTEGER,
    gtu_07 INTEGER,
    gtu_08 INTEGER,
    gtu_09 INTEGER,
    gtu_10 INTEGER,
    gtu_11 INTEGER,
    gtu_12 INTEGER,
    gtu_13 INTEGER,
    wstoee INTEGER,
    ied INTEGER,
    tp INTEGER,
    ttwnt INTEGER,
    ttd INTEGER,
    mrt INTEGER,
    mruz INTEGER,
    i_42 INTEGER,
    i_63 INTEGER,
    bspv INTEGER,
    bspv_dostawa INTEGER,
    bmpv_prowizja INTEGER,
    korekta_podstawy_opodt INTEGER,
    data_zaplaty TEXT,
    termin_platnosci TEXT,
    k_10 NUMERIC,
    k_11 NUMERIC,
    k_12 NUMERIC,
    k_13 NUMERIC,
    k_14 NUMERIC,
    k_15 NUMERIC,
    k_16 NUMERIC,
    k_17 NUMERIC,
    k_18 NUMERIC,
    k_19 NUMERIC,
    k_20 NUMERIC,
    k_21 NUMERIC,
    k_22 NUMERIC,
    k_23 NUMERIC,
    k_24 NUMERIC,
    k_25 NUMERIC,
    k_26 NUMERIC,
    k_27 NUMERIC,
    k_28 NUMERIC,
    k_29 NUMERIC,
    k_30 NUMERIC,
    k_31 NUMERIC,
    k_32 NUMERIC,
    k_33 NUMERIC,
    k_34 NUMERIC,
    k_35 NUMERIC,
    k_36 NUMERIC,
    sprzedaz_vat_marza NUMERIC
);

CREATE TABLE jpk_zakup_wiersze (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    jpk_id INTEGER REFERENCES jpk_dokumenty(id) ON DELETE CASCADE,
    lp_zakupu INTEGER,
    kod_kraju_nadania_tin TEXT,
    nr_dostawcy TEXT,
    nazwa_dostawcy TEXT,
    dowod_zakupu TEXT,
    data_zakupu TEXT,
    data_wplywu TEXT,
    dokument_zakupu TEXT,
    imp INTEGER,
    k_40 NUMERIC,
    k_41 NUMERIC,
    k_42 NUMERIC,
    k_43 NUMERIC,
    k_44 NUMERIC,
    k_45 NUMERIC,
    k_46 NUMERIC,
    k_47 NUMERIC,
    zakup_vat_marza NUMERIC
);

CREATE INDEX jpk_sprzedaz_wiersze_jpk_id ON jpk_sprzedaz_wiersze (jpk_id);
CREATE INDEX jpk_zakup_wiersze_jpk_id ON jpk_zakup_wiersze (jpk_id);
