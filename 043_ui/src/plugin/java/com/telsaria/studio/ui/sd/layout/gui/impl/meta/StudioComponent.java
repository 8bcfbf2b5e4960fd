/*
 * Contract for a studio component container, combining XML tag ownership, inheritance, metadata,
 * accepted element classes, icon and property storage with Vaadin's ComponentContainer. Its two
 * lookups scan direct children for a group or collection by XML name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.vaadin.ui.ComponentContainer;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public interface StudioComponent extends
        XmlTagOwner,
        Inheritable,
        HasDocumentationURL,
        HasStudioElements,
        HasStudioIcon,
        HasXmlName,
        StudioPropertyHolder,
        ComponentContainer {

    String getDefaultProperty();

    @Nullable
    default StudioElementsGroup getStudioElementsGroup(String xmlName) {
        // Scans only direct children in iteration order and returns the first StudioElementsGroup
        // with an equal XML name, or null if none; a null argument matches a group whose name is
        // null.
        return StreamEx.of(iterator())
                .select(StudioElementsGroup.class)
                .filter(studioElementsGroup -> Objects.equals(xmlName, studioElementsGroup.getXmlName()))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    default StudioCollection getStudioCollection(String xmlName) {
        // Same scan as above, for StudioCollection children.
        return StreamEx.of(iterator())
                .select(StudioCollection.class)
                .filter(studioCollection -> Objects.equals(xmlName, studioCollection.getXmlName()))
                .findFirst()
                .orElse(null);
    }
}
