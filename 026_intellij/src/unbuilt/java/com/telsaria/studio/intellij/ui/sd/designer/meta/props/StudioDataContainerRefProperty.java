/*
 * Data-container reference property. Its options come from ComponentPropertyHelper and are limited
 * to collection containers when the property type is COLLECTION_DATACONTAINER_REF.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.vaadin.ui.Component;

import java.util.Collection;

public class StudioDataContainerRefProperty extends StudioComponentProperty {
    public StudioDataContainerRefProperty(StudioPropertyInfo studioPropertyInfo, StudioPropertyType propertyType) {
        super(studioPropertyInfo, propertyType, ComponentProperty.Type.STRING);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // The predicate passes every container unless collectionsOnly is set; then only containers
        // whose isCollection is true remain. Any other property type given to the constructor
        // lists all containers.
        boolean collectionsOnly = getPropertyType() == StudioPropertyType.COLLECTION_DATACONTAINER_REF;
        return ComponentPropertyHelper.getDataContainerPropertyOptions(component, data -> !collectionsOnly || data.isCollection());
    }
}
