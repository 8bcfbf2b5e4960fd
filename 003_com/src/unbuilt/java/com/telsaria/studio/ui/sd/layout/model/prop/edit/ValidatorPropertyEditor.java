/*
 * Connects the validator editor to a property field. editProperty keeps the field, loads the value
 * and opens the window only if editValidator succeeds. commit lets the base write back and close,
 * then stores the edited value in the field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.ui.Field;

public class ValidatorPropertyEditor extends ValidatorEditor implements ObjectPropertyHandler {

    private Field field;

    public ValidatorPropertyEditor(App app) {
        super(app);
    }

    @Override
    public void editProperty(Object value, Field f) {
        this.field = f;
        if (editValidator((ValidatorValue) value)) {
            app.addWindow(this);
            focus();
        }
    }

    @Override
    protected void commit() {
        super.commit();
        // The field set in editProperty is required here; getValue returns the ValidatorValue the
        // base editor has just updated.
        field.setValue(getValue());
    }
}
