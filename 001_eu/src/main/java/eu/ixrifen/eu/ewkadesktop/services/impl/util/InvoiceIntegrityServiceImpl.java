/*
 * Computes a SHA-256 hex fingerprint of an invoice's content. Fields are read by reflection into
 * "name=value|" text with names sorted. Items follow between markers, then metadata sorted by key,
 * so equal content always yields the same hash. Changing any included field, item order or
 * metadata entry changes it.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceIntegrityService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.Property;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InvoiceIntegrityServiceImpl implements InvoiceIntegrityService {

    /**
     * Returns null for a null invoice. Only fields declared on the record's own class are read,
     * not inherited ones, minus the listed names; e.g. a field numer holding "A" adds "numer=A|".
     */
    @Override
    public String calculateChecksum(FakturaDb faktura) {
        if (faktura == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        /*
         * Pola faktury zbierane refleksją, z pominięciem pól wymienionych poniżej.
         */
        appendObjectFields(sb, faktura, Arrays.asList(
                // Identyfikator w bazie i samo pole sumy kontrolnej
                "id", "checksum",
                // Kolekcje; pozycje dołączane są niżej osobno
                "pozycje", "podmiotyTrzecie", "wz", "fakturyZaliczkowe", "dodatkoweOpisy",
                // Metadane (dołączane niżej osobno) i pola nieobjęte sumą kontrolną
                "metadata", "oplacona", "opisDlaKsiegowej", "rodzajObowiazkuPodatkowego", "dataObowiazkuPodatkowego", "kursNbpWersja"
        ));

        // Pozycje faktury, każda z pominięciem id i fakturaId
        if (faktura.getPozycje() != null) {
            // Items are hashed in list order, so reordering them changes the checksum; an empty
            // list still adds the two markers, while a null list adds nothing.
            sb.append("POZYCJE_START|");
            for (FakturaPozycja pozycja : faktura.getPozycje()) {
                sb.append("ITEM|");
                appendObjectFields(sb, pozycja, Arrays.asList("id", "fakturaId"));
            }
            sb.append("POZYCJE_END|");
        }

        // Metadane posortowane po kluczu, aby kolejność była stała
        if (faktura.getMetadata() != null && !faktura.getMetadata().isEmpty()) {
            // Null and empty metadata both add nothing; a null value is written as "null", and
            // sorting makes {b=2, a=1} always give "a=1|b=2|".
            sb.append("METADATA_START|");
            faktura.getMetadata().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        String key = entry.getKey();
                        String val = entry.getValue() != null ? entry.getValue() : "null";
                        sb.append(key).append("=").append(val).append("|");
                    });
            sb.append("METADATA_END|");
        }

        return sha256(sb.toString());
    }

    /**
     * Metoda wyciągająca wartości pól przy użyciu API Reflection.
     * Dla typów JavaFX Property odczytuje ich wewnętrzną wartość.
     */
    private void appendObjectFields(StringBuilder sb, Object entity, List<String> ignoredFields) {
        if (entity == null) return;

        Field[] fields = entity.getClass().getDeclaredFields();

        // Pola sortowane po nazwie, bo getDeclaredFields nie gwarantuje kolejności
        Arrays.sort(fields, Comparator.comparing(Field::getName));

        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String fieldName = field.getName();

                // Pomijamy pola zignorowane oraz statyczne
                if (ignoredFields.contains(fieldName) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                Object value = field.get(entity);
                String stringValue = "null";

                if (value instanceof Property) {
                    Object propValue = ((Property<?>) value).getValue();
                    if (propValue != null) {
                        stringValue = propValue.toString();
                    }
                }
                // Dla zwykłych pól/obiektów (String, Integer, etc.)
                else if (value != null) {
                    stringValue = value.toString();
                }

                sb.append(fieldName).append("=").append(stringValue).append("|");

            } catch (IllegalAccessException e) {
                log.error("Błąd podczas dostępu do pola przy wyliczaniu checksumy: " + field.getName(), e);
            }
        }
    }

    /**
     * The text is encoded as UTF-8 before hashing so the result does not depend on the platform
     * charset.
     */
    private String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedhash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(encodedhash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Brak algorytmu SHA-256", e);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, padding single digits, e.g. 0x0A gives "0a", so
     * a SHA-256 digest always gives 64 characters.
     */
    private String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
