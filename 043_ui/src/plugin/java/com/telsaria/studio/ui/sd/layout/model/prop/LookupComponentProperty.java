/*
 * Suggests values for a root window's "lookupComponent" property. It walks the window's layout
 * recursively and collects the ids of tables, trees, option groups, lookup fields and picker
 * fields, after a leading blank entry. The ids stay in traversal order, and typed text is still
 * accepted.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupField;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LookupComponentProperty extends StringComponentProperty {
    public LookupComponentProperty() {
        super("lookupComponent", null, RootWindow.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Components other than a root window get an empty list, without even the blank entry.
        if (!(component instanceof RootWindow)) {
            return Collections.emptyList();
        }
        Set<Object> options = new LinkedHashSet<>();
        options.add("");
        Layout layout = ModelHelper.findRootWindowNN(component).getLayout();
        // The recursive walk is passed to UiWrapper.runComponent for this component, and the set
        // it fills is returned afterwards.
        UiWrapper.runComponent(component, () -> {
            ModelHelper.acceptChildrenRecursively(layout, child -> {
                // Children without an id, or with a blank one, are skipped because they have
                // nothing to offer as a reference.
                if (!(child instanceof Identifiable)
                        || StringUtils.isBlank(((Identifiable) child).getComponentId())) {
                    return;
                }
                // Only these five kinds qualify. For example, a Tree with id "usersTree" adds
                // "usersTree", while any other component is ignored even if it has an id.
                if (child instanceof AbstractTable
                        || child instanceof Tree
                        || child instanceof OptionsGroup
                        || child instanceof LookupField
                        || child instanceof PickerField) {
                    options.add(((Identifiable) child).getComponentId());
                }
                return;
            });
        });
        return options;
    }
}
