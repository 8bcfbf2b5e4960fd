/*
 * Intention that generates an injected field for a reference expression, using the reference's
 * name as the variable name. isAvailable needs the reference to be valid and inside the project,
 * the project to pass CubaConstants.isCubaProject, and the file to hold exactly one non-interface
 * class that is a screen controller or a Spring bean. invoke repeats the class checks and asks the
 * inject scanner for the class's injectable objects. It picks the object whose variable name
 * equals the reference name and passes it to GenerateInjectsHandler. If no object matches, an info
 * balloon is shown instead.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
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

    /**
     * The reference's name is used both in the fix text and as the variable name to look up.
     */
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
        if (refExpr.isValid()
                && refExpr.getManager().isInProject(refExpr)
                && CubaConstants.isCubaProject(project)) {
            PsiClass c = getTargetClass(psiFile);
            return c != null && !c.isInterface() && isProperClass(c);
        }
        return false;
    }

    @Nullable
    private InjectableObject getSuitableInjectableObject(PsiFile psiFile, Project project) {
        PsiClass c = getTargetClass(psiFile);
        if (c == null || c.isInterface() || !isProperClass(c)) {
            return null;
        }

        GenerateInjectsScanner scanner = GenerateInjectsScanner.getInstance(project);
        InjectInfo info = scanner.getInitInfo(c);
        if (info.getErrorMessage() != null) {
            return null;
        }
        return findByVarName(info.getFilteredObjects(c), refExpr.getReferenceName());
    }

    private boolean isProperClass(PsiClass pc) {
        // A class qualifies if it is a screen controller or is annotated as a Spring bean.
        return CubaWindows.isScreenController(pc) || SpringUtils.isAnnotatedAsBean(pc);
    }

    @Nullable
    private InjectableObject findByVarName(List<InjectableObject> injects, String varName) {
        for (InjectableObject injectAttributes : injects) {
            if (Objects.equals(injectAttributes.getVariableName(), varName)) {
                return injectAttributes;
            }
        }
        return null;
    }

    @Nullable
    private PsiClass getTargetClass(PsiFile psiFile) {
        // Only a Java file declaring exactly one top-level class has a target. With zero or
        // several classes it yields null, so the fix is unavailable.
        if (!(psiFile instanceof PsiJavaFile)) return null;
        PsiClass[] classes = ((PsiJavaFile) psiFile).getClasses();
        if (classes.length != 1) return null;
        return classes[0];
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile psiFile) {
        InjectableObject injectAttributes = getSuitableInjectableObject(psiFile, project);
        if (injectAttributes == null) {
            PopupUtil.showBalloonForActiveFrame(CubaResourceBundle.message("cuba.actions.injectNotFound"), MessageType.INFO);
            return;
        }
        // IDE-wide setting that is true only when the stored value is "true". When it is unset,
        // protected fields are not requested.
        boolean createProtectedForSpringBeanProperty = PropertiesComponent.getInstance()
                .isTrueValue("InjectObjectChooser.createProtectedFields");

        // The target class is looked up again here; it cannot be null, because
        // getSuitableInjectableObject returned an object only after that same lookup succeeded.
        new GenerateInjectsHandler().doGenerate(
                project,
                editor,
                getTargetClass(psiFile),
                Collections.singletonList(injectAttributes),
                createProtectedForSpringBeanProperty,
                false
        );
    }

    @Override
    public boolean startInWriteAction() {
        // invoke runs inside a write action, so the generator can modify the class directly.
        return true;
    }
}
