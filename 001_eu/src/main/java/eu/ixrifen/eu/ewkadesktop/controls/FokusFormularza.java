/*
 * Keeps keyboard focus on a live node when layout changes would strand it. przeniesPrzedUsunieciem
 * is called before a panel leaves the layout and moves focus out of that panel. odswiezTabele
 * refreshes a table and, across the next layout pulse, puts focus back into the table if
 * rebuilding the cells left the focus owner detached from the scene. Both use zawiera to test
 * whether a node lies inside a region.
 */
package eu.ixrifen.eu.ewkadesktop.controls;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.TraversalDirection;
import javafx.scene.control.TableCell;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

/**
 * Wspólny helper fokusu dla paneli warunkowych, wierszy formularza i odświeżanych tabel.
 */
public final class FokusFormularza {

    /**
     * Key in the table's properties holding the scene whose pulse listeners are still pending, so
     * repeated refreshes before the next pulse register them only once.
     */
    private static final String PO_ODSWIEZENIU = "ewka.fokus.poOdswiezeniu";
    /**
     * Caps the traversal steps, so a traversal cycle that never leaves the area cannot loop
     * forever.
     */
    private static final int MAKS_KROKOW = 32;

    private FokusFormularza() {
        // helper statyczny
    }

    /**
     * Jeśli fokus jest wewnątrz usuwanego panelu, przenosi go do elementu następcy,
     * a w razie potrzeby do kolejnych elementów w kolejności przechodzenia.
     *
     * @param obszar obszar usuwany z layoutu
     * @param nastepca preferowany element bliski usuwanemu obszarowi
     */
    public static void przeniesPrzedUsunieciem(final Node obszar, final Node nastepca) {

        final Scene scena = obszar.getScene();
        Node fokus = scena == null ? null : scena.getFocusOwner();
        if (fokus == null || !zawiera(obszar, fokus)) {
            return;
        }

        // The successor is tried only when it is in the same scene, and nastepca must not be null.
        // Focus is read again afterwards because the request may not have taken.
        if (nastepca.getScene() == scena) {
            nastepca.requestFocus();
        }
        fokus = scena.getFocusOwner();

        int krok = 0;
        // Steps NEXT through the traversal order, at most 32 times, until focus leaves the area; a
        // failed traversal stops early and leaves focus where it is.
        while (krok++ < MAKS_KROKOW && fokus != null && zawiera(obszar, fokus)) {
            if (!fokus.requestFocusTraversal(TraversalDirection.NEXT)) {
                return;
            }
            fokus = scena.getFocusOwner();
        }
    }

    /**
     * Odświeża tabelę i przywraca fokus, jeśli po przebudowie komórek trafił do węzła spoza sceny.
     *
     * @param tabela odświeżana tabela
     */
    public static void odswiezTabele(final TableView<?> tabela) {

        tabela.refresh();

        final Scene scena = tabela.getScene();
        if (scena == null || tabela.getProperties().get(PO_ODSWIEZENIU) == scena) {
            return;
        }

        final Node[] fokusWTabeli = new Node[1];
        // Runs before the layout pulse rebuilds the cells and records the focus owner only if it
        // is inside the table.
        final Runnable przedUkladem = () -> {
            final Node fokus = scena.getFocusOwner();
            fokusWTabeli[0] = fokus != null && zawiera(tabela, fokus) ? fokus : null;
        };
        final Runnable poUkladzie = new Runnable() {
            @Override
            public void run() {

                // Both listeners and the marker are removed, so each registration serves a single
                // pulse; the two-argument remove leaves a marker that belongs to another scene.
                scena.removePreLayoutPulseListener(przedUkladem);
                scena.removePostLayoutPulseListener(this);
                tabela.getProperties().remove(PO_ODSWIEZENIU, scena);

                final Node fokus = fokusWTabeli[0];
                // Restores focus only when the recorded node is still the focus owner but is no
                // longer in the scene, and the table itself is still there.
                if (fokus == null || scena.getFocusOwner() != fokus
                        || fokus.getScene() == scena || tabela.getScene() != scena) {
                    return;
                }

                final Node edytor = edytorKomorki(tabela);
                if (edytor != null) {
                    edytor.requestFocus();
                }
                // Falls back to the table when there is no editor or the editor did not accept
                // focus.
                if (edytor == null || scena.getFocusOwner() != edytor) {
                    tabela.requestFocus();
                }
            }
        };

        tabela.getProperties().put(PO_ODSWIEZENIU, scena);
        scena.addPreLayoutPulseListener(przedUkladem);
        scena.addPostLayoutPulseListener(poUkladzie);
    }

    static boolean zawiera(final Node obszar, final Node wezel) {

        // Walks up the parent chain, so a node counts as inside itself.
        for (Node n = wezel; n != null; n = n.getParent()) {
            if (n == obszar) {
                return true;
            }
        }
        return false;
    }

    private static Node edytorKomorki(final TableView<?> tabela) {

        final TablePosition<?, ?> edycja = tabela.getEditingCell();
        if (edycja == null) {
            return null;
        }

        // Searches the rendered cells for the one editing the table's editing row and column whose
        // editor graphic is attached to the same scene.
        for (final Node n : tabela.lookupAll(".table-cell")) {
            if (n instanceof TableCell<?, ?> komorka
                    && komorka.isEditing()
                    && komorka.getIndex() == edycja.getRow()
                    && komorka.getTableColumn() == edycja.getTableColumn()
                    && komorka.getGraphic() != null
                    && komorka.getGraphic().getScene() == tabela.getScene()) {
                return komorka.getGraphic();
            }
        }
        return null;
    }
}
