/*
 * Links a timer attribute value to a handler method on a screen controller, lists compliant
 * handlers for completion, and offers a quick fix that adds a missing handler. Both resolve and
 * getVariants accept a method only if CubaWindows.isCompliantAsOnTimerHandler accepts it. The
 * quick fix adds a stub of the form void name(Timer source) to the controller.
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
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiParameter;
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

public class OnTimerMethodReference extends PsiReferenceBase<XmlAttributeValue>
        implements EmptyResolveMessageProvider, LocalQuickFixProvider {

    private final PsiClass controller;
    private final String methodName;

    public OnTimerMethodReference(XmlAttributeValue element,
                                  PsiClass controller, String methodName, TextRange textRange) {

        // The range comes from the provider and may start after a prefix; false makes the
        // reference hard, so an unknown name is reported as an error.
        super(element, textRange, false);
        this.controller = controller;
        this.methodName = methodName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (StringUtils.isEmpty(methodName)) {
            return null;
        }

        // The true argument includes inherited methods; when several overloads comply, the first
        // in the returned array is chosen.
        PsiMethod[] methods = controller.findMethodsByName(methodName, true);

        List<PsiMethod> result = new ArrayList<>();
        for (PsiMethod method : methods) {
            if (CubaWindows.isCompliantAsOnTimerHandler(method)) {
                result.add(method);
            }
        }

        return !result.isEmpty() ? result.get(0) : null;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // For example, controller "MyScreen" and name "onTick" give: Class "MyScreen" doesn't
        // declare method "onTick(Timer source)".
        return String.format("Class \"%s\" doesn't declare method \"%s(Timer source)\"",
                controller.getName(), methodName);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        // ControllerUtil collects the controller's methods that pass the same handler test used by
        // resolve, so every completion candidate would also resolve.
        List<PsiMethod> actionPerformed = ControllerUtil.gatherCompliantMethods(controller,
                new Predicate<PsiMethod>() {
                    @Override
                    public boolean apply(@Nullable PsiMethod input) {
                        return CubaWindows.isCompliantAsOnTimerHandler(input);
                    }
                });

        Object[] result = new Object[actionPerformed.size()];
        for (int i = 0; i < actionPerformed.size(); i++) {
            // The empty substitutor shows method signatures with their declared types.
            result[i] = JavaLookupElementBuilder.forMethod(actionPerformed.get(i), PsiSubstitutor.EMPTY);
        }
        return result;
    }

    @Nullable
    @Override
    public LocalQuickFix[] getQuickFixes() {
        // With no name there is nothing to create, so no fix is offered.
        if (controller == null || StringUtils.isEmpty(methodName)) {
            return LocalQuickFix.EMPTY_ARRAY;
        }
        Project project = myElement.getProject();
        PsiNameHelper helper = PsiNameHelper.getInstance(project);
        // The name becomes a Java method name, so a value that is not a valid identifier gets no
        // fix.
        if (!helper.isIdentifier(methodName)) {
            return LocalQuickFix.EMPTY_ARRAY;
        }
        PsiMethod methodToAdd = createOnTimerStub(project);
        // AddMethodFix inserts the stub into the controller when the user applies it.
        AddMethodFix methodFix = new AddMethodFix(methodToAdd, controller);
        return new LocalQuickFix[]{methodFix};
    }

    /**
     * Builds a void method named after the attribute value, with one parameter named "source"
     * whose Timer type is resolved in the controller's context.
     */
    protected PsiMethod createOnTimerStub(Project project) {
        PsiElementFactory factory = PsiElementFactory.SERVICE.getInstance(project);
        PsiMethod method = factory.createMethod(methodName, PsiType.VOID);
        PsiParameter parameter = factory.createParameter("source",
                factory.createTypeFromText("com.telsaria.cuba.gui.components.Timer", controller));
        method.getParameterList().add(parameter);
        return method;
    }
}
