/*
 * Editor property whose value is the id of an entry in the root window's data container, offered
 * as non-strict choices. getOptions collects the non-blank entry ids, sorted, behind an empty
 * choice. The root window itself is offered only entries that have no property. isValid hides the
 * property on token-list options containers, on types marked as not supporting data containers,
 * and on filters.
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
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class DataContainerProperty extends StringComponentProperty {

    public DataContainerProperty(String property, Object defaultValue, Class<?> applicableComponentClass) {
        super(property, defaultValue, applicableComponentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        // The TreeMap sorts the ids, so the empty key comes first and lets the user clear the
        // value.
        Map<Object,String> options = new TreeMap();
        options.put("", "");

        RootWindow root = ModelHelper.findRootWindowNN(target);

        Data dataContainer = root.getDataContainer();
        // With no data container, only the empty choice is offered.
        if (dataContainer == null) {
            return options;
        }

        for (AbstractData data : dataContainer.getAllDataSet()) {
            String id = data.getComponentId();

            // For the root window, entries that have a property set are skipped, leaving only
            // entries without one.
            if (target instanceof RootWindow && data.getProperty() != null) {
                continue;
            }

            // Blank ids cannot be referenced, so they are skipped; repeated ids collapse into one
            // key.
            if (StringUtils.isBlank(id))
                continue;

            options.put(id, id);
        }

        return options;
    }

    /**
     * Maps null to "" so an unset value matches the empty option.
     */
    @Override
    protected String getStringValue(Component target) {
        return Strings.nullToEmpty(super.getStringValue(target));
    }

    /**
     * Also false for a TokenList when this instance edits "optionsContainer", for any type marked
     * DataAware.DataContainerUnsupported or HasOptionsDatasource.DataContainerUnsupported, and for
     * Filter regardless of the property name.
     */
    @Override
    public boolean isValid(Class target) {
        return super.isValid(target) && !(
           (TokenList.class.isAssignableFrom(target)
                &&
            "optionsContainer".equals(getProperty()))
            ||
            DataAware.DataContainerUnsupported.class.isAssignableFrom(target)
                ||
            HasOptionsDatasource.DataContainerUnsupported.class.isAssignableFrom(target)
                ||
            Filter.class.isAssignableFrom(target));

    }
}
