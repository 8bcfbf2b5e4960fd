/*
 * Boolean property cacheable, false by default, for Collection components. It is written on a
 * loader sub-tag and placed at position 90.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.vaadin.ui.Component;

public class DataCacheableProperty extends BooleanComponentProperty {
    public DataCacheableProperty() {
        super("cacheable", false, Collection.class);
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    /**
     * Limited to data containers that are AbstractDataDatasource instances and are not nested in
     * another container.
     */
    @Override
    public boolean isValid(Component component) {
        return super.isValid(component)
                && component instanceof AbstractDataDatasource
                && !((AbstractDataDatasource) component).isNested();
    }


    @Override
    public int getPositionIndex() {
        return 90;
    }
}
