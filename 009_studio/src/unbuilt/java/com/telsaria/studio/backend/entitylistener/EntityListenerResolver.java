/*
 * Collects the entities a listener applies to: first those it lists itself, then each project
 * entity whose listener names equal its FQN or bean name. The result is a LinkedHashSet that keeps
 * this order and drops duplicates, and a null listener gives an empty set.
 */
package com.telsaria.studio.backend.entitylistener;

import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.EntityListenerSource;

import java.util.LinkedHashSet;

public class EntityListenerResolver {
    public static LinkedHashSet<EntityDescriptor> resolveListeners(Project project, EntityListenerSource source) {
        if (source == null) return new LinkedHashSet<>();
        String fqn = source.getFqn();
        String beanName = source.getBeanName();
        LinkedHashSet<EntityDescriptor> resolved = new LinkedHashSet<>(source.getUseForEntities());
        for (EntityDescriptor entity : project.getEntities()) {
            for (String listener : entity.getListeners()) {
                if (listener.equals(fqn) || listener.equals(beanName))
                    resolved.add(entity);
            }
        }
        return resolved;
    }
}
