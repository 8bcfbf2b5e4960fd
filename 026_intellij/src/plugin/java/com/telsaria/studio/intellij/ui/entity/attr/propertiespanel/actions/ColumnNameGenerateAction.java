/*
 * Asks the panel to regenerate the attribute's column name when a watched property changes.
 * Transient fields are skipped. For an existing attribute, regeneration also depends on the
 * entity's table prefix.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class ColumnNameGenerateAction implements PropertyAction {
    private final StudioProject studioProject;
    private final AttributePropertiesPanel panel;
    private final EntityModel entity;
    private final boolean isNewAttr;

    public ColumnNameGenerateAction(StudioProject studioProject,
                                    AttributePropertiesPanel panel,
                                    EntityModel entity,
                                    boolean isNewAttr) {
        this.studioProject = studioProject;
        this.panel = panel;
        this.entity = entity;
        this.isNewAttr = isNewAttr;
    }

    @Override
    public void fire(String changedPropertyId) {
        if (panel.isTransientField()) {
            return;
        }
        // A new attribute always gets a generated name. An existing attribute gets one only when
        // the project helper accepts the entity's table prefix, so its column is kept otherwise.
        if (!EntityDesignHelper.isTablePrefixInvalid(studioProject, entity.getClearTable())
                || isNewAttr) {
            panel.generateColumnName();
        }
    }
}
