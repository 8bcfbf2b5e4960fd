/*
 * Lets a RuntimePropertiesFrame pick its "runtimeDs" from the screen's datasources. Only the
 * datasources flagged for runtime properties are offered, plus an empty entry, and there is no
 * default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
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
        // A new HashMap is built on each call, so the list follows the current datasources, but
        // its order is not fixed.
        Map<Object, String> options = new HashMap<>();
        options.put("", "");

        for (Datasource datasource : screen.getDatasources()) {
            if (datasource.isRuntimeProps()) {
                // The id serves as both key and label, so datasources sharing an id give a single
                // entry.
                options.put(datasource.getId(), datasource.getId());
            }
        }

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null reads as "", which selects the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
