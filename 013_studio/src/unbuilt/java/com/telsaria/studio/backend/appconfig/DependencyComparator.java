package com.telsaria.studio.backend.appconfig;

import com.telsaria.studio.common.model.project.BaseProject;

import java.util.Comparator;

/**
 * Puts a project after those in its direct getDependsOn list. Unrelated pairs compare as equal.
 * Elements that are not BaseProject fail the cast.
 */
class DependencyComparator implements Comparator {

    final ModuleConfigurator owner;

    DependencyComparator(ModuleConfigurator owner) {
        this.owner = owner;
    }

    public int compareDependencies(BaseProject o1, BaseProject o2) {
        if (o1.getDependsOn().contains(o2)) {
            return 1;
        } else if (o2.getDependsOn().contains(o1)) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDependencies((BaseProject) o1, (BaseProject) o2);
    }
}
