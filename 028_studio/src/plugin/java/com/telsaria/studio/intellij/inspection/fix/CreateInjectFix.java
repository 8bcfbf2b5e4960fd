/*
 * Intention that adds an injected field named after an unresolved reference expression. It is
 * offered only when the file holds exactly one top-level class that is a non-interface screen
 * controller or Spring bean. invoke repeats these class checks and asks the inject scanner for the
 * class's filtered injectable objects. It then picks the first object whose variable name equals
 * the reference name and hands it to the inject generator, together with the stored preference for
 * protected fields. If the scanner reports an error or no name matches, an info balloon is shown
 * and nothing changes.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.insight.GenerateInjectsHandler;
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner;
import com.telsaria.studio.intellij.generator.ui.InjectInfo;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.util.PopupUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiReferenceExpression;
import com.jgoodies.common.base.Objects;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateInjectFix implements IntentionAction {

    private PsiReferenceExpression refExpr;

    public CreateInjectFix(PsiReferenceExpression refExpr) {
        this.refExpr = refExpr;
    }

    @Nls
    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.createInject", refExpr.getReferenceName());
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile psiFile) {
        // An invalidated reference, or one outside the project's content, disables the intention
        // before any class lookup.
        if (refExpr.isValid() && refExpr.getManager().isInProject(refExpr)) {
            final PsiClass aClass = getTargetClass(psiFile);
            if (aClass != null && !aClass.isInterface() && isProperClass(aClass)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isProperClass(PsiClass aClass) {
        return CubaWindows.isScreenController(aClass) || SpringUtils.isAnnotatedAsBean(aClass);
    }

    @Nullable
    private InjectableObject getSuitableInjectableObject(PsiFile psiFile, Project project) {
        final PsiClass aClass = getTargetClass(psiFile);
        if (aClass == null || aClass.isInterface() || !isProperClass(aClass)) {
            return null;
        }
        // A non-null error message from the scanner is treated as no suggestion, so the user sees
        // the same not-found balloon.
        InjectInfo info = GenerateInjectsScanner.getInstance(project).getInitInfo(aClass);
        if (info.getErrorMessage() != null) {
            return null;
        }
        List<InjectableObject> suggestions = info.getFilteredObjects(aClass);
        String varName = refExpr.getReferenceName();
        return findByVarName(suggestions, varName);
    }

    @Nullable
    private InjectableObject findByVarName(List<InjectableObject> objects, String varName) {
        // Linear scan in list order; when several objects share the name, the first one wins.
        for (InjectableObject injectableObject : objects) {
            if (Objects.equals(injectableObject.getVariableName(), varName)) {
                return injectableObject;
            }
        }
        return null;
    }

    @Nullable
    private PsiClass getTargetClass(PsiFile psiFile) {
        if (!(psiFile instanceof PsiJavaFile)) {
            return null;
        }
        final PsiClass[] classes = ((PsiJavaFile) psiFile).getClasses();
        // Files with zero or several top-level classes are rejected, because it would be unclear
        // which class receives the field.
        if (classes.length != 1) {
            return null;
        }
        return classes[0];
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile psiFile) {
        InjectableObject injectableObject = getSuitableInjectableObject(psiFile, project);
        if (injectableObject == null) {
            PopupUtil.showBalloonForActiveFrame(CubaResourceBundle.message("cuba.actions.injectNotFound"), MessageType.INFO);
            return;
        }
        // An unset key reads as false, so fields are not made protected unless that option has
        // been stored as true.
        boolean protectedByDefault = PropertiesComponent.getInstance().isTrueValue("InjectObjectChooser.createProtectedFields");

        // getTargetClass is called again here and yields the class that
        // getSuitableInjectableObject just validated, since nothing has changed the file in
        // between.
        new GenerateInjectsHandler().doGenerate(project, editor, getTargetClass(psiFile),
                Collections.singletonList(injectableObject), protectedByDefault, false);
    }


    @Override
    public boolean startInWriteAction() {
        // The platform runs invoke inside a write action, which the field generation needs because
        // it modifies the class.
        return true;
    }
}
