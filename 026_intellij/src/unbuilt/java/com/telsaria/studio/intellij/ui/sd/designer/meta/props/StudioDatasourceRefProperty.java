/*
 * Datasource reference property whose property type is chosen by the caller. Its options come from
 * ComponentPropertyHelper for the edited component.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.vaadin.ui.Component;

import java.util.Collection;

public class StudioDatasourceRefProperty extends StudioComponentProperty {
    public StudioDatasourceRefProperty(StudioPropertyInfo studioPropertyInfo, StudioPropertyType type) {
        super(studioPropertyInfo, type, ComponentProperty.Type.STRING);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // The flag is true only for COLLECTION_DATASOURCE_REF; any other type given to the
        // constructor passes false.
        return ComponentPropertyHelper.getDatasourcePropertyOptions(component, getPropertyType() == StudioPropertyType.COLLECTION_DATASOURCE_REF);
    }
}
