/*
 * Offers the runtimeDs property of a RuntimePropertiesFrame as a strict choice among the screen's
 * datasources that are flagged for runtime properties.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;

public class RuntimePropertiesDatasourceComponentProperty extends StringComponentProperty {

    public RuntimePropertiesDatasourceComponentProperty() {
        super("runtimeDs", null, RuntimePropertiesFrame.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> result = new HashMap<>();
        // The empty entry lets the property be left unset, and the HashMap gives the options no
        // fixed order.
        result.put("", "");
        for (Datasource ds : screen.getDatasources()) {
            // Only datasources with isRuntimeProps true are listed, each keyed and labelled by its
            // id.
            if (ds.isRuntimeProps()) {
                result.put(ds.getId(), ds.getId());
            }
        }
        return result;
    }

    @Override
    protected String getStringValue(Component component) {
        // Turns a null value into an empty string so it matches the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
