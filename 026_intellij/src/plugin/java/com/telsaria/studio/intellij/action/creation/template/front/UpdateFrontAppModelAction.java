/*
 * Offers a tree action that regenerates the TypeScript model of the front module, and hides it in
 * projects without a FRONT module root. The update checks decide enablement per place and never
 * enable it in the project tree or the editor. Performing the action first asks GradleNodeRunner
 * for tooling info, then hands that info to FrontGeneratorRunner once the future completes.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.polymer.GradleNodeRunner;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.polymer.FrontendUiSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class UpdateFrontAppModelAction extends CubaProjectAction {

    public UpdateFrontAppModelAction() {
        super(CubaTreeBundle.message("Actions.front.updateFrontAppModel"), CubaIcons.Menu.Cuba);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Runs asynchronously: this method returns at once, and updateTSModel is called only when
        // the tooling-info future completes normally; if the future fails, thenAccept skips the
        // update.
        GradleNodeRunner.getInstance(project).getToolingInfo().thenAccept(toolingInfo ->
                FrontGeneratorRunner.getInstance(project).updateTSModel(toolingInfo));
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Because && binds tighter than ||, the third case needs both a FrontendUiSection ancestor
        // and a selection inside the default front component directory, while either of the first
        // two cases is enough on its own.
        return CubaActionUtil.isOneOfNodesSelected(e, FrontendUiSection.class) ||
                CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSourcesSection.class, ModuleSourcesSection::getCubaModule, CubaModule.FRONT) ||
                CubaActionUtil.hasSpecifiedParent(e, FrontendUiSection.class) && selectedInFrontDefaultDir(e, project);
    }

    /**
     * Compares the virtual files of directory nodes along the selection's hierarchy with the
     * project's default front component directory.
     */
    private boolean selectedInFrontDefaultDir(@NotNull AnActionEvent e, @NotNull Project project) {

        return CubaActionUtil.checkElementHierarchyUpBy(e, PsiDirectoryNode.class, BasePsiNode::getVirtualFile,
                FrontDesignHelper.getFrontComponentDefaultDir(project));
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // Hiding depends on module layout alone: with no FRONT module root, the action disappears
        // from every place.
        return CubaModuleManager.getInstance(project).getModuleRoot(CubaModule.FRONT) == null;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
