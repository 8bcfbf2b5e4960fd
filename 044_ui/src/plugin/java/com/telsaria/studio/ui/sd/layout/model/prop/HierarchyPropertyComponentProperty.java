/*
 * Offers the names of self-referencing attributes as choices for the "hierarchyProperty" string
 * property. getOptions first finds the component's data source by matching its data id against
 * every data source of the root window. It then resolves that source's entity in the screen's
 * project and keeps the attributes whose type is that same entity, in the order the entity returns
 * them. If the component lacks either interface, no source matches or the entity can't be
 * resolved, the result is an empty set. The option list is refreshed when the data container or
 * datasource property changes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class HierarchyPropertyComponentProperty extends StringComponentProperty {

    public HierarchyPropertyComponentProperty() {
        super("hierarchyProperty", null, GuiComponent.HasHierarchyProperty.class);
    }


    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        if (component instanceof GuiComponent.HasHierarchyProperty && component instanceof DataAware) {
            Collection<AbstractDataDatasource> datasources = RootWindow.getInstance(component).getAllDataDatasources();
            AbstractDataDatasource ds = null;

            String dsId = ((DataAware)component).getDataId();

            // This is a linear search in which the first source whose component id equals the data
            // id wins. Because Objects.equals is used, a null data id matches a source whose id is
            // also null.
            for (AbstractDataDatasource d : datasources)
                if (Objects.equals(d.getComponentId(), dsId)) {
                    ds = d;
                    break;
                }

            if (ds == null)
                return Collections.emptySet();

            Entity entity = ds.getEntityObj(screen.getProject());

            if (entity == null)
                return Collections.emptySet();

            // LinkedHashMap keeps the attributes in the order getAllAttributes yields them. Unlike
            // the column property, no empty option is added.
            Map<Object, String> result = new LinkedHashMap<>();

            for (EntityAttribute attr : entity.getAllAttributes()) {
                // An attribute qualifies only when its type equals the data source's own entity,
                // i.e. a reference from the entity to itself.
                if (entity.equals(attr.getType()))
                    result.put(attr.getName(), attr.getName());
            }

            return result.keySet();
        }

        return Collections.emptySet();
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object value, Field f, Component component, Screen screen) {
        if (f instanceof AbstractSelect && (property instanceof DataContainerProperty || property instanceof DatasourceComponentProperty))
            refreshOptions((AbstractSelect)f, component, screen);
    }

}
