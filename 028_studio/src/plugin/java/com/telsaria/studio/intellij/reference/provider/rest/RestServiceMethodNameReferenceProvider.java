/*
 * Creates method-name references for attribute values in REST services files whose containing tag
 * is method and whose parent is service. The service tag's name attribute is resolved to a class
 * with MiddlewareServiceSearch, and that class, the attribute value and its text build a
 * MethodNameReference. That reference then picks overloads using the method tag's param children.
 * Every failed structural check returns an empty array, and nothing is produced while indexes are
 * being rebuilt.
 */
package com.telsaria.studio.intellij.reference.provider.rest;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.CubaRestServices;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RestServiceMethodNameReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        Project project = element.getProject();
        // Dumb mode is excluded because the service lookup and method resolution rely on indexes
        // that are unavailable then.
        if (element instanceof XmlAttributeValue && CubaRestServices.inServicesFile(element) && !DumbService.isDumb(project)) {
            XmlAttributeValue methodName = (XmlAttributeValue) element;

            XmlTag methodTag = XmlHelper.getContainingTag(methodName);
            // Only values whose containing tag is method qualify; MethodNameReference later reads
            // param sub-tags from this same tag.
            if (methodTag == null || !"method".equals(methodTag.getName())) {
                return PsiReference.EMPTY_ARRAY;
            }

            // The expected nesting is service, then method; any other parent yields no reference.
            XmlTag serviceTag = methodTag.getParentTag();
            if (serviceTag == null || !"service".equals(serviceTag.getName())){
                return PsiReference.EMPTY_ARRAY;
            }

            String serviceName = serviceTag.getAttributeValue("name");
            if (StringUtils.isBlank(serviceName)) {
                return PsiReference.EMPTY_ARRAY;
            }

            // The attribute value is passed as context along with the name so the search can work
            // from this element's location.
            PsiClass pc = MiddlewareServiceSearch.getInstance(project).findService(element, serviceName);
            // With no service class found there is no reference, so the method name is not flagged
            // as unresolved.
            if (pc != null) {
                String methodNameValue = methodName.getValue();
                return new PsiReference[]{new MethodNameReference(methodName, pc, methodNameValue)};
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }

}
