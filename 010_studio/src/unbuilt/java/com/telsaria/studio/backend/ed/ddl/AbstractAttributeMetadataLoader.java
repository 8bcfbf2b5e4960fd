/*
 * Copies column sizes from live database metadata into an entity's BigDecimal attributes whose
 * precision or scale is still unset. loadColumnMetadata lists the table's columns through JDBC,
 * matches each column to an attribute by name, and passes each match to applyColumnMetadata, which
 * subclasses may override.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAttributeMetadataLoader implements AttributeMetadataLoader {

    /**
     * A reported size at or above this limit is stored as precision 0 rather than copied.
     */
    private static int MAX_SANE_PRECISION = 1000;

    protected Project context;
    protected SchemaNames names;

    protected AbstractAttributeMetadataLoader(Project context, SchemaNames names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public void loadColumnMetadata(DatabaseMetaData metaData, Entity entity) {
        // An entity without a table has no columns to read.
        if (StringUtils.isBlank(entity.getTable()))
            return;

        String schema = SchemaNames.getSchemaName(context);
        // Schema and table names are resolved against the project; "%" matches every column of the
        // table.
        try (ResultSet columns = metaData.getColumns(null, schema, SchemaNames.getTableName(context, entity.getClearTable()), "%")) {
            while (columns.next()) {
                // Column 4 of a JDBC getColumns row is COLUMN_NAME; a column with no matching
                // attribute is skipped.
                String columnName = columns.getString(4);
                EntityAttribute attr = findAttribute(columnName, entity.getAttributes());
                if (attr != null)
                    applyColumnMetadata(entity, attr, columns);
            }
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so one failing read aborts the whole load.
            throw new RuntimeException(e);
        }
    }

    protected void applyColumnMetadata(Entity entity, EntityAttribute attribute, ResultSet resultSet) throws SQLException {
        if (attribute.getType() != BasicDatatype.BigDecimal)
            return;
        // -1 marks an unset value, and values already set are kept. Columns 7 and 9 are
        // COLUMN_SIZE and DECIMAL_DIGITS, so NUMERIC(19,2) yields precision 19 and scale 2.
        if (attribute.getPrecision() == -1) {
            int precision = resultSet.getInt(7);
            if (precision < MAX_SANE_PRECISION)
                attribute.setPrecision(precision);
            else
                attribute.setPrecision(0);
        }

        if (attribute.getScale() == -1) {
            attribute.setScale(resultSet.getInt(9));
        }
    }

    /**
     * The first attribute whose hasColumn matches wins; returns null when none matches.
     */
    protected EntityAttribute findAttribute(String columnName, Collection<EntityAttribute> attributes) {
        for (EntityAttribute attr : attributes) {
            if (attr.hasColumn(columnName))
                return attr;
        }

        return null;
    }

}
