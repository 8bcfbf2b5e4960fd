/*
 * Named package node that holds child nodes and the source files placed directly in it. It links
 * back to its parent so dotted full names can be built.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.common.model.SourceFile;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<F extends SourceFile> implements Comparable {
    private String name;
    private TreeNode<F> parent;
    private List<TreeNode<F>> children = new ArrayList<>();
    private List<F> items = new ArrayList<>();

    public TreeNode(String name, TreeNode<F> parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /**
     * Joins names from the root down with dots; for example, node "c" under root "a.b" gives
     * "a.b.c".
     */
    public String getFullName() {
        if (parent == null)
            return name;
        else
            return parent.getFullName() + "." + name;
    }

    public TreeNode<F> getParent() {
        return parent;
    }

    public void setParent(TreeNode<F> parent) {
        this.parent = parent;
    }

    public List<TreeNode<F>> getChildren() {
        return children;
    }

    public List<F> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return name;
    }

    public int compareByName(TreeNode other) {
        return name.compareTo(other.name);
    }

    /**
     * Equality and hash use the name and, recursively, the parent chain. Children and items are
     * ignored, so two nodes match when their name paths match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TreeNode treeNode = (TreeNode) o;

        if (!name.equals(treeNode.name)) return false;
        if (parent != null ? !parent.equals(treeNode.parent) : treeNode.parent != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        return result;
    }

    /**
     * Orders by name only. The argument is cast to TreeNode, so sorting a list that mixes in other
     * types throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByName((TreeNode) o);
    }
}
