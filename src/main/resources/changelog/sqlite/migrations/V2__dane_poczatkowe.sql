-- Dane początkowe nowej bazy: schematy numeracji, których szuka program po nazwie
-- (SchematNumeracjiServiceImpl.DEFAULT_SCHEME_NAME, PREFERRED_CONTEXT_SCHEME_NAME), oraz słowniki
-- pól formularzy (SlownikService) z wartościami typów schematu FA(3): klucz = kod zapisywany
-- w fakturze, wartosc = etykieta na liście.

INSERT INTO schematy_numeracji (nazwa, wzor, strategia_resetu, start_roku_finansowego) VALUES
    ('Standardowa Faktura Roczna', 'FV/[numer]/[rok]', 'YEARLY', 1),
    ('Numer/Rok (00004/2026)', '[numer_5]/[rok]', 'YEARLY', 1);

INSERT INTO slownik (kod) VALUES
    ('TRodzajFaktury'),
    ('TStawkaPodatku'),
    ('TFormaPlatnosci'),
    ('TGTU'),
    ('TKodWaluty'),
    ('Podmiot2_JST'),
    ('Podmiot2_GV');

INSERT INTO wartosc_slownikowa (slownik_id, klucz, wartosc, priorytet)
SELECT s.id, w.klucz, w.wartosc, w.priorytet FROM slownik s, (
    SELECT 'VAT' AS klucz, 'Standardowa' AS wartosc, 1 AS priorytet
    UNION ALL SELECT 'KOR', 'Korekta', 2
    UNION ALL SELECT 'ZAL', 'Zaliczkowa', 3
    UNION ALL SELECT 'ROZ', 'Rozliczeniowa', 4
    UNION ALL SELECT 'UPR', 'Uproszczona', 5
    UNION ALL SELECT 'KOR_ZAL', 'Korekta zaliczkowa', 6
    UNION ALL SELECT 'KOR_ROZ', 'Korekta rozliczeniowa', 7
) w WHERE s.kod = 'TRodzajFaktury';

INSERT INTO wartosc_slownikowa (slownik_id, klucz, wartosc, priorytet)
SELECT s.id, w.klucz, w.wartosc, w.priorytet FROM slownik s, (
    SELECT '23' AS klucz, '23%' AS wartosc, 1 AS priorytet
    UNION ALL SELECT '22', '22%', 2
    UNION ALL SELECT '8', '8%', 3
    UNION ALL SELECT '7', '7%', 4
    UNION ALL SELECT '5', '5%', 5
    UNION ALL SELECT '4', '4%', 6
    UNION ALL SELECT '3', '3%', 7
    UNION ALL SELECT '0 KR', '0% (dostawa w kraju)', 8
    UNION ALL SELECT '0 WDT', '0% (WDT)', 9
    UNION ALL SELECT '0 EX', '0% (eksport)', 10
    UNION ALL SELECT 'zw', 'zw (zwolnione)', 11
    UNION ALL SELECT 'oo', 'oo (odwrotne obciążenie)', 12
    UNION ALL SELECT 'np I', 'np I (poza krajem)', 13
    UNION ALL SELECT 'np II', 'np II (usługi art. 100 ust. 1 pkt 4)', 14
) w WHERE s.kod = 'TStawkaPodatku';

INSERT INTO wartosc_slownikowa (slownik_id, klucz, wartosc, priorytet)
SELECT s.id, w.klucz, w.wartosc, w.priorytet FROM slownik s, (
    SELECT '1' AS klucz, 'Gotówka' AS wartosc, 1 AS priorytet
    UNION ALL SELECT '2', 'Karta', 2
    UNION ALL SELECT '3', 'Bon', 3
    UNION ALL SELECT '4', 'Czek', 4
    UNION ALL SELECT '5', 'Kredyt', 5
    UNION ALL SELECT '6', 'Przelew', 6
    UNION ALL SELECT '7', 'Mobilna', 7
) w WHERE s.kod = 'TFormaPlatnosci';

INSERT INTO wartosc_slownikowa (slownik_id, klucz, wartosc, priorytet)
SELECT s.id, w.klucz, w.wartosc, w.priorytet FROM slownik s, (
    SELECT 'GTU_01' AS klucz, 'GTU_01 napoje alkoholowe' AS wartosc, 1 AS priorytet
    UNION ALL SELECT 'GTU_02', 'GTU_02 paliwa', 2
    UNION ALL SELECT 'GTU_03', 'GTU_03 oleje opałowe i smarowe', 3
    UNION ALL SELECT 'GTU_04', 'GTU_04 wyroby tytoniowe', 4
    UNION ALL SELECT 'GTU_05', 'GTU_05 odpady', 5
    UNION ALL SELECT 'GTU_06', 'GTU_06 urządzenia elektroniczne', 6
    UNION ALL SELECT 'GTU_07', 'GTU_07 pojazdy i części', 7
    UNION ALL SELECT 'GTU_08', 'GTU_08 metale szlachetne i nieszlachetne', 8
    UNION ALL SELECT 'GTU_09', 'GTU_09 leki i wyroby medyczne', 9
    UNION ALL SELECT 'GTU_10', 'GTU_10 budynki, budowle i grunty', 10
    UNION ALL SELECT 'GTU_11', 'GTU_11 gazy cieplarniane', 11
    UNION ALL SELECT 'GTU_12', 'GTU_12 usługi niematerialne', 12
    UNION ALL SELECT 'GTU_13', 'GTU_13 usługi transportowe i magazynowe', 13
) w WHERE s.kod = 'TGTU';

INSERT INTO wartosc_slownikowa (slownik_id, klucz, wartosc, priorytet)
SELECT s.id, w.klucz, w.wartosc, w.priorytet FROM slownik s, (
    SELECT 'PLN' AS klucz, 'PLN' AS wartosc, 1 AS priorytet
    UNION ALL SELECT 'EUR', 'EUR', 2
    UNION ALL SELECT 'USD', 'USD', 3
    UNION ALL SELECT 'GBP', 'GBP', 4
    UNION ALL SELECT 'CHF', 'CHF', 5
    UNION ALL SELECT 'AED', 'AED', 100
    UNION ALL SELECT 'AFN', 'AFN', 100
    UNION ALL SELECT 'ALL', 'ALL', 100
    UNION ALL SELECT 'AMD', 'AMD', 100
    UNION ALL SELECT 'ANG', 'ANG', 100
    UNION ALL SELECT 'AOA', 'AOA', 100
    UNION ALL SELECT 'ARS', 'ARS', 100
    UNION ALL SELECT 'AUD', 'AUD', 100
    UNION ALL SELECT 'AWG', 'AWG', 100
    UNION ALL SELECT 'AZN', 'AZN', 100
    UNION ALL SELECT 'BAM', 'BAM', 100
    UNION ALL SELECT 'BBD', 'BBD', 100
    UNION ALL SELECT 'BDT', 'BDT', 100
    UNION ALL SELECT 'BGN', 'BGN', 100
    UNION ALL SELECT 'BHD', 'BHD', 100
    UNION ALL SELECT 'BIF', 'BIF', 100
    UNION ALL SELECT 'BMD', 'BMD', 100
    UNION ALL SELECT 'BND', 'BND', 100
    UNION ALL SELECT 'BOB', 'BOB', 100
    UNION ALL SELECT 'BOV', 'BOV', 100
    UNION ALL SELECT 'BRL', 'BRL', 100
    UNION ALL SELECT 'BSD', 'BSD', 100
    UNION ALL SELECT 'BTN', 'BTN', 100
    UNION ALL SELECT 'BWP', 'BWP', 100
    UNION ALL SELECT 'BYN', 'BYN', 100
    UNION ALL SELECT 'BZD', 'BZD', 100
    UNION ALL SELECT 'CAD', 'CAD', 100
    UNION ALL SELECT 'CDF', 'CDF', 100
    UNION ALL SELECT 'CHE', 'CHE', 100
    UNION ALL SELECT 'CHW', 'CHW', 100
    UNION ALL SELECT 'CLF', 'CLF', 100
    UNION ALL SELECT 'CLP', 'CLP', 100
    UNION ALL SELECT 'CNY', 'CNY', 100
    UNION ALL SELECT 'COP', 'COP', 100
    UNION ALL SELECT 'COU', 'COU', 100
    UNION ALL SELECT 'CRC', 'CRC', 100
    UNION ALL SELECT 'CUC', 'CUC', 100
    UNION ALL SELECT 'CUP', 'CUP', 100
    UNION ALL SELECT 'CVE', 'CVE', 100
    UNION ALL SELECT 'CZK', 'CZK', 100
    UNION ALL SELECT 'DJF', 'DJF', 100
    UNION ALL SELECT 'DKK', 'DKK', 100
    UNION ALL SELECT 'DOP', 'DOP', 100
    UNION ALL SELECT 'DZD', 'DZD', 100
    UNION ALL SELECT 'EGP', 'EGP', 100
    UNION ALL SELECT 'ERN', 'ERN', 100
    UNION ALL SELECT 'ETB', 'ETB', 100
    UNION ALL SELECT 'FJD', 'FJD', 100
    UNION ALL SELECT 'FKP', 'FKP', 100
    UNION ALL SELECT 'GEL', 'GEL', 100
    UNION ALL SELECT 'GGP', 'GGP', 100
    UNION ALL SELECT 'GHS', 'GHS', 100
    UNION ALL SELECT 'GIP', 'GIP', 100
    UNION ALL SELECT 'GMD', 'GMD', 100
    UNION ALL SELECT 'GNF', 'GNF', 100
    UNION ALL SELECT 'GTQ', 'GTQ', 100
    UNION ALL SELECT 'GYD', 'GYD', 100
    UNION ALL SELECT 'HKD', 'HKD', 100
    UNION ALL SELECT 'HNL', 'HNL', 100
    UNION ALL SELECT 'HRK', 'HRK', 100
    UNION ALL SELECT 'HTG', 'HTG', 100
    UNION ALL SELECT 'HUF', 'HUF', 100
    UNION ALL SELECT 'IDR', 'IDR', 100
    UNION ALL SELECT 'ILS', 'ILS', 100
    UNION ALL SELECT 'IMP', 'IMP', 100
    UNION ALL SELECT 'INR', 'INR', 100
    UNION ALL SELECT 'IQD', 'IQD', 100
    UNION ALL SELECT 'IRR', 'IRR', 100
    UNION ALL SELECT 'ISK', 'ISK', 100
    UNION ALL SELECT 'JEP', 'JEP', 100
    UNION ALL SELECT 'JMD', 'JMD', 100
    UNION ALL SELECT 'JOD', 'JOD', 100
    UNION ALL SELECT 'JPY', 'JPY', 100
    UNION ALL SELECT 'KES', 'KES', 100
    UNION ALL SELECT 'KGS', 'KGS', 100
    UNION ALL SELECT 'KHR', 'KHR', 100
    UNION ALL SELECT 'KMF', 'KMF', 100
    UNION ALL SELECT 'KPW', 'KPW', 100
    UNION ALL SELECT 'KRW', 'KRW', 100
    UNION ALL SELECT 'KWD', 'KWD', 100
    UNION ALL SELECT 'KYD', 'KYD', 100
    UNION ALL SELECT 'KZT', 'KZT', 100
    UNION ALL SELECT 'LAK', 'LAK', 100
    UNION ALL SELECT 'LBP', 'LBP', 100
    UNION ALL SELECT 'LKR', 'LKR', 100
    UNION ALL SELECT 'LRD', 'LRD', 100
    UNION ALL SELECT 'LSL', 'LSL', 100
    UNION ALL SELECT 'LYD', 'LYD', 100
    UNION ALL SELECT 'MAD', 'MAD', 100
    UNION ALL SELECT 'MDL', 'MDL', 100
    UNION ALL SELECT 'MGA', 'MGA', 100
    UNION ALL SELECT 'MKD', 'MKD', 100
    UNION ALL SELECT 'MMK', 'MMK', 100
    UNION ALL SELECT 'MNT', 'MNT', 100
    UNION ALL SELECT 'MOP', 'MOP', 100
    UNION ALL SELECT 'MRU', 'MRU', 100
    UNION ALL SELECT 'MUR', 'MUR', 100
    UNION ALL SELECT 'MVR', 'MVR', 100
    UNION ALL SELECT 'MWK', 'MWK', 100
    UNION ALL SELECT 'MXN', 'MXN', 100
    UNION ALL SELECT 'MXV', 'MXV', 100
    UNION ALL SELECT 'MYR', 'MYR', 100
    UNION ALL SELECT 'MZN', 'MZN', 100
    UNION ALL SELECT 'NAD', 'NAD', 100
    UNION ALL SELECT 'NGN', 'NGN', 100
    UNION ALL SELECT 'NIO', 'NIO', 100
    UNION ALL SELECT 'NOK', 'NOK', 100
    UNION ALL SELECT 'NPR', 'NPR', 100
    UNION ALL SELECT 'NZD', 'NZD', 100
    UNION ALL SELECT 'OMR', 'OMR', 100
    UNION ALL SELECT 'PAB', 'PAB', 100
    UNION ALL SELECT 'PEN', 'PEN', 100
    UNION ALL SELECT 'PGK', 'PGK', 100
    UNION ALL SELECT 'PHP', 'PHP', 100
    UNION ALL SELECT 'PKR', 'PKR', 100
    UNION ALL SELECT 'PYG', 'PYG', 100
    UNION ALL SELECT 'QAR', 'QAR', 100
    UNION ALL SELECT 'RON', 'RON', 100
    UNION ALL SELECT 'RSD', 'RSD', 100
    UNION ALL SELECT 'RUB', 'RUB', 100
    UNION ALL SELECT 'RWF', 'RWF', 100
    UNION ALL SELECT 'SAR', 'SAR', 100
    UNION ALL SELECT 'SBD', 'SBD', 100
    UNION ALL SELECT 'SCR', 'SCR', 100
    UNION ALL SELECT 'SDG', 'SDG', 100
    UNION ALL SELECT 'SEK', 'SEK', 100
    UNION ALL SELECT 'SGD', 'SGD', 100
    UNION ALL SELECT 'SHP', 'SHP', 100
    UNION ALL SELECT 'SLE', 'SLE', 100
    UNION ALL SELECT 'SLL', 'SLL', 100
    UNION ALL SELECT 'SOS', 'SOS', 100
    UNION ALL SELECT 'SRD', 'SRD', 100
    UNION ALL SELECT 'SSP', 'SSP', 100
    UNION ALL SELECT 'STN', 'STN', 100
    UNION ALL SELECT 'SVC', 'SVC', 100
    UNION ALL SELECT 'SYP', 'SYP', 100
    UNION ALL SELECT 'SZL', 'SZL', 100
    UNION ALL SELECT 'THB', 'THB', 100
    UNION ALL SELECT 'TJS', 'TJS', 100
    UNION ALL SELECT 'TMT', 'TMT', 100
    UNION ALL SELECT 'TND', 'TND', 100
    UNION ALL SELECT 'TOP', 'TOP', 100
    UNION ALL SELECT 'TRY', 'TRY', 100
    UNION ALL SELECT 'TTD', 'TTD', 100
    UNION ALL SELECT 'TWD', 'TWD', 100
    UNION ALL SELECT 'TZS', 'TZS', 100
    UNION ALL SELECT 'UAH', 'UAH', 100
    UNION ALL SELECT 'UGX', 'UGX', 100
    UNION ALL SELECT 'USN', 'USN', 100
    UNION ALL SELECT 'UYI', 'UYI', 100
    UNION ALL SELECT 'UYU', 'UYU', 100
    UNION ALL SELECT 'UYW', 'UYW', 100
    UNION ALL SELECT 'UZS', 'UZS', 100
    UNION ALL SELECT 'VED', 'VED', 100
    UNION ALL SELECT 'VES', 'VES', 100
    UNION ALL SELECT 'VND', 'VND', 100
    UNION ALL SELECT 'VUV', 'VUV', 100
    UNION ALL SELECT 'WST', 'WST', 100
    UNION ALL SELECT 'XAF', 'XAF', 100
    UNION ALL SELECT 'XAG', 'XAG', 100
    UNION ALL SELECT 'XAU', 'XAU', 100
    UNION ALL SELECT 'XBA', 'XBA', 100
    UNION ALL SELECT 'XBB', 'XBB', 100
    UNION ALL SELECT 'XBC', 'XBC', 100
    UNION ALL SELECT 'XBD', 'XBD', 100
    UNION ALL SELECT 'XCD', 'XCD', 100
    UNION ALL SELECT 'XCG', 'XCG', 100
    UNION ALL SELECT 'XDR', 'XDR', 100
    UNION ALL SELECT 'XOF', 'XOF', 100
    UNION ALL SELECT 'XPD', 'XPD', 100
    UNION ALL SELECT 'XPF', 'XPF', 100
    UNION ALL SELECT 'XPT', 'XPT', 100
    UNION ALL SELECT 'XSU', 'XSU', 100
    UNION ALL SELECT 'XUA', 'XUA', 100
    UNION ALL SELECT 'XXX', 'XXX', 100
    UNION ALL SELECT 'YER', 'YER', 100
    UNION ALL SELECT 'ZAR', 'ZAR', 100
    UNION ALL SELECT 'ZMW', 'ZMW', 100
    UNION ALL SELECT 'ZWL', 'ZWL', 100
) w WHERE s.kod = 'TKodWaluty';

INSERT INTO wartosc_slownikowa (slownik_id, klucz, wartosc, priorytet)
SELECT s.id, w.klucz, w.wartosc, w.priorytet FROM slownik s, (
    SELECT '1' AS klucz, 'Tak' AS wartosc, 1 AS priorytet
    UNION ALL SELECT '2', 'Nie', 2
) w WHERE s.kod = 'Podmiot2_JST';

INSERT INTO wartosc_slownikowa (slownik_id, klucz, wartosc, priorytet)
SELECT s.id, w.klucz, w.wartosc, w.priorytet FROM slownik s, (
    SELECT '1' AS klucz, 'Tak' AS wartosc, 1 AS priorytet
    UNION ALL SELECT '2', 'Nie', 2
) w WHERE s.kod = 'Podmiot2_GV';
