/*
 * Adds @Future, carrying only the inherited message parameter, to attributes holding an enabled
 * constraint named "Future".
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;

public class FutureAnnotation extends AbstractMessageConstraintAnnotation {
    public static final String futureName = "Future";

    @Override
    public String getName(EntityAttribute attribute) {
        return futureName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("javax.validation.constraints.Future");
    }

}
