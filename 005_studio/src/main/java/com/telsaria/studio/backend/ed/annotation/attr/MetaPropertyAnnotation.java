package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Applies to explicit meta properties and to any attribute whose type is a custom datatype.
 */
public class MetaPropertyAnnotation extends Annotation {

    public static final String NAME = "MetaProperty";

    private final Project project;

    /**
     * AnnotationHelper hands over the project it builds the annotations for.
     */
    public MetaPropertyAnnotation(Project project) {
        this.project = project;
    }

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return attribute.isMetaProperty() || attribute.getType() instanceof CustomDatatype;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // A custom datatype is named by its class's NAME constant, e.g. EmailDatatype.NAME. Else
        // the datatype read from the source, if any, is written back as a string.
        if (attribute.getType() instanceof CustomDatatype) {
            params.put("datatype", ((CustomDatatype) attribute.getType()).getDatatypeSimpleClass() + ".NAME");
        } else if (StringUtils.isNotBlank(attribute.getMetaPropertyDatatype())) {
            params.put("datatype", AnnotationHelper.wrap(attribute.getMetaPropertyDatatype()));
        }
        // mandatory is written only when true.
        if (attribute.isMandatory()) {
            params.put("mandatory", "true");
        }
        // One related property gives a plain string, e.g. "a"; several give an array, e.g.
        // {"a", "b"}.
        Set<String> related = attribute.getMetaPropertyRelatedProperties();
        if (related.size() == 1) {
            params.put("related", AnnotationHelper.wrap(related.iterator().next()));
        } else if (related.size() > 1) {
            params.put("related", "{" + related.stream().map(AnnotationHelper::wrap)
                    .collect(Collectors.joining(", ")) + "}");
        }
        return params;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        List<String> knownAttributes = new ArrayList<>();
        knownAttributes.add("mandatory");
        knownAttributes.add("related");
        knownAttributes.add("datatype");
        return knownAttributes;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        List<String> imports = new ArrayList<>();
        imports.add("com.telsaria.chile.core.annotations.MetaProperty");
        // The datatype class is imported so that its NAME constant resolves.
        if (attribute.getType() instanceof CustomDatatype) {
            imports.add(((CustomDatatype) attribute.getType()).getDatatypeClass());
        }
        return imports;
    }
}
