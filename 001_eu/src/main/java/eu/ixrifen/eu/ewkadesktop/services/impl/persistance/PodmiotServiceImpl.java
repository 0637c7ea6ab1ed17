/*
 * Lists, creates, updates and deletes entity records through PodmiotMapper, scoped by a context
 * NIP. Create and update first normalize the NIP with TaxIdValidator.normalize. They then require
 * exactly one identifier kind (Polish NIP, NrID, or an EU VAT prefix-and-number pair), or none
 * when the BrakID flag is set, and check the chosen one with the matching TaxIdValidator method.
 * existsForKontekst normalizes both NIPs the same way before counting matching rows.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.PodmiotMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;

import java.util.List;

public class PodmiotServiceImpl implements PodmiotService {

    private final PodmiotMapper podmiotMapper;

    @Inject
    public PodmiotServiceImpl(PodmiotMapper podmiotMapper) {
        this.podmiotMapper = podmiotMapper;
    }


    @Override
    public List<Podmiot> getAllPodmioty(String nip) {
        return podmiotMapper.findAllByNip(nip);
    }

    @Override
    public Podmiot create(Podmiot podmiot) {
        // Normalizing before validating means the checks and the stored row both see the same
        // canonical NIP. Reversing the order would validate the raw input instead.
        canonicalizeNip(podmiot);
        validateForPersist(podmiot);
        podmiotMapper.create(podmiot);
        return podmiot;
    }

    @Override
    public Podmiot update(Podmiot podmiot) {
        canonicalizeNip(podmiot);
        validateForPersist(podmiot);
        // As in create, validation errors are reported before a missing id. An id of 0 or below is
        // rejected.
        if (podmiot.getId() <= 0) {
            throw new IllegalArgumentException("Brak identyfikatora podmiotu — nie można zaktualizować rekordu bez id.");
        }
        podmiotMapper.update(podmiot);
        return podmiot;
    }

    @Override
    public void delete(Podmiot podmiot) {
        // Only the id reaches the mapper, so deletion depends on the id alone and not on the other
        // fields.
        podmiotMapper.delete(podmiot.getId());
    }

    @Override
    public boolean existsForKontekst(String kontekstNip, String podmiotNip) {
        String kontekst = TaxIdValidator.normalize(kontekstNip);
        String podmiot = TaxIdValidator.normalize(podmiotNip);
        // If either normalized value is blank, the method returns false without running a query.
        if (kontekst.isBlank() || podmiot.isBlank()) {
            return false;
        }
        return podmiotMapper.countByKontekstAndNip(kontekst, podmiot) > 0;
    }

    private void canonicalizeNip(Podmiot podmiot) {
        // A null NIP is left unchanged, and validation then treats it as absent.
        if (podmiot != null && podmiot.getNip() != null) {
            podmiot.setNip(TaxIdValidator.normalize(podmiot.getNip()));
        }
    }

    private void validateForPersist(Podmiot p) {
        if (p == null) {
            throw new IllegalArgumentException("Podmiot nie może być nullem.");
        }
        if (isBlank(p.getNazwa())) {
            throw new IllegalArgumentException("Brak nazwy podmiotu.");
        }
        boolean hasNip = !isBlank(p.getNip());
        boolean hasNrId = !isBlank(p.getNrID());
        boolean hasUeKod = !isBlank(p.getPrefiksUE());
        boolean hasUeNr = !isBlank(p.getNrVatUE());
        // With BrakID set, all four identifier fields must be blank. Validation then returns early
        // and skips every format check.
        if (p.isBrakID()) {
            if (hasNip || hasNrId || hasUeKod || hasUeNr) {
                throw new IllegalArgumentException(
                        "Przy BrakID nie podawaj NIP/NrID/NrVatUE.");
            }
            return;
        }
        // The XOR catches half of an EU VAT pair, for example a prefix given with a blank number.
        if (hasUeKod ^ hasUeNr) {
            throw new IllegalArgumentException(
                    "Dla VAT UE podaj jednocześnie kod UE i numer VAT UE.");
        }
        // The EU pair counts as one kind. For example, NIP plus NrID gives 2 and is rejected,
        // while NIP alone gives 1.
        int selected = (hasNip ? 1 : 0) + (hasNrId ? 1 : 0) + (hasUeKod && hasUeNr ? 1 : 0);
        if (selected == 0) {
            throw new IllegalArgumentException(
                    "Podmiot wymaga identyfikatora: NIP, NrID, VAT UE albo BrakID.");
        }
        if (selected > 1) {
            throw new IllegalArgumentException(
                    "Podaj tylko jeden typ identyfikatora.");
        }
        // Each validator returns an optional error message, and a present message becomes an
        // IllegalArgumentException. Because selected is exactly 1 at this point, only one of the
        // three checks runs.
        if (hasNip) {
            TaxIdValidator.validatePolishNip(p.getNip()).ifPresent(msg -> {
                throw new IllegalArgumentException(msg);
            });
        }
        if (hasUeKod && hasUeNr) {
            TaxIdValidator.validateVatUe(p.getPrefiksUE(), p.getNrVatUE()).ifPresent(msg -> {
                throw new IllegalArgumentException(msg);
            });
        }
        if (hasNrId) {
            // kodKrajuNadaniaTIN is not part of the count above, so a blank country code is left
            // to validateForeignTin to judge.
            TaxIdValidator.validateForeignTin(p.getKodKrajuNadaniaTIN(), p.getNrID()).ifPresent(msg -> {
                throw new IllegalArgumentException(msg);
            });
        }
    }

    private boolean isBlank(String value) {
        // trim removes only characters up to U+0020. A value made of other Unicode whitespace
        // therefore counts as non-blank here, unlike String.isBlank in ProduktServiceImpl.
        return value == null || value.trim().isEmpty();
    }
}
