/*
 * Lets a view be created for the entity currently chosen in the datasource editor and then selects
 * it in a lookup field. getEntity reads the "entityClassName" item property from the editor's
 * field group and resolves it through the project. setViewActionPerformed receives the resulting
 * view and puts its name into the picker.
 */
package com.telsaria.studio.ui.sd.actions;

import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.lookupaction.AbstractCreateViewAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

class EntityViewAction extends AbstractCreateViewAction {

    private LookupPickerField lookupField;

    final DatasourceFieldFactory fieldFactory;

    public EntityViewAction(DatasourceFieldFactory fieldFactory, App app, LookupPickerField lookupField) {
        super(app, "view");
        this.fieldFactory = fieldFactory;
        this.lookupField = lookupField;
    }

    @Nullable
    @Override
    protected EntityModel getEntity() {
        String entityClassName = (String) fieldFactory.editor.fieldGroup.getItemProperty("entityClassName").getValue();
        // With no entity class chosen there is nothing to look up, so null is returned, as the
        // @Nullable contract allows.
        if (entityClassName == null) {
            return null;
        }

        return fieldFactory.editor.project.findEntity(entityClassName);
    }

    @Override
    protected void setViewActionPerformed(View view) {
        String viewName = view.getName();
        // A blank name would add an empty entry to the picker, so such a view is ignored.
        if (StringUtils.isBlank(viewName)) {
            return;
        }
        // The name is added as an item before it is set as the value, so that it can be selected
        // even if the field did not list it yet.
        lookupField.addItem(viewName);
        lookupField.setValue(viewName);
    }
}
