/*
 * Shows a weight-2 section with one child section for each known module kind that the project
 * actually contains. getChildren() walks eight CubaModule constants in a fixed order and drops
 * those for which the module manager finds no main module. It then builds a ModuleSettingsSection
 * for each one that remains, taking each child's weight from a counter.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class ModulesSection extends CubaSection {

    private final CubaModuleManager moduleManager;
    /**
     * Incremented once per created child and never reset. With three modules, the first refresh
     * gives weights 0, 1 and 2, and the next gives 3, 4 and 5, so only the relative order stays
     * stable.
     */
    private int nextSubsectionWeight = 0;

    protected ModulesSection(Project myProject, ViewSettings viewSettings) {
        super(myProject,
                message("Project.modules.name"),
                viewSettings,
                2);

        // Looked up once at construction and reused on every refresh.
        this.moduleManager = CubaModuleManager.getInstance(myProject);

        PresentationData presentation = getPresentation();
        presentation.setIcon(CubaIcons.Tree.Modules);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // The order of these constants sets both the display order and the order in which weights
        // are handed out.
        return StreamEx.of(
                CubaModule.GLOBAL,
                CubaModule.CORE,
                CubaModule.WEB,
                CubaModule.GUI,
                CubaModule.PORTAL,
                CubaModule.FRONT,
                CubaModule.WEB_TOOLKIT,
                CubaModule.DESKTOP
        )
                .filter(cubaModule -> moduleManager.getModuleMain(cubaModule) != null)
                .map(this::createSection)
                .toImmutableList();
    }

    /**
     * Has the side effect of advancing nextSubsectionWeight, so the weights follow the order in
     * which the sequential stream calls it.
     */
    private AbstractTreeNode createSection(CubaModule cubaModule) {
        return new ModuleSettingsSection(
                myProject,
                cubaModule.getModuleName(),
                getSettings(),
                nextSubsectionWeight++,
                cubaModule
        );
    }
}
