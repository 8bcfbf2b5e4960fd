/*
 * Adds nothing to SqlDialect; its constructor only forwards the project and schema manager to it.
 */
package com.telsaria.studio.backend.dbupdate;

import com.telsaria.studio.common.model.Project;

public class ReservedNameValidator extends SqlDialect {
    public ReservedNameValidator(Project project, SchemaManager schemaManager) {
        super(project, schemaManager);
    }
}
