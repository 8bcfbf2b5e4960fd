package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;

/**
 * A strict string property "runtimeDs" on RuntimePropertiesFrame whose choices are the ids of this
 * screen's datasources flagged as runtime properties, plus an empty entry. getStringValue turns a
 * null value into "" so an unset property matches that empty option.
 */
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
        Map<Object, String> options = new HashMap<>();
        // The empty entry lets the user clear the choice; since this is a HashMap, the order of
        // options is not fixed.
        options.put("", "");
        for (Datasource datasource : screen.getDatasources()) {
            // Datasources without the runtime-properties flag are left out; for example, with ids
            // ds1 (flagged) and ds2 (not), the options are "" and "ds1".
            if (datasource.isRuntimeProps())
                options.put(datasource.getId(), datasource.getId());
        }
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
