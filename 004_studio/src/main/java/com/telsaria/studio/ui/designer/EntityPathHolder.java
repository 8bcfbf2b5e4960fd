/*
 * Pairs a directory path with a tree node of entities. Equality and hash code use only the path,
 * so two holders for the same path but with different nodes are equal and collapse to one entry in
 * a hash set.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.util.TreeNode;

import java.nio.file.Path;
import java.nio.file.Paths;

class EntityPathHolder {
    private Path path;
    private TreeNode<Entity> entityHolder;

    public EntityPathHolder(Path path, TreeNode<Entity> entityHolder) {
        this.path = path;
        this.entityHolder = entityHolder;
    }

    public Path getPath() {
        return path;
    }

    public TreeNode<Entity> getEntityHolder() {
        return entityHolder;
    }

    /**
     * Joins the path with whatever toString returns, so the result depends on
     * Messages.getDefaultMsgProperties and not on the entity node.
     */
    public Path resolvePath() {
        return Paths.get(path.toString(), toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityPathHolder that = (EntityPathHolder) o;

        return this.path.equals(that.getPath());
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return Messages.getDefaultMsgProperties();
    }
}
