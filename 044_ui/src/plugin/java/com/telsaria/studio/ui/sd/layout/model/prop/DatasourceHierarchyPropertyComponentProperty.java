/*
 * Gives HierarchicalDatasourceComponent a string property named "hierarchyProperty" with the
 * NON_STRICT options type and an empty option list, so the editor has no values to suggest for it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.HierarchicalDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;

public class DatasourceHierarchyPropertyComponentProperty extends StringComponentProperty {
    public DatasourceHierarchyPropertyComponentProperty() {
        super("hierarchyProperty", null, HierarchicalDatasourceComponent.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component target, Screen screen) {
        return Collections.emptyList();
    }

    /**
     * Compares the class name of the attribute's type with the entity's class name, then with each
     * ancestor reached through getParent until it returns null; an attribute whose type names the
     * entity's grandparent class gives true, and one matching no class in the chain gives false.
     */
    private boolean attributeBelongsToEntity(EntityAttribute a, Entity entity) {
        if (a.getType().getClassName().equals(entity.getClassName())) {
            return true;
        }

        Entity parent = entity.getParent();
        while (parent != null) {
            if (a.getType().getClassName().equals(parent.getClassName())) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }
}
