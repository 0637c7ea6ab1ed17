/*
 * Copies a KSeF session invoice status into the invoice's metadata map: the references, the KSeF
 * number, the status code and description, the status extensions, a resolved invoice hash, and
 * every field of the response flattened into dotted paths. zapisz writes these in sequence, so a
 * later put replaces an earlier one with the same key. resolveInvoiceHash searches the extensions
 * first and the flattened response second. flattenStatusToMetadata turns the response into a
 * generic map with Jackson, and flattenNode walks that map recursively. In offline mode an
 * invoiceHash that is already present is kept, and the hash from KSeF is stored under
 * ksefInvoiceHash instead.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;

/**
 * Zapisuje status faktury z sesji KSeF do metadanych faktury.
 */
@Slf4j
final class KsefStatusMetadata {

    /**
     * With JavaTimeModule registered and timestamps disabled, java.time fields convert to ISO text
     * instead of numbers, so the flattened metadata values stay readable.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * Order sets priority: the resolver returns the first candidate with a non-blank value,
     * matched case-insensitively in the extensions and as a path suffix in the flattened map.
     */
    private static final List<String> INVOICE_HASH_CANDIDATE_KEYS = List.of(
            "invoiceHash",
            "invoice_hash",
            "hash",
            "x-ms-meta-hash"
    );

    private KsefStatusMetadata() {
    }

    static void zapisz(FakturaDb fakturaDb,
                       SessionInvoiceStatusResponse status,
                       String sessionReferenceNumber,
                       String invoiceReferenceNumber) {
        // Without a metadata map nothing is written, not even the session reference.
        if (fakturaDb.getMetadata() == null) return;
        fakturaDb.getMetadata().put("sessionReferenceNumber", sessionReferenceNumber);
        if (invoiceReferenceNumber != null && !invoiceReferenceNumber.isBlank()) {
            fakturaDb.getMetadata().put("invoiceReferenceNumber", invoiceReferenceNumber);
        }
        // A null status leaves only the two references in the metadata.
        if (status == null) return;
        if (status.getKsefNumber() != null && !status.getKsefNumber().isBlank()) {
            fakturaDb.getMetadata().put("ksefNumber", status.getKsefNumber());
        }
        if (status.getStatus() != null) {
            fakturaDb.getMetadata().put("statusCode", String.valueOf(status.getStatus().getCode()));
            if (status.getStatus().getDescription() != null && !status.getStatus().getDescription().isBlank()) {
                fakturaDb.getMetadata().put("statusDescription", status.getStatus().getDescription());
            }
        }
        Map<String, String> extensions = status.getStatus() != null ? status.getStatus().getExtensions() : null;
        if (extensions != null && !extensions.isEmpty()) {
            // In offline mode an existing invoiceHash is protected: the filter drops only an
            // extension whose key is exactly "invoiceHash", so a key such as "InvoiceHash" is
            // still copied.
            boolean chronArchiwalnySkrot = fakturaDb.isTrybOffline()
                    && fakturaDb.getMetadata().containsKey("invoiceHash");
            extensions.entrySet().stream()
                    .filter(e -> e.getKey() != null && e.getValue() != null)
                    .filter(e -> !chronArchiwalnySkrot || !"invoiceHash".equals(e.getKey()))
                    .forEach(entry -> fakturaDb.getMetadata().put(entry.getKey(), entry.getValue()));
        }

        // For example, offline with stored invoiceHash "A" and resolved hash "B", the metadata
        // keeps "A" and gains ksefInvoiceHash "B".
        String invoiceHash = resolveInvoiceHash(status, extensions);
        if (invoiceHash != null && !invoiceHash.isBlank()) {
            if (fakturaDb.isTrybOffline() && fakturaDb.getMetadata().containsKey("invoiceHash")) {
                fakturaDb.getMetadata().put("ksefInvoiceHash", invoiceHash);
            } else {
                fakturaDb.getMetadata().put("invoiceHash", invoiceHash);
            }
        }

        // Flattened keys all start with "sessionStatus.", and blank values are skipped so they
        // never clear an entry.
        flattenStatusToMetadata(status)
                .forEach((key, value) -> {
                    if (value != null && !value.isBlank()) {
                        fakturaDb.getMetadata().put(key, value);
                    }
                });
    }

    private static String resolveInvoiceHash(SessionInvoiceStatusResponse status, Map<String, String> extensions) {
        if (extensions != null && !extensions.isEmpty()) {
            for (String candidateKey : INVOICE_HASH_CANDIDATE_KEYS) {
                String hash = getExtensionCaseInsensitive(extensions, candidateKey);
                if (hash != null && !hash.isBlank()) {
                    return hash;
                }
            }

            // Fallback for unlisted names: the first key whose lower-case form contains both
            // "invoice" and "hash", such as "X-Invoice-Hash-Sha256", in the map's iteration order.
            String hashByPattern = extensions.entrySet().stream()
                    .filter(entry -> entry.getKey() != null)
                    .filter(entry -> {
                        String key = entry.getKey().toLowerCase();
                        return key.contains("invoice") && key.contains("hash");
                    })
                    .map(Map.Entry::getValue)
                    .filter(Objects::nonNull)
                    .filter(value -> !value.isBlank())
                    .findFirst()
                    .orElse(null);
            if (hashByPattern != null) {
                return hashByPattern;
            }
        }

        // Second source: for each candidate, the exact path "sessionStatus.<key>" is tried first,
        // then any path ending in ".<key>" ignoring case, so "sessionStatus.upo.Hash" matches the
        // candidate "hash".
        Map<String, String> flattened = flattenStatusToMetadata(status);
        for (String candidateKey : INVOICE_HASH_CANDIDATE_KEYS) {
            String exact = flattened.get("sessionStatus." + candidateKey);
            if (exact != null && !exact.isBlank()) {
                return exact;
            }

            String nested = flattened.entrySet().stream()
                    .filter(entry -> entry.getKey().toLowerCase().endsWith("." + candidateKey.toLowerCase()))
                    .map(Map.Entry::getValue)
                    .filter(Objects::nonNull)
                    .filter(value -> !value.isBlank())
                    .findFirst()
                    .orElse(null);
            if (nested != null) {
                return nested;
            }
        }

        return null;
    }

    /**
     * Returns the value of the first key equal to the given one ignoring case; a null value comes
     * back as null and the caller treats it as a miss.
     */
    private static String getExtensionCaseInsensitive(Map<String, String> extensions, String key) {
        return extensions.entrySet().stream()
                .filter(entry -> entry.getKey() != null)
                .filter(entry -> entry.getKey().equalsIgnoreCase(key))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    private static Map<String, String> flattenStatusToMetadata(SessionInvoiceStatusResponse status) {
        Map<String, String> target = new LinkedHashMap<>();
        try {
            // convertValue signals a failed conversion with IllegalArgumentException; catching it
            // yields an empty map, so storing the metadata and resolving the hash still go on.
            Map<String, Object> rawMap = OBJECT_MAPPER.convertValue(status, new TypeReference<Map<String, Object>>() {
            });
            flattenNode(rawMap, "sessionStatus", target);
        } catch (IllegalArgumentException ex) {
            log.warn("Nie udało się zserializować SessionInvoiceStatusResponse do metadanych", ex);
        }
        return target;
    }

    /**
     * Maps extend the path with ".key", iterables and object arrays with "[i]", and any other
     * value becomes a leaf stored via String.valueOf; null nodes add nothing. For example,
     * {status:{code:200}} gives "sessionStatus.status.code" = "200".
     */
    private static void flattenNode(Object node, String path, Map<String, String> target) {
        if (node == null) {
            return;
        }
        if (node instanceof Map<?, ?> mapNode) {
            mapNode.forEach((k, v) -> {
                if (k != null) {
                    // The blank-path branch matters only for a root call; from
                    // flattenStatusToMetadata the root path is always "sessionStatus".
                    String key = (path == null || path.isBlank()) ? String.valueOf(k) : path + "." + k;
                    flattenNode(v, key, target);
                }
            });
            return;
        }
        if (node instanceof Iterable<?> iterableNode) {
            int index = 0;
            for (Object item : iterableNode) {
                flattenNode(item, path + "[" + index + "]", target);
                index++;
            }
            return;
        }
        if (node.getClass().isArray()) {
            Object[] arr = (Object[]) node;
            for (int i = 0; i < arr.length; i++) {
                flattenNode(arr[i], path + "[" + i + "]", target);
            }
            return;
        }
        target.put(path, String.valueOf(node));
    }
}
