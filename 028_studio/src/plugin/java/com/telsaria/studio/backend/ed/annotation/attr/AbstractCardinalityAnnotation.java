/*
 * Generates a JPA relationship annotation for an attribute that has a cardinality. The
 * annotation's simple name is the cardinality's presentable name, and the fully qualified name and
 * the main import both use that same name. getParams and getImports apply the same fetch-type
 * test, so the FetchType import is added exactly when a fetch param is written. insertCondition is
 * a static check that requires a cardinality and a non-transient attribute.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractCardinalityAnnotation extends Annotation {

    public static boolean insertCondition(EntityAttribute attribute) {
        return attribute.getCardinality() != null && !attribute.isTransient();
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        // fetch is written only when a fetch type is set and it differs from the default for this
        // cardinality, so an explicit default produces no param. The params are put in the order
        // fetch, mappedBy, optional.
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        //fetch
        if ((attribute.getFetchType() != null) && (attribute.getFetchType() !=
                EntityAttribute.FetchType.getDefault(cardinality)))
            params.put("fetch", "FetchType." + attribute.getFetchType().toString());
        //mappedBy
        if (StringUtils.isNotBlank(attribute.getMappedBy()))
            params.put("mappedBy", AnnotationHelper.wrap(attribute.getMappedBy()));
        //optional
        if (attribute.isMandatory() && !attribute.isCardinalityMany())
            params.put("optional", "false");

        // optional=false is written only for a mandatory attribute with single cardinality; a
        // mandatory collection gets no optional param.
        return params;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        List<String> imports = new ArrayList<>();
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        if(attribute.getFetchType() != null && (attribute.getFetchType() !=
                EntityAttribute.FetchType.getDefault(cardinality)))
            imports.add("javax.persistence.FetchType");

        // This line reads the cardinality without a null check, which insertCondition guarantees.
        // getName instead returns an empty string when there is no cardinality, so getFqn would
        // then return just "javax.persistence.".
        imports.add("javax.persistence." + cardinality.getPresentableName());
        return imports;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Names of the params this class can write; it is the same list whatever the attribute.
        return Arrays.asList("fetch", "mappedBy", "optional");
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "javax.persistence." + getName(attribute);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return attribute.getCardinality() == null ? "" :
                attribute.getCardinality().getPresentableName();
    }
}
