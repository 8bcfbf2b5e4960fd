/*
 * Oracle attribute-metadata loader that passes the project and schema names to its base class
 * unchanged.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

public class OracleDdlSupport extends AbstractAttributeMetadataLoader {

    public OracleDdlSupport(Project project, SchemaNames schemaNames) {
        super(project, schemaNames);
    }

}
