/*
 * Emits a CaseConversion annotation for String attributes that have a conversion type set. Only
 * the LOWER type writes an explicit type parameter and imports ConversionType. Any other type
 * falls back to the base parameters, and getImports tests the same condition as getParams, so the
 * import appears exactly when the parameter does.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class CaseConversionAnnotation extends Annotation {

    public static final String NAME = "CaseConversion";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // Requires both a non-null conversion type and the String basic datatype; attributes of
        // other types never get this annotation.
        return attribute.getConversionType() != null && attribute.getType() == Datatypes.BasicDatatype.String;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        // Example: LOWER gives type = ConversionType.LOWER, while any other conversion type leaves
        // the parameters to the superclass.
        if (attribute.getConversionType() == EntityAttribute.ConversionType.LOWER) {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("type", "ConversionType.LOWER");
            return params;
        } else {
            return super.getParams(attribute);
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Returns an immutable single-element list, so callers cannot append to it.
        return Collections.singletonList("type");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        List<String> result = new ArrayList<>();
        result.add("com.telsaria.cuba.core.entity.annotation.CaseConversion");
        if (attribute.getConversionType() == EntityAttribute.ConversionType.LOWER) {
            result.add("com.telsaria.cuba.core.entity.annotation.ConversionType");
        }
        return result;
    }
}
