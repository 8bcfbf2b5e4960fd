/*
 * A datasource's entity property item: the stored value is an entity FQN string, while the
 * matching Entity object is kept so getEntity can return it. The constructor resolves the current
 * FQN against the property's options, and setValue keeps both in step.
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

public class SdDatasourceEntityPropertyItem extends SdEntityPropertyItem {

    private Entity entity;

    public SdDatasourceEntityPropertyItem(ComponentProperty prop, Component control, ObjectInspector tools, LayoutDesigner designer) {
        super(prop, control, tools, designer);

        // Only Entity options are matched; if none has the current FQN, entity stays null.
        Collection<?> options = prop.getOptions(control, tools.getScreen());
        String fqn = (String) prop.getValue(control);
        entity = StreamEx.of(options).select(Entity.class)
                .findFirst(it -> Objects.equals(fqn, it.getFqn()))
                .orElse(null);
    }

    @Nullable
    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public void setValue(@Nullable Object v) {
        if (v instanceof Entity) {
            entity = ((Entity) v);
            // The Entity is cached, but only its FQN string is passed on as the stored value.
            v = entity.getFqn();
        } else {
            // Any other value, including an FQN string, clears the cached entity.
            entity = null;
        }

        super.setValue(v);

    }
}
