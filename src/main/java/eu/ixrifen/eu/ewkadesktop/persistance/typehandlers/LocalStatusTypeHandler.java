/*
 * Converts LocalStatus to and from an integer column for MyBatis. Writes go through
 * setNonNullParameter, and reads go through the three getNullableResult overloads, which share the
 * same null handling.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.typehandlers;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedTypes;

/**
 * Zapisuje {@link LocalStatus} w kolumnie {@code local_status} jako kod liczbowy
 * ({@link LocalStatus#getCode()}), bo zapytania SQL porównują kody wprost. Rejestrowany przez
 * skan pakietu w PersistenceModule.
 */
@MappedTypes(LocalStatus.class)
public class LocalStatusTypeHandler extends BaseTypeHandler<LocalStatus> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, LocalStatus parameter, JdbcType jdbcType)
            throws SQLException {
        // BaseTypeHandler deals with a null parameter itself, so parameter is never null here.
        ps.setInt(i, parameter.getCode());
    }

    @Override
    public LocalStatus getNullableResult(ResultSet rs, String columnName) throws SQLException {
        int code = rs.getInt(columnName);
        // getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell a NULL
        // column from a stored code 0. NULL becomes null, and any other code is passed to
        // LocalStatus.fromCode.
        return rs.wasNull() ? null : LocalStatus.fromCode(code);
    }

    @Override
    public LocalStatus getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        int code = rs.getInt(columnIndex);
        return rs.wasNull() ? null : LocalStatus.fromCode(code);
    }

    @Override
    public LocalStatus getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        int code = cs.getInt(columnIndex);
        return cs.wasNull() ? null : LocalStatus.fromCode(code);
    }
}
