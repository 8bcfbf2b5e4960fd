/*
 * Suggests values for the store property of value-collection datasource components. The choices
 * are a blank entry followed by the non-blank names of the project's data stores. Free text is
 * still accepted because the options type is non-strict.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueCollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DatasourceStoreProperty extends StringComponentProperty {

    public DatasourceStoreProperty() {
        super("store", null, ValueCollectionDatasourceComponent.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();
        // The blank entry lets the store be cleared. A LinkedHashSet keeps it first and keeps the
        // stores' own order.
        options.add("");
        Collection<DataStore> allStores = DataStore.getAll(StudioProject.getInstance(screen.getProject()));
        allStores.forEach(storeDesc -> {
            String name = storeDesc.getName();
            // Stores with a blank name are left out, so they never duplicate the empty choice.
            if (StringUtils.isNotBlank(name)) {
                options.add(name);
            }
        });
        return options;
    }

    @Override
    public int getPositionIndex() {
        // Fixed index 55; the query property returns 90.
        return 55;
    }
}
