/*
 * Marks an attribute transient when it is flagged transient and a field is to be created for it.
 * The one exception is a meta property on a non-persistent entity.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.List;

public class TransientAnnotation extends Annotation {

    public static final String NAME = "Transient";
    
    @Override
    public boolean isInsert(EntityAttribute property, Entity entity, Project project) {
        // Only the combination of meta property and non-persistent entity is excluded. Either
        // condition on its own still allows insertion, as long as isTransient and isCreateField
        // are both true.
        return property.isTransient() 
                && !(property.isMetaProperty() && entity.isNonPersistent())
                && property.isCreateField();
    }

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList("javax.persistence.Transient");
    }
}
