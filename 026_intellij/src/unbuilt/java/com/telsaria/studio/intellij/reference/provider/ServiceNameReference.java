/*
 * Resolves an XML attribute value naming a middleware service through the project's
 * MiddlewareServiceSearch, and offers every service that search reports as a completion variant.
 * The name is captured once at construction and is used for both resolution and the unresolved
 * message.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceNameReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    private String serviceName;

    public ServiceNameReference(String serviceName, XmlAttributeValue value) {
        super(value, ElementManipulators.getValueTextRange(value));
        this.serviceName = serviceName;
    }


    @Override
    @Nullable
    public PsiElement resolve() {
        // Null, empty or whitespace-only names resolve to nothing without running the service
        // search.
        if (StringUtils.isBlank(serviceName)) {
            return null;
        }
        MiddlewareServiceSearch serviceSearch = MiddlewareServiceSearch.getInstance(myElement.getProject());
        // Whatever findService returns for this element and name becomes the target, so a null
        // result shows the unresolved message below.
        return serviceSearch.findService(myElement, serviceName);
    }


    @Override
    @NotNull
    public Object[] getVariants() {
        MiddlewareServiceSearch serviceSearch = MiddlewareServiceSearch.getInstance(myElement.getProject());

        List<LookupElement> lookupElements = new ArrayList<>();
        // Each map key becomes the lookup text. Its value is reduced to the part before the last
        // dot, so a value of a.b.C contributes a.b, and a value with no dot contributes an empty
        // string.
        for (Map.Entry<String, String> item : serviceSearch.getAllServices(myElement).entrySet()) {
            lookupElements.add(
                    CubaLookupElements.element(item.getKey(), ClassUtil.extractPackageName(item.getValue())));
        }

        return lookupElements.toArray(new Object[0]);
    }


    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // The captured name is quoted in the message; a null name prints as null.
        return String.format("Unknown service \"%s\"", serviceName);
    }
}
