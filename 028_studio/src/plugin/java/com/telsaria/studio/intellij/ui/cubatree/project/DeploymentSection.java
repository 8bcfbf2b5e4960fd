/*
 * Builds a project-tree section, placed with weight 4, whose two children are action nodes with
 * their own labels, action ids and icons. Each getChildren call creates fresh child nodes. Each
 * child takes its ordering weight from the section's counter and increments it.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.ActionNode;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class DeploymentSection extends CubaSection {

    /**
     * Weight handed to the next DialogNode. It is never reset, so repeated getChildren calls keep
     * raising the weights (0 and 1 on the first call, 2 and 3 on the second), while their relative
     * order stays the same.
     */
    int nextChildWeight = 0;

    protected DeploymentSection(Project project, ViewSettings settings) {
        super(project, CubaTreeBundle.message("Project.deployment.name"), settings, 4);
        getPresentation().setIcon(CubaIcons.Tree.Deployment);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // The list order matches the weights, because the first node is constructed first and
        // reads the counter first.
        return Arrays.asList(
                new DialogNode(this,
                        CubaTreeBundle.message("Project.deployment.war"),
                        "cubaWarSettingsAction",
                        CubaIcons.Tree.DeploymentWar),
                new DialogNode(this,
                        CubaTreeBundle.message("Project.deployment.uberjar"),
                        "cubaUberJarSettingsAction",
                        CubaIcons.Tree.DeploymentJar));
    }

    class DialogNode extends ActionNode {

        public DialogNode(DeploymentSection section, String name, String actionId, Icon icon) {
            // The post-increment reads the current weight before bumping it, so nodes created in
            // sequence get ascending weights.
            super(section.myProject, name, section.getSettings(), section.nextChildWeight++, actionId);
            getPresentation().setIcon(icon);
        }
    }

}
