/*
 * Gathers the entities a listener descriptor applies to. These are the ones listed by
 * getUseForEntities plus every project entity whose listener names include the descriptor's fqn or
 * bean name. The LinkedHashSet keeps first-seen order and drops duplicates, and a null descriptor
 * yields an empty set.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.LinkedHashSet;

public class ListenedEntityFinder {

    public static LinkedHashSet<ClassMetadata> findListenedEntities(Project project, EntityDescriptor descriptor) {

        if (descriptor == null) return  new LinkedHashSet<>();

        String beanName = descriptor.getBeanName();
        String fqn = descriptor.getFqn();

        LinkedHashSet<ClassMetadata> results = new LinkedHashSet<>(descriptor.getUseForEntities());

        for (ClassMetadata classMetadata : project.getEntities()) {
            for (String listenerName : classMetadata.getListeners()) {
                if (listenerName.equals(fqn) || listenerName.equals(beanName)) {
                    results.add(classMetadata);
                }
            }
        }
        return results;
    }

}
