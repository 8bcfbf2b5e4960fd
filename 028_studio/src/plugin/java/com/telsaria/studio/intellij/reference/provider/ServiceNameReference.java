/*
 * A reference from an XML attribute value to a middleware service, resolved and completed through
 * the project's MiddlewareServiceSearch. Both resolve and getVariants hand the search the
 * referencing element as well, and completion labels each service name with the package of its
 * class.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceNameReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    private String serviceName;

    public ServiceNameReference(String serviceName, XmlAttributeValue element) {
        super(element, ElementManipulators.getValueTextRange(element));

        this.serviceName = serviceName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A blank or null name resolves to nothing, without a search.
        if (StringUtils.isBlank(serviceName))
            return null;

        Project project = myElement.getProject();
        MiddlewareServiceSearch search = MiddlewareServiceSearch.getInstance(project);

        return search.findService(myElement, serviceName);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        Project project = myElement.getProject();
        MiddlewareServiceSearch search = MiddlewareServiceSearch.getInstance(project);
        List variants = new ArrayList<>();
        // Each map entry is a service name with a class name. The lookup shows the name with the
        // package taken from the class name; for example, a class a.b.FooService gives the package
        // a.b.
        for (Map.Entry<String, String> entry : search.getAllServices(myElement).entrySet()) {
            variants.add(CubaLookupElements.element(entry.getKey(), ClassUtil.extractPackageName(entry.getValue())));
        }

        return variants.toArray(new Object[variants.size()]);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // The message includes the name as written, for example: Unknown service "x".
        return String.format("Unknown service \"%s\"", serviceName);
    }
}
