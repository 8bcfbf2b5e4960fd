/*
 * Emits the MetaProperty annotation for attributes that are flagged as meta-properties or typed
 * with a registry Datatype. isApplicable decides whether the handler runs. getAttributes then
 * builds the annotation's parameters as ready-to-print source text. getImports adds the annotation
 * class and, for Datatype-typed attributes, the datatype class, so that the generated NAME
 * reference compiles.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.entity.datatype.Datatype;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A meta-property is a calculated property introduced by the framework and is not a regular getter of JPA entity.
 * <p/>
 * Example:
 * <p/>
 * <code>
 *      @MetaProperty(datatype = TaskStatus.NAME, mandatory = true, related = "deadline")
 *      public TaskStatus getStatus() {
 *          if (getDeadline() == null) return null;
 *          if (new Date().after(getDeadline())) {
 *                  return TaskStatus.OVERDUED;
 *              } else {
 *                  return TaskStatus.ACTIVE;
 *              }
 *      }
 * <code/>
 * <p>
 * In this example the attribute "status" is a meta-property.
 */
public class MetaPropertyHandler extends AnnotationHandler {

    public static final String META_PROPERTY_ANNOTATION = "MetaProperty";

    @Override
    public boolean isApplicable(EntityAttribute attribute, EntityDescriptor entity, Project app) {
        // Either condition is enough, so a Datatype-typed attribute gets the annotation even when
        // it is not flagged as a meta-property.
        return attribute.isMetaProperty()
                || attribute.getType() instanceof Datatype;
    }

    @Override
    public LinkedHashMap<String, String> getAttributes(EntityAttribute attribute) {
        // Insertion order is kept, so parameters come out as datatype, mandatory, related, for
        // those that are present.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        if (attribute.getType() instanceof Datatype) {
            Datatype metadataDatatype = (Datatype) attribute.getType();
            // The value is the simple name of the datatype class followed by .NAME, such as
            // TaskStatus.NAME, which refers to the constant rather than a literal.
            String quotedDatatypeName = metadataDatatype.getSimpleName() + ".NAME";
            result.put("datatype", quotedDatatypeName);
        }

        if (attribute.isMandatory()) {
            // Only true is ever written; a non-mandatory attribute leaves the parameter out.
            result.put("mandatory", "true");
        }

        Set<String> metaPropertyRelatedProperties = attribute.getMetaPropertyRelatedProperties();
        // One related property becomes a single quoted string, so deadline gives "deadline"; an
        // empty set adds no related parameter at all.
        if (metaPropertyRelatedProperties.size() == 1) {
            String relatedProperty = metaPropertyRelatedProperties.iterator().next();
            String quoted = "\"" + relatedProperty + "\"";
            result.put("related", quoted);
        }
        if (metaPropertyRelatedProperties.size() > 1) {
            // Several related properties are joined into an array literal in the set's iteration
            // order, so a and b give {"a", "b"}.
            String elements = metaPropertyRelatedProperties.stream()
                    .map(property -> "\"" + property + "\"")
                    .collect(Collectors.joining(", "));
            String value = '{' + elements + '}';
            result.put("related", value);
        }

        return result;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList("mandatory", "related");
    }

    @Override
    public String getAnnotationName(EntityAttribute attribute) {
        return META_PROPERTY_ANNOTATION;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        List<String> imports = new ArrayList<>();
        imports.add("com.telsaria.chile.core.annotations.MetaProperty");

        if (attribute.getType() instanceof Datatype) {
            Datatype datatype = (Datatype) attribute.getType();
            // The datatype class is imported because the datatype parameter names its NAME
            // constant.
            imports.add(datatype.getDatatypeClass());
        }
        return imports;
    }
}
