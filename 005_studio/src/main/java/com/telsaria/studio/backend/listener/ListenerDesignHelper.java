package com.telsaria.studio.backend.listener;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;

import java.util.LinkedHashSet;

import org.apache.commons.lang.StringUtils;

public class ListenerDesignHelper {

    /**
     * The project entities whose @Listeners list the listener, by bean name or by fully qualified
     * class name (either form may be listed), in project order.
     */
    public static LinkedHashSet<Entity> getListenerUsages(Project project, EntityListener listener) {
        LinkedHashSet<Entity> usages = new LinkedHashSet<>();
        for (Entity entity : project.getEntities()) {
            if (entity.getListeners().contains(listener.getFqn())
                    || (StringUtils.isNotBlank(listener.getBeanName())
                    && entity.getListeners().contains(listener.getBeanName()))) {
                usages.add(entity);
            }
        }
        return usages;
    }
}
