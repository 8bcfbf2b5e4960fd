/*
 * Opens a ValidatorEditor for a property and, on commit, writes the edited ValidatorValue into
 * that property's field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.vaadin.ui.Field;

public class ValidatorPropertyEditor
        extends ValidatorEditor
        implements ObjectPropertyHandler {

    private Field field;

    public ValidatorPropertyEditor(App app) {
        super(app);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;

        if (super.editValidator((ValidatorValue) value)) {
            app.addWindow(this);
            focus();
        }
    }

    @Override
    protected void commit() {
        // field is the one passed to the latest editProperty call.
        super.commit();

        field.setValue(getValue());
    }

}
