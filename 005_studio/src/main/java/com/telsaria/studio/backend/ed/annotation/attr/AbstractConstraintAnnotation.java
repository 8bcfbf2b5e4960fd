/*
 * Base for validation-constraint annotations. An annotation is inserted when the attribute holds
 * an enabled constraint whose name equals the annotation name, and its message parameter comes
 * from that constraint. Subclasses put their own parameters into the map built here and append
 * keys to the mutable known-attribute list.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractConstraintAnnotation extends Annotation {

    public static final String MESSAGE = "message";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return getConstraint(attribute) != null;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String message = annotationMessage(attribute);
        if (message != null) {
            params.put(MESSAGE, message);
        }
        return params;
    }

    @Nullable
    protected String annotationMessage(EntityAttribute attribute) {
        Constraint c = getConstraint(attribute);
        if (c != null) {
            String message = c.getMessage();
            if (!c.isEditableProperty(MESSAGE)) {
                return message;
            } else {
                return Strings.isNullOrEmpty(message) ? null : AnnotationHelper.wrap(message);
            }
        } else {
            return null;
        }
    }

    @Nullable
    protected Constraint getConstraint(EntityAttribute attribute) {
        return attribute.getConstraints().stream()
                .filter(c -> getName(attribute).equals(c.getName()))
                .filter(Constraint::isEnabled)
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Returns a mutable ArrayList so subclasses can append their own keys to it.
        List<String> knownAttributes = new ArrayList<>();
        knownAttributes.add(MESSAGE);
        return knownAttributes;
    }
}
