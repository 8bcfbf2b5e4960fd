/*
 * Specializes the table mapping editor for database views: it retitles the dialog, relabels the
 * "table" field as a view, and refuses to commit while the entity has any attribute that
 * DbMappingHelper reports as new.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Field;

public class ViewMappingEditor extends TableMappingEditor {

    public ViewMappingEditor(MappingEntity editableEntity, Messages msg, Project project, App app, DdlGenerator ddlGenerator) {
        super(editableEntity, msg, project, app, ddlGenerator);
        setCaption(msg.get("ViewMappingEditor.caption"));

        Field<?> tableField = leftForm.getFieldGroup().getField("table");
        leftForm.getContainer().setCaption(tableField, msg.get("TableMappingEditor.view"));
    }

    @Override
    protected void commit() {
        // This check runs before super.commit, so nothing from the form is committed when a new
        // attribute exists. The first match shows the notice and stops the loop.
        for (EntityAttribute attr : attrsBean.getItemIds()) {
            if (DbMappingHelper.attributeIsNew(editableEntity, attr)) {
                app.showWrapNotification(msg.get("ViewMappingEditor.hasNewAttrs"));
                return;
            }
        }
        super.commit();
    }
}
