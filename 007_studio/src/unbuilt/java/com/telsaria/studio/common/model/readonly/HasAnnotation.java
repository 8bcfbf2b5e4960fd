/*
 * Reads a declaration's annotations from its parsed modifiers node and caches them as Annotation
 * objects on first request. init must run before the first lookup: the cache is filled once, and a
 * later init leaves the loaded list unchanged. Without init the node stays AstNode.EMPTY and the
 * list is empty.
 */
package com.telsaria.studio.common.model.readonly;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.parser.java.JavaTreeUtils;
import com.telsaria.studio.backend.parser.AstNode;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class HasAnnotation {

    private AstNode ownerModifiersNode = AstNode.EMPTY;
    private Entity entity;

    /**
     * Null means not loaded yet; loadAnnotations replaces it with a list, possibly empty.
     */
    private List<Annotation> annotations = null;

    public void init(AstNode ownerModifiersNode, Entity entity) {
        this.ownerModifiersNode = ownerModifiersNode;
        this.entity = entity;
    }

    public boolean hasAnnotation(String annotation) {
        return getAnnotation(annotation) != null;
    }

    @Nullable
    public Annotation getAnnotation(String annotation) {
        List<Annotation> annotations = getAllAnnotations();
        return annotations.stream()
                .filter(a -> Objects.equals(annotation, a.getName()))
                .findFirst()
                .orElse(null);
    }

    public List<Annotation> getAllAnnotations() {
        if (annotations == null) {
            loadAnnotations();
        }
        return Collections.unmodifiableList(annotations);
    }

    private void loadAnnotations() {
        annotations = new ArrayList<>();

        // Returning here still leaves an empty list cached, and entity is not touched, so an
        // uninitialized instance works.
        if (ownerModifiersNode == AstNode.EMPTY) {
            return;
        }

        for (AstNode annotationNode : JavaTreeUtils.getAnnotationNodes(ownerModifiersNode)) {
            String simpleName = JavaTreeUtils.getAnnotationName(annotationNode);
            // Falls back to the node's simple name when no annotation name is found.
            if (Strings.isNullOrEmpty(simpleName)) {
                simpleName = JavaTreeUtils.getSimpleName(annotationNode);
            }

            Annotation annotation = new Annotation();
            annotation.setName(simpleName);
            annotation.setParams(JavaTreeUtils.getAnnotationParams(annotationNode, new StringBuilder(entity.getSource())));

            // The parser's default parameter is always removed, and only a non-blank value is
            // stored again under 'value'.
            String defaultValue = annotation.getParams().remove("defaultParamKey");

            if (StringUtils.isNotBlank(defaultValue)) {
                annotation.getParams().put("value", defaultValue);
            }

            annotations.add(annotation);
        }
    }
}
