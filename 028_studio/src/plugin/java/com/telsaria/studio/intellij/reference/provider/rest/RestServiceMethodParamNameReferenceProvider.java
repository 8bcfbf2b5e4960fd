/*
 * Supplies a reference from an attribute value of a param tag in the REST services XML file to a
 * parameter of a service method. A reference is made only when the param tag sits directly in a
 * method tag, which sits directly in a service tag, and both of those tags have a non-blank name
 * attribute. The service name is looked up as a middleware service class. If a class is found, it
 * goes to MethodParamNameReference together with the method name and the param value. Every other
 * case returns an empty array.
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

public class RestServiceMethodParamNameReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
        Project project = psiElement.getProject();
        // Nothing is resolved in dumb mode, while IntelliJ indexes are not ready.
        if (psiElement instanceof XmlAttributeValue
                && CubaRestServices.inServicesFile(psiElement)
                && !DumbService.isDumb(project)) {
            XmlAttributeValue attributeValue = (XmlAttributeValue) psiElement;
            XmlTag tag = XmlHelper.getContainingTag(attributeValue);
            if (tag != null && "param".equals(tag.getName())) {
                XmlTag methodTag = tag.getParentTag();
                if (methodTag != null && "method".equals(methodTag.getName())) {
                    XmlTag serviceTag = methodTag.getParentTag();
                    if (serviceTag != null && "service".equals(serviceTag.getName())) {
                        String serviceName = serviceTag.getAttributeValue("name");
                        String methodName = methodTag.getAttributeValue("name");
                        // Any attribute of the param tag passes this point, not only its name. A
                        // service or method name that is missing or blank, such as name="", gives
                        // no reference.
                        if (!StringUtils.isBlank(serviceName) && !StringUtils.isBlank(methodName)) {
                            MiddlewareServiceSearch search = MiddlewareServiceSearch.getInstance(project);
                            PsiClass serviceClass = search.findService(psiElement, serviceName);
                            // When no class matches the service name, no reference is created for
                            // the param value.
                            if (serviceClass != null) {
                                String paramName = attributeValue.getValue();
                                return new PsiReference[] {
                                        new MethodParamNameReference(attributeValue, serviceClass, methodName, paramName)
                                };
                            } else {
                                return PsiReference.EMPTY_ARRAY;
                            }
                        } else {
                            return PsiReference.EMPTY_ARRAY;
                        }
                    } else {
                        return PsiReference.EMPTY_ARRAY;
                    }
                }
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }
}
