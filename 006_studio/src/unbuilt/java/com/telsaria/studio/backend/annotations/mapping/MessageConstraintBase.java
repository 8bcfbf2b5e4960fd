/*
 * Base for validation annotations driven by constraints stored on the model property. A subclass's
 * annotation name selects the matching constraint. Whether that constraint exists decides
 * applicability, and its message becomes the first parameter. Subclasses append their own
 * parameters to the map and the name list returned here.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.backend.annotations.AnnotationUtils;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class MessageConstraintBase extends AnnotationGenerator {

    public static final String MESSAGE_KEY = "message";

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        // Applicable exactly when an enabled constraint with this annotation's name exists.
        return findConstraint(property) != null;
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        String message = getConstraintMessage(property);
        // A null or empty message adds no key, leaving an empty map for subclasses to fill.
        if (!Strings.isNullOrEmpty(message)) {
            params.put(MESSAGE_KEY, AnnotationUtils.quote(message));
        }
        return params;
    }

    protected String getConstraintMessage(ModelProperty property) {
        Constraint constraint = findConstraint(property);
        if (constraint != null) {
            return constraint.getMessage();
        }
        return null;
    }

    @Nullable
    protected Constraint findConstraint(ModelProperty property) {
        // Constraint names are matched against getAnnotationName, so renaming an annotation
        // changes which constraints apply. Disabled constraints are skipped, and among several
        // matches the first in list order wins.
        return property.getConstraints().stream()
            .filter(it -> getAnnotationName(property).equals(it.getName()))
            .filter(Constraint::isEnabled)
            .findFirst()
            .orElse(null);
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Builds a fresh mutable list on each call, because subclasses add to it.
        List<String> list = new ArrayList<>();
        list.add(MESSAGE_KEY);
        return list;
    }
}
