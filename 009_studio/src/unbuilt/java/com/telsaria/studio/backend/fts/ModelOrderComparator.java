package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.project.CoreProject;
import com.telsaria.studio.common.model.project.ProjectDescriptor;

import java.util.Comparator;

class ModelOrderComparator implements Comparator {

    final FtsManager manager;

    ModelOrderComparator(FtsManager manager) {
        this.manager = manager;
    }

    public int compareByScope(ProjectDescriptor d1, ProjectDescriptor d2) {
        if (d1 instanceof CoreProject) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByScope((ProjectDescriptor) o1, (ProjectDescriptor) o2);
    }
}
