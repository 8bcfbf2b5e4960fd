/*
 * Reads the annotations of one declaration from its parsed modifiers node and exposes them as
 * named calls that can be looked up by name. init supplies the node and the owning entity, and the
 * first lookup parses them once into a cached list that later calls reuse. The empty node means
 * the declaration has no annotations.
 */
package com.telsaria.studio.common.model.readonly;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.javaparse.NodeUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.NamedCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class HasAnnotation {

    private Node2 ownerModifiersNode = Node2.EMPTY;
    private Entity entity;

    /**
     * Null means the annotations are not loaded yet. loadAnnotations replaces it with a list, and
     * init does not reset it, so init must run before the first lookup.
     */
    private List<NamedCall> annotations = null;

    public void init(Node2 ownerModifiersNode,
                     Entity entity) {
        this.ownerModifiersNode = ownerModifiersNode;
        this.entity = entity;
    }

    public boolean hasAnnotation(String name) {
        return getAnnotation(name) != null;
    }

    @Nullable
    public NamedCall getAnnotation(String name) {
        // Compares against the name stored on each annotation, which may be a simple identifier or
        // a dotted name, so the caller must use the same form.
        return getAllAnnotations().stream()
                .filter(candidate -> Objects.equals(name, candidate.getName()))
                .findFirst()
                .orElse(null);
    }

    public List<NamedCall> getAllAnnotations() {
        if (annotations == null) {
            loadAnnotations();
        }

        // Wraps the cache in a read-only view, so callers cannot change it.
        return Collections.unmodifiableList(annotations);
    }

    private void loadAnnotations() {
        // Set before the empty check, so an empty node still counts as loaded and is not examined
        // again.
        annotations = new ArrayList<>();

        if (ownerModifiersNode == Node2.EMPTY) {
            return;
        }

        for (Node2 annotationNode : NodeUtils.getAnnotationArgs(ownerModifiersNode)) {
            String name = NodeUtils.getChildIdentifier(annotationNode);
            if (Strings.isNullOrEmpty(name)) {
                // Falls back to the dotted name when the annotation node has no simple child
                // identifier.
                name = NodeUtils.getDottedName(annotationNode);
            }

            NamedCall annotation = new NamedCall();
            annotation.setName(name);
            annotation.setParams(NodeUtils.getAnnotationParams(annotationNode, new StringBuilder(entity.getSource())));

            // The defaultParamKey entry is always removed, and its value is moved to "value" only
            // when it holds non-blank text.
            String defaultValue = annotation.getParams().remove("defaultParamKey");
            if (StringUtils.isNotBlank(defaultValue)) {
                annotation.getParams().put("value", defaultValue);
            }

            annotations.add(annotation);
        }
    }
}
