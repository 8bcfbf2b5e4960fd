/*
 * Extends the method-name reference so that a param tag's attribute value points at a parameter of
 * the service method. resolve walks from the param tag to its parent method tag and reuses
 * getMethod, so overloads are chosen by the same param-tag matching. It then looks for a parameter
 * with the given name, and otherwise takes the parameter at the tag's position if the declared
 * type agrees. The reference is soft, and getVariants lists the parameter names of whatever method
 * resolves.
 */
package com.telsaria.studio.intellij.reference.provider.rest;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodParamNameReference extends MethodNameReference {

    /**
     * The name being resolved; a blank value stops both resolve and getVariants.
     */
    private String paramName;

    public MethodParamNameReference(XmlAttributeValue element,
                                    PsiClass serviceClass,
                                    String methodName,
                                    String paramName) {
        super(element, serviceClass, methodName);
        this.paramName = paramName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (serviceClass == null
                || StringUtils.isBlank(methodName)
                || StringUtils.isBlank(paramName))
            return null;

        XmlTag paramTag = XmlHelper.getContainingTag((XmlElement) myElement);
        if (paramTag == null)
            return null;

        // getMethod needs the method tag, not the param tag, because it reads all sibling param
        // tags to pick an overload.
        XmlTag methodTag = paramTag.getParentTag();
        if (methodTag == null)
            return null;

        PsiMethod method = getMethod(methodTag);
        if (method == null)
            return null;

        // A match by name wins, whatever the position or type attribute.
        PsiParameter[] methodParams = method.getParameterList().getParameters();
        for (PsiParameter methodParam : methodParams) {
            if (StringUtils.equals(paramName, methodParam.getName()))
                return methodParam;
        }

        // no name match: fall back to the parameter at the same position with the same type
        String paramTagType = paramTag.getAttributeValue("type");
        XmlTag[] paramTags = methodTag.findSubTags("param");
        // The fallback needs a type and equal counts so tag positions line up with parameters. For
        // bar(int count) and a single tag name="cnt" type="int", position 0 has type int, so count
        // is returned.
        if (StringUtils.isBlank(paramTagType) || paramTags.length != methodParams.length)
            return null;

        for (int i = 0; i < paramTags.length; i++) {
            XmlTag tag = paramTags[i];
            PsiParameter param = methodParams[i];
            // Tags are compared by identity to find this tag's position; if the type there
            // differs, break ends the search with null.
            if (paramTag.equals(tag)) {
                if (param.getType().equalsToText(paramTagType))
                    return param;
                break;
            }
        }

        return null;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return String.format("Not found param name \"%s\" in method \"%s\" in service \"%s\"", paramName, methodName, serviceClass.getQualifiedName());
    }

    /**
     * Soft, so a name that fails to resolve is not reported as an error in the editor.
     */
    @Override
    public boolean isSoft() {
        return true;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        // Same guards as resolve, so completion needs a non-blank name already typed and a method
        // that resolves.
        if (serviceClass == null
                || StringUtils.isBlank(methodName)
                || StringUtils.isBlank(paramName))
            return new Object[0];

        XmlTag paramTag = XmlHelper.getContainingTag((XmlElement) myElement);
        if (paramTag == null)
            return new Object[0];

        XmlTag methodTag = paramTag.getParentTag();
        if (methodTag == null)
            return new Object[0];

        PsiMethod method = getMethod(methodTag);
        if (method == null)
            return new Object[0];

        PsiParameter[] methodParams = method.getParameterList().getParameters();

        Object[] variants = new Object[methodParams.length];

        for (int i = 0; i < methodParams.length; i++) {
            // Each name is labelled with the method name as the lookup's second argument.
            variants[i] = CubaLookupElements.element(methodParams[i].getName(), methodName);
        }

        return variants;
    }
}
