/*
 * Links an XML attribute value that names a method to a method of a given service class, for
 * navigation, completion and unresolved-name messages. resolve rejects a missing class or blank
 * name, finds the tag around the value and passes it to getMethod. getMethod looks the name up
 * among declared and inherited methods and, for overloads, uses the tag's param sub-tags to choose
 * one. getVariants builds the completion list from the same class, and MethodParamNameReference
 * reuses getMethod with a method tag it finds itself.
 */
package com.telsaria.studio.intellij.reference.provider.rest;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodNameReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {
    /**
     * Protected so the parameter-name subclass can reuse them; either may be null or blank, and
     * resolve checks for that before any lookup.
     */
    protected PsiClass serviceClass;
    protected String methodName;

    public MethodNameReference(XmlAttributeValue element,
                               PsiClass serviceClass,
                               String methodName) {
        // The range covers only the text inside the quotes, so renaming and highlighting touch the
        // name and not the quote characters.
        super(element, ElementManipulators.getValueTextRange(element));

        this.serviceClass = serviceClass;
        this.methodName = methodName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (serviceClass == null || StringUtils.isBlank(methodName)) {
            return null;
        }
        // A null tag is handled by getMethod, which then returns null.
        XmlTag tag = XmlHelper.getContainingTag((XmlElement) myElement);
        return getMethod(tag);
    }

    @Contract("null -> null")
    @Nullable
    protected PsiMethod getMethod(@Nullable XmlTag restMethodTag) {
        if (restMethodTag == null)
            return null;

        // The second argument also searches superclasses and interfaces, so inherited methods
        // resolve too.
        PsiMethod[] methods = serviceClass.findMethodsByName(methodName, true);
        if (methods.length == 0) {
            return null;
        }

        // A single match is returned without checking params, so a tag with no or wrong param
        // sub-tags still resolves when there is no overload.
        if (methods.length == 1) {
            return methods[0];
        }

        // for overloads, pick the one whose parameters match the <param> tags, else the first one
        XmlTag[] paramTags = restMethodTag.findSubTags("param");
        PsiMethod methodByParams = getMethodByParams(methods, paramTags);
        return methodByParams != null ? methodByParams : methods[0];
    }

    @Nullable
    private PsiMethod getMethodByParams(PsiMethod[] methods, XmlTag[] paramTags) {
        for (PsiMethod method : methods) {
            PsiParameter[] methodParams = method.getParameterList().getParameters();
            // Differing counts can never match; a method with no parameters matches a tag with no
            // param children at once.
            if (paramTags.length != methodParams.length)
                continue;

            boolean paramsTheSame = true;
            for (int i = 0; i < methodParams.length; i++) {
                PsiParameter methodParameter = methodParams[i];
                XmlTag paramTag = paramTags[i];
                String paramName = paramTag.getAttributeValue("name");
                String paramType = paramTag.getAttributeValue("type");

                // A tag without a name attribute gives null, which never equals a parameter name;
                // a missing type fails outright, and a present one is compared as text with
                // equalsToText.
                if (!StringUtils.equals(methodParameter.getName(), paramName)
                        || paramType == null
                        || !methodParameter.getType().equalsToText(paramType)) {
                    paramsTheSame = false;
                    break;
                }
            }
            if (paramsTheSame)
                return method;
        }

        return null;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        // A list keeps the order of getAllMethods, and contains drops repeated names from
        // overloads and overrides.
        List<String> variants = new ArrayList<>();

        // Offers public, non-static, non-final methods, including inherited ones other than those
        // declared by the root object class. Each name is listed once, because overloads and
        // inherited methods repeat names.
        if (serviceClass != null){
            for (PsiMethod method : serviceClass.getAllMethods()) {
                PsiModifierList modifiers = method.getModifierList();
                if (modifiers.hasModifierProperty(PsiModifier.PUBLIC)
                        && !modifiers.hasModifierProperty(PsiModifier.STATIC)
                        && !modifiers.hasModifierProperty(PsiModifier.FINAL)
                        && !variants.contains(method.getName())
                        && !(method.getContainingClass() != null
                                && Object.class.getName().equals(method.getContainingClass().getQualifiedName())))

                variants.add(method.getName());
            }
        }

        // Each name is wrapped as a lookup element with null as the second argument, where the
        // parameter subclass passes the method name.
        Object[] result = new Object[variants.size()];
        for (int i = 0; i < variants.size(); i++) {
            result[i] = CubaLookupElements.element(variants.get(i), null);
        }

        return result;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return String.format("Not found method name \"%s\" in service \"%s\"", methodName, serviceClass.getQualifiedName());
    }

}
