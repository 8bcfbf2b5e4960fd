/*
 * Emits the OnDelete annotation with a DeletePolicy constant for relation attributes that carry an
 * on-delete policy.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * <code>
 *      \@OnDelete(DeletePolicy.CASCADE)
 *      \@OneToMany
 *      public List<StatusChange> getChangeList() { return changeList ;}
 * </code>
 */
public class OnDeleteHandler extends AnnotationHandler {

    public static final String ON_DELETE_ANNOTATION = "OnDelete";

    @Override
    public boolean isApplicable(EntityAttribute attribute, EntityDescriptor entity, Project app) {
        // The non-null check is what lets getAttributes call toString on the policy without a null
        // guard, so callers must check applicability first.
        return RelationHandler.isRelation(attribute) && attribute.getOnDelete() != null;
    }

    @Override
    public LinkedHashMap<String, String> getAttributes(EntityAttribute attribute) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        // Builds a source reference to the enum constant, so a policy CASCADE becomes
        // DeletePolicy.CASCADE.
        String deletePolicy = "DeletePolicy." + attribute.getOnDelete().toString();
        result.put("defaultParamKey", deletePolicy);

        return result;
    }

    @Override
    public List<String> getAttributeNames() {
        // Both value and defaultParamKey are listed as parameter names; getAttributes fills only
        // defaultParamKey.
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getAnnotationName(EntityAttribute attribute) {
        return ON_DELETE_ANNOTATION;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        // DeletePolicy is imported alongside the annotation because the generated value names one
        // of its constants.
        return Arrays.asList(
                "com.telsaria.cuba.core.entity.annotation.OnDelete",
                "com.telsaria.cuba.core.global.DeletePolicy"
        );
    }
}
