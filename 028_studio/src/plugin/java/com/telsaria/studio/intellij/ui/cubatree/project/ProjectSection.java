/*
 * Builds the project node of the tree and its children. The constructor sets the node's label from
 * a message bundle key and sets its icon. getChildren then creates new child nodes that share this
 * node's project and view settings.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.ActionNode;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.telsaria.studio.intellij.ui.cubatree.deployment.DeploymentSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Node for CUBA project.
 */
public class ProjectSection extends CubaSection {

    public ProjectSection(Project project, ViewSettings viewSettings, int index) {
        // The label is looked up from the message bundle rather than hard-coded. The index is
        // passed through unchanged to CubaSection.
        super(project, CubaTreeBundle.message("Project.name"), viewSettings, index);
        getPresentation().setIcon(CubaIcons.Tree.Project);
    }

    /**
     * Only the properties action node takes an explicit index (0), an action id string and its own
     * icon. The other five sections receive just the project and settings.
     */
    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // Children are rebuilt on every call, and list order is the display order: properties
        // action, build script, modules, data stores, deployment, logs. The list from Arrays.asList is
        // fixed-size.
        return Arrays.asList(
                new ActionNode(myProject, CubaTreeBundle.message("Project.properties.name"), getSettings(), 0, "cubaProjectProperties", CubaIcons.Tree.ProjectProperties),
                new BuildScriptSection(myProject, getSettings()),
                new ModulesSection(myProject, getSettings()),
                new DataStoresSection(myProject, getSettings()),
                new DeploymentSection(myProject, getSettings()),
                new LogsSection(myProject, getSettings())
        );
    }
}
