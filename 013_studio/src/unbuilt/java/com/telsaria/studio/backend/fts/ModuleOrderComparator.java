package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.CubaProject;

import java.util.Comparator;

/**
 * Puts CubaProject base projects first. A CubaProject compares smaller than any other project,
 * and every other pair compares equal.
 */
class ModuleOrderComparator implements Comparator {

    final FtsConfigService owner;

    ModuleOrderComparator(final FtsConfigService owner) {
        this.owner = owner;
    }
    public int compareModules(BaseProject m1, BaseProject m2) {
        if (m1 instanceof CubaProject) {
            return m2 instanceof CubaProject ? 0 : -1;
        }
        return m2 instanceof CubaProject ? 1 : 0;
    }

    @Override
    public int compare(Object m1, Object m2) {
        return compareModules((BaseProject) m1, (BaseProject) m2);
    }
}
