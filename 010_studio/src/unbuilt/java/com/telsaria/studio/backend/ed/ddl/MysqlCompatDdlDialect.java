/*
 * Subclasses the attribute metadata loader, passing project and schema names through and adding
 * nothing.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

public class MysqlCompatDdlDialect extends AbstractAttributeMetadataLoader {

    public MysqlCompatDdlDialect(Project project, SchemaNames schemaNames) {
        super(project, schemaNames);
    }
}
