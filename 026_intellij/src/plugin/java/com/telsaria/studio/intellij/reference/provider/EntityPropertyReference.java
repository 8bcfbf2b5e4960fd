/*
 * Provides a reference from an XML attribute value, or another element, to a named property of an
 * entity class, resolved through MetadataUtil. Completion variants come from the annotated fields
 * and meta properties of the whole class hierarchy, followed by the class's meta-property methods.
 * The property name is fixed at construction. An empty or null name resolves to nothing and makes
 * the reference soft, so the IDE does not flag it. A non-empty name that fails to resolve is
 * reported with the entity's name in the message.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.completion.ClassPropertyCompletionHelper;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElement;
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

public class EntityPropertyReference extends PsiReferenceBase<PsiElement>
        implements EmptyResolveMessageProvider {

    private PsiClass entityClass;
    private String propertyName;

    /**
     * The range is the attribute's value text, so the surrounding quotes fall outside the
     * reference.
     */
    public EntityPropertyReference(PsiClass entityClass,
                                   @Nullable String propertyName, XmlAttributeValue attributeValue) {
        super(attributeValue, ElementManipulators.getValueTextRange(attributeValue));
        this.entityClass = entityClass;
        this.propertyName = propertyName;
    }

    /**
     * With no explicit range, the base class works out the range inside the element.
     */
    public EntityPropertyReference(PsiClass entityClass, @Nullable String propertyName,
                                   PsiElement element) {
        super(element);
        this.entityClass = entityClass;
        this.propertyName = propertyName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (StringUtils.isEmpty(propertyName)) {
            return null;
        }
        return MetadataUtil.getProperty(entityClass, propertyName);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        List<LookupElement> options = new ArrayList<>();
        // Fields are added before meta-property methods, and entries that appear in both lists are
        // not merged.
        List<PsiField> fields = collectAllFields(entityClass);

        for (PsiField field : fields) {
            options.add(ClassPropertyCompletionHelper.createLookupElement(field));
        }
        for (PsiMethod metaMethod : MetadataUtil.collectMetaPropertyMethods(entityClass)) {
            options.add(ClassPropertyCompletionHelper.createLookupElement(metaMethod));
        }
        return options.toArray(new Object[0]);
    }

    /**
     * Recurses through getSuperClass until it returns null, adding each superclass's fields first.
     * For C extends B extends A, the list holds A's fields, then B's, then C's, each in the order
     * single, multi, meta properties.
     */
    private List<PsiField> collectAllFields(PsiClass pc) {
        List<PsiField> fields = new ArrayList<>();

        PsiClass superClass = pc.getSuperClass();
        if (superClass != null) {
            fields.addAll(collectAllFields(superClass));
        }

        fields.addAll(MetadataUtil.getAnnotatedSingleFields(pc));
        fields.addAll(MetadataUtil.getAnnotatedMultiFields(pc));
        fields.addAll(MetadataUtil.getMetaProperties(pc));

        return fields;
    }

    @Override
    public boolean isSoft() {
        // Only an empty or null name makes the reference soft, matching the case where resolve
        // returns null without a lookup.
        return StringUtils.isEmpty(propertyName);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // Falls back to the class's simple name when MetadataUtil gives no entity name.
        String entityName = MetadataUtil.getEntityName(entityClass);
        if (entityName == null) {
            entityName = entityClass.getName();
        }
        return String.format("Unknown property \"%s\" for entity \"%s\"", propertyName, entityName);
    }
}
