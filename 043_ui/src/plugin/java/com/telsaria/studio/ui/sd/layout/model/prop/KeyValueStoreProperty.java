/*
 * Defines the "store" string property of key-value collection and instance components. It suggests
 * the project's data store names after a blank entry, while still accepting typed text because the
 * options are non-strict.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueInstance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class KeyValueStoreProperty extends StringComponentProperty {
    public KeyValueStoreProperty() {
        super("store", null, KeyValueCollection.class, KeyValueInstance.class);
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<String> getOptions(Component component, Screen screen) {
        // The LinkedHashSet keeps the blank entry first and then the stores in the order the
        // project returns them, and it merges stores that share a name.
        Set<String> list = new LinkedHashSet<>();
        list.add("");
        // The project comes from the screen, so a null screen cannot be handled here.
        StudioProject.getInstance(screen.getProject()).getDataStores().forEach(store -> list.add(store.getName()));
        return list;
    }
}
