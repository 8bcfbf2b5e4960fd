/*
 * Supplies the fully qualified name of the Hibernate Validator @Length annotation. Its parameters
 * and insertion rules come from AbstractSizeAnnotation.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;

public class LengthAnnotation extends AbstractSizeAnnotation {
    public static final String NAME = "Length";
    public static final String FQN = "org.hibernate.validator.constraints." + NAME;

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }
}
