/*
 * Wraps an IntelliJ PSI element that can carry modifiers and exposes its annotations as
 * AnnotationModel objects. Subclasses call init to set the element. The first read of the
 * annotations turns each PSI annotation into a name plus a map of parameters taken from the source
 * text, and caches that list. Lookups by name then search the cached list.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.common.model.AnnotationModel;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiNameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * The cache is filled on first access and never rebuilt, so init must be called before any
 * annotation is read.
 */
public class HasAnnotation {
    protected PsiModifierListOwner owner = null;
    private Entity entity;
    private List<AnnotationModel> annotations = null;

    public void init(PsiModifierListOwner owner, Entity entity) {
        this.owner = owner;
        this.entity = entity;
    }

    public boolean hasAnnotation(String annotationName) {
        return getAnnotation(annotationName) != null;
    }

    @Nullable
    public AnnotationModel getAnnotation(String annotationName) {
        // A model matches if the argument equals its qualified name or the value
        // NamingUtil.getShortClassName returns for that name. The first match in declaration order
        // wins.
        return getAllAnnotations().stream()
                .filter(a -> Objects.equals(annotationName, a.getName())
                        || Objects.equals(annotationName, NamingUtil.getShortClassName(a.getName())))
                .findFirst()
                .orElse(null);
    }

    public List<AnnotationModel> getAllAnnotations() {
        if (annotations == null) {
            loadAnnotations();
        }
        return Collections.unmodifiableList(annotations);
    }

    private void loadAnnotations() {
        annotations = new ArrayList<>();
        // With no owner the cache becomes an empty list, so callers get an empty result rather
        // than null.
        if (owner == null) return;
        for (PsiAnnotation annotation : owner.getAnnotations()) {
            String annotationName = annotation.getQualifiedName();

            AnnotationModel annotationModel = new AnnotationModel();
            annotationModel.setName(annotationName);
            annotationModel.setParams(getAnnotationParams(annotation));

            // Removing "value" and putting it back only when it is not blank drops a blank "value"
            // parameter from the map.
            String value = annotationModel.getParams().remove("value");
            if (StringUtils.isNotBlank(value)) {
                annotationModel.getParams().put("value", value);
            }

            annotations.add(annotationModel);
        }
    }

    private Map<String, String> getAnnotationParams(PsiAnnotation metaAnnotation) {
        PsiAnnotationParameterList parameterList = metaAnnotation.getParameterList();
        Map<String, String> msAnnotationParams = new HashMap<>();
        for (PsiNameValuePair pair : parameterList.getAttributes()) {
            // A pair with no name, as in @Foo("x"), is stored under "value".
            String name = StringUtils.defaultString(pair.getName(), "value");
            @SuppressWarnings({"ConstantConditions"})
            PsiAnnotationMemberValue psiValue = pair.getValue();
            // Values are raw source text, so a string literal keeps its quotes and an array keeps
            // its braces.
            String value = psiValue != null ? psiValue.getText() : null;

            if (psiValue == null) continue;

            msAnnotationParams.put(name, value);
        }
        return msAnnotationParams;
    }
}
