/*
 * Links the value of an attribute on a nested datasource or data container tag to a field of the
 * entity class bound to its parent tag, and offers that entity's reference fields for completion.
 * The constructor decides once whether the tag counts as a datasource. From that flag, resolve,
 * getVariants and getEntityClass choose between datasource and data container checks and lookups.
 * Both resolve and getVariants only act when the parent tag is of the same kind as the nested tag.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NestedDataObjectPropertyReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    /**
     * Tag that holds the attribute; its parent supplies the entity class whose fields are matched,
     * and its name decides single versus multi filtering.
     */
    private XmlTag dsTag;
    private String propertyName;

    /**
     * Set once in the constructor from dsTag and read by every lookup afterwards, so the whole
     * reference follows either the datasource path or the data container path.
     */
    private boolean isDs;

    public NestedDataObjectPropertyReference(XmlTag dsTag, String propertyName, XmlAttributeValue value) {
        super(value, ElementManipulators.getValueTextRange(value));
        this.dsTag = dsTag;
        this.propertyName = propertyName;
        this.isDs = CubaWindows.isDatasourceTag(dsTag);
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A null or empty name never resolves; isSoft returns true in that case, so no error is
        // reported.
        if (StringUtils.isEmpty(propertyName)) {
            return null;
        }
        XmlTag parentTag = dsTag.getParentTag();
        // The parent must be of the same kind as dsTag (datasource under datasource, container
        // under container); any other parent yields null.
        if (parentTag != null && !isNotRightTag(parentTag)) {
            PsiClass clazz = getEntityClass(parentTag);
            if (clazz == null) {
                return null;
            }
            // The true argument also searches superclasses, so inherited fields resolve.
            PsiField field = clazz.findFieldByName(propertyName, true);
            if (field == null) {
                return null;
            }

            // The field exists, but it only resolves when EntitySearch also finds a referenced
            // class for the property; otherwise the attribute is shown as unresolved.
            PsiClass refClazz = EntitySearch.getInstance(myElement.getProject()).getPropertyReferenceClass(clazz, propertyName);
            if (refClazz == null) {
                return null;
            }

            return field;
        }
        return null;
    }

    /**
     * Asks the project's WindowDescriptorService for the entity class of the given tag through the
     * datasource or container method chosen by isDs; a null result makes callers return nothing.
     */
    public PsiClass getEntityClass(XmlTag parentTag) {
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(myElement.getProject());
        return isDs ? windowDescriptorService.getDatasourceEntityClass(parentTag) : windowDescriptorService.getDataContainerEntityClass(parentTag);
    }

    private boolean isNotRightTag(XmlTag parentTag) {
        return isDs ? !CubaWindows.isDatasourceTag(parentTag) : !CubaWindows.isDataContainerTag(parentTag);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        XmlTag parentTag = dsTag.getParentTag();
        if (parentTag != null && !isNotRightTag(parentTag)) {
            PsiClass clazz = getEntityClass(parentTag);
            if (clazz == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            // Only the reference fields collected by MetadataUtil are candidates; they are then
            // narrowed to single-valued or multi-valued ones according to isSingle.
            List<PsiField> collectAllReferenceFields = MetadataUtil.collectAllReferenceFields(clazz);
            if (isSingle()) {
                collectAllReferenceFields = filterSingleOrMulti(collectAllReferenceFields, true);
            } else {
                collectAllReferenceFields = filterSingleOrMulti(collectAllReferenceFields, false);
            }
            // Each kept field becomes a lookup element in the same order as the filtered list.
            Object[] result = new Object[collectAllReferenceFields.size()];
            for (int i = 0; i < collectAllReferenceFields.size(); i++) {
                result[i] = ClassPropertyCompletionHelper.createLookupElement(collectAllReferenceFields.get(i));
            }
            return result;
        }

        return PsiReference.EMPTY_ARRAY;
    }

    /**
     * For datasources this is true only for a tag named "datasource"; for containers it is true
     * when the string "instance" ends with the tag's name.
     */
    private boolean isSingle() {
        return isDs ? "datasource".equals(dsTag.getName()) : "instance".endsWith(dsTag.getName());
    }

    @Override
    @NotNull
    public String getUnresolvedMessagePattern() {
        // Shown when resolve returns null; the property name is inserted unchanged.
        return String.format("Property \"%s\" doesn't exist", propertyName);
    }

    /**
     * With flag true, keeps fields that MetadataUtil reports as having the single annotation or as
     * meta-properties; with flag false, keeps fields with the multi annotation. Input order is
     * preserved.
     */
    private List<PsiField> filterSingleOrMulti(List<PsiField> collectAllReferenceFields, boolean flag) {
        List<PsiField> result = new ArrayList<>();
        for (PsiField psiField : collectAllReferenceFields) {
            if (flag) {
                if (MetadataUtil.hasSingleAnnotation(psiField) || MetadataUtil.isMetaProperty(psiField))
                    result.add(psiField);
            }
            if (!flag) {
                if (MetadataUtil.hasMultiAnnotation(psiField))
                    result.add(psiField);
            }
        }
        return result;
    }


    @Override
    public boolean isSoft() {
        // Soft only for an empty name, so a blank attribute is not flagged while a wrong name is.
        return StringUtils.isEmpty(propertyName);
    }
}
