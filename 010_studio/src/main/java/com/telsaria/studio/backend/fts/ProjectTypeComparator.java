/*
 * Ranks projects by type alone, for sorting the project list before the include paths of the
 * config property are gathered.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;

import java.util.Comparator;

/**
 * Puts CubaProject instances first; any other pair compares as equal.
 */
class ProjectTypeComparator implements Comparator {
    final FtsConfigLoader service;

    ProjectTypeComparator(FtsConfigLoader service) {
        this.service = service;
    }

    /**
     * Example: a non-Cuba a with a Cuba b gives 1, which moves b ahead; two Cuba projects or two
     * others give 0, so a stable sort keeps their order.
     */
    public int compareByType(BaseProject a, BaseProject b) {
        if (a instanceof CubaProject) {
            return b instanceof CubaProject ? 0 : -1;
        }
        return b instanceof CubaProject ? 1 : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments are cast, so any element that is not a BaseProject raises
        // ClassCastException.
        return compareByType((BaseProject) o1, (BaseProject) o2);
    }
}
