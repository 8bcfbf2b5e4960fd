package com.telsaria.studio.backend.screen.dommodel.resolver;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.Nullable;

/**
 * Converts a fully qualified entity class name in DOM XML to the project's Entity of that class.
 */
public class EntityFqnResolver extends Converter<Entity> {

    @Nullable
    @Override
    public Entity fromString(@Nullable String fqn, ConvertContext context) {
        // A missing attribute gives null without looking up the project.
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
