/*
 * Entity-name property whose value is a string. Its non-strict options come straight from the
 * project's entity list.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.vaadin.ui.Component;

import java.util.Collection;

public class StudioEntityNameComponentProperty extends StudioComponentProperty {

    public StudioEntityNameComponentProperty(StudioPropertyInfo propertyInfo) {
        super(propertyInfo, StudioPropertyType.ENTITY_NAME, ComponentProperty.Type.STRING);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Entity> getOptions(Component component, Screen screen) {
        // Returns Entity objects rather than strings, unlike the entity-class property, which maps
        // entities to their fully qualified names.
        return ComponentPropertyHelper.getEntities(StudioProject.getInstance(screen.getProject()));
    }
}
