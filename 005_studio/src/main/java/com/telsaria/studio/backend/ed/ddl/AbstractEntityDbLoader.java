/*
 * Fills in missing precision and scale of BigDecimal entity attributes from JDBC column metadata.
 * populate lists every column of the entity's table in the project's default schema, matches each
 * column to an attribute, and passes each matched row to populateAttribute, which subclasses may
 * override. Entities with a blank table name are skipped.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractEntityDbLoader implements EntityDbLoader {
    /**
     * Upper bound for a usable column size: a reported size of 38 becomes precision 38, while 1000
     * or more becomes precision 0.
     */
    private static int MAX_DECIMAL_PRECISION = 1000;

    protected Project project;
    protected DbManager dbManager;

    protected AbstractEntityDbLoader(Project project, DbManager dbManager) {
        this.project = project;
        this.dbManager = dbManager;
    }

    @Override
    public void populate(DatabaseMetaData metaData, Entity entity) {
        if (StringUtils.isBlank(entity.getTable())) {
            return;
        }

        String schema = DbManager.getDefaultSchema(project);
        // The table name is converted to the identifier case the project's database expects, and
        // "%" selects all columns of that table.
        try (ResultSet columns =
                     metaData.getColumns(null, schema,
                             DbManager.convertDbIdentifierCase(project, entity.getClearTable()),
                             "%")) {

            while (columns.next()) {
                // Index 4 of the getColumns result is COLUMN_NAME.
                String columnName = columns.getString(4);
                EntityAttribute attr = getAttributeByColumn(columnName, entity.getAttributes());
                if (attr != null) {
                    populateAttribute(entity, attr, columns);
                }
            }

        } catch (SQLException e) {
            // SQLExceptions reach callers of populate wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    protected void populateAttribute(Entity entity, EntityAttribute attr, ResultSet columns) throws SQLException {
        if (attr.getType() != Datatypes.BasicDatatype.BigDecimal) {
            return;
        }

        // A value of -1 marks an unset precision or scale, so only unset values are filled and
        // values already set are kept.
        if (attr.getPrecision() == -1) {
            int columnSize = columns.getInt(7); // 7 index for COLUMN_SIZE
            attr.setPrecision(columnSize < MAX_DECIMAL_PRECISION ? columnSize : 0);
        }
        if (attr.getScale() == -1) {
            int decimalDigits = columns.getInt(9); // 9 index for DECIMAL_DIGITS
            attr.setScale(decimalDigits);
        }
    }

    /**
     * Returns the first attribute whose compareColumn accepts the column name, or null if none
     * does, in which case populate skips the column.
     */
    protected EntityAttribute getAttributeByColumn(String columnName, Collection<EntityAttribute> attributes) {
        for (EntityAttribute attr : attributes) {
            if (attr.compareColumn(columnName)) {
                return attr;
            }
        }
        return null;
    }

}
