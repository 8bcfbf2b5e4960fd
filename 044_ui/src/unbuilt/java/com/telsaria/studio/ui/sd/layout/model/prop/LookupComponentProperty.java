/*
 * Lists candidate ids for a root window's "lookupComponent" property, which the user may pick from
 * or type freely. It collects every component in the window's layout tree that has a non-blank id
 * and is a table, tree, options group, lookup field, lookup picker field or picker field. Options
 * keep traversal order, with an empty entry first. A component that isn't a root window gets an
 * empty map.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupField;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LookupComponentProperty extends StringComponentProperty {
    public LookupComponentProperty() {
        super("lookupComponent", null, RootWindow.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        if (!(component instanceof RootWindow))
            return Collections.emptyMap();

        Map<Object, String> options = new LinkedHashMap<>();
        // The empty entry lets the user leave the lookup component unset.
        options.put("", "");

        // The visitor runs over the layout's descendants, and components that aren't Identifiable
        // or have a blank id are skipped.
        ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(component).getLayout(), c -> {
            if (c instanceof Identifiable && StringUtils.isNotBlank(((Identifiable)c).getComponentId())) {
                if (c instanceof AbstractTable || c instanceof Tree || c instanceof OptionsGroup
                        || c instanceof LookupPickerField || c instanceof LookupField
                        || c instanceof PickerField) {
                    // Each id is both key and label, so two components sharing an id yield one
                    // option.
                    options.put(((Identifiable)c).getComponentId(), ((Identifiable)c).getComponentId());
                }
            }
        });

        return options;
    }
}
