/*
 * Resolves an attribute on a nested datasource or data-container tag to a field of the entity
 * bound to the enclosing tag of the same kind, and offers matching reference fields for
 * completion. isDs, computed once from the nested tag, chooses both the parent-tag check and which
 * WindowDescriptorService lookup supplies the entity class. resolve returns the field only when
 * EntitySearch also finds a reference class for it. getVariants lists reference fields, filtered
 * to single- or multi-valued ones according to the nested tag's name.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.completion.ClassPropertyCompletionHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference to an entity's reference field
 */
public class NestedDataObjectPropertyReference extends PsiReferenceBase<XmlAttributeValue>
                implements EmptyResolveMessageProvider {

    private XmlTag dsTag;
    private String propertyName;
    private boolean isDs;

    public NestedDataObjectPropertyReference(XmlTag dsTag, String propertyName,
                                             XmlAttributeValue val) {
        super(val, ElementManipulators.getValueTextRange(val));
        this.dsTag = dsTag;
        this.propertyName = propertyName;
        this.isDs = CubaWindows.isDatasourceTag(dsTag);
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (StringUtils.isEmpty(propertyName)) {
            return null;
        }

        XmlTag parentTag = dsTag.getParentTag();
        // The parent must be the same kind as the nested tag, for example a datasource inside a
        // datasource; otherwise there is no entity to resolve against.
        if (parentTag == null || isNotRightTag(parentTag)) {
            return null;
        }

        PsiClass entityClass = getEntityClass(parentTag);
        if (entityClass == null) {
            return null;
        }

        // The true argument makes the search include fields inherited from superclasses.
        PsiField field = entityClass.findFieldByName(propertyName, true);
        if (field == null) {
            return null;
        }

        EntitySearch entitySearch = EntitySearch.getInstance(myElement.getProject());
        // A field for which EntitySearch finds no referenced class leaves the reference
        // unresolved, even though the field itself exists.
        PsiClass fieldClass = entitySearch.getPropertyReferenceClass(entityClass, propertyName);
        if (fieldClass == null) {
            return null;
        }

        return field;
    }

    /**
     * Uses the same isDs switch as isNotRightTag, so the lookup always matches the tag kind that
     * was already checked.
     */
    public PsiClass getEntityClass(XmlTag tag) {
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(myElement.getProject());
        return isDs ? descriptorService.getDatasourceEntityClass(tag)
                : descriptorService.getDataContainerEntityClass(tag);
    }

    private boolean isNotRightTag(XmlTag tag) {
        return isDs ? !CubaWindows.isDatasourceTag(tag)
                : !CubaWindows.isDataContainerTag(tag);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        XmlTag parentTag = dsTag.getParentTag();
        if (parentTag == null || isNotRightTag(parentTag)) {
            return PsiReference.EMPTY_ARRAY;
        }

        PsiClass entityClass = getEntityClass(parentTag);
        if (entityClass == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // Single-valued nested tags get single-reference and meta properties, while the others get
        // only multi-reference fields.
        List<PsiField> referenceFields = filterSingleOrMulti(MetadataUtil.collectAllReferenceFields(entityClass), isSingle());
        Object[] variants = new Object[referenceFields.size()];
        for (int i = 0; i < referenceFields.size(); i++) {
            variants[i] = ClassPropertyCompletionHelper.createLookupElement(referenceFields.get(i));
        }
        return variants;
    }

    private boolean isSingle() {
        // For datasources only a tag named datasource counts as single. For containers the test is
        // whether the tag name is a suffix of "instance", which holds for a tag named instance.
        return isDs ? "datasource".equals(dsTag.getName())
                : "instance".endsWith(dsTag.getName());
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return String.format( "Property \"%s\" doesn't exist", propertyName);
    }

    private List<PsiField> filterSingleOrMulti(List<PsiField> fields, boolean single) {
        List<PsiField> result = new ArrayList<>();

        for (PsiField field : fields) {
            // Because single is fixed for the whole call, at most one of the two branches can add
            // a given field, so no field appears twice.
            if (single && (MetadataUtil.hasSingleAnnotation(field) || MetadataUtil.isMetaProperty(field))) {
                result.add(field);
            }
            if (!single && MetadataUtil.hasMultiAnnotation(field)) {
                result.add(field);
            }
        }

        return result;
    }

    @Override
    public boolean isSoft() {
        // An empty property name makes the reference soft, so the editor does not flag it as
        // unresolved even though resolve returns null for it.
        return StringUtils.isEmpty(propertyName);
    }
}
