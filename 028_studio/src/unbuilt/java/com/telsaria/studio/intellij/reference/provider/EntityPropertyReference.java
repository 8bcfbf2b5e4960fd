/*
 * Links an XML attribute value that holds one property name to the matching property of a given
 * entity class, found by MetadataUtil.getProperty. Completion offers fields gathered from the
 * class and its whole superclass chain, then the meta-property methods, each wrapped by
 * ClassPropertyCompletionHelper. The reference is soft when the name is empty, so an empty value
 * is not flagged. An unresolved non-empty name is reported with the entity name, or with the
 * simple class name when there is none.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.completion.ClassPropertyCompletionHelper;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityPropertyReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    /**
     * Must be non-null: getVariants, collectAllFields and getUnresolvedMessagePattern dereference
     * it without a check.
     */
    private PsiClass entityClass;
    private String propertyName;

    public EntityPropertyReference(PsiClass entityClass, @Nullable String propertyName, XmlAttributeValue element) {
        super(element, ElementManipulators.getValueTextRange(element));
        this.entityClass = entityClass;
        this.propertyName = propertyName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A null or empty name returns null straight away, and isSoft keeps that case from being
        // reported.
        if (StringUtils.isEmpty(propertyName)) {
            return null;
        }
        return MetadataUtil.getProperty(entityClass, propertyName);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        List<Object> result = new ArrayList<>();

        // Fields go into the array before meta-property methods, which sets their order in the
        // returned variants.
        for (PsiField field : collectAllFields(entityClass)) {
            result.add(ClassPropertyCompletionHelper.createLookupElement(field));
        }

        for (PsiMethod method : MetadataUtil.collectMetaPropertyMethods(entityClass)) {
            result.add(ClassPropertyCompletionHelper.createLookupElement(method));
        }

        return result.toArray(new Object[result.size()]);
    }

    /**
     * The method recurses up getSuperClass until it returns null and adds each level's fields on
     * the way back, so for Order extends Base, Base's fields come before Order's. At each level,
     * annotated single fields come first, then multi fields, then meta properties.
     */
    private List<PsiField> collectAllFields(PsiClass entityClass) {
        List<PsiField> result = new ArrayList<>();
        PsiClass superClass = entityClass.getSuperClass();
        if (superClass != null) {
            result.addAll(collectAllFields(superClass));
        }
        result.addAll(MetadataUtil.getAnnotatedSingleFields(entityClass));
        result.addAll(MetadataUtil.getAnnotatedMultiFields(entityClass));
        result.addAll(MetadataUtil.getMetaProperties(entityClass));
        return result;
    }

    @Override
    public boolean isSoft() {
        return StringUtils.isEmpty(propertyName);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // When no entity name is found the simple class name is used, giving for example: Unknown
        // property "foo" for entity "Order".
        String entityName = MetadataUtil.getEntityName(entityClass);
        if (entityName == null) {
            entityName = entityClass.getName();
        }
        return String.format("Unknown property \"%s\" for entity \"%s\"", propertyName, entityName);
    }
}
