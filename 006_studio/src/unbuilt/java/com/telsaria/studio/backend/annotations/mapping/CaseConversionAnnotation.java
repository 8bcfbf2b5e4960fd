/*
 * Produces a @CaseConversion annotation for String properties whose model sets a conversion type.
 * Only the LOWER type is written out as a type parameter, and only LOWER adds the ConversionType
 * import. Any other conversion type takes the base generator's default parameters and imports the
 * annotation alone.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ConversionType;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StandardDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Applicable for String fields with the conversionType property specified
 */
public class CaseConversionAnnotation extends AnnotationGenerator {

    public static final String CASE_CONVERSION_NAME = "CaseConversion";

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project project) {
        // Both checks are required, so a conversion type on a non-String property yields no
        // annotation.
        return property.getConversionType() != null && property.getType() == StandardDataType.String;
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        // For LOWER the result is exactly {type=ConversionType.LOWER}, written unquoted as an enum
        // reference.
        if (property.getConversionType() == ConversionType.LOWER) {
            LinkedHashMap<String, String> defaultParams = new LinkedHashMap<>();
            defaultParams.put("type", "ConversionType.LOWER");
            return defaultParams;
        }
        // Any conversion type other than LOWER falls through to the base defaults.
        return super.getDefaultParams(property);
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        return Collections.singletonList("type");
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return CASE_CONVERSION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        List<String> imports = new ArrayList<>();
        imports.add("com.telsaria.cuba.core.entity.annotation.CaseConversion");
        // Mirrors getDefaultParams: ConversionType is imported only when the rendered text refers
        // to ConversionType.LOWER.
        if (property.getConversionType() == ConversionType.LOWER) {
            imports.add("com.telsaria.cuba.core.entity.annotation.ConversionType");
        }
        return imports;
    }
}
