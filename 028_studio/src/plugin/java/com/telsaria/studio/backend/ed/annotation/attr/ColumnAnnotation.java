/*
 * Concrete @Column annotation that uses the shared column params and insert rule, and also skips
 * attributes for which isClass is true.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.List;

public class ColumnAnnotation extends AbstractColumnAnnotation {

    public static final String NAME = "Column";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Adds the isClass exclusion to the static check shared with other column annotations.
        return insertCondition(attribute, entity) && !attribute.isClass();
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "javax.persistence.Column";
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.persistence.Column");
    }
}
