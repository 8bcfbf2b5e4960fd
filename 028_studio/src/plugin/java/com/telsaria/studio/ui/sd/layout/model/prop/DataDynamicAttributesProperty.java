/*
 * Defines the boolean "dynamicAttributes" property for Instance and Collection data components,
 * defaulting to false. It is written to the "loader" sub tag and offered only on datasources that
 * are not nested.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.vaadin.ui.Component;

public class DataDynamicAttributesProperty extends BooleanComponentProperty {

    public DataDynamicAttributesProperty() {
        super("dynamicAttributes", false, Instance.class, Collection.class);
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    @Override
    public boolean isValid(Component component) {
        // The base check alone is not enough: the component must also be an AbstractDataDatasource
        // that is not nested, so nested ones never show this property.
        return super.isValid(component) && component instanceof AbstractDataDatasource
                && !((AbstractDataDatasource) component).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 70;
    }
}
