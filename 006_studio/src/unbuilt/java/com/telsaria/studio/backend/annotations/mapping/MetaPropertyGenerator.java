/*
 * Builds the MetaProperty annotation for properties flagged as meta properties or typed by a
 * ClassType. The defaults hold datatype, mandatory and related, each added only when the property
 * supplies data for it. The constructor's Project only affects how a ClassType datatype is
 * written.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.backend.entity.types.ClassType;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class MetaPropertyGenerator extends AnnotationGenerator {

    public final static String ANNOTATION_NAME = "MetaProperty";
    /**
     * The Project passed in by createGenerators; only its base projects group is consulted, inside
     * getDefaultParams.
     */
    private Project baseGroup;

    public MetaPropertyGenerator(Project baseGroup) {
        this.baseGroup = baseGroup;
    }

    @Override
    public boolean isApplicable(ModelProperty property, ModelEntity entity, Project group) {
        // The entity and project arguments are ignored, and either condition alone is enough.
        return property.isMetaProperty() || property.getType() instanceof ClassType;
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty p) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (p.getType() instanceof ClassType) {
            ClassType ct = (ClassType) p.getType();
            String baseRepo = ct.getSimpleName();
            // When ProjectGroupUtils.isBaseProjectsGroup accepts the base group and the meta
            // datatype differs from the simple name, datatype is the quoted full class name.
            // Otherwise it is the text SimpleName.NAME, for example Foo.NAME.
            if (ProjectGroupUtils.isBaseProjectsGroup(baseGroup.getBaseProjectsGroup()) && !Objects.equals(baseRepo, p.getMetaPropertyDatatype()))
                params.put("datatype", "\"" + ct.getFullName() + "\"");
            else
                params.put("datatype", baseRepo + ".NAME");
        } else if (StringUtils.isNotBlank(p.getMetaPropertyDatatype()))
            params.put("datatype", p.getMetaPropertyDatatype());
        // A non-ClassType property with a blank meta datatype gets no datatype. Mandatory is
        // written only when true and never as false.
        if (p.isMandatory())
            params.put("mandatory", "true");
        Set<String> related = p.getMetaPropertyRelatedProperties();
        // One related name becomes a single string literal, and two or more become an array
        // literal such as {"a", "b"} in the Set's iteration order. An empty set adds nothing.
        if (related.size() == 1)
            params.put("related", "\"" + related.iterator().next() + "\"");
        if (related.size() > 1) {
            String v = related.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(", "));
            params.put("related", "{" + v + "}");
        }
        return params;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        List<String> params = new ArrayList<>();
        params.add("mandatory");
        params.add("related");
        params.add("datatype");
        return params;
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        List<String> imports = new ArrayList<>();
        imports.add("com.telsaria.chile.core.annotations.MetaProperty");
        if (property.getType() instanceof ClassType) {
            imports.add(((ClassType) property.getType()).getImportName());
        }
        return imports;
    }
}
