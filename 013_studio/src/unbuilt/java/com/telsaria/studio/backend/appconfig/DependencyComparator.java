package com.telsaria.studio.backend.appconfig;

import com.telsaria.studio.common.model.project.BaseProject;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Puts a project after those it depends on, directly or through others, by ordering on dependency depth.
 * Projects of equal depth compare as equal.
 * Elements that are not BaseProject fail the cast.
 */
class DependencyComparator implements Comparator {

    final ModuleConfigurator owner;

    DependencyComparator(ModuleConfigurator owner) {
        this.owner = owner;
    }

    public int compareDependencies(BaseProject o1, BaseProject o2) {
        int d1 = depth(o1, new HashSet<BaseProject>());
        int d2 = depth(o2, new HashSet<BaseProject>());
        return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
    }

    private int depth(BaseProject p, Set<BaseProject> path) {
        if (!path.add(p)) {
            return 0;
        }
        int d = 0;
        for (Object dep : p.getDependsOn()) {
            d = Math.max(d, depth((BaseProject) dep, path) + 1);
        }
        path.remove(p);
        return d;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDependencies((BaseProject) o1, (BaseProject) o2);
    }
}
