/*
 * Base Swing tree node for the database script tree. Each node carries a project and a caption,
 * may supply a component to show, and can commit its content, reporting which kind of script and
 * how many. getDatStore finds the node's data store by walking up the parents to the nearest
 * FolderNode, and uses the project's main data store when there is none. Nodes are Disposable so
 * that subclasses can release what they hold.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tree;

import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractScriptNode extends DefaultMutableTreeNode implements Disposable {
    protected Project project;
    protected String caption;

    public AbstractScriptNode(Project project, String caption) {
        this.project = project;
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    @Nullable
    public abstract JComponent getComponent();

    @Nullable
    public abstract CommitResult commit(RdbmsStore mainDataStore);

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean hasNewDropScripts() {
        return false;
    }

    @NotNull
    public RdbmsStore getDatStore() {
        // The walk starts at this node, so a FolderNode resolves to its own store.
        FolderNode folderNode = getFolderNode(this);
        StudioProject studioProject = StudioProject.getInstance(project);
        // When the main store is the only one, buildModel in DbScriptTree adds no FolderNode, so
        // the walk finds nothing and the main store is used.
        return folderNode == null ? studioProject.getMainDataStore() : folderNode.getDataStore();
    }

    @Nullable
    public FolderNode getFolderNode(@Nullable TreeNode startNode) {
        if (startNode instanceof FolderNode)
            return ((FolderNode) startNode);

        // Recursion ends at the tree root, whose parent is null, and then yields null.
        return startNode == null ? null : getFolderNode(startNode.getParent());
    }

    /**
     * Immutable pair of script kind and count, returned by commit.
     */
    public static class CommitResult {
        private ScriptType scriptType;
        private int scriptsCount;

        public CommitResult(ScriptType scriptType, int scriptsCount) {
            this.scriptType = scriptType;
            this.scriptsCount = scriptsCount;
        }

        public ScriptType getScriptType() {
            return scriptType;
        }

        public int getScriptsCount() {
            return scriptsCount;
        }
    }

    public enum ScriptType {
        UPDATE, INIT
    }
}
