/*
 * An IDE action that creates a JMX bean. In the project tree it is enabled only when the selected
 * file belongs to one of five permitted modules. In the custom tree it is enabled for a middleware
 * node, for anything under a beans subsection, or for anything under a module settings section of
 * a permitted module. When run, it opens JmxBeanCreationDialog with a module filter and passes the
 * resulting model to JmxBeanCreator, returning an empty array whenever nothing comes back.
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
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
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
     * The set serves the membership tests below, and the array copy of the same five modules is
     * what CubaActionUtil takes.
     */
    private static final Set<CubaModule> PERMITTED_MODULES_SET =
            EnumSet.of(CubaModule.GLOBAL, CubaModule.CORE, CubaModule.WEB, CubaModule.GUI, CubaModule.DESKTOP);
    private static final CubaModule[] PERMITTED_MODULES =
            PERMITTED_MODULES_SET.toArray(CubaModule.EMPTY_ARRAY);

    public CreateJmxBeanAction() {
        super(CubaTreeBundle.message("Actions.new.jmx.text"), CubaIcons.Cuba);
    }

    /**
     * Serves as the dialog's module filter, and both conditions must hold: the module maps to a
     * permitted CubaModule, and ModuleType.MAIN accepts it.
     */
    private boolean isPermittedModule(Module module) {
        return PERMITTED_MODULES_SET.contains(CubaModule.fromModule(module)) &&
            ModuleType.MAIN.accepts(module);
    }

    @Override
    protected boolean isEnabledInProjectTree(
            @NotNull AnActionEvent e,
            @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, PERMITTED_MODULES);
    }

    @Override
    protected boolean isEnabledInCubaTree(
            @NotNull AnActionEvent e,
            @NotNull Project project) {
        // Any one of the three alternatives enables the action; only the last one checks which
        // module the enclosing section belongs to.
        return CubaActionUtil.isOneOfNodesSelected(e,
                MiddlewareSection.class) ||
            CubaActionUtil.hasSpecifiedParent(e, BeansSubSection.class) ||
            CubaActionUtil.checkElementHierarchyUp(e, ModuleSettingsSection.class,
                    section -> PERMITTED_MODULES_SET.contains(section.getCubaModule()));
    }

    @Override
    @NotNull
    protected PsiElement[] createElements(@NotNull Project project,
                                          @NotNull AnActionEvent e,
                                          @NotNull PsiDirectory directory) {
        JmxBeanModel model = new JmxBeanCreationDialog(project, directory,
                this::isPermittedModule).showAndGetResult();
        // A null model ends the action with no elements created.
        if (model == null) {
            return PsiElement.EMPTY_ARRAY;
        }
        PsiElement[] createdElements = new JmxBeanCreator(project, model).execute();
        // A null from the creator becomes an empty array so that this @NotNull override never
        // returns null.
        return createdElements == null
                ? PsiElement.EMPTY_ARRAY
                : createdElements;
    }

    /**
     * This is fixed to CORE, while the module the bean is actually created in comes from the
     * dialog's model.
     */
    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.CORE;
    }
}
