/*
 * Declares an HSQLDB dialect that passes only its project and schema manager to SqlDialect.
 */
package com.telsaria.studio.backend.dbupdate;

import com.telsaria.studio.common.model.Project;

public class HsqldbLegacyDialect extends SqlDialect {
    public HsqldbLegacyDialect(Project project, SchemaManager schemaManager) {
        super(project, schemaManager);
    }
}
