/*
 * Alignment property for the designer. After the enum base class stores the chosen string, it
 * looks the string up in ComponentHelper's string-to-bitmask table and applies the matching
 * Alignment to the component in the preview.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.intellij.psi.PsiMethod;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout.AlignmentHandler;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class StudioAlignComponentProperty extends StudioEnumComponentProperty {

    public StudioAlignComponentProperty(StudioPropertyInfo studioPropertyInfo, @Nullable PsiMethod getter) {
        super(studioPropertyInfo, getter);
    }

    @Override
    public void setValue(Component component, Object value) {
        super.setValue(component, value);

        String newValue = (String) value;
        Map<String, Integer> old2NewAlignments = ComponentHelper.getStringToAlignmentBitMaskMapping();
        // A string missing from the table changes only the stored value and leaves the preview
        // alignment as it was.
        if (old2NewAlignments.containsKey(newValue)) {
            ComponentHelper.setComponentAlignment(component, new Alignment(old2NewAlignments.get(newValue)));

            Component parent = component.getParent();
            // Marks the parent layout and its children dirty so that Vaadin sends them again with
            // the new placement.
            if (parent instanceof AlignmentHandler) {
                ((AbstractComponent) parent).markAsDirtyRecursive();
            }
        }
    }
}
