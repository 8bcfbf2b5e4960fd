/*
 * Offers, for a nested data container, the attribute names of its parent's entity that it could be
 * bound to. getOptions climbs to the parent container and resolves its entity through
 * getMasterEntity. getProperties then keeps the attributes whose cardinality fits the nested
 * container's collection flag. getMasterEntity recurses up the parent chain when a container's own
 * entity fqn does not resolve.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DataNestedProperty extends StringComponentProperty {

    public DataNestedProperty() {
        super("property", null, Instance.class, NoGuiComponent.HasDatasourceProperty.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component c, Screen model) {
        Set<Object> result = new LinkedHashSet<>();
        // Three cases give an empty set: a component that is not a data container, a container
        // with no parent, or a parent whose entity cannot be resolved.
        if (!(c instanceof AbstractDataDatasource)) {
            return result;
        }
        AbstractDataDatasource dataset = ((AbstractDataDatasource) c).getDatasourceParent();
        if (dataset == null) {
            return result;
        }
        StudioProject studioProject = StudioProject.getInstance(model.getProject());
        Entity parent = getMasterEntity(studioProject, dataset);
        if (parent == null) {
            return result;
        }

        // Filtering uses the nested container c itself, because its own collection flag decides
        // which cardinality fits.
        result.addAll(getProperties((AbstractDataDatasource)c, parent));
        return result;
    }

    public static Collection<String> getProperties(AbstractDataDatasource dataset, Entity parent) {
        Set<String> properties = new LinkedHashSet<>();
        for (EntityAttribute attribute : parent.getAllAttributes()) {
            boolean isCollection = dataset.isCollection();
            if (attribute.isClass()) {
                // Reference attributes match when both sides are collections or both are single.
                // For example, a collection container lists a to-many attribute but not a to-one.
                // Embedded attributes are listed only for single-instance containers.
                if ((isCollection && attribute.isCardinalityMany()) ||
                        (!isCollection && !attribute.isCardinalityMany())) {
                    properties.add(attribute.getName());
                }
            } else {
                if (attribute.isEmbedded() && !isCollection) {
                    properties.add(attribute.getName());
                }
            }
        }
        return properties;
    }

    @Nullable
    public static Entity getMasterEntity(StudioProject studioProject, AbstractDataDatasource dataset) {
        // If the fqn is unknown, the entity comes from the parent chain recursively. A container
        // with its own fqn and no property returns that entity. Otherwise the property's attribute
        // type is looked up in the project, and null is returned when any step fails.
        String entityFqn = dataset.getEntity();
        Entity result = studioProject.getEntity(entityFqn);
        if (result == null) {
            if (dataset.getDatasourceParent() == null) {
                return null;
            }
            result = getMasterEntity(studioProject, dataset.getDatasourceParent());
        }
        if (result != null) {
            if (dataset.getProperty() == null && entityFqn != null) {
                return result;
            }
            EntityAttribute attribute = result.getAttribute(dataset.getProperty());
            if (attribute != null) {
                if (attribute.getType() != null) {
                    return studioProject.getEntity(attribute.getType().getFqn());
                }
            }
        }
        return null;
    }

    @Override
    public boolean isValid(Component component) {
        // Shown only for data containers that report themselves as nested.
        return super.isValid(component) && component instanceof AbstractDataDatasource &&
                ((AbstractDataDatasource)component).isNested();
    }

    @Override
    public int getPositionIndex() {
        return 20;
    }
}
