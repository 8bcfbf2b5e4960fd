/*
 * A generic string property whose name, default and component class are chosen by the caller. It
 * offers a non-strict, sorted list of component ids taken from the root window's data container.
 * The list always starts with an empty entry and holds only that entry when the window has no data
 * container. When the edited component is the root window itself, data elements bound to a
 * property are left out. isValid narrows which component classes may carry it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DataContainerProperty extends StringComponentProperty {

    public DataContainerProperty(String name, Object defaultValue, Class<?> type) {
        super(name, defaultValue, type);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new TreeSet<>();
        // The empty string sorts first in the TreeSet and lets the user clear the reference.
        options.add("");
        Data dataContainer = ModelHelper.findRootWindowNN(component).getDataContainer();
        if (dataContainer == null)
            return options;

        for (AbstractData data : dataContainer.getAllDataSet()) {
            String componentId = data.getComponentId();
            // Entries with a blank id are skipped. When the edited component is the RootWindow,
            // elements with a non-null property are skipped as well.
            if ((component instanceof RootWindow && data.getProperty() != null) || StringUtils.isBlank(componentId)) continue;
            options.add(componentId);
        }
        return options;
    }

    @Override
    protected String getStringValue(Component him) {
        String value = super.getStringValue(him);
        // A null value is shown as the empty string, matching the blank option.
        return Strings.nullToEmpty(value);
    }

    @Override
    public boolean isValid(Class clazz) {
        // TokenList is rejected only for the optionsContainer property. Classes marked
        // DataAware.DataContainerUnsupported or HasOptionsDatasource.DataContainerUnsupported are
        // always rejected, and so is any Filter subclass.
        return super.isValid(clazz)
                && (!TokenList.class.isAssignableFrom(clazz) || !"optionsContainer".equals(getProperty()))
                && !DataAware.DataContainerUnsupported.class.isAssignableFrom(clazz)
                && !HasOptionsDatasource.DataContainerUnsupported.class.isAssignableFrom(clazz)
                && !Filter.class.isAssignableFrom(clazz);
    }
}
