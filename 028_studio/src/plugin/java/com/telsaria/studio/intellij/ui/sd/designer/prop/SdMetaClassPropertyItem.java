/*
 * Keeps an entity-valued row in step with its string property: the stored value is an entity name,
 * while the row also holds the matching Entity. The constructor resolves that Entity once from the
 * property's options, and setValue refreshes it when handed an Entity, writing only the name
 * through.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class SdMetaClassPropertyItem extends SdEntityPropertyItem {

    private Entity entity;

    public SdMetaClassPropertyItem(ComponentProperty componentProperty, Component component, EditorTools tools, LayoutDesigner layoutDesigner) {
        super(componentProperty, component, tools, layoutDesigner);

        Collection options = componentProperty.getOptions(component, tools.getScreen());
        String value = (String) componentProperty.getValue(component);
        // Options that are not Entity objects are skipped and the first entity whose name equals
        // the stored string wins. If none matches, the entity is null.
        entity = StreamEx.of((Collection<?>) options).select(Entity.class).findFirst(e -> Objects.equals(value, e.getName())).orElse(null);
    }

    @Nullable
    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public void setValue(@Nullable Object value) {
        // Any other value, such as a plain name string, is passed on unchanged and leaves the
        // cached entity as it was.
        if (value instanceof Entity) {
            this.entity = (Entity) value;
            value = entity.getName();
        }
        super.setValue(value);
    }
}
