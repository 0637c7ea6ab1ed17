/*
 * Checks that LocalStatusTypeHandler writes each LocalStatus into an INTEGER column as its code
 * and maps codes back, using a throwaway in-memory SQLite table. One row is inserted per enum
 * constant in declaration order, plus a final null row. The rows are then read back through a
 * filter on literal codes, by column label and by index, and LocalStatus.fromCode is checked
 * directly at the end.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.typehandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.ibatis.type.JdbcType;
import org.junit.jupiter.api.Test;

class LocalStatusTypeHandlerTest {

    /**
     * The queries compare local_status with literal codes (drafts 0, issued 2, "to send or
     * unconfirmed" 3 and 5, offline queue 1, 4 and 5), so each status must be stored under its
     * code and read back from it.
     */
    @Test
    void storesStatusesAsTheCodesTheQueriesUseAndReadsThemBack() throws Exception {
        LocalStatusTypeHandler handler = new LocalStatusTypeHandler();
        // jdbc:sqlite::memory: gives a fresh database that lives only as long as this connection,
        // so the table needs no cleanup.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE faktury (id INTEGER PRIMARY KEY, local_status INTEGER)");
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO faktury (id, local_status) VALUES (?, ?)")) {
                // Ids start at 1 and follow values() order, so ORDER BY id later returns rows in
                // the same order as the enum constants.
                int id = 0;
                for (LocalStatus status : LocalStatus.values()) {
                    ps.setInt(1, ++id);
                    // For a non-null status the JdbcType argument is left null here.
                    handler.setParameter(ps, 2, status, null);
                    ps.executeUpdate();
                }
                // The null row takes the id after all statuses, so it comes last when read back
                // ordered by id.
                ps.setInt(1, ++id);
                handler.setParameter(ps, 2, null, JdbcType.INTEGER);
                ps.executeUpdate();
            }
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT local_status FROM faktury WHERE local_status IN (3, 5) ORDER BY id")) {
                // Only codes 3 and 5 match, and with one row per status they arrive in id order,
                // so PREPARED_TO_SEND must hold 3 and SENT_UNCONFIRMED 5.
                assertTrue(rs.next());
                assertEquals(LocalStatus.PREPARED_TO_SEND, handler.getResult(rs, "local_status"));
                assertTrue(rs.next());
                // Reading by column index exercises the handler's other getResult overload.
                assertEquals(LocalStatus.SENT_UNCONFIRMED, handler.getResult(rs, 1));
            }
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT local_status FROM faktury ORDER BY id")) {
                for (LocalStatus status : LocalStatus.values()) {
                    assertTrue(rs.next());
                    // Raw integers are compared here, not handler results, so a handler that
                    // mapped consistently but to wrong codes would still fail.
                    assertEquals(status.getCode(), rs.getInt(1));
                }
                assertTrue(rs.next());
                // rs.getInt yields 0 for SQL NULL, and 0 is DRAFT's code, so the handler must tell
                // NULL apart from 0.
                assertNull(handler.getResult(rs, "local_status"));
            }
        }
        assertEquals(LocalStatus.DRAFT, LocalStatus.fromCode(0));
        assertEquals(LocalStatus.ISSUED, LocalStatus.fromCode(2));
        assertEquals(LocalStatus.ERROR, LocalStatus.fromCode(4));
        // A code with no status, here 9, is rejected with an exception rather than mapped to null.
        assertThrows(IllegalArgumentException.class, () -> LocalStatus.fromCode(9));
    }
}
