/*
 * Adds OnDelete with a DeletePolicy value to relation properties that set an on-delete policy, and
 * imports both the annotation and DeletePolicy.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class OnDeleteGenerator extends AnnotationGenerator {

    public final static  String ANNOTATION_NAME = "OnDelete";

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project project) {
        // This null check is what lets getDefaultParams call toString without a null guard, so
        // call that method only for applicable properties.
        return RelationGenerator.isRelation(property) && property.getOnDelete() != null;
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Stored under DEFAULT_PARAM_KEY so that it renders unnamed: a policy that prints as X
        // gives @OnDelete(DeletePolicy.X).
        params.put(DEFAULT_PARAM_KEY, "DeletePolicy." + property.getOnDelete().toString());
        return params;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Both value and defaultParamKey are listed, because the default is stored under the
        // latter.
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("com.telsaria.cuba.core.entity.annotation.OnDelete",
                "com.telsaria.cuba.core.global.DeletePolicy");
    }
}
