/*
 * Defines the string "entityId" property for Instance data components, with no default. It is
 * written to the "loader" sub tag and placed at position 60.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

public class DataEntityIdProperty extends StringComponentProperty {

    public DataEntityIdProperty() {
        super("entityId", null, Instance.class);
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    @Override
    public boolean isValid(Component component) {
        // On top of the base check, the component must be a non-nested AbstractDataDatasource, so
        // nested instances never offer entityId.
        return super.isValid(component) && component instanceof AbstractDataDatasource
                && !((AbstractDataDatasource) component).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 60;
    }
}
