/*
 * Adds a picker action that opens the instance name editor for the entity and, once the user
 * commits, copies the entity's name pattern into the form's "namePattern" field. The editor
 * receives the panel's project, entity and current attribute list.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel.FormFieldFactory;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.io.Serializable;

class EditNamePatternAction extends AbstractPickerField.Action {
    final FormFieldFactory factory;

    public EditNamePatternAction(FormFieldFactory factory) {
        super("editNamePattern");
        this.factory = factory;
        // The edit icon replaces the default picker button image.
        setIcon(FontAwesome.EDIT);
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        InstanceNameEditor editor = new InstanceNameEditor(factory.panel.project, factory.panel.entity, factory.panel.getActualAttrs());
        factory.panel.mainUi.showWindow(editor);
        // The intersection cast makes the lambda serializable as well as a CloseListener, as
        // Vaadin components may be serialized with their listeners.
        editor.addCloseListener((Window.CloseListener & Serializable) e -> {
            // Closing without commit leaves the form field unchanged.
            if (editor.isCommitted()) {
                String namePattern = factory.panel.entity.getNamePattern();
                FormHelper.setPropertyValue(factory.panel.form.getField("namePattern"), namePattern);
            }
        });
    }
}
