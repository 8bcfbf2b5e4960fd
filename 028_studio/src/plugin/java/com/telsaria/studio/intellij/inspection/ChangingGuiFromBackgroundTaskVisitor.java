/*
 * Finds classes, anonymous ones included, that inherit BackgroundTask and have a
 * run(TaskLifeCycle) method, and walks every method call in that body. Each call that resolves to
 * a method is passed to the inspection's helpers. Those made directly in the task's scope whose
 * declaring class changes the GUI are reported to the shared ProblemsHolder.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;

class ChangingGuiFromBackgroundTaskVisitor extends JavaElementVisitor {

    final ChangingGuiFromBackgroundTask inspection;

    ProblemsHolder holder;

    public ChangingGuiFromBackgroundTaskVisitor(ChangingGuiFromBackgroundTask inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitClass(PsiClass aClass) {
        checkClass(aClass);
    }

    @Override
    public void visitAnonymousClass(PsiAnonymousClass aClass) {
        checkClass(aClass);
    }

    private void checkClass(PsiClass implClass) {
        boolean backgroundTask = MetadataUtil.isDeepInheritor(implClass, "com.telsaria.cuba.gui.executors.BackgroundTask", true);
        if (!backgroundTask) {
            return;
        }

        // Only the first run method whose single parameter is a TaskLifeCycle is checked, because
        // of the return below.
        PsiMethod[] methods = implClass.getMethods();
        for (PsiMethod method : methods) {
            if (!"run".equals(method.getName())) {
                continue;
            }
            PsiParameterList parameterList = method.getParameterList();
            PsiParameter[] parameters = parameterList.getParameters();
            if (parameters.length != 1) {
                continue;
            }

            PsiParameter parameter = parameters[0];

            // startsWith also accepts generic forms, since the canonical text of
            // TaskLifeCycle<Integer> starts with the bare type name.
            if (parameter.getType().getCanonicalText().startsWith("com.telsaria.cuba.gui.executors.TaskLifeCycle")) {
                checkRunMethod(implClass, method);
                return;
            }
        }
    }

    private void checkRunMethod(PsiClass classScope, PsiMethod runMethod) {
        PsiCodeBlock body = runMethod.getBody();
        // An abstract or interface method has no body, so there is nothing to scan.
        if (body == null) {
            return;
        }

        body.acceptChildren(new JavaRecursiveElementVisitor() {

            @Override
            public void visitMethodCallExpression(PsiMethodCallExpression methodCallExpression) {
                // The super call runs first so that calls nested in arguments or receivers, as in
                // a(b()), are also visited and each one can be reported.
                super.visitMethodCallExpression(methodCallExpression);

                PsiMethod calledMethod = methodCallExpression.resolveMethod();
                // A call that cannot be resolved, or whose method has no containing class, cannot
                // be classified and is skipped.
                if (calledMethod == null) {
                    return;
                }
                PsiClass methodClazz = calledMethod.getContainingClass();
                if (methodClazz == null) {
                    return;
                }

                // Code in lambdas or nested classes is not counted as executing in run itself, so
                // it is not reported.
                if (inspection.isAnonymousScope(classScope, methodCallExpression)) {
                    return;
                }

                if (inspection.isChangingGui(methodClazz)) {
                    String message = CubaResourceBundle.messageWithCubaPrefix
                            ("cuba.inspection.changingGuiFromBackgroundTask.wrong");
                    holder.registerProblem(methodCallExpression,
                            message, LocalQuickFix.EMPTY_ARRAY);
                }
            }
        });
    }

}
