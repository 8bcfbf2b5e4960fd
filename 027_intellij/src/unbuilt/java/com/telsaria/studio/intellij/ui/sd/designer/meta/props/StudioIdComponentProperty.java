/*
 * Declares the component id as a string-valued designer property of type COMPONENT_ID.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;

public class StudioIdComponentProperty extends StudioComponentProperty {

    public StudioIdComponentProperty(String property, Object defaultValue,
                                     PsiClass componentClass, String caption,
                                     boolean required, boolean editable) {
        super(property, StudioPropertyType.COMPONENT_ID, ComponentProperty.Type.STRING,
              defaultValue, componentClass, caption, required, editable);
    }

    /**
     * Fixed position index of 10; the query property uses 1000.
     */
    @Override
    public int getPositionIndex() {
        return 10;
    }
}
