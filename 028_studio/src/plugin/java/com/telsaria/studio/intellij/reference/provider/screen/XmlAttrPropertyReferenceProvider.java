/*
 * Base provider for property path references in window descriptor XML attribute values. The public
 * entry point accepts only attribute values of window descriptors while indexes are ready, finds
 * the containing tag and hands the raw value to the subclass hook. Subclasses then call one of the
 * helpers, which turn a datasource name, data container id or meta class name into an entity
 * PsiClass. That class is swapped for its replacing class when one exists, and the property path
 * is split into EntityPropertyPathReference objects against it.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.ed.indexing.EntitySearchImpl;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

public abstract class XmlAttrPropertyReferenceProvider extends PsiReferenceProvider {

    @Override
    @NotNull
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        // During dumb mode indexes are being rebuilt, so no references are produced until it ends.
        if (element instanceof XmlAttributeValue
                && CubaWindows.isWindowDescriptor(element)
                && !DumbService.isDumb(element.getProject())) {
            XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;
            XmlTag tag = XmlHelper.getContainingTag(xmlAttributeValue);
            // Attribute values with no containing tag give no references, so the hook always
            // receives a non-null tag.
            if (tag == null) {
                return PsiReference.EMPTY_ARRAY;
            }

            return getReferencesByElement(xmlAttributeValue, tag, xmlAttributeValue.getValue());
        }
        return PsiReference.EMPTY_ARRAY;
    }

    @NotNull
    protected abstract PsiReference[] getReferencesByElement(XmlAttributeValue originalElement, XmlTag tag, String text);

    /**
     * Looks up the entity class of a legacy datasource declared in the same descriptor file.
     */
    protected PsiReference[] getDsPropertyPathReference(XmlAttributeValue element, String datasourceName, String propertyPath, boolean soft) {
        WindowDescriptorService metadataService = WindowDescriptorService.getInstance(element.getProject());
        return getPropertyPathReference(element, datasourceName, propertyPath, soft,
                metadataService::getDatasourceEntityClass);
    }

    /**
     * Same as the datasource variant, but the name is looked up as a data container id.
     */
    protected PsiReference[] getDcPropertyPathReference(XmlAttributeValue element, String datasourceName, String propertyPath, boolean soft) {
        WindowDescriptorService metadataService = WindowDescriptorService.getInstance(element.getProject());
        return getPropertyPathReference(element, datasourceName, propertyPath, soft,
                metadataService::getDataContainerEntityClass);
    }

    /**
     * Shared pipeline for all three lookups: the finder gets the descriptor file and the name, and
     * a null class stops with no references.
     */
    private PsiReference[] getPropertyPathReference(XmlAttributeValue element,
                                                    String dsname, String propertyPath, boolean soft,
                                                    BiFunction<XmlFile, String, PsiClass> psiClassFinder) {
        Project project = element.getProject();
        XmlFile file = (XmlFile) element.getContainingFile();
        PsiClass entityClass = psiClassFinder.apply(file, dsname);
        if (entityClass == null)
            return PsiReference.EMPTY_ARRAY;

        EntitySearch entitySearch = EntitySearch.getInstance(project);
        // If another entity replaces this one, paths are checked against the replacing class, so
        // its added properties resolve too.
        PsiClass replacingClass = entitySearch.findReplacingClass(entityClass);
        if (replacingClass != null) {
            entityClass = replacingClass;
        }

        return EntityPropertyPathReference.createArray(entityClass, propertyPath, element, soft, false);
    }

    protected PsiReference[] getMetaClassPropertyPathReference(XmlAttributeValue element, String metaClassFqn, String propertyPath) {
        EntitySearch entitySearch = EntitySearchImpl.getInstance(element.getProject());
        // The file argument is ignored here: the class is found by its fully qualified name
        // through EntitySearch, and the references are always soft.
        return getPropertyPathReference(element, metaClassFqn, propertyPath, true, (file, clsFqn) -> entitySearch.find(clsFqn));
    }
}
