/*
 * Extends AbstractAttributeMetadataLoader with no added behaviour, only forwarding the project and
 * schema names to its constructor.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

public class HsqlAlternateDdlGenerator extends AbstractAttributeMetadataLoader
{
    public HsqlAlternateDdlGenerator(Project project, SchemaNames schemaNames)
    {
        super(project, schemaNames);
    }
}
