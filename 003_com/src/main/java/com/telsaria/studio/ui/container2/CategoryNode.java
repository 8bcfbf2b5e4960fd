/*
 * Represents one node of a category tree: a name, a parent link, child nodes, the source files
 * filed directly under it and an optional data payload. getPath follows the parent links to build
 * a dotted path from the root. equals and hashCode combine the name, the whole parent chain and
 * the data, so same-named nodes under equal parents still differ when their data differs. Ordering
 * compares names only.
 */
package com.telsaria.studio.ui.container2;

import com.telsaria.studio.common.model.SourceFile;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class CategoryNode<F extends SourceFile> implements Comparable {
    private String name;
    private CategoryNode<F> parent;
    /**
     * Optional payload that CategoryTreeBuilder sets on root nodes; it takes part in equals and
     * hashCode.
     */
    private Object data;

    /**
     * Both lists are handed out live by their getters, and the tree builder adds children and
     * items to them directly.
     */
    private List<CategoryNode<F>> children = new ArrayList<>();
    private List<F> items = new ArrayList<>();

    public CategoryNode(String name, CategoryNode<F> parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        // Recurses up to the root and joins names with dots; e.g. node "c" under "b" under root
        // "a" gives "a.b.c".
        return parent == null ? name : parent.getPath() + "." + name;
    }

    public CategoryNode<F> getParent() {
        return parent;
    }

    public void setParent(CategoryNode<F> parent) {
        this.parent = parent;
    }

    @Nullable
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<CategoryNode<F>> getChildren() {
        return children;
    }

    public List<F> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return name;
    }

    public int compareByName(CategoryNode o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoryNode that = (CategoryNode) o;

        if (!name.equals(that.name)) return false;
        // Parents are compared with equals, so this recurses up the whole ancestor chain.
        if (parent != null ? !parent.equals(that.parent) : that.parent != null) return false;
        return data != null ? data.equals(that.data) : that.data == null;

    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Casts without checking, so an argument that isn't a CategoryNode throws
        // ClassCastException.
        return compareByName((CategoryNode) o);
    }
}
