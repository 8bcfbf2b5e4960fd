/*
 * Groups entity attributes into two mutable hash sets, necessary and unnecessary. The getters
 * return the live sets, so callers fill and read them directly.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.HashSet;
import java.util.Set;

public class AttributeSets {

    private Set<EntityAttribute> necessary = new HashSet<>();
    private Set<EntityAttribute> unnecessary = new HashSet<>();

    public Set<EntityAttribute> getNecessary() {
        return necessary;
    }

    public Set<EntityAttribute> getUnnecessary() {
        return unnecessary;
    }
}
