/*
 * Fills in precision and scale of BigDecimal attributes from the database's own column metadata.
 * readColumns lists the columns of the entity's table through JDBC, with schema and table patterns
 * taken from the project. It matches each column to an attribute by name and passes that result
 * row to readPrecisionAndScale, which subclasses may override. Values already set on an attribute
 * are kept; only those still at -1 are read.
 */
package com.telsaria.studio.backend.ddl;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.Project;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public abstract class AbstractColumnMetadataReader implements ColumnMetadataReader {
    /**
     * Reported sizes at or above this bound are stored as precision 0; for example 38 stays 38,
     * while 1000 or 2147483647 becomes 0.
     */
    private static int MAX_PRECISION = 1000;

    protected Project metadata;
    protected DbMetadataHelper names;

    protected AbstractColumnMetadataReader(Project metadata, DbMetadataHelper names) {
        this.metadata = metadata;
        this.names = names;
    }

    @Override
    public void readColumns(DatabaseMetaData dbmd, Entity entity) {
        String schemaPattern = DbMetadataHelper.getSchemaPattern(metadata);
        try {
            // A null catalog means the catalog does not narrow the search, and "%" matches every
            // column of the table.
            try(ResultSet rs = dbmd.getColumns(null,
                    schemaPattern, 
                    DbMetadataHelper.getTablePattern(metadata, entity.getTable()), 
                    "%")) {

                while (rs.next()) {
                    // Index 4 is COLUMN_NAME; columns with no matching attribute are skipped.
                    String columnName = rs.getString(4);

                    EntityAttribute attribute = findAttributeByColumn(columnName, entity.getAttributes());
                    if(attribute != null) {
                        readPrecisionAndScale(entity, attribute, rs);
                    }
                }
            }
        } catch (SQLException ex) {
            // Rethrown unchecked so readColumns declares no checked exception.
            throw new RuntimeException(ex);
        }
    }

    protected void readPrecisionAndScale(Entity entity, EntityAttribute attribute, ResultSet rs) throws SQLException {
        if (attribute.getType() != JavaDatatype.BigDecimal)
            return;

        if (attribute.getPrecision() == -1) {
            // Index 7 is COLUMN_SIZE; getInt returns 0 for SQL NULL.
            int precision = rs.getInt(7);

            //limit long length columns
            attribute.setPrecision(precision < MAX_PRECISION ? precision : 0);
        }

        if (attribute.getScale() == -1) {
            // Index 9 is DECIMAL_DIGITS, likewise 0 when NULL.
            attribute.setScale(rs.getInt(9));
        }
    }

    protected EntityAttribute findAttributeByColumn(String name, Collection<EntityAttribute> attributes) {
        for (EntityAttribute attribute : attributes) {
            // The comparison ignores case, and the first matching attribute wins.
            if(name.equalsIgnoreCase(attribute.getColumn()))
                return attribute;
        }
        return null;
    }
}
