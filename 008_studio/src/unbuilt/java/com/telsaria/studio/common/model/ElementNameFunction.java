/*
 * Adapts a HotDeployMapping to its name as a Guava Function, for use in transforms; a null mapping
 * maps to null.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Function;
import com.telsaria.studio.backend.settings.HotDeployMapping;

import javax.annotation.Nullable;

class ElementNameFunction implements Function<HotDeployMapping, String> {
    final Project project;

    ElementNameFunction(Project project) {
        this.project = project;
    }

    @Nullable
    @Override
    public String apply(@Nullable HotDeployMapping mapping) {
        return mapping == null ? null : mapping.getName();
    }
}
