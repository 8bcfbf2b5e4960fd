/*
 * Decides whether an entity attribute gets a MetaProperty annotation, and builds that annotation's
 * parameters, known parameter names and imports. isInsert picks meta properties, and also
 * attributes with a custom datatype that is not detected from the Java type. getParams then fills
 * the datatype, mandatory and related entries in that order, which the LinkedHashMap keeps.
 * getImports adds the datatype class for any CustomDatatype, so the ClassName.NAME form that
 * getParams can write resolves in the generated source.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class MetaPropertyAnnotation extends Annotation {

    public static final String NAME = "MetaProperty";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // By operator precedence this reads isMetaProperty() OR (custom type AND not detected by
        // Java type), so a meta property is annotated whatever its type.
        return attribute.isMetaProperty() ||
                attribute.getType() instanceof CustomDatatype
                        && !((CustomDatatype) attribute.getType()).isDetectedByJavaType();
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> defaultParams = new LinkedHashMap<>();
        if (attribute.getType() instanceof CustomDatatype) {
            CustomDatatype customDatatype = (CustomDatatype) attribute.getType();
            String datatypeSimpleClass = customDatatype.getDatatypeSimpleClass();
            // If the attribute's stored datatype differs from the custom datatype's simple class
            // name, including when it is null, the datatype is written as a quoted name literal.
            // Otherwise it refers to the class constant: simple class FooDatatype gives
            // FooDatatype.NAME.
            if (!Objects.equals(datatypeSimpleClass, attribute.getMetaPropertyDatatype())) {
                defaultParams.put("datatype", "\"" + customDatatype.getDatatypeName() + "\"");
            } else {
                defaultParams.put("datatype", datatypeSimpleClass + ".NAME");
            }
        } else if (StringUtils.isNotBlank(attribute.getMetaPropertyDatatype())) {
            defaultParams.put("datatype", attribute.getMetaPropertyDatatype());
        }

        if (attribute.isMandatory()) {
            defaultParams.put("mandatory", "true");
        }

        Set<String> metaPropertyRelatedProperties = attribute.getMetaPropertyRelatedProperties();
        // One related property becomes a quoted string, as related "name". Two or more become an
        // array literal such as {"a", "b"} in the set's iteration order. An empty set adds
        // nothing.
        if (metaPropertyRelatedProperties.size() == 1) {
            defaultParams.put("related", "\"" + metaPropertyRelatedProperties.iterator().next() + "\"");
        }
        if (metaPropertyRelatedProperties.size() > 1) {
            String joined = metaPropertyRelatedProperties.stream()
                    .map(s -> "\"" + s + "\"")
                    .collect(Collectors.joining(", "));
            defaultParams.put("related", "{" + joined + "}");
        }

        return defaultParams;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // These are exactly the keys getParams can produce.
        List<String> attributeNames = new ArrayList<>();
        attributeNames.add("mandatory");
        attributeNames.add("related");
        attributeNames.add("datatype");
        return attributeNames;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        List<String> imports = new ArrayList<>();
        imports.add("com.telsaria.chile.core.annotations.MetaProperty");

        if (attribute.getType() instanceof CustomDatatype) {
            CustomDatatype customDatatype = (CustomDatatype) attribute.getType();
            imports.add(customDatatype.getDatatypeClass());
        }
        return imports;
    }
}
