/*
 * Builds the parameters, imports and name of a JPA relationship annotation from an attribute's
 * cardinality. The cardinality's presentable name is used both as the annotation name and as the
 * javax.persistence class to import. It writes only fetch type, mappedBy and optional, which are
 * the three keys knownAttributes reports.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class AbstractCardinalityAnnotation extends Annotation {

    /**
     * True for non-transient attributes that have a cardinality; getParams and getImports call
     * methods on the cardinality, so they assume this condition already holds.
     */
    public static boolean insertCondition(EntityAttribute attribute) {
        return attribute.getCardinality() != null
                && !attribute.isTransient();
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();

        // Fetch is written only when it differs from the default for this cardinality, so an
        // explicit value equal to the default is dropped. getImports repeats this test, so
        // FetchType is imported exactly when it is used.
        if (attribute.getFetchType() != null && attribute.getFetchType() != EntityAttribute.FetchType.getDefault(cardinality)) {
            params.put("fetch", "FetchType." + attribute.getFetchType().toString());
        }

        if (attribute.getMappedBy() != null) {
            params.put("mappedBy", AnnotationHelper.wrap(attribute.getMappedBy()));
        }

        //nullable amd optional
        if (attribute.isMandatory() && !cardinality.isMany()) {
            params.put("optional", "false");
        }

        return params;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        List<String> imports = new ArrayList<>();
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        if (attribute.getFetchType() != null && attribute.getFetchType() != EntityAttribute.FetchType.getDefault(cardinality)) {
            imports.add("javax.persistence.FetchType");
        }
        imports.add("javax.persistence." + cardinality.getPresentableName());
        return imports;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Arrays.asList("fetch", "mappedBy", "optional");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return attribute.getCardinality() == null ? "" : attribute.getCardinality().getPresentableName();
    }
}
