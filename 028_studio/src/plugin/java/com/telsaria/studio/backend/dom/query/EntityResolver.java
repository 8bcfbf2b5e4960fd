/*
 * Converts a query's entity attribute text into an Entity model object and back, so query XML
 * refers to entities by name. Reading looks the name up through the StudioProject instance for the
 * IDE project of the element being converted. Writing emits only the entity's name.
 */
package com.telsaria.studio.backend.dom.query;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.Nullable;

public class EntityResolver extends Converter<Entity> {
    @Nullable
    @Override
    public Entity fromString(@Nullable String entityName, ConvertContext context) {
        // Absent attribute text resolves to no entity without consulting the project.
        if (entityName == null)
            return null;

        StudioProject project = StudioProject.getInstance(context.getProject());
        return project.getEntityByName(entityName);
    }

    @Nullable
    @Override
    public String toString(@Nullable Entity entity, ConvertContext context) {
        if (entity == null) return null;
        return entity.getName();
    }
}
