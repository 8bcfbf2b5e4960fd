/*
 * Editor property "dataLoader" for DataLoaderAware components, whose value names a loader. Its
 * choices are the non-blank loader ids of every data entry in the root window, sorted, behind an
 * empty choice. A null value is shown as "" so it matches that empty choice.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataLoaderAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class DataLoaderComponentProperty extends StringComponentProperty {

    public DataLoaderComponentProperty() {
        super("dataLoader", null, DataLoaderAware.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        // TreeMap sorts the loader ids, and the "" key sorts first, letting the value be cleared.
        Map<Object,String> options = new TreeMap<>();
        options.put("", "");

        RootWindow root = ModelHelper.findRootWindowNN(target);

        for (AbstractData data : root.getAllDataSet()) {
            String id = data.getLoaderId();

            // Entries without a loader id are skipped; duplicate ids collapse into one choice.
            if (StringUtils.isBlank(id))
                continue;

            options.put(id, id);
        }

        return options;
    }

    @Override
    protected String getStringValue(Component target) {
        return Strings.nullToEmpty(super.getStringValue(target));
    }
}
