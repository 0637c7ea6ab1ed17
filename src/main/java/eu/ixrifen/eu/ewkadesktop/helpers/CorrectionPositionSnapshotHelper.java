package eu.ixrifen.eu.ewkadesktop.helpers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Porównuje pozycje faktury przed i po korekcie oraz odczytuje zapamiętany stan pozycji sprzed
 * korekty z metadanych faktury:
 * <ul>
 *     <li>{@code correction.originalPositionsPayload} — tablica JSON pozycji, z nazwami pól jak
 *     właściwości {@link FakturaPozycja} (np. {@code nazwa}, {@code ilosc}, {@code cenaNetto});</li>
 *     <li>{@code correction.originalPositionsSignature} — skrót SHA-256 (szesnastkowo) treści
 *     pozycji, zob. {@link #sygnatura(List)}.</li>
 * </ul>
 * Pozycje są równoważne, gdy ich treść (towar, ilość, ceny, kwoty, stawka i oznaczenia) jest
 * taka sama; identyfikatory, numer wiersza, kolejność w źródle, znacznik StanPrzed i flagi
 * emisji pól nie mają znaczenia, a kwoty porównywane są bez względu na skalę (5 = 5.00).
 */
public final class CorrectionPositionSnapshotHelper {

    /**
     * Unknown JSON properties are ignored, so a payload with fields FakturaPozycja lacks still
     * loads. JavaTimeModule lets java.time fields be read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private CorrectionPositionSnapshotHelper() {
    }

    /**
     * Odtwarza pozycje z zapisanego JSON.
     *
     * @throws IllegalArgumentException gdy tekst nie jest poprawną tablicą pozycji
     */
    public static List<FakturaPozycja> restorePayload(String payload) {
        try {
            List<FakturaPozycja> pozycje = MAPPER.readValue(payload, new TypeReference<List<FakturaPozycja>>() { });
            // Jackson returns null for the JSON literal null. That case is treated as no
            // positions.
            return pozycje == null ? List.of() : pozycje;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Uszkodzony zapis pozycji sprzed korekty: " + e.getOriginalMessage(), e);
        }
    }

    /** Dwie pozycje o tej samej treści; dwie puste są równoważne, pusta i niepusta — nie. */
    public static boolean isEquivalent(FakturaPozycja a, FakturaPozycja b) {
        if (a == null || b == null) {
            // True only when both are null.
            return a == b;
        }
        return tresc(a).equals(tresc(b));
    }

    /** Listy tej samej długości z równoważnymi pozycjami na tych samych miejscach; null = lista pusta. */
    public static boolean isEquivalent(List<FakturaPozycja> a, List<FakturaPozycja> b) {
        List<FakturaPozycja> lewa = a == null ? List.of() : a;
        List<FakturaPozycja> prawa = b == null ? List.of() : b;
        // Order matters: the same positions in a different order are not equivalent.
        if (lewa.size() != prawa.size()) {
            return false;
        }
        for (int i = 0; i < lewa.size(); i++) {
            if (!isEquivalent(lewa.get(i), prawa.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Czy zapisana sygnatura (bez względu na wielkość liter i spacje wokół) odpowiada pozycjom. */
    public static boolean matchesStoredSignature(String storedSignature, List<FakturaPozycja> positions) {
        // A null stored signature never matches, not even for an empty list.
        return storedSignature != null && storedSignature.trim().equalsIgnoreCase(sygnatura(positions));
    }

    /** SHA-256 treści kolejnych pozycji (wiersz na pozycję), zapisany szesnastkowo małymi literami. */
    static String sygnatura(List<FakturaPozycja> positions) {
        StringBuilder tekst = new StringBuilder();
        for (FakturaPozycja p : positions == null ? List.<FakturaPozycja>of() : positions) {
            // Every position ends with a newline, so a null position still adds a line and the
            // number of positions affects the hash. An empty or null list hashes the empty string.
            tekst.append(p == null ? "" : String.join("|", tresc(p))).append('\n');
        }
        try {
            // UTF-8 is fixed, so the signature does not depend on the platform charset.
            byte[] skrot = MessageDigest.getInstance("SHA-256").digest(tekst.toString().getBytes(StandardCharsets.UTF_8));
            // 32 bytes give 64 lowercase hex characters. Matching ignores case, so stored
            // uppercase signatures still match.
            return HexFormat.of().formatHex(skrot);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Brak algorytmu SHA-256", e);
        }
    }

    /** Treść pozycji w postaci porównywalnej tekstowo. */
    private static List<String> tresc(FakturaPozycja p) {
        // The signature is built from these fields in this order. Adding, removing or reordering
        // one changes the signature of every position, so previously stored signatures stop
        // matching.
        List<String> pola = new ArrayList<>();
        pola.add(tekst(p.getNazwa()));
        pola.add(tekst(p.getIndeks()));
        pola.add(tekst(p.getGtin()));
        pola.add(tekst(p.getPkwiu()));
        pola.add(tekst(p.getCn()));
        pola.add(tekst(p.getPkob()));
        pola.add(tekst(p.getJednostkaMiary()));
        pola.add(liczba(p.getIlosc()));
        pola.add(liczba(p.getCenaNetto()));
        pola.add(liczba(p.getCenaBrutto()));
        pola.add(liczba(p.getKwotaOpustu()));
        pola.add(liczba(p.getWartoscNetto()));
        pola.add(liczba(p.getWartoscBrutto()));
        pola.add(liczba(p.getKwotaVat()));
        pola.add(tekst(p.getStawkaVat()));
        pola.add(liczba(p.getStawkaVatXII()));
        pola.add(liczba(p.getKwotaAkcyzy()));
        pola.add(tekst(p.getKodGtu()));
        pola.add(tekst(p.getProcedura()));
        pola.add(liczba(p.getKursWaluty()));
        pola.add(p.getDataDostawy() == null ? "" : p.getDataDostawy().toString());
        pola.add(Boolean.toString(p.isZalacznik15()));
        return pola;
    }

    private static String tekst(String value) {
        // Trimmed, so surrounding spaces do not break equivalence. Null and blank both become "".
        return value == null ? "" : value.trim();
    }

    private static String liczba(BigDecimal value) {
        // stripTrailingZeros makes 5, 5.0 and 5.00 all "5". toPlainString avoids exponent form:
        // 100 stripped is 1E+2 and is written as "100".
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }
}
