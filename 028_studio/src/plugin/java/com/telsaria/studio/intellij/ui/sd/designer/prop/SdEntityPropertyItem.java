/*
 * Abstract base for designer property items tied to an entity; it passes every constructor
 * argument to SdPropertyItem and adds only getEntity, which each subclass implements.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

public abstract class SdEntityPropertyItem extends SdPropertyItem {
    public SdEntityPropertyItem(
            ComponentProperty property,
            Component component,
            EditorTools tools,
            LayoutDesigner designer
    ) {
        super(property, component, tools, designer);
    }

    /**
     * Returns the entity that the item currently refers to.
     */
    public abstract Entity getEntity();
}
