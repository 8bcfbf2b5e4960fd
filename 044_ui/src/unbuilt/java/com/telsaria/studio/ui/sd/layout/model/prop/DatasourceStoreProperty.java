/*
 * Supplies the "store" property of ValueCollectionDatasourceComponent. Its choices are the names
 * of the project's data stores, and a free value is also allowed through the NON_STRICT options
 * type.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueCollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DatasourceStoreProperty extends StringComponentProperty {

    public DatasourceStoreProperty() {
        super("store", null, ValueCollectionDatasourceComponent.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        // A LinkedHashMap keeps the blank choice first and then the store names in the order
        // getAll returns them; blank names are skipped and duplicate names collapse into one
        // entry.
        Map<Object, String> res = new LinkedHashMap<>();
        res.put("", "");
        DataStore.getAll(StudioProject.getInstance(screen.getProject()))
                .forEach(store -> {
                    String name = store.getName();
                    if (StringUtils.isNotBlank(name)) {
                        res.put(name, name);
                    }
                });
        return res;
    }

    @Override
    public int getPositionIndex() {
        return 55;
    }
}
