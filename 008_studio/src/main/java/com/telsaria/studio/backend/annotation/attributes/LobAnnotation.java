/*
 * Decides when a String column attribute gets the JPA Lob annotation, and supplies its fixed name
 * and import.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class LobAnnotation extends AnnotationMapper {
    public static final String ANNOTATION_NAME = "Lob";

    @Override
    public boolean isApplicable(EntityAttribute attr, Entity entity, Project project) {
        // All three checks must pass: the column checks of AbstractColumnAnnotation, no length set
        // (null and empty count alike), and a String type; so a String attribute with length 255
        // gets no Lob, while one without a length does.
        return AbstractColumnAnnotation.isColumnApplicable(attr, entity) &&
                Strings.isNullOrEmpty(attr.getLength()) &&
                attr.getType() == JavaDatatype.String;
    }

    @Override
    public String getName(EntityAttribute entityAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute entityAttribute) {
        return Arrays.asList(
                "javax.persistence.Lob"
        );
    }
}
