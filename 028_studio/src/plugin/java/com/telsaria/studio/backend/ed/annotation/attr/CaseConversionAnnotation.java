/*
 * Writes @CaseConversion for String attributes that have a conversion type. Only LOWER produces an
 * explicit type param and the extra ConversionType import; any other type falls back to the base
 * params. getParams and getImports test the same condition, so the import and the param appear
 * together.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class CaseConversionAnnotation extends Annotation {

    public static final String NAME = "CaseConversion";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Both conditions are required; a conversion type set on a non-String attribute produces
        // no annotation.
        return attribute.getConversionType() != null &&
                attribute.getType() == Datatypes.BasicDatatype.String;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        // LOWER gives type = ConversionType.LOWER. Any other type uses the base class's params and
        // writes no type.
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
        return Collections.singletonList("type");
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "com.telsaria.cuba.core.entity.annotation.CaseConversion";
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        List<String> imports = new ArrayList<>();
        imports.add("com.telsaria.cuba.core.entity.annotation.CaseConversion");
        // This matches getParams: ConversionType is imported only when it is referenced.
        if (attribute.getConversionType() == EntityAttribute.ConversionType.LOWER) {
            imports.add("com.telsaria.cuba.core.entity.annotation.ConversionType");
        }
        return imports;
    }
}
