/*
 * Component-id property: a string property of type COMPONENT_ID that always reports itself as an
 * id and takes position index 10. It also carries a constructor flag telling whether the owning
 * component is identifiable.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;

public class StudioIdComponentProperty extends StudioComponentProperty {
    private boolean isIdentifiableComponent;
    public StudioIdComponentProperty(StudioPropertyInfo propertyInfo, boolean isIdentifiableComponent) {
        super(propertyInfo, StudioPropertyType.COMPONENT_ID, ComponentProperty.Type.STRING);
        this.isIdentifiableComponent = isIdentifiableComponent;
    }

    @Override
    public boolean isId() {
        return true;
    }

    @Override
    public int getPositionIndex() {
        // A fixed index of 10 for ordering this property among others; how the index is used is up
        // to the caller.
        return 10;
    }

    /**
     * Returns the constructor flag, which can be false even though isId is always true.
     */
    public boolean isComponentIdProperty() {
        return isIdentifiableComponent;
    }
}
