/*
 * Writes @AttributeOverrides for an embedded attribute that has column overrides from
 * getAttributeOverrides(false). It offers two output forms: generate builds source text, and
 * generateAttributeOverrideModel builds an AnnotationModel for one nested override. The per-entry
 * text format is exposed statically so that both the text and the model forms can be produced
 * outside generate.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationModel;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttributeOverridesAnnotation extends Annotation {

    public static final String NAME = "AttributeOverrides";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        return EmbeddedAnnotation.insertCondition(attribute) && !attribute.getAttributeOverrides(false).isEmpty();
    }

    @Override
    public boolean isModify() {
        // Reports false from isModify; AssociationOverridesAnnotation inherits this.
        return false;
    }

    @Override
    public String generate(EntityAttribute attribute) {
        StringBuilder sb = new StringBuilder();
        sb.append("@AttributeOverrides({\n");
        // Each entry goes on its own line and the closing "})" goes on a final line. For example,
        // one entry ("street", "STREET") gives "@AttributeOverrides({", then the indented
        // @AttributeOverride with column = @Column(name = "STREET"), and no comma, then "    })".
        int i = 0;
        Map<String, String> attributeOverrides = attribute.getAttributeOverrides(false);
        int size = attributeOverrides.size();
        for (Map.Entry<String, String> entry : attributeOverrides.entrySet()) {
            sb.append("    ").append(generateAttributeOverrideAnnotation(entry.getKey(), entry.getValue()));
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("    })");
        return sb.toString();
    }

    public static String generateAttributeOverrideAnnotation(String attributeName, String columnName) {
        return String.format("    @AttributeOverride(name = \"%s\", column = @Column(name = \"%s\"))",
                attributeName, columnName);
    }

    /**
     * One nested @AttributeOverride as a model, as KtEntityWriter renders it: the attribute name
     * and the name of its @Column.
     */
    public static AnnotationModel generateAttributeOverrideModel(String attributeName, String columnName) {
        // Uses fully qualified annotation names and nests a Column model as the value of column,
        // matching the text form of generateAttributeOverrideAnnotation.
        return AnnotationModel.builder("javax.persistence.AttributeOverride")
                .add("name", attributeName)
                .add("column", AnnotationModel.builder("javax.persistence.Column")
                        .add("name", columnName)
                        .build())
                .build();
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "javax.persistence.AttributeOverrides";
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        // All three annotations used in the generated text are imported.
        return Arrays.asList("javax.persistence.AttributeOverrides",
                "javax.persistence.AttributeOverride", "javax.persistence.Column");
    }
}
