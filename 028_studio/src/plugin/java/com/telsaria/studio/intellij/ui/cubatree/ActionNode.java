/*
 * A leaf tree node that runs an IDE action instead of opening a file. Navigating to it passes the
 * stored action id to CubaActionUtil.tryToExecuteAction. It has no children and claims no virtual
 * file.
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
     * Id of the action that navigate hands to CubaActionUtil each time the node is activated.
     */
    private final String actionId;

    public ActionNode(Project project, String value, ViewSettings viewSettings, int weight, String actionId) {
        this(project, value, viewSettings, weight, actionId, null);
    }

    public ActionNode(Project project, String value, ViewSettings viewSettings, int weight, String actionId, @Nullable Icon icon) {
        super(project, value, viewSettings, weight, icon);
        this.actionId = actionId;
    }

    /**
     * Returning false stops a double-click from toggling expansion, so the double-click leads to
     * navigate and runs the action.
     */
    @Override
    public boolean expandOnDoubleClick() {
        return false;
    }

    @Override
    public boolean canNavigate() {
        return true;
    }

    @Override
    public void navigate(boolean requestFocus) {
        // The simple name comes from the runtime class, so a subclass passes its own name rather
        // than ActionNode.
        CubaActionUtil.tryToExecuteAction(actionId, this.getClass().getSimpleName(), true);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public boolean containsImpl(@NotNull VirtualFile file) {
        return false;
    }
}
