/*
 * Lazily reads the annotations on a parsed Java node and turns each one into an AnnotationModel
 * with a name and a parameter map. Subclasses call init with the node and its entity first. The
 * first call to getAllAnnotations then parses once and caches the list, and lookups by name search
 * that cache.
 */
package com.telsaria.studio.common.model.readonly;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.common.model.AnnotationModel;
import com.telsaria.studio.common.model.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class HasAnnotation {
    /**
     * NOT_FOUND by default, so an owner that was never initialised, or has no source, yields an
     * empty annotation list.
     */
    private AstNode ownerModifiersNode = AstNode.NOT_FOUND;
    private Entity entity;
    /**
     * null means not yet loaded. Once the list is filled, later init calls do not clear it.
     */
    private List<AnnotationModel> annotations = null;

    public void init(AstNode ownerModifiersNode, Entity entity) {
        this.ownerModifiersNode = ownerModifiersNode;
        this.entity = entity;
    }

    public boolean hasAnnotation(String annotationName) {
        return getAnnotation(annotationName) != null;
    }

    @Nullable
    public AnnotationModel getAnnotation(String annotationName) {
        return getAllAnnotations().stream()
                .filter(a -> Objects.equals(annotationName, a.getName()))
                .findFirst()
                .orElse(null);
    }

    public List<AnnotationModel> getAllAnnotations() {
        if (annotations == null) {
            loadAnnotations();
        }

        // Callers get a read-only view; only loadAnnotations changes the cached list.
        return Collections.unmodifiableList(annotations);
    }

    private void loadAnnotations() {
        annotations = new ArrayList<>();
        if (ownerModifiersNode == AstNode.NOT_FOUND) {
            return;
        }

        List<AstNode> annotationNodes = JavaParserHelper.getAnnotations(ownerModifiersNode);
        for (AstNode annotationNode : annotationNodes) {
            // If no simple identifier child is found, or it is empty, falls back to the identifier
            // taken from the fully qualified form.
            String ident = JavaParserHelper.getIdentifierFindChild(annotationNode);
            if (Strings.isNullOrEmpty(ident)) {
                ident = JavaParserHelper.getAnnotationIdentifierFromFQN(annotationNode);
            }

            AnnotationModel annotationModel = new AnnotationModel();
            annotationModel.setName(ident);
            annotationModel.setParams(JavaParserHelper.getExistingParams(annotationNode, new StringBuilder(entity.getSource())));

            // The entry stored under defaultParamKey is removed. If it is not blank it is put back
            // under value; a blank one is dropped entirely.
            String defaultParamValue = annotationModel.getParams().remove("defaultParamKey");
            if (StringUtils.isNotBlank(defaultParamValue)) {
                annotationModel.getParams().put("value", defaultParamValue);
            }

            annotations.add(annotationModel);
        }
    }
}
