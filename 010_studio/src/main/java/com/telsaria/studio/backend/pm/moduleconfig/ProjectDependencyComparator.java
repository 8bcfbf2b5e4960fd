package com.telsaria.studio.backend.pm.moduleconfig;

import com.telsaria.studio.common.model.base.BaseProject;

import java.util.Comparator;

/**
 * Sorts a project after any project it directly depends on. Projects with no direct dependency
 * between them compare as equal.
 */
class ProjectDependencyComparator implements Comparator {
    public int compareByDependency(BaseProject o1, BaseProject o2) {
        if (o1.getDependsOn().contains(o2)) {
            return 1;
        } else if (o2.getDependsOn().contains(o1)) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDependency((BaseProject) o1, (BaseProject) o2);
    }
}
