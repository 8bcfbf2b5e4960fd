/*
 * Declares the boolean designer property "provided" for AbstractData components, defaulting to
 * false and placed at position 90 among properties.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class DataContainerProvidedProperty extends BooleanComponentProperty {

    public DataContainerProvidedProperty() {
        super("provided", false, AbstractData.class);
    }

    @Override
    public int getPositionIndex() {
        return 90;
    }
}
