/*
 * Base class for validation-constraint annotations. It is inserted when the attribute has an
 * enabled constraint whose name equals getName(attribute), and that same constraint supplies the
 * message param. Subclasses extend getParams and knownAttributes by calling super and adding to
 * the mutable collections it returns.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractConstraintAnnotation extends Annotation {

    public static final String MESSAGE = "message";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        return getConstraint(attribute) != null;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        String message = annotationMessage(attribute);
        // A null or empty message leaves the params empty, which subclasses such as
        // DecimalMinMaxAnnotation check.
        if (!Strings.isNullOrEmpty(message)) {
            params.put(MESSAGE, AnnotationHelper.wrap(message));
        }
        return params;
    }


    protected String annotationMessage(EntityAttribute attribute) {
        Constraint constraint = getConstraint(attribute);
        return constraint != null ? constraint.getMessage() : null;
    }

    @Nullable
    protected Constraint getConstraint(EntityAttribute attribute) {
        // Returns the first enabled constraint, in list order, whose name matches; disabled
        // constraints with that name are skipped. When none matches it returns null. Each call
        // rescans the list.
        return attribute.getConstraints().stream()
                .filter(constraint -> getName(attribute).equals(constraint.getName()))
                .filter(Constraint::isEnabled)
                .findFirst().orElse(null);
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // A mutable ArrayList is returned because subclasses append their own names to it.
        List<String> attributes = new ArrayList<>();
        attributes.add(MESSAGE);
        return attributes;
    }
}
