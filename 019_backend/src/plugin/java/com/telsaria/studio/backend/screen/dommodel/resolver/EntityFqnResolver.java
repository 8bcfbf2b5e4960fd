package com.telsaria.studio.backend.screen.dommodel.resolver;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.Nullable;

/**
 * Converts a "class" attribute text to the Entity with that fully qualified class name in the
 * current project.
 */
public class EntityFqnResolver extends Converter<Entity> {
    @Nullable
    @Override
    public Entity fromString(@Nullable String fqn, ConvertContext context) {
        if (fqn == null) {
            return null;
        }
        return StudioProject.getInstance(context.getProject()).getEntity(fqn);
    }

    @Nullable
    @Override
    public String toString(@Nullable Entity entity, ConvertContext context) {
        if (entity == null) {
            return null;
        }
        return entity.getFqn();
    }
}
