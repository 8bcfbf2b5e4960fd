/*
 * String property "runtimeDs" of RuntimePropertiesFrame. Its choices are an empty entry plus the
 * ids of runtime-properties datasources returned by the component's RootWindow. getStringValue
 * reports a missing value as "" so that it matches the empty entry.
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

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class RuntimePropertiesDatasourceComponentProperty extends StringComponentProperty {

    public RuntimePropertiesDatasourceComponentProperty() {
        super("runtimeDs", null, RuntimePropertiesFrame.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> dataDatasources = new LinkedHashSet<>();
        // The empty entry goes in first, so an unset value always has a matching choice at the
        // top.
        dataDatasources.add("");
        RootWindow rootWindow = RootWindow.getInstance(component);
        for (AbstractDataDatasource datasource : rootWindow.getAllDataDatasources()) {
            // Other datasource kinds are skipped. A repeated id keeps its first position because
            // the set ignores duplicates.
            if (datasource instanceof RuntimePropsDatasourceComponent) {
                dataDatasources.add(datasource.getComponentId());
            }
        }
        return dataDatasources;
    }

    @Override
    protected String getStringValue(Component component) {
        // nullToEmpty turns a null value into "", the first option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
