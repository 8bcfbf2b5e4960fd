/*
 * Strict string property categoriesDs for RuntimePropertiesFrame components. Its choices are the
 * ids of the collection data containers in the component's root window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CategoriesDatasourceComponentProperty extends StringComponentProperty {

    public CategoriesDatasourceComponentProperty() {
        super("categoriesDs", null, RuntimePropertiesFrame.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    /**
     * Starts with an empty choice, then adds each collection container id in the root window's
     * order. Non-collection containers are skipped, and a LinkedHashSet collapses repeated ids.
     */
    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> values = new LinkedHashSet<>();
        values.add("");

        RootWindow rootWindow = RootWindow.getInstance(component);
        for (AbstractDataDatasource datasource : rootWindow.getAllDataDatasources()) {
            if (datasource.isCollection()) {
                values.add(datasource.getComponentId());
            }
        }

        return values;
    }

    /**
     * Null becomes an empty string to match the empty option.
     */
    @Override
    protected String getStringValue(Component component) {
        String value = super.getStringValue(component);
        return Strings.nullToEmpty(value);
    }
}
