/*
 * Builds the ordered set of entities a listener applies to: the listener's own use-for entities
 * first, then every project entity whose listener names include the listener's FQN or bean name.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;

import java.util.LinkedHashSet;

public class ListenerEntityCollector {
    public static LinkedHashSet<Entity> collectEntitiesForListener(Project project, EntityListener listener) {
        // A null listener yields an empty, mutable set rather than null.
        if (listener == null)
            return new LinkedHashSet<>();

        String listenerName = listener.getFqn();
        String beanName = listener.getBeanName();
        LinkedHashSet<Entity> entities = new LinkedHashSet<>(listener.getUseForEntities());
        for (Entity entity : project.getEntities()) {
            for (String name : entity.getListeners()) {
                if (name.equals(listenerName) || name.equals(beanName)) {
                    entities.add(entity);
                }
            }
        }
        return entities;
    }
}
