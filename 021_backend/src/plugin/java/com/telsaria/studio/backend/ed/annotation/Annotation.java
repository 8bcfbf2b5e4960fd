/*
 * Renders one annotation for an entity attribute, either as source text (generate) or as an
 * AnnotationModel (generateModel). Subclasses supply the fully qualified name and the rule for
 * when to insert the annotation. They may also add default parameters through getParams. Both
 * output paths start from getAllParams, which merges those defaults with the attribute's unknown
 * parameters for this annotation's simple name. getImports pairs with generate: the text uses the
 * simple name, so the fqn must be imported.
 */
package com.telsaria.studio.backend.ed.annotation;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.ClassUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("used")
public abstract class Annotation {
    public static final String DEFAULT_PARAM_KEY = "value";

    public abstract boolean isInsert(EntityAttribute attribute, Entity entity);

    public boolean isModify() {
        return true;
    }

    public String generate(EntityAttribute ea) {
        LinkedHashMap<String, String> allParams = getAllParams(ea);
        return generate(ea, allParams);
    }

    public String generate(EntityAttribute ea, LinkedHashMap<String, String> allParams) {
        if (allParams.isEmpty()) {
            return String.format("@%s", getName(ea));
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : allParams.entrySet()) {
            if (sb.length() != 0) sb.append(", ");

            // The bare-value shorthand applies only when "value" is the sole entry. With {value=5,
            // message="x"}, both entries are written as key = value.
            if (DEFAULT_PARAM_KEY.equals(entry.getKey()) && allParams.size() == 1) {
                sb.append(entry.getValue());
            } else {
                sb.append(entry.getKey()).append(" = ").append(entry.getValue());
            }
        }
        return String.format("@%s(%s)", getName(ea), sb.toString());
    }

    public AnnotationModel generateModel(EntityAttribute attribute) {
        return generateModel(attribute, getAllParams(attribute));
    }

    /**
     * forEach over the LinkedHashMap adds parameters in insertion order. Each one is passed false
     * as its third argument.
     */
    public AnnotationModel generateModel(EntityAttribute attribute, LinkedHashMap<String, String> params) {
        final AnnotationModelBuilder b = AnnotationModel.builder(getFqn(attribute));
        params.forEach((k, v) -> b.add(k, v, false));
        return b.build();
    }

    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        return new LinkedHashMap<>();
    }

    /**
     * putAll runs after getParams, so an unknown parameter with the same key overrides the
     * default. It also mutates the map that getParams returned.
     */
    public LinkedHashMap<String, String> getAllParams(EntityAttribute attribute) {
        final LinkedHashMap<String, String> params = getParams(attribute);
        params.putAll(attribute.getAnnotationUnknownParams(getName(attribute)));
        return params;
    }

    public List<String> knownAttributes(EntityAttribute attribute) {
        return Collections.emptyList();
    }

    public boolean isSupportedByCurrentPlatformVersion(@NotNull Project project) {
        return true;
    }

    /**
     * Takes the simple name from the fqn, so "a.b.Column" becomes "Column". This name is both the
     * rendered text and the key used to look up unknown parameters.
     */
    public String getName(EntityAttribute attribute) {
        return ClassUtil.extractClassName(getFqn(attribute));
    }

    public abstract String getFqn(EntityAttribute attribute);

    /**
     * The imports the text from generate needs: the annotation's fully qualified name, since
     * generate writes its simple name.
     */
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList(getFqn(attribute));
    }

    public enum GenerationStrategy {

        JAVA, KOTLIN
    }
}
