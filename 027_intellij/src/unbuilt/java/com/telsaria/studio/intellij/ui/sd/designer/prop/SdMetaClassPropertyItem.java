/*
 * An entity property item that stores an entity name string and caches the matching Entity. Unlike
 * the datasource item it matches by name, not FQN.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class SdMetaClassPropertyItem extends SdEntityPropertyItem {

    private Entity entity;

    public SdMetaClassPropertyItem(ComponentProperty prop, Component control, ObjectInspector tools, LayoutDesigner designer) {
        super(prop, control, tools, designer);

        Collection<?> metaClasses = prop.getOptions(control, tools.getScreen());
        String entityName = (String) prop.getValue(control);
        // Only Entity options are matched by name; with no match the cached entity stays null.
        entity = StreamEx.of(metaClasses).select(Entity.class)
                .findFirst(it -> Objects.equals(entityName, it.getName()))
                .orElse(null);
    }

    @Nullable
    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public void setValue(@Nullable Object v) {
        // A value that is not an Entity, such as a plain name string, is passed on unchanged and
        // leaves the cached entity as it was.
        if (v instanceof Entity) {
            entity = ((Entity) v);
            v = entity.getName();
        }

        super.setValue(v);
    }
}
