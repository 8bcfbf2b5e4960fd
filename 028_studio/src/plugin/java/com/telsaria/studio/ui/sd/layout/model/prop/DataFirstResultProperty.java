/*
 * Defines the integer "firstResult" property for Collection and KeyValueCollection components,
 * defaulting to 0. It is stored on the "loader" sub tag and sorts at 55, just before maxResults at
 * 58.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueCollection;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.vaadin.ui.Component;

public class DataFirstResultProperty extends IntegerComponentProperty {

    public DataFirstResultProperty() {
        super("firstResult", 0, Collection.class, KeyValueCollection.class);
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    @Override
    public boolean isValid(Component component) {
        // Also requires a non-nested AbstractData, which hides the property on nested collections.
        return super.isValid(component) && component instanceof AbstractData
                && !((AbstractData) component).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 55;
    }
}
