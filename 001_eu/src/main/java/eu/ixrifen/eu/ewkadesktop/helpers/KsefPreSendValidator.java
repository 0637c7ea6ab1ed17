package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot1;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot2;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot3;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.extern.slf4j.Slf4j;

/**
 * Lokalna walidacja faktury <b>przed wysyłką do KSeF</b> — wyłapuje błędy, które
 * odrzuciłby KSeF, zanim faktura trafi do wysyłki.
 *
 * <p>Sprawdza sumy kontrolne NIP podmiotów, datę wystawienia, znaki niezalecane
 * w XML, załącznik oraz rozmiar dokumentu.
 */
@Slf4j
public final class KsefPreSendValidator {

    /** Limit XML faktury bez załącznika (1 MB). */
    static final int LIMIT_BEZ_ZALACZNIKA = 1_000_000;
    /** Limit XML faktury z załącznikiem (3 MB). */
    static final int LIMIT_Z_ZALACZNIKIEM = 3_000_000;

    /** Strefa, według której liczona jest data bieżąca KSeF. */
    private static final ZoneId STREFA_KSEF = ZoneId.of("Europe/Warsaw");

    private KsefPreSendValidator() { /* utility */ }

    /**
     * Zwraca listę blokujących braków faktury. Pusta lista = faktura przechodzi lokalną
     * walidację; niepusta = komunikaty do wyświetlenia, a wysyłka nie startuje.
     *
     * <p>Środowisko (produkcja lub nie) jest rozpoznawane z konfiguracji KSeF.
     * Patrz {@link #validate(Faktura, String, boolean)}.
     *
     * @param faktura    domenowy model ({@code Faktura} JAXB)
     * @param invoiceXml XML faktury; {@code null} pomija sprawdzenie rozmiaru
     *                   i znaków niezalecanych
     */
    public static List<String> validate(Faktura faktura, String invoiceXml) {
        // The production flag is read from the configuration on every call; the three-argument
        // variant lets callers pass it in.
        return validate(faktura, invoiceXml, KsefEnvironment.produkcja());
    }

    /**
     * Wariant z jawnym rodzajem środowiska.
     *
     * <p>Błędy sumy kontrolnej NIP blokują wysyłkę tylko na produkcji; poza nią są
     * jedynie logowane jako ostrzeżenie.</p>
     */
    static List<String> validate(Faktura faktura, String invoiceXml, boolean produkcjaKsef) {
        List<String> bledy = new ArrayList<>();
        // A null invoice gives an empty list, which callers read as a pass.
        if (faktura == null) {
            return bledy;
        }

        List<String> bledyNip = new ArrayList<>();
        sprawdzIdentyfikatory(faktura, bledyNip);
        // On production NIP errors block sending; elsewhere they are only logged and do not count
        // as errors.
        if (produkcjaKsef) {
            bledy.addAll(bledyNip);
        } else if (!bledyNip.isEmpty()) {
            log.warn("Niepoprawna suma kontrolna NIP ({}) — na środowisku testowym KSeF tej kontroli nie stosuje, więc wysyłka nie jest blokowana.", bledyNip);
        }

        // The other checks run on every environment, and all errors are collected rather than
        // stopping at the first.
        sprawdzDateWystawienia(faktura, bledy);
        sprawdzZnaki(invoiceXml, bledy);
        sprawdzZalacznik(faktura, bledy);
        // Runs after the attachment check, so an invoice with an attachment is rejected in any
        // case, whatever its size.
        sprawdzRozmiar(faktura, invoiceXml, bledy);
        return bledy;
    }

    /**
     * Blokuje fakturę z załącznikiem, której program nie umie wysłać
     * (wymaga wysyłki wsadowej).
     */
    private static void sprawdzZalacznik(Faktura faktura, List<String> bledy) {
        if (faktura.getZalacznik() != null) {
            bledy.add("Faktura z załącznikiem wymaga wysyłki wsadowej, której program" +
                    " jeszcze nie obsługuje (#92). KSeF odrzuciłby ją kodem 415.");
        }
    }

    /** Zbiera błędy sum kontrolnych NIP ze wszystkich struktur {@code Podmiot*}. */
    private static void sprawdzIdentyfikatory(Faktura faktura, List<String> bledy) {
        if (faktura.getPodmiot1() != null) {
            TPodmiot1 d = faktura.getPodmiot1().getDaneIdentyfikacyjne();
            if (d != null) {
                sprawdzNip(d.getNIP(), "Podmiot1 (sprzedawca)", bledy);
            }
        }
        if (faktura.getPodmiot2() != null) {
            TPodmiot2 d = faktura.getPodmiot2().getDaneIdentyfikacyjne();
            if (d != null) {
                sprawdzNip(d.getNIP(), "Podmiot2 (nabywca)", bledy);
            }
        }
        // Null Podmiot3 entries and entries without identification data are skipped; only Podmiot3
        // also has its IDWew checked.
        for (Faktura.Podmiot3 p3 : faktura.getPodmiot3s()) {
            TPodmiot3 d = p3 == null ? null : p3.getDaneIdentyfikacyjne();
            if (d == null) {
                continue;
            }
            String label = etykietaPodmiotu3(d);
            sprawdzNip(d.getNIP(), label, bledy);
            sprawdzIdWew(d.getIDWew(), label, bledy);
        }
        if (faktura.getPodmiotUpowazniony() != null) {
            TPodmiot1 d = faktura.getPodmiotUpowazniony().getDaneIdentyfikacyjne();
            if (d != null) {
                sprawdzNip(d.getNIP(), "PodmiotUpowazniony", bledy);
            }
        }
    }

    /**
     * Etykieta Podmiot3 do komunikatu, z nazwą podmiotu, gdy jest podana;
     * bez nazwy zostaje neutralne {@code Podmiot3}.
     */
    private static String etykietaPodmiotu3(TPodmiot3 dane) {
        String nazwa = dane.getNazwa();
        return (nazwa == null || nazwa.isBlank()) ? "Podmiot3" : "Podmiot3 (" + nazwa + ")";
    }

    /**
     * Jeśli NIP podmiotu jest podany, musi mieć poprawną sumę kontrolną. Formatu
     * nie sprawdzamy osobno.
     */
    private static void sprawdzNip(String nip, String label, List<String> bledy) {
        // Only the checksum is tested, and only when a NIP is given; a missing NIP passes here.
        if (nip == null || nip.isBlank()) {
            return; // brak NIP-u nie jest tu sprawdzany
        }
        if (!TaxIdValidator.isValidPolishNip(nip)) {
            bledy.add(label + ": niepoprawna suma kontrolna NIP (" + nip
                    + "). KSeF odrzuci taką fakturę — na środowisku testowym ta kontrola nie działa.");
        }
    }

    /**
     * Pierwsze 10 znaków {@code IDWew} (albo całość, gdy jest krótszy) musi być
     * NIP-em z poprawną sumą kontrolną.
     */
    private static void sprawdzIdWew(String idWew, String label, List<String> bledy) {
        if (idWew == null || idWew.isBlank()) {
            return;
        }
        // An ID shorter than 10 characters is checked as a whole, so it fails the NIP check.
        String jakoNip = idWew.length() >= 10 ? idWew.substring(0, 10) : idWew;
        if (!TaxIdValidator.isValidPolishNip(jakoNip)) {
            bledy.add(label + ": identyfikator wewnętrzny IDWew (" + idWew
                    + ") zawiera NIP o niepoprawnej sumie kontrolnej.");
        }
    }

    /**
     * Data wystawienia P_1 nie może być późniejsza niż dzisiejsza data w strefie KSeF
     * (nie w strefie komputera użytkownika).
     */
    private static void sprawdzDateWystawienia(Faktura faktura, List<String> bledy) {
        if (faktura.getFa() == null) {
            return;
        }
        XMLGregorianCalendar p1 = faktura.getFa().getP1();
        if (p1 == null) {
            return; // brak daty nie jest tu sprawdzany
        }
        // Only year, month and day are used; the time and zone of P_1 are ignored.
        LocalDate wystawienie = LocalDate.of(p1.getYear(), p1.getMonth(), p1.getDay());
        // The date is compared with today in Warsaw, so a computer clock in another zone cannot
        // move the boundary.
        LocalDate dzis = LocalDate.now(STREFA_KSEF);
        if (wystawienie.isAfter(dzis)) {
            bledy.add("Data wystawienia P_1 (" + wystawienie + ") jest późniejsza niż dzisiejsza ("
                    + dzis + "). KSeF nie przyjmuje faktur wystawionych z datą przyszłą —"
                    + " sprawdź też zegar i strefę czasową komputera.");
        }
    }

    /**
     * Zgłasza pierwszy znak niezalecany w XML znaleziony w treści faktury.
     */
    private static void sprawdzZnaki(String invoiceXml, List<String> bledy) {
        // Only the first offending character is reported, to keep the message short.
        if (invoiceXml == null || invoiceXml.isEmpty()) {
            return;
        }
        // Code points are used instead of chars, so characters beyond U+FFFF are tested as one
        // value.
        invoiceXml.codePoints()
                .filter(KsefPreSendValidator::znakNiezalecany)
                .findFirst()
                .ifPresent(kod -> bledy.add("Treść faktury zawiera znak U+"
                        + String.format("%04X", kod)
                        + ", którego KSeF nie przyjmuje (znak niezalecany w XML). Najczęściej trafia"
                        + " tam przez wklejenie tekstu z Worda lub PDF — usuń i wpisz go ponownie."));
    }

    /**
     * Czy punkt kodowy jest niezalecany w XML:
     * {@code #x7F-#x84}, {@code #x86-#x9F}, {@code #xFDD0-#xFDEF} oraz {@code xFFFE/xFFFF}
     * na każdej płaszczyźnie dodatkowej. Tab, LF i CR nie mieszczą się w żadnym
     * z tych przedziałów.
     */
    static boolean znakNiezalecany(int kod) {
        if (kod >= 0x7F && kod <= 0x84) {
            return true;
        }
        if (kod >= 0x86 && kod <= 0x9F) {
            return true;
        }
        if (kod >= 0xFDD0 && kod <= 0xFDEF) {
            return true;
        }
        // The low 16 bits pick out xFFFE and xFFFF on every plane, e.g. 0x1FFFE; the BMP values
        // 0xFFFE and 0xFFFF are excluded by the kod >= 0x10000 test.
        int reszta = kod & 0xFFFF;
        return kod >= 0x10000 && (reszta == 0xFFFE || reszta == 0xFFFF);
    }

    /**
     * Limit rozmiaru XML w bajtach UTF-8: {@link #LIMIT_BEZ_ZALACZNIKA} bez załącznika,
     * {@link #LIMIT_Z_ZALACZNIKIEM} z załącznikiem.
     */
    private static void sprawdzRozmiar(Faktura faktura, String invoiceXml, List<String> bledy) {
        if (invoiceXml == null) {
            return;
        }
        // The size is counted in UTF-8 bytes, not characters, so Polish letters count as two bytes
        // each.
        int rozmiar = invoiceXml.getBytes(StandardCharsets.UTF_8).length;
        boolean zZalacznikiem = faktura.getZalacznik() != null;
        int limit = zZalacznikiem ? LIMIT_Z_ZALACZNIKIEM : LIMIT_BEZ_ZALACZNIKA;
        // A document exactly at the limit passes; the limits are decimal, 1 000 000 and 3 000 000
        // bytes.
        if (rozmiar > limit) {
            bledy.add("Faktura ma " + rozmiar + " bajtów i przekracza limit KSeF ("
                    + (zZalacznikiem ? "3 MB z załącznikiem" : "1 MB")
                    + "). Skróć opisy albo podziel dokument.");
        }
    }
}
