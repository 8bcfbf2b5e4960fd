/*
 * Supplies the @MetaProperty annotation for properties flagged as meta properties or whose type is
 * a datatype descriptor. For a descriptor type it adds a datatype parameter pointing at the NAME
 * constant of the datatype class and imports that class next to the annotation. A mandatory
 * property also gets mandatory set to true.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.metadata.datatype.DatatypeDescriptor;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Generates a code for @MetaProperty annotation
 */
public class MetaPropertyGenerator extends AnnotationHandler {

    public static final String NAME = "MetaProperty";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata classMetadata, Project project) {
        return property.isMetaProperty() || property.getType() instanceof DatatypeDescriptor;
    }

    @Override
    public LinkedHashMap<String, String> getParams(MetaPropertyInfo property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (property.getType() instanceof DatatypeDescriptor) {
            // The value is written as code, not quoted: a descriptor whose class FQN is
            // x.y.MoneyDatatype yields MoneyDatatype.NAME, and getImports adds x.y.MoneyDatatype
            // so the reference compiles.
            params.put("datatype", ((DatatypeDescriptor) property.getType()).getClassSimpleName() + ".NAME");
        }
        if (property.isMandatory()) {
            params.put("mandatory", "true");
        }
        return params;
    }

    @Override
    public List<String> getAttributeNames() {
        // Only mandatory is listed, although getParams may also emit datatype.
        return Collections.singletonList("mandatory");
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        List<String> imports = new ArrayList<>();
        imports.add("com.telsaria.chile.core.annotations.MetaProperty");
        if (property.getType() instanceof DatatypeDescriptor) {
            imports.add(((DatatypeDescriptor) property.getType()).getClassFqn());
        }
        return imports;
    }
}
