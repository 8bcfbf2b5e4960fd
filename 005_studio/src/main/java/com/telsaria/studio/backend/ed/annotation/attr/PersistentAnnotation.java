/*
 * Adds an OpenJPA persistent marker to UUID attributes that are stored in a named column. This
 * happens only for projects whose base project group is below the 6.0 platform line that
 * BaseProjectVersions checks.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PersistentAnnotation extends Annotation {

    public static final String NAME = "Persistent";
    
    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // The platform check runs first, so on 6.0-plus projects the attribute itself is never
        // inspected.
        return !BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()) && needPersistentAnnotation(attribute);
    }
    
    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList("org.apache.openjpa.persistence.Persistent");
    }

    private boolean needPersistentAnnotation(EntityAttribute property){
        // Types are matched by fully qualified name rather than by identity. The attribute must
        // also be persistent, not transient, and have a non-blank column name.
        return Datatypes.BasicDatatype.UUID.getFqn().equals(property.getType().getFqn())
                && property.isPersistent() && !property.isTransient()
                && StringUtils.isNotBlank(property.getColumn());
    }
}
