/*
 * Builds the answer of the konteksty_lista tool. It takes the active NIP and the allowed contexts
 * from the access object, then maps each context to its NIP, name, an active flag and a label for
 * the KSeF authentication configured for it. The result also carries the code of the KSeF
 * environment. The injected constructor reads that environment once from KsefEnvironment, and the
 * package-visible constructor lets another environment be supplied.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.KsefEnvironment;
import eu.ixrifen.eu.ewkadesktop.helpers.SrodowiskoKsef;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.util.List;

/// Narzędzie konteksty_lista: konteksty objęte licencją, z zaznaczonym kontekstem
/// aktywnym, sposobem uwierzytelniania do KSeF i środowiskiem KSeF programu.
public class KontekstyMcpTools implements McpToolProvider {

    private final McpAccess access;
    private final SrodowiskoKsef srodowisko;

    @Inject
    public KontekstyMcpTools(McpAccess access) {
        // The environment is read once here and kept for the life of this object.
        this(access, KsefEnvironment.srodowisko());
    }

    KontekstyMcpTools(McpAccess access, SrodowiskoKsef srodowisko) {
        this.access = access;
        this.srodowisko = srodowisko;
    }

    @Override
    public List<McpTool> tools() {
        return List.of(
                McpTool.of(McpToolGroup.KONTEKSTY, "konteksty_lista",
                        "Lista kontekstów",
                        "Konteksty (firmy o danym NIP) zapisane w programie i objęte licencją. "
                                + "Pole aktywny wskazuje kontekst wybrany w programie, używany, gdy "
                                + "narzędzie nie dostanie parametru kontekst. Pole srodowisko_ksef: "
                                + "środowisko KSeF, do którego program wysyła faktury i z którego je "
                                + "pobiera — prod (produkcyjne), demo (DEMO według MF, w programie "
                                + "„KSeF: TEST”), dev (TEST według MF, w programie „KSeF: DEV”) albo "
                                + "nieznane (adres KSeF nierozpoznany, „KSeF: ?”). Pole nie mówi, skąd "
                                + "pochodzą faktury zapisane w programie.",
                        McpInputSchema.object(),
                        McpTool.readOnly(),
                        args -> list())
        );
    }

    Konteksty list() {
        // Optional active NIP, compared below against each context's normalized NIP.
        var active = access.activeContextNip();
        var contexts = access.allowedContexts().stream()
                .map(k -> new KontekstInfo(
                        k.getNip(),
                        k.getNazwa(),
                        TaxIdValidator.normalize(k.getNip())
                                .equals(active.orElse(null)),
                        ksefAuthentication(k)))
                .toList();
        // aktywnyKontekst is null when no context is active.
        return new Konteksty(McpSrodowiskoKsef.kod(srodowisko),
                active.orElse(null), contexts);
    }

    /// Sposób uwierzytelniania do KSeF skonfigurowany dla kontekstu: token,
    /// certyfikat (ścieżki obu kluczy i hasło klucza prywatnego) albo brak.
    static String ksefAuthentication(Kontekst kontekst) {
        // A token takes precedence, so a context with both a token and a full certificate reports
        // "token". A token of only spaces counts as absent.
        if (kontekst.getToken() != null && !kontekst.getToken().isBlank()) {
            return "token";
        }
        // A certificate counts only when all three values are non-blank. For example, both paths
        // set but no password gives "brak".
        if (!McpTexts.isBlank(kontekst.getSciezkaKluczaPublicznego())
                && !McpTexts.isBlank(kontekst.getSciezkaKluczaPrywatnego())
                && !McpTexts.isBlank(kontekst.getHasloKluczaPrywatnego())) {
            return "certyfikat";
        }
        return "brak";
    }

    /// Odpowiedź narzędzia `konteksty_lista`.
    record Konteksty(
            /// Środowisko KSeF programu — prod, demo, dev albo nieznane
            String srodowiskoKsef,
            String aktywnyKontekst,
            List<KontekstInfo> konteksty
    ) {
    }

    /// @param uwierzytelnianieKsef sposób uwierzytelniania do KSeF skonfigurowany dla
    ///        kontekstu: token, certyfikat albo brak
    record KontekstInfo(
            String nip,
            String nazwa,
            boolean aktywny,
            String uwierzytelnianieKsef
    ) {
    }
}
