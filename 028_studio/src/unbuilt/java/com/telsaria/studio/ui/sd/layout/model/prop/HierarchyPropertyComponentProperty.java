/*
 * Suggests hierarchy property names for a data-aware component that has a hierarchy property. It
 * looks through all data containers of the enclosing root window for the one whose id matches the
 * component's data id. It then loads that container's entity for the screen's project and offers
 * the names of attributes whose type is the entity itself. When any step finds nothing, the result
 * is an empty set.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasHierarchyProperty;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class HierarchyPropertyComponentProperty extends StringComponentProperty {
    public HierarchyPropertyComponentProperty() {
        super("hierarchyProperty", null, HasHierarchyProperty.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Both interfaces are needed: the property belongs to HasHierarchyProperty and the data id
        // comes from DataAware.
        if (!(component instanceof HasHierarchyProperty) ||
                !(component instanceof DataAware)) {
            return Collections.emptySet();
        }

        RootWindow rootWindow = RootWindow.getInstance(component);
        Collection<AbstractDataDatasource> dataDatasources =
                (Collection<AbstractDataDatasource>) rootWindow.getAllDataDatasources();

        String dataId = ((DataAware) component).getDataId();

        // The first container with a matching id wins; a null data id matches only a container
        // whose id is also null.
        Optional<AbstractDataDatasource> datasourceOptional = dataDatasources.stream()
                .filter(ds -> Objects.equals(ds.getComponentId(), dataId))
                .findFirst();

        if (!datasourceOptional.isPresent()) {
            return Collections.emptySet();
        }

        AbstractDataDatasource datasource = datasourceOptional.get();

        Entity entity = datasource.getEntityObj(screen.getProject());
        if (entity == null) {
            return Collections.emptySet();
        }

        // LinkedHashSet keeps the attribute order and drops repeated names.
        Set<Object> hierarchyProperties = new LinkedHashSet<>();
        for (EntityAttribute attr : (List<EntityAttribute>) (List) entity.getAllAttributes()) {
            // Only attributes referring to the same entity are kept, for example a parent
            // attribute of a category entity that points to another category.
            if (entity.equals(attr.getType())) {
                hierarchyProperties.add(attr.getName());
            }
        }

        return hierarchyProperties;
    }
}
