/*
 * Leaf node for a package's messages file. It holds the directory path and takes its label from
 * the shared messages node name. Equality and hash use only the path, so two nodes for the same
 * directory are interchangeable in the tree.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.common.model.ModelElement;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.TreeNode;
import com.telsaria.studio.ui.tree.PackageNode;

import java.nio.file.Path;
import java.nio.file.Paths;

class MessagesNode extends TreeNode {
    private Path path;

    MessagesNode(Path path, PackageNode<ModelElement> parent) {
        // Passes null in place of a model element, because no element backs this node.
        super(null, parent);
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public Path getFilePath() {
        // Joins the directory with the label from toString. For example, a directory "a/b" and a
        // label N give "a/b/N".
        return Paths.get(path.toString(), this.toString());
    }

    @Override
    public boolean allowsChildren() {
        return false;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public boolean equals(Object o1) {
        if (this == o1) return true;
        if (o1 == null || getClass() != o1.getClass()) return false;

        MessagesNode that = (MessagesNode) o1;

        return path.equals(that.getPath());
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return Messages.getNodeName();
    }
}
