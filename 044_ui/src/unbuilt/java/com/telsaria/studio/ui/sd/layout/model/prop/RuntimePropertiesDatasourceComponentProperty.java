/*
 * Lets the designer pick the runtime properties datasource of a RuntimePropertiesFrame, stored as
 * the string property "runtimeDs". The choices are the ids of runtime-properties datasources in
 * the same window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.RuntimePropsDatasourceComponent;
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
        // The map is rebuilt on every call from the current window. Its blank entry makes choosing
        // none possible, and HashMap keeps no order.
        Map<Object, String> options = new HashMap<>();
        options.put("", "");

        RootWindow root = RootWindow.getInstance(component);
        for (AbstractDataDatasource ds : root.getAllDataDatasources()) {
            if (ds instanceof RuntimePropsDatasourceComponent) {
                // The id serves as both key and label.
                options.put(ds.getComponentId(), ds.getComponentId());
            }
        }

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null is turned into the empty string, matching the blank option key.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
