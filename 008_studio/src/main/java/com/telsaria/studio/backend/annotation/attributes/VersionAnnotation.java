/*
 * Adds JPA @Version, with no parameters, to the attribute of a versioned entity that is named
 * exactly "version" and typed Integer.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VersionAnnotation extends AnnotationMapper {
    public static final String versionName = "Version";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project science) {
        // Objects.equals tolerates a null attribute name. A field with another name or type gets
        // no annotation, even on a versioned entity.
        return entity.isVersioned()
                && Objects.equals(attribute.getName(), "version")
                && attribute.getType() == JavaDatatype.Integer;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return versionName;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Collections.singletonList("javax.persistence.Version");
    }

}
