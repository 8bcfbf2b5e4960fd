/*
 * Adds a @MetaProperty annotation to attributes flagged as meta properties, or typed with a custom
 * datatype that is not detected by Java type. It is skipped when a getter in the entity for the
 * same attribute already carries the annotation. The model sets related only when there are
 * related properties, datatype only when one can be derived, and mandatory only when the attribute
 * is mandatory, so an attribute needing none of these gets a bare annotation. Both generate
 * overloads render a model through JavaAnnotationRenderer.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationModel;
import com.telsaria.studio.backend.ed.annotation.AnnotationModelBuilder;
import com.telsaria.studio.backend.ed.annotation.ArrayParameter;
import com.telsaria.studio.backend.ed.annotation.BooleanParameter;
import com.telsaria.studio.backend.ed.annotation.JavaAnnotationRenderer;
import com.telsaria.studio.backend.ed.annotation.StringParameter;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;

public class MetaPropertyAnnotation extends Annotation {
    public static final String NAME = "MetaProperty";
    public static final String FQN = "com.telsaria.chile.core.annotations." + NAME;

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // Because && binds tighter than ||, the custom-datatype branch needs both the
        // CustomDatatype instance check and a type not detected by Java type.
        return !isGetterHasAnn(attribute, entity) && (attribute.isMetaProperty()
                || attribute.getType() instanceof CustomDatatype && !((CustomDatatype) attribute.getType()).isDetectedByJavaType());
    }

    private boolean isGetterHasAnn(EntityAttribute attribute, Entity entity) {
        // This check runs only when the attribute creates a field. It then looks for any entity
        // method mapped to the same attribute name whose annotation names include MetaProperty;
        // such a getter stops the annotation from also being inserted here.
        return attribute.isCreateField()
                && StreamEx.of(entity.getMethods())
                .anyMatch(method -> Objects.equals(method.getAttrName(), attribute.getName()) && method.getAnnotations().contains(NAME));
    }

    @Override
    public AnnotationModel generateModel(EntityAttribute attribute, LinkedHashMap<String, String> fqnAliases) {
        List<StringParameter> relatedProps = StreamEx.of(attribute.getMetaPropertyRelatedProperties())
                .map(StringParameter::new)
                .toList();
        AnnotationModelBuilder builder = AnnotationModel.builder(FQN);
        String datatype = getDataTypeValue(attribute);
        if (!relatedProps.isEmpty()) {
            builder.add("related", new ArrayParameter(relatedProps));
        }
        if (datatype != null) {
            builder.add("datatype", new StringParameter(datatype));
        }
        if (attribute.isMandatory()) {
            builder.add("mandatory", new BooleanParameter(true));
        }
        return builder.build();
    }

    /**
     * For a custom datatype not detected by Java type, the result is the datatype class plus .NAME
     * when the stored datatype text equals that class (p.MyType gives p.MyType.NAME), and
     * otherwise the custom datatype's name. Any other type falls back to the stored text if it is
     * not blank, and otherwise to null, which makes generateModel omit datatype.
     */
    private String getDataTypeValue(EntityAttribute attribute) {
        Datatype type = attribute.getType();
        String datatypeNameText = attribute.getMetaPropertyDatatype();
        if (type instanceof CustomDatatype
                && !((CustomDatatype) type).isDetectedByJavaType()) {
            CustomDatatype customDatatype = (CustomDatatype) type;
            String datatypeClass = customDatatype.getDatatypeClass();
            String datatypeName;
            if (Objects.equals(datatypeClass, datatypeNameText)) {
                datatypeName = datatypeClass + ".NAME";
            } else {
                datatypeName = customDatatype.getDatatypeName();
            }
            return datatypeName;
        }

        if (StringUtils.isNotBlank(datatypeNameText)) {
            return datatypeNameText;
        }
        return null;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // A new mutable ArrayList is built on each call, so a caller or subclass can add entries
        // without affecting later calls.
        List<String> knownAttr = new ArrayList<>();
        knownAttr.add("mandatory");
        knownAttr.add("related");
        knownAttr.add("datatype");
        return knownAttr;
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }

    /**
     * EntityParser inserts annotations as text: this annotation's model rendered as Java.
     */
    @Override
    public String generate(EntityAttribute attribute) {
        return new JavaAnnotationRenderer().render(generateModel(attribute));
    }

    @Override
    public String generate(EntityAttribute attribute, LinkedHashMap<String, String> params) {
        return new JavaAnnotationRenderer().render(generateModel(attribute, params));
    }
}
