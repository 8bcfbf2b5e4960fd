/*
 * Adds min and max bounds to the inherited message param for size constraints. Each bound is
 * written only when the matched constraint is a SizeConstraint and that bound is set. For example,
 * min 1 with no max and no message gives {min=1}.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.SizeConstraint;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractSizeAnnotation extends AbstractConstraintAnnotation {

    public static final String MIN = "min";
    public static final String MAX = "max";

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        // Starts from the parent's map, so the insertion order is message, then min, then max.
        LinkedHashMap<String, String> params = super.getParams(attribute);
        String min = sizeAnnotationMin(attribute);
        if (min != null)
            params.put(MIN, min);
        String max = sizeAnnotationMax(attribute);
        if (max != null)
            params.put(MAX, max);
        return params;
    }

    @Nullable
    private String sizeAnnotationMin(EntityAttribute attribute) {
        // Any other constraint type, or no constraint at all, gives null, and the bound is then
        // omitted. The constraint is looked up again for each bound.
        Constraint constraint = getConstraint(attribute);
        if(constraint instanceof SizeConstraint) {
            Integer min = ((SizeConstraint) constraint).getMin();
            return min != null ? min.toString() : null;
        } else {
            return null;
        }
    }

    @Nullable
    private String sizeAnnotationMax(EntityAttribute attribute) {
        Constraint constraint = getConstraint(attribute);
        if(constraint instanceof SizeConstraint) {
            Integer max = ((SizeConstraint) constraint).getMax();
            return max != null ? max.toString() : null;
        } else {
            return null;
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Relies on the parent returning a mutable list; the result is message, min, max.
        List<String> attributes = super.knownAttributes(attribute);
        attributes.add(MIN);
        attributes.add(MAX);
        return attributes;
    }
}
