/*
 * Data-loader reference property of type DATALOADER_REF that holds a string. Its option list comes
 * entirely from ComponentPropertyHelper for the edited component, and the screen argument is not
 * used.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.vaadin.ui.Component;

import java.util.Collection;

public class StudioDataLoaderRefProperty extends StudioComponentProperty {
    public StudioDataLoaderRefProperty(StudioPropertyInfo studioPropertyInfo) {
        super(studioPropertyInfo, StudioPropertyType.DATALOADER_REF, ComponentProperty.Type.STRING);
    }

    @Override
    public OptionsType getOptionsType() {
        // NON_STRICT, as for the other reference properties in this package.
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return ComponentPropertyHelper.getDataLoaderPropertyOptions(component);
    }
}
