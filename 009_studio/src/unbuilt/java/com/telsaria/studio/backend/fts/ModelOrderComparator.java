/*
 * Orders project descriptors so that CoreProject instances come before all others; two descriptors
 * on the same side compare as equal.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.project.CoreProject;
import com.telsaria.studio.common.model.project.ProjectDescriptor;

import java.util.Comparator;

class ModelOrderComparator implements Comparator {

    final FtsManager manager;

    ModelOrderComparator(FtsManager manager) {
        this.manager = manager;
    }

    /**
     * Returning 0 within a group keeps the incoming order there, because Collections.sort is
     * stable.
     */
    public int compareByScope(ProjectDescriptor d1, ProjectDescriptor d2) {
        boolean core1 = d1 instanceof CoreProject;
        boolean core2 = d2 instanceof CoreProject;
        if (core1 != core2) {
            return core1 ? -1 : 1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByScope((ProjectDescriptor) o1, (ProjectDescriptor) o2);
    }
}
