/*
 * Links an XML attribute value in a screen descriptor to a method of a controller class, and
 * subclasses decide through isCompliantMethod which methods qualify. resolve looks the name up
 * among the controller's methods, inherited ones included, skips those declared in
 * java.lang.Object and returns the first compliant one. getVariants builds completion from the
 * compliant methods that ControllerUtil gathers, with the same Object filter. For a name that does
 * not resolve, getQuickFixes can offer one add-method fix, which the subclass builds from a
 * factory chosen for the controller, and getUnresolvedMessagePattern names both the class and the
 * method.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.intellij.util.ControllerUtil;
import com.intellij.codeInsight.completion.JavaLookupElementBuilder;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DescriptorMethodReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider, LocalQuickFixProvider {

    protected PsiClass controller;
    protected String methodName;

    public DescriptorMethodReference(XmlAttributeValue element, PsiClass controller, String methodName) {
        // The range covers only the value text inside the quotes, as reported by
        // ElementManipulators.
        this(element, controller, methodName, ElementManipulators.getValueTextRange(element));
    }

    public DescriptorMethodReference(XmlAttributeValue element, PsiClass controller, String methodName, TextRange textRange) {
        super(element, textRange);

        this.controller = controller;
        this.methodName = methodName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A null or empty name resolves to nothing without touching the controller.
        if (StringUtils.isEmpty(methodName)) {
            return null;
        }

        // Passing true includes inherited methods, so a handler declared on a superclass also
        // resolves.
        PsiMethod[] candidates = controller.findMethodsByName(methodName, true);

        List<PsiMethod> methods = new ArrayList<>();
        for (PsiMethod method : candidates) {
            PsiClass containingClass = method.getContainingClass();

            // Methods declared in Object, such as toString, are skipped; a method with no
            // containing class is kept.
            if (containingClass == null || !"java.lang.Object".equals(containingClass.getQualifiedName())) {
                if (isCompliantMethod(method)) {
                    methods.add(method);
                }
            }
        }

        if (!methods.isEmpty()) {
            // When overloads match, the first compliant one in findMethodsByName's order wins.
            return methods.get(0);
        }

        return null;
    }

    /**
     * Shared by resolve and getVariants, so what completes and what resolves follow the same rule.
     */
    protected abstract boolean isCompliantMethod(PsiMethod candidate);

    @NotNull
    @Override
    public Object[] getVariants() {
        return StreamEx.of(ControllerUtil.gatherCompliantMethods(controller, this::isCompliantMethod))
                .filter(method -> {
                    PsiClass containingClass = method.getContainingClass();
                    if (containingClass == null || !"java.lang.Object".equals(containingClass.getQualifiedName())) {
                        return true;
                    }
                    return false;
                })
                .map(element -> JavaLookupElementBuilder.forMethod(element, PsiSubstitutor.EMPTY))
                .toArray();
    }

    @Nullable
    @Override
    public LocalQuickFix[] getQuickFixes() {
        // Without a controller or a name there is nothing to generate a method into or for.
        if (controller == null || StringUtils.isEmpty(methodName)) {
            return LocalQuickFix.EMPTY_ARRAY;
        }

        PsiNameHelper helper = PsiNameHelper.getInstance(myElement.getProject());
        // The name must be a valid Java identifier, so a value like "on-click" gets no fix.
        if (!helper.isIdentifier(methodName)) {
            return LocalQuickFix.EMPTY_ARRAY;
        }

        // The factory can be null for a controller it does not handle, and then no fix is offered.
        AddMethodFixFactory factory = AddMethodFixFactory.Companion.getInstance(controller);

        if (factory == null) {
            return LocalQuickFix.EMPTY_ARRAY;
        }

        return new LocalQuickFix[]{createQuickFix(factory)};
    }

    @NotNull
    protected abstract LocalQuickFix createQuickFix(AddMethodFixFactory factory);

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // For example, controller UserBrowse and name onSave give: Class "UserBrowse" doesn't
        // declare method "onSave".
        return String.format("Class \"%s\" doesn't declare method \"%s\"", controller.getName(), methodName);
    }

}
