/*
 * Adds nothing of its own: it passes project and dbRegistryListener to
 * AbstractAttributeMetadataLoader and inherits all its behaviour.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

public class DefaultDdlGenerator extends AbstractAttributeMetadataLoader {

    public DefaultDdlGenerator(Project project, SchemaNames dbRegistryListener) {
        super(project, dbRegistryListener);
    }
}
