/*
 * Table mapping editor for a database view: it replaces the window caption and the caption of the
 * table field with view labels, and refuses to save while any listed attribute is a new column
 * according to ColumnRules.isNewColumn.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.ColumnRules;
import com.telsaria.studio.backend.db.session.DatabaseSession;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Field;

public class ViewMappingEditor extends TableMappingEditor {

    public ViewMappingEditor(MappingEntity mappingEntity,
                             Messages messages,
                             Project mappingEntities,
                             App app,
                             DatabaseSession databaseSession) {
        super(mappingEntity, messages, mappingEntities, app, databaseSession);

        setCaption(messages.getMessage("ViewMappingEditor.caption"));

        Field tableField = entityForm.getFieldGroup().getField("table");
        entityForm.getContainer().setCaption(tableField, messages.getMessage("TableMappingEditor.view"));
    }

    @Override
    protected void save() {
        // Checks every attribute in the editor's list; the first new column stops the save with a
        // notification, and super.save is not called.
        for (Attribute attribute : attributeContainer.getItemIds()) {
            if (ColumnRules.isNewColumn(editedEntity, attribute)) {
                app.showTrayNotification(messages.getMessage("ViewMappingEditor.hasNewAttrs"));
                return;
            }
        }
        super.save();
    }
}
