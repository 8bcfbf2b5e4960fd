/*
 * Oracle dialect on top of SqlDialect whose constructor hands the project and schema manager to
 * its parent.
 */
package com.telsaria.studio.backend.dbupdate;

import com.telsaria.studio.common.model.Project;

public class OracleDialectLite extends SqlDialect {

    public OracleDialectLite(Project project, SchemaManager schemaManager){
        super(project, schemaManager);
    }

}
