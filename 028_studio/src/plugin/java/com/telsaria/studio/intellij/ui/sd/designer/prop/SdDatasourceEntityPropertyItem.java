/*
 * Keeps the chosen Entity object in step with the property's stored value, which is the entity's
 * fqn string. The constructor resolves the entity from the property's options, and setValue
 * updates both the entity and the value.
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

public class SdDatasourceEntityPropertyItem extends SdEntityPropertyItem {
    private Entity entity;

    public SdDatasourceEntityPropertyItem(
            ComponentProperty property,
            Component component,
            EditorTools tools,
            LayoutDesigner designer
    ) {
        super(property, component, tools, designer);

        Collection<?> entityOptions = property.getOptions(component, tools.getScreen());

        String entityFqn = (String) property.getValue(component);
        // Takes the first Entity option whose fqn equals the stored value; the result is null if
        // the value is unset or matches none.
        entity = StreamEx.of(entityOptions)
                .select(Entity.class)
                .findFirst(e -> Objects.equals(entityFqn, e.getFqn()))
                .orElse(null);
    }

    @Override
    public @Nullable Entity getEntity() {
        return entity;
    }

    @Override
    public void setValue(@Nullable Object value) {
        // An Entity is stored as its fqn; any other value, including null, clears the cached
        // entity and is passed on unchanged.
        if (value instanceof Entity) {
            entity = (Entity) value;
            value = entity.getFqn();
        } else {
            entity = null;
        }

        super.setValue(value);
    }
}
