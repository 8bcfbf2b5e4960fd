/*
 * MySQL dialect that adds nothing to SqlDialect and only passes the project and schema manager to
 * it.
 */
package com.telsaria.studio.backend.dbupdate;

import com.telsaria.studio.common.model.Project;

public class MysqlDialectBasic extends SqlDialect {

    public MysqlDialectBasic(Project project, SchemaManager schemaManager) {
        super(project, schemaManager);
    }


}
