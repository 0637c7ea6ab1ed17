package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaDuplikatRow;

import java.util.List;

/**
 * Wykrywanie podejrzanych duplikatów w liście faktur kontekstu.
 */
public interface FakturaDuplikatScanService {

    /**
     * Pojedynczy klaster duplikatów tego samego numeru faktury.
     *
     * @param numerFaktury              numer faktury wspólny dla całego klastra
     * @param rows                      rekordy klastra
     * @param sugerowanyDoZachowaniaId  {@code faktury.id} kandydata do zachowania
     */
    record DuplikatCluster(
            String kontekstNip,
            String numerFaktury,
            List<FakturaDuplikatRow> rows,
            long sugerowanyDoZachowaniaId) {}

    /**
     * Grupuje listę metryk faktur i zwraca klastry duplikatów.
     *
     * @param rows metryki faktur bieżącego kontekstu
     * @return znalezione klastry
     */
    List<DuplikatCluster> findClusters(List<FakturaDuplikatRow> rows);
}
