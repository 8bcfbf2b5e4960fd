/*
 * Adds a JPA @Lob annotation to attributes that pass the shared column insert condition.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

public class LobAnnotation extends Annotation {
    public static final String NAME = "Lob";
    public static final String FQN = "javax.persistence." + NAME;

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Only a String attribute whose length is null or empty qualifies. Any non-empty length
        // keeps it out, even for a String.
        return AbstractColumnAnnotation.insertCondition(attribute, entity)
                && Strings.isNullOrEmpty(attribute.getLength())
                && attribute.getType() == BasicDatatype.String;
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }
}
