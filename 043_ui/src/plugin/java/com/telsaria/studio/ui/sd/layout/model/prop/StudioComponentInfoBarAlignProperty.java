/*
 * Alignment property for components that implement StudioPropertyHolder, keeping the alignment
 * both as a string in the holder and as the live component alignment. Reading turns the stored
 * string back into a bit mask by inverting ComponentHelper's mask-to-string mapping. Writing maps
 * the mask to its string, stores it, applies an Alignment built from the same mask and, when the
 * parent handles alignment, marks the parent dirty. Other component types read as null and ignore
 * writes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.collect.HashBiMap;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout.AlignmentHandler;

import java.util.Collections;
import java.util.List;

public class StudioComponentInfoBarAlignProperty extends AlignComponentProperty implements StudioProperty {

    @Override
    public Object getValue(Component component) {
        if (component instanceof StudioPropertyHolder) {
            StudioPropertyHolder holder = (StudioPropertyHolder) component;
            String defaultVal = (String) holder.getPropertyValue(getProperty()).getValue();
            // The mapping is copied into a new HashBiMap on each call; Guava throws
            // IllegalArgumentException while building it if two masks share a string. A string
            // with no mapping yields null.
            return HashBiMap.create(ComponentHelper.getAlignmentBitMaskToStringMapping()).inverse().get(defaultVal);
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof StudioPropertyHolder) {
            // The value must be an Integer bit mask; a null or non-integer value fails on this
            // unboxing cast.
            int value1 = (int) value;
            String alignment = (String) ComponentHelper.getAlignmentBitMaskToStringMapping().get(value1);
            ((StudioPropertyHolder) component).setPropertyValue(this, alignment);
            // The stored string and the visible alignment both come from the same mask, so they
            // stay in step.
            ComponentHelper.setComponentAlignment(component, new Alignment(value1));
            // Marks the parent and its descendants as needing repaint so the changed alignment is
            // shown; the cast assumes the parent is an AbstractComponent.
            if (component.getParent() instanceof AlignmentHandler) {
                ((AbstractComponent) component.getParent()).markAsDirtyRecursive();
            }
        }
    }

    /**
     * This property has no Studio type, class name, type parameter, description or validators, and
     * it is optional.
     */
    @Override
    public StudioPropertyType getPropertyType() {
        return null;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public String getClassQualifiedName() {
        return null;
    }

    @Override
    public List<SdValidator> getPropertyValidators() {
        return Collections.emptyList();
    }

    @Override
    public String getTypeParameter() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }
}
