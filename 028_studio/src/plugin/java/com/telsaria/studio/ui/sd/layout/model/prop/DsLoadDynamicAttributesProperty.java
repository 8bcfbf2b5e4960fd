/*
 * A boolean "loadDynamicAttributes" flag on datasource components, defaulting to false.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.vaadin.ui.Component;

public class DsLoadDynamicAttributesProperty extends BooleanComponentProperty {

    public DsLoadDynamicAttributesProperty() {
        super("loadDynamicAttributes", false, DatasourceComponent.class);
    }

    @Override
    public int getPositionIndex() {
        return 70;
    }

    @Override
    public boolean isValid(Component component) {
        // The flag is offered only for datasources that are not nested. The instanceof check
        // guards the cast, and a nested datasource gets false even when the base check passes.
        return super.isValid(component) && component instanceof DatasourceComponent && !((DatasourceComponent) component).isNested();
    }
}
