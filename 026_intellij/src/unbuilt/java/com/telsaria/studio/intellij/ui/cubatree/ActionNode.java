/*
 * A leaf node in a project tree that runs an IDE action by its id when the user navigates to it.
 * It has no children and does not count as holding any file. Double-click is not used to expand
 * it, so navigating to it runs the action.
 */
package com.telsaria.studio.intellij.ui.cubatree;

import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionNode extends CubaSection {
    /**
     * The id passed to CubaActionUtil each time the node is navigated to.
     */
    private final String actionId;
    public ActionNode(Project project, String name, ViewSettings viewSettings, int weight, String actionId) {
        // Same as the full constructor with no icon.
        this(project, name, viewSettings, weight, actionId, null);
    }

    public ActionNode(Project project, String name, ViewSettings viewSettings, int weight, String actionId, @Nullable Icon icon) {
        super(project, name, viewSettings, weight, icon);
        this.actionId = actionId;
    }

    @Override
    public boolean expandOnDoubleClick() {
        // Returns false because the node has no children to expand.
        return false;
    }

    @Override
    public boolean canNavigate() {
        return true;
    }

    @Override
    public void navigate(boolean b) {
        // The focus flag is not used. The node's simple class name is passed to CubaActionUtil
        // along with the action id.
        CubaActionUtil.tryToExecuteAction(actionId, getClass().getSimpleName(), true);
    }

    @NotNull
    @Override
    protected Collection<AbstractTreeNode<?>> getChildrenImpl() {
        return Collections.emptyList();
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
        // Returns false for any file, since the node stands for an action and not for a file.
        return false;
    }
}
