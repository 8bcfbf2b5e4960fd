/*
 * Defines the boolean "softDeletion" property for AbstractData components, defaulting to false. It
 * is written to the "loader" sub tag and placed at 80.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.vaadin.ui.Component;

public class DataSoftDeletionProperty extends BooleanComponentProperty {

    public DataSoftDeletionProperty() {
        super("softDeletion", false, AbstractData.class);
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    @Override
    public boolean isValid(Component component) {
        // The component must also be a non-nested AbstractData; nested elements hide this
        // property.
        return super.isValid(component) && component instanceof AbstractData
                && !((AbstractData) component).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 80;
    }
}
