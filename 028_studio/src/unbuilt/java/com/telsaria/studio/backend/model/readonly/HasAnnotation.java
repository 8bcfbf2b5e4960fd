/*
 * Base for read-only wrappers that read annotations from a PSI element. A subclass calls init with
 * the PSI owner and the entity. The first call to getAllAnnotations, whether direct or through
 * getAnnotation or hasAnnotation, turns every annotation on the owner into an AnnotationModel with
 * its qualified name and a map of parameter texts. That list is then cached for the wrapper's
 * lifetime.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.AnnotationModel;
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

//this is base class for some readonly wrappers which have annotations that can be parsed by IntelliJ IDEA
public class HasAnnotation {
    //in case of child class owner is the PsiField and related attribute, or PsiClass and related Entity
    protected PsiModifierListOwner owner = null;

    private Entity entity;
    private List<AnnotationModel> annotations = null; //lazily collected from the owner's PSI annotations

    /**
     * Sets the owner used by later lookups but does not clear an annotation list that is already
     * loaded, so it must be called before the first annotation query.
     */
    public void init(PsiModifierListOwner owner, Entity entity) {
        this.owner = owner;
        this.entity = entity;
    }

    public boolean hasAnnotation(String name) {
        return getAnnotation(name) != null;
    }

    /**
     * Matches either the stored qualified name or its NamingUtil.getShortClassName form, so
     * callers may pass the simple name; the first match in annotation order wins.
     */
    @Nullable
    public AnnotationModel getAnnotation(String name) {
        return getAllAnnotations().stream().filter(annModel -> Objects.equals(name, annModel.getName())
                || Objects.equals(name, NamingUtil.getShortClassName(annModel.getName())))
                .findFirst().orElse(null);
    }

    public List<AnnotationModel> getAllAnnotations() {
        // Loads only once; the returned list is an unmodifiable view, so callers cannot add to the
        // cache.
        if (annotations == null) {
            loadAnnotations();
        }
        return Collections.unmodifiableList(annotations);
    }

    private void loadAnnotations() {
        annotations = new ArrayList<>();

        // With no owner the empty list stays cached, so later queries find nothing and do not
        // retry.
        if (owner == null) return;

        for (PsiAnnotation ann : owner.getAnnotations()) {
            String annNameFull = ann.getQualifiedName();

            AnnotationModel modelAnn = new AnnotationModel();
            modelAnn.setName(annNameFull);
            modelAnn.setParams(getAnnotationParams(ann));
            String defaultParam = modelAnn.getParams().remove("defaultParamKey");
            if (StringUtils.isNotBlank(defaultParam)) {
                modelAnn.getParams().put("value", defaultParam); //attribute named "value" may be omitted
            }
            annotations.add(modelAnn);
        }
    }

    private Map<String, String> getAnnotationParams(PsiAnnotation ann) {
        PsiAnnotationParameterList annParamList = ann.getParameterList();

        Map<String, String> params = new HashMap<>();

        for (PsiNameValuePair attribute : annParamList.getAttributes()) {
            // An attribute written without a name, as in @Foo("x"), is stored under "value".
            String name = StringUtils.defaultString(attribute.getName(), "value");
            PsiAnnotationMemberValue attrValue = attribute.getValue();
            // Values keep their source text, so a string literal is stored with its quotes;
            // attributes without a value are skipped, and a repeated name keeps the last value.
            String text = attrValue != null ? attrValue.getText() : null;
            if (attrValue != null) {
                params.put(name, text);
            }
        }
        return params;
    }
}
