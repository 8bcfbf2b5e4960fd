package com.telsaria.studio.ui.util;

import com.telsaria.studio.common.model.SourceFile;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One package of a tree built by PackageNodes: its own name part (dotted after compaction), its
 * subpackages and the files that stand directly in it. A root node has no parent node; it may carry
 * a root parent (e.g. the module) for the navigator trees.
 */
public class PackageNode<F extends SourceFile> implements Comparable<PackageNode<F>> {

    private final String name;
    private PackageNode<F> parent;
    private Object rootParent;
    private final List<PackageNode<F>> nodes = new ArrayList<>();
    private final List<F> files = new ArrayList<>();

    public PackageNode(String name, @Nullable PackageNode<F> parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /**
     * The dotted package name from the root down to this node.
     */
    public String getFullName() {
        return parent == null ? name : parent.getFullName() + "." + name;
    }

    @Nullable
    public PackageNode<F> getParent() {
        return parent;
    }

    public void setParent(@Nullable PackageNode<F> parent) {
        this.parent = parent;
    }

    @Nullable
    public Object getRootParent() {
        return rootParent;
    }

    public void setRootParent(@Nullable Object rootParent) {
        this.rootParent = rootParent;
    }

    public List<PackageNode<F>> getNodes() {
        return nodes;
    }

    public List<F> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Subpackages are listed in the order of their names.
     */
    @Override
    public int compareTo(PackageNode<F> other) {
        return name.compareTo(other.name);
    }
}
