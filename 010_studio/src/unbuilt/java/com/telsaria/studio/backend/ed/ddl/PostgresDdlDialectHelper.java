/*
 * Constructs an attribute metadata loader for a project by passing its schema names to the base
 * class.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

public class PostgresDdlDialectHelper extends AbstractAttributeMetadataLoader {
    public PostgresDdlDialectHelper(Project project, SchemaNames sn) {
        super(project, sn);
    }
}
