/*
 * Menu action that creates a JMX bean. It is enabled in the project tree only for files of
 * permitted modules, and in the CUBA tree under the middleware section, the beans subsection or a
 * permitted module's sources section. On invocation it opens JmxBeanCreationDialog with a filter
 * accepting only permitted main modules, then passes the returned model to JmxBeanCreator and
 * returns the created PSI elements.
 */
package com.telsaria.studio.intellij.action.creation.jmx;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.middleware.BeansSubSection;
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CreateJmxBeanAction extends CubaElementCreationAction {

    /**
     * The set serves contains lookups; the array below serves the helper that takes an array.
     */
    private static final Set<CubaModule> PERMITTED_MODULES_SET = EnumSet.of(CubaModule.GLOBAL, CubaModule.CORE,
            CubaModule.WEB, CubaModule.GUI, CubaModule.DESKTOP);
    /**
     * Copied from the EnumSet, so the array holds the same five modules in the enum's declaration
     * order.
     */
    private static final CubaModule[] PERMITTED_MODULES = PERMITTED_MODULES_SET.toArray(CubaModule.EMPTY_ARRAY);

    public CreateJmxBeanAction() {
        super(
                CubaTreeBundle.message("Actions.new.jmx.text"),
                CubaIcons.Menu.Cuba
        );
    }

    private boolean isPermittedModule(Module m) {
        // Both checks must pass, so a permitted module kind that ModuleType.MAIN does not accept
        // is rejected.
        return PERMITTED_MODULES_SET.contains(CubaModule.fromModule(m))
                && ModuleType.MAIN.accepts(m);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, PERMITTED_MODULES);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Any one of the three tree positions enables the action; the third walks up from the
        // selection to a ModuleSourcesSection and checks its module against the set.
        return CubaActionUtil.isOneOfNodesSelected(e, MiddlewareSection.class)
                || CubaActionUtil.hasSpecifiedParent(e, BeansSubSection.class)
                || CubaActionUtil.checkElementHierarchyUp(e, ModuleSourcesSection.class,
                section -> PERMITTED_MODULES_SET.contains(section.getCubaModule())
        );
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project,
                                          @NotNull AnActionEvent e,
                                          @NotNull PsiDirectory target) {
        JmxBeanModel model = new JmxBeanCreationDialog(
                project, target, this::isPermittedModule
        ).showAndGetResult();
        // A null model, as from a dismissed dialog, creates nothing.
        if (model == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        PsiElement[] elements = new JmxBeanCreator(project, model).execute();
        // A null from the creator becomes an empty array so the @NotNull contract holds.
        return elements != null ? elements : PsiElement.EMPTY_ARRAY;
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on a background thread.
        return ActionUpdateThread.BGT;
    }
}
