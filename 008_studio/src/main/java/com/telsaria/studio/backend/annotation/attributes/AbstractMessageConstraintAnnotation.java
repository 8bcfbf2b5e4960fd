/*
 * Base for Bean Validation constraint annotations. An attribute gets the annotation when it holds
 * an enabled constraint whose name equals the annotation name from getName, and the only parameter
 * added here is that constraint's message. Subclasses add their own parameters to the map from
 * createDefaultParams and append their keys to the mutable list from getParamOrder.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractMessageConstraintAnnotation extends AnnotationMapper {
    /**
     * Used as the key in getParamOrder; createDefaultParams writes the same literal, so the two
     * must stay equal.
     */
    public static final String messageName = "message";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        return findConstraint(attribute) != null;
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> res = new LinkedHashMap<>();
        String message = getMessage(attribute);
        // A null message and an empty message both leave the parameter out.
        if (!Strings.isNullOrEmpty(message)) {
            res.put("message", AnnotationHelper.wrap(message));
        }
        return res;
    }

    protected String getMessage(EntityAttribute attribute) {
        Constraint constraint = findConstraint(attribute);
        return constraint != null ?
                constraint.getMessage()
                : null;
    }


    @Nullable
    protected Constraint findConstraint(EntityAttribute attribute) {
        // Returns the first matching enabled constraint in list order. A disabled constraint with
        // the same name is skipped and does not stop the search.
        return attribute.getConstraints().stream()
                .filter(c -> getName(attribute).equals(c.getName()))
                .filter(Constraint::isEnabled)
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        // A fresh ArrayList rather than a fixed-size list, because subclasses append their keys to
        // it.
        List<String> res = new ArrayList<>();
        res.add(messageName);
        return res;
    }

}
