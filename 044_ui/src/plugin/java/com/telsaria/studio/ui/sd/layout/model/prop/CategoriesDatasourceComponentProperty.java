/*
 * Offers the ids of every collection datasource in the component's root window as the strict
 * choices for the categoriesDs attribute of a RuntimePropertiesFrame, plus a blank entry that
 * leaves it unset.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CategoriesDatasourceComponentProperty extends StringComponentProperty {

    public CategoriesDatasourceComponentProperty() {
        super("categoriesDs", null, RuntimePropertiesFrame.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // A HashMap gives no order guarantee, so the offered ids, including the blank one, may
        // come back in any order; a repeated id is offered once.
        Map<Object, String> options = new HashMap<>();
        options.put("", "");

        RootWindow guiWindow = RootWindow.getInstance(component);
        for (AbstractDataDatasource datasource : guiWindow.getAllDataDatasources()) {
            if (datasource.isCollection()) {
                options.put(datasource.getComponentId(), datasource.getComponentId());
            }
        }
        return options.keySet();
    }

    @Override
    protected String getStringValue(Component component) {
        // An unset value is reported as the empty string, so it maps to the blank option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
