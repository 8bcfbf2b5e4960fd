package com.telsaria.studio.backend.pm.moduleconfig;

import com.telsaria.studio.common.model.base.BaseProject;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Sorts a project after any project it depends on, directly or through others, by ordering on
 * dependency depth. Projects of equal depth compare as equal.
 */
class ProjectDependencyComparator implements Comparator {
    public int compareByDependency(BaseProject o1, BaseProject o2) {
        return Integer.compare(depth(o1, new HashSet<>()), depth(o2, new HashSet<>()));
    }

    private int depth(BaseProject project, Set<BaseProject> path) {
        if (!path.add(project)) {
            return 0;
        }
        int depth = 0;
        for (BaseProject dependency : project.getDependsOn()) {
            depth = Math.max(depth, depth(dependency, path) + 1);
        }
        path.remove(project);
        return depth;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDependency((BaseProject) o1, (BaseProject) o2);
    }
}
