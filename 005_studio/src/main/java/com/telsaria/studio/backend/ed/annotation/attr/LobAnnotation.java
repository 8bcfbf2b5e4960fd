/*
 * Decides whether a String attribute gets @Lob, and supplies the annotation's name and import.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class LobAnnotation extends Annotation {

    public static final String NAME = "Lob";

    /**
     * Only a String column with no length gets @Lob; setting a length removes it.
     */
    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // The attribute must first meet the same precondition as the column annotations.
        // Strings.isNullOrEmpty treats a null length and an empty one alike, so both count as no
        // length. Any other datatype, including a custom one, fails the final identity test.
        return AbstractColumnAnnotation.insertCondition(attribute, entity)
                && Strings.isNullOrEmpty(attribute.getLength())
                && attribute.getType() == Datatypes.BasicDatatype.String;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Lob");
    }
}
