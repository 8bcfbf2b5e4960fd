/*
 * Gives an XML attribute value a reference to a method in a controller class by name. Resolution,
 * completion variants and the "add method" quick fix all go through the overridable compliance
 * check and prototype builder. That lets subclasses change which methods match and what signature
 * gets created. The reference range covers only the value text, so renames and highlighting touch
 * the method name and not the quotes.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.intellij.codeInsight.completion.JavaLookupElementBuilder;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.daemon.impl.quickfix.AddMethodFix;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.containers.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvokeMethodReference
        extends PsiReferenceBase<XmlAttributeValue>
        implements EmptyResolveMessageProvider, LocalQuickFixProvider {

    /**
     * The class that is searched for the method and that receives the generated method. The quick
     * fix checks it for null, and the other members call it directly.
     */
    protected PsiClass controller;

    /**
     * Taken from the attribute text when the reference is made, so it does not follow later edits
     * to the value.
     */
    protected String methodName;

    public InvokeMethodReference(@NotNull XmlAttributeValue attributeValue, PsiClass controller, String methodName) {
        super(attributeValue, ElementManipulators.getValueTextRange(attributeValue));

        this.controller = controller;
        this.methodName = methodName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // An empty attribute is left unresolved rather than matched against a method with no name.
        if (StringUtils.isEmpty(methodName)) {
            return null;
        }

        // The true flag also searches inherited methods, so a handler declared in a superclass
        // resolves too.
        PsiMethod[] fieldMethods = controller.findMethodsByName(methodName, true);

        List<PsiMethod> compliantMethods = new ArrayList<>();
        for (PsiMethod fieldMethod : fieldMethods) {
            if (isCompliantAsInvokeHandler(fieldMethod)) {
                compliantMethods.add(fieldMethod);
            }
        }

        // When several overloads pass the check, the first one returned by the lookup wins.
        if (!compliantMethods.isEmpty()) {
            return compliantMethods.get(0);
        } else {
            return null;
        }
    }

    /**
     * Default check for plain invoke handlers. Subclasses override it for column and field
     * generators.
     */
    protected boolean isCompliantAsInvokeHandler(PsiMethod psiMethod) {
        return CubaWindows.isCompliantAsInvokeHandler(psiMethod);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        // Completion offers every controller method that passes the same check as resolve, so the
        // offered names and the resolvable names agree.
        final List<PsiMethod> methods = ControllerUtil.gatherCompliantMethods(controller, new Predicate<PsiMethod>() {
            @Override
            public boolean apply(@Nullable PsiMethod psiMethod) {
                return isCompliantAsInvokeHandler(psiMethod);
            }
        });

        final Object[] result = new Object[methods.size()];

        for (int i = 0; i < methods.size(); i++) {
            final PsiMethod method = methods.get(i);

            // The empty substitutor shows the method signature as declared, with no generic
            // parameters filled in.
            result[i] = JavaLookupElementBuilder.forMethod(method, PsiSubstitutor.EMPTY);
        }

        return result;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // The controller's simple name and the method name are substituted, as in: Class
        // "OrderEdit" doesn't declare method "onSave".
        return String.format("Class \"%s\" doesn't declare method \"%s\"", controller.getName(), methodName);
    }

    @Nullable
    @Override
    public LocalQuickFix[] getQuickFixes() {
        if (controller == null || StringUtils.isEmpty(methodName)) {
            return LocalQuickFix.EMPTY_ARRAY;
        }

        Project project = myElement.getProject();
        // A value such as "on save" or "123" is not a Java identifier, so no method could be
        // created under that name and no fix is offered.
        if (!PsiNameHelper.getInstance(project).isIdentifier(methodName)) {
            return LocalQuickFix.EMPTY_ARRAY;
        }

        PsiElementFactory psiElementFactory = PsiElementFactory.SERVICE.getInstance(project);

        // The prototype comes from the overridable builder, so each subclass decides the
        // parameters and return type of the added method.
        PsiMethod prototype = createMethodPrototype(psiElementFactory);

        AddMethodFix addMethodFix = new AddMethodFix(prototype, controller);
        return new LocalQuickFix[]{addMethodFix};
    }

    /**
     * Default prototype: a void method with no parameters, named after the attribute value.
     */
    protected PsiMethod createMethodPrototype(PsiElementFactory psiElementFactory) {
        return psiElementFactory.createMethod(methodName, PsiType.VOID);
    }
}
