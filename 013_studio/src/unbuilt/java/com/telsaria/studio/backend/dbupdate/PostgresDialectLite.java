/*
 * Subclass of SqlDialect whose only member passes the project and schema manager to its parent.
 */
package com.telsaria.studio.backend.dbupdate;

import com.telsaria.studio.common.model.Project;

public class PostgresDialectLite extends SqlDialect {

    public PostgresDialectLite(Project project, SchemaManager schemaManager) {
        super(project, schemaManager);
    }
}
