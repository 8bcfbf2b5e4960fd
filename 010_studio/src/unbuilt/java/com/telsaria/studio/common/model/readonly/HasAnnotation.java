/*
 * Gives a model object lazy, read-only access to the annotations on its declaration's modifiers
 * node in the entity source. init must be called with the modifiers node and the entity before the
 * first lookup, because the first lookup builds the annotation list from those two values and then
 * caches it. A later call to init does not clear that cache. Every lookup by name searches the
 * cached list.
 */
package com.telsaria.studio.common.model.readonly;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.printer.AstTextExtractor;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.NamedConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class HasAnnotation {

    /**
     * Starts as the EMPTY marker, so a lookup without init gives an empty annotation list and
     * parses nothing.
     */
    private AstNode ownerModifiersNode = AstNode.EMPTY;
    private Entity entity;
    /**
     * Null means not yet loaded; loadAnnotations replaces it with a list, even an empty one, so
     * loading runs at most once per instance.
     */
    private List<NamedConfig> annotations = null;

    public void init(AstNode ownerModifiersNode, Entity entity) {
        this.ownerModifiersNode = ownerModifiersNode;
        this.entity = entity;
    }

    public boolean hasAnnotation(String annotationName) {
        return getAnnotation(annotationName) != null;
    }

    @Nullable
    public NamedConfig getAnnotation(String annotationName) {
        // Returns the first annotation whose name equals the argument; a null argument matches
        // only annotations whose name is null.
        return getAllAnnotations().stream()
                .filter(it -> Objects.equals(annotationName, it.getName()))
                .findFirst()
                .orElse(null);
    }

    public List<NamedConfig> getAllAnnotations() {
        if (annotations == null) {
            loadAnnotations();
        }
        // The wrapper lets callers read the cache but not add to it or remove from it.
        return Collections.unmodifiableList(annotations);
    }

    private void loadAnnotations() {
        annotations = new ArrayList<>();
        // Compared by identity with the EMPTY marker, so no annotations are extracted when there
        // is no modifiers node.
        if (ownerModifiersNode == AstNode.EMPTY) {
            return;
        }

        for (AstNode annotationNode : AstTextExtractor.extractAnnotations(ownerModifiersNode)) {
            String name = AstTextExtractor.extractName(annotationNode);
            if (Strings.isNullOrEmpty(name)) {
                name = AstTextExtractor.extractFallbackName(annotationNode);
            }

            NamedConfig config = new NamedConfig();
            config.setName(name);
            // Each annotation's params are extracted against a fresh copy of the entity source.
            config.setParams(AstTextExtractor.extractParams(annotationNode, new StringBuilder(entity.getSource())));
            // A value stored under the default key is moved to the value key, so a one-argument
            // annotation reads the same as one that sets value explicitly; a blank default is
            // removed and not put back.
            String defaultKeyValue = config.getParams().remove("defaultParamKey");
            if (StringUtils.isNotBlank(defaultKeyValue)) {
                config.getParams().put("value", defaultKeyValue);
            }

            annotations.add(config);
        }
    }
}
