/*
 * Suggests values for the hierarchyProperty of hierarchical datasources. Key-value datasources
 * offer the names of their declared properties that have a non-blank class. Other datasources
 * offer the class-typed attributes of their entity whose type is that entity or one of its
 * ancestors. Other component types get no options, and free text is still allowed.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.KeyValueDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.HierarchicalDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DatasourceHierarchyPropertyComponentProperty extends StringComponentProperty {

    public DatasourceHierarchyPropertyComponentProperty() {
        super("hierarchyProperty", null, HierarchicalDatasourceComponent.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Non-hierarchical components get an empty, immutable set.
        if (!(component instanceof HierarchicalDatasourceComponent)) {
            return Collections.emptySet();
        }

        // A LinkedHashSet keeps declaration order and drops repeated names.
        Set<Object> options = new LinkedHashSet<>();

        HierarchicalDatasourceComponent hierarchicalDatasourceComponent =
                (HierarchicalDatasourceComponent) component;

        if (hierarchicalDatasourceComponent instanceof KeyValueDatasource) {
            KeyValueDatasource keyValueDatasource =
                    (KeyValueDatasource) hierarchicalDatasourceComponent;
            for (DatasourceProperty datasourceProperty : keyValueDatasource.getProperties()) {
                // The class value is read as a CharSequence. Properties without a non-blank class
                // are skipped.
                if (StringUtils.isNotBlank((CharSequence) datasourceProperty.getPropertyValue("class"))) {
                    options.add(datasourceProperty.getName());
                }
            }
        } else {
            // When the entity cannot be resolved, the result stays empty.
            Entity entityDs = ScreenDesignHelper.getEntityDs(StudioProject.getInstance(screen.getProject()),
                    hierarchicalDatasourceComponent);
            if (entityDs != null) {
                List<EntityAttribute> allEntityAttributes = entityDs.getAllAttributes();
                for (EntityAttribute attribute : allEntityAttributes) {
                    // Only attributes whose type is a class and points back into this entity's
                    // hierarchy are offered.
                    if (attribute.isClass() && attributeBelongsToEntity(attribute, entityDs)) {
                        options.add(attribute.getName());
                    }
                }
            }
        }

        return options;
    }

    private boolean attributeBelongsToEntity(EntityAttribute attribute, Entity entity) {
        // Compares the attribute's type class name with the entity, then with each ancestor
        // through getParent until null. For example, on entity Category with parent BaseCategory,
        // an attribute typed BaseCategory matches at the second step.
        if (attribute.getType().getClassName().equals(entity.getClassName())){
            return true;
        }
        Entity next = entity.getParent();
        while (next != null) {
            if (attribute.getType().getClassName().equals(next.getClassName())) return true;
            next = next.getParent();
        }
        return false;
    }
}
