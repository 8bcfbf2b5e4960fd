/*
 * Attaches a ServiceNameReference to attribute values of service tags in the REST services XML
 * file, so the value can point at the named service. This happens only outside dumb mode, and any
 * other element gets an empty array.
 */
package com.telsaria.studio.intellij.reference.provider.rest;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.CubaRestServices;
import com.telsaria.studio.intellij.reference.provider.ServiceNameReference;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class RestServiceNameReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
        if (psiElement instanceof XmlAttributeValue
                && CubaRestServices.inServicesFile(psiElement)
                && !DumbService.isDumb(psiElement.getProject())) {
            XmlAttributeValue attrValue = (XmlAttributeValue) psiElement;
            XmlTag tag = XmlHelper.getContainingTag(attrValue);
            // Every attribute of a service tag qualifies, not only name. The value is passed on as
            // it is, even when it is blank.
            if (tag != null && "service".equals(tag.getName())) {
                String serviceName = attrValue.getValue();
                return new PsiReference[]{
                        new ServiceNameReference(serviceName, attrValue)
                };
            } else {
                return PsiReference.EMPTY_ARRAY;
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }
}
