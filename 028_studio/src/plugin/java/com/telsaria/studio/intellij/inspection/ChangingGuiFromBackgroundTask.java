/*
 * Reports calls that can change GUI state when they are made from the run method of a background
 * task. The visitor that walks the code comes from buildVisitor and is given this inspection and
 * the problem holder. The visitor calls back into isAnonymousScope to skip calls that are not
 * directly in the task's own body. It then calls isChangingGui to decide whether the called
 * method's class counts as GUI.
 */
package com.telsaria.studio.intellij.inspection;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMethodCallExpression;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ChangingGuiFromBackgroundTask extends LocalInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly,
                                          @NotNull LocalInspectionToolSession session) {
        return new ChangingGuiFromBackgroundTaskVisitor(this, holder);
    }

    /**
     * Returns true when the class is a datasource, a component that is not an IFrame, one of the
     * five frame and window types named below, or an ExportDisplay.
     */
    final boolean isChangingGui(PsiClass psiClass) {
        boolean isDatasource = MetadataUtil.isDeepInheritor(psiClass, "com.telsaria.cuba.gui.data.Datasource", true);
        boolean isComponent = MetadataUtil.isDeepInheritor(psiClass, "com.telsaria.cuba.gui.components.Component", true);
        boolean isIframe = MetadataUtil.isDeepInheritor(psiClass, "com.telsaria.cuba.gui.components.IFrame", true);

        // && binds tighter than ||, so this reads isDatasource || (isComponent && !isIframe). A
        // class that is both a Component and an IFrame fails here and passes only through the
        // checks below.
        if (isDatasource || isComponent && !isIframe) {
            return true;
        }

        // The match is on the exact qualified name, so a subclass of AbstractWindow does not match
        // through this set.
        Set<String> classNamePrefixes = Sets.newHashSet(
                "com.telsaria.cuba.gui.components.IFrame",
                "com.telsaria.cuba.gui.components.AbstractFrame",
                "com.telsaria.cuba.gui.components.AbstractWindow",
                "com.telsaria.cuba.gui.components.AbstractEditor",
                "com.telsaria.cuba.gui.components.AbstractLookup");
        if (classNamePrefixes.contains(psiClass.getQualifiedName())
                || MetadataUtil.isDeepInheritor(psiClass, "com.telsaria.cuba.gui.export.ExportDisplay", true)) {
            return true;
        }
        return false;
    }

    /**
     * True when the call sits inside a lambda, or when its nearest enclosing class is not
     * classScope, such as an anonymous class created inside run.
     */
    final boolean isAnonymousScope(PsiClass classScope, PsiMethodCallExpression methodCallExpression) {
        PsiElement parent = methodCallExpression.getParent();
        while (parent != null && !(parent instanceof PsiClass)) {
            if (parent instanceof PsiLambdaExpression) {
                return true;
            }
            parent = parent.getParent();
        }

        // The loop stops at the first PsiClass above the call, or at null if there is none.
        return !classScope.equals(parent);
    }
}
