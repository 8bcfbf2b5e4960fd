/*
 * Base for property items that can report the Entity behind their value; each subclass decides how
 * the stored value maps to an entity.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

public abstract class SdEntityPropertyItem extends SdPropertyItem {

    public SdEntityPropertyItem(ComponentProperty prop, Component control, ObjectInspector tools, LayoutDesigner designer) {
        super(prop, control, tools, designer);
    }

    /**
     * Both subclasses shown return null when no entity matches.
     */
    public abstract Entity getEntity();
}
