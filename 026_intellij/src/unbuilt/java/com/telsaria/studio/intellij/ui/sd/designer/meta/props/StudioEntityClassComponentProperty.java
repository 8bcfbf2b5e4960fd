/*
 * Entity-class property whose value is a string. It offers the fully qualified names of the
 * project's entities as suggestions. The options type is non-strict, which lets the value differ
 * from the list.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.stream.Collectors;

public class StudioEntityClassComponentProperty extends StudioComponentProperty {

    public StudioEntityClassComponentProperty(StudioPropertyInfo propertyInfo) {
        super(propertyInfo, StudioPropertyType.ENTITY_CLASS, ComponentProperty.Type.STRING);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        // NON_STRICT: the list only suggests values, unlike the STRICT enum and option properties.
        return ComponentProperty.OptionsType.NON_STRICT;
    }

    @Override
    public Collection<String> getOptions(Component component, Screen screen) {
        // Resolves the StudioProject from the screen's project on every call and maps each entity
        // to its fully qualified name, keeping the helper's order.
        return ComponentPropertyHelper.getEntities(StudioProject.getInstance(screen.getProject())).stream()
                .map(Datatype::getFqn)
                .collect(Collectors.toList());
    }
}
