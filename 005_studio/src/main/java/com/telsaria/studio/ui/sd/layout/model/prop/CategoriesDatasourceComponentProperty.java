package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers the ids of the screen's collection datasources for the categoriesDs attribute of
 * RuntimePropertiesFrame, as a strict choice.
 */
public class CategoriesDatasourceComponentProperty extends StringComponentProperty {

    public CategoriesDatasourceComponentProperty() {
        super("categoriesDs", null, RuntimePropertiesFrame.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A HashMap, so these options have no defined order. The blank entry lets the user clear
        // the value.
        Map<Object, String> options = new HashMap<>();
        options.put("", "");
        for (Datasource datasource : screen.getDatasources()) {
            // Only collection datasources qualify, and equal ids collapse into one entry.
            if (datasource.isCollection()) {
                options.put(datasource.getId(), datasource.getId());
            }
        }
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null value is shown as "" to match the blank option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
