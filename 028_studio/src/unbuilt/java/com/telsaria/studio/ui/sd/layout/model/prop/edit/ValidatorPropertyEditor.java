/*
 * Plugs the validator dialog into a property handler: editProperty keeps the target field, loads
 * the value and opens the dialog as a window of the current main UI. commit then copies the edited
 * ValidatorValue into that field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Field;

public class ValidatorPropertyEditor extends ValidatorEditor implements ObjectPropertyHandler {
    private Field field;

    public ValidatorPropertyEditor(Project project) {
        super(project);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;

        if (editValidator((ValidatorValue) value)) {
            MainUi.getCurrentMainUi().addWindow(this);
            focus();
        }
    }

    @Override
    protected void commit() {
        super.commit();
        // Runs after super.commit, so the value already holds the dialog's final text.
        field.setValue(getValue());
    }
}
