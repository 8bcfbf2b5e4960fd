/*
 * Builds a forest of CategoryNode trees from source files by splitting each file's reference on
 * '/' and inserting one node per segment. With separateLeafItems the last segment is dropped, so a
 * file is filed under its folder node, and files with at most one segment go into a flat leaves
 * list instead. With collapseEmptyNodes, chains of item-less single-child nodes are then merged
 * under one dotted name. Finally nodeData, if given, is set on each root. Callers read getRoots
 * and getLeaves after construction.
 */
package com.telsaria.studio.ui.container2;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.telsaria.studio.common.model.SourceFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class CategoryTreeBuilder<F extends SourceFile> {

    /**
     * Top-level nodes; the list is replaced by a new one when nodes are collapsed.
     */
    private List<CategoryNode<F>> roots = new ArrayList<>();
    private List<F> leaves = new ArrayList<>();

    public CategoryTreeBuilder(Collection<F> items, boolean separateLeafItems, boolean collapseEmptyNodes) {
        build(items, separateLeafItems, collapseEmptyNodes, null);
    }

    public CategoryTreeBuilder(Collection<F> items, boolean separateLeafItems, boolean collapseEmptyNodes, Object nodeData) {
        build(items, separateLeafItems, collapseEmptyNodes, nodeData);
    }

    /**
     * Adds to the existing roots and leaves, so a further call after construction merges more
     * files into the same trees.
     */
    public void build(Collection<F> items, boolean separateLeafItems, boolean collapseEmptyNodes, @Nullable Object nodeData) {
        for (SourceFile item : items) {
            String path = item.getReference();
            // Empty segments are dropped and the rest trimmed, so " a//b/ " gives [a, b].
            List<String> elements = Lists.newArrayList(Splitter.on('/').omitEmptyStrings().trimResults().split(path));
            if (separateLeafItems) {
                // Also catches references with no segments at all, so insert always receives a
                // non-empty path here.
                if (elements.size() <= 1) {
                    leaves.add((F) item);
                    continue;
                } else {
                    // e.g. "a/b/File" becomes [a, b], so the file is stored on node b.
                    elements = elements.subList(0, elements.size() - 1);
                }
            }
            // Without separateLeafItems the file is stored on a node named after its own last
            // segment.
            insert(roots, elements, null, (F) item);
        }

        if (collapseEmptyNodes) {
            List<CategoryNode<F>> collapsedRoots = new ArrayList<>();
            for (CategoryNode<F> node : roots) {
                collapsedRoots.add(collapse(node));
            }
            this.roots = collapsedRoots;
        }

        if (nodeData != null) {
            for (CategoryNode<F> root : roots) {
                root.setData(nodeData);
            }
        }
    }

    /**
     * Walks the path one segment per recursion, reusing a node of the same name in entryPoint or
     * creating it, and stores the item on the node for the final segment. path must hold at least
     * one element.
     */
    private void insert(List<CategoryNode<F>> entryPoint, List<String> path, @Nullable CategoryNode<F> parent, F item) {
        String name = path.get(0);
        CategoryNode<F> node = null;
        for (CategoryNode<F> child : entryPoint) {
            if (child.getName().equals(name)) {
                node = child;
                break;
            }
        }
        if (node == null) {
            node = new CategoryNode<>(name, parent);
            // For nested levels entryPoint is the parent's children list, so both branches add to
            // the list that was just searched.
            if (parent != null)
                parent.getChildren().add(node);
            else
                entryPoint.add(node);
        }
        if (path.size() > 1) {
            insert(node.getChildren(), path.subList(1, path.size()), node, item);
        } else {
            node.getItems().add(item);
        }
    }

    /**
     * A node with no items and exactly one child is replaced by a new node named "node.child" that
     * takes over the child's children and items, and the result is collapsed again; e.g. a → b → c
     * where only c holds items becomes one node "a.b.c". Nodes with several children or their own
     * items are kept, and their children are collapsed in turn.
     */
    private CategoryNode<F> collapse(CategoryNode<F> node) {
        if (node.getChildren().isEmpty()) {
            return node;
        } else if (node.getItems().isEmpty() && node.getChildren().size() == 1) {
            CategoryNode<F> singleChild = node.getChildren().get(0);
            // The merged node keeps the original node's parent, so its position in the tree stays
            // the same.
            CategoryNode<F> newNode = new CategoryNode<>(node.getName() + "." + singleChild.getName(), node.getParent());
            // Grandchildren are re-pointed at the merged node so their getPath uses the merged
            // name.
            for (CategoryNode<F> child : singleChild.getChildren()) {
                child.setParent(newNode);
            }
            newNode.getChildren().addAll(singleChild.getChildren());
            newNode.getItems().addAll(singleChild.getItems());
            return collapse(newNode);
        } else {
            // Copied first because the loop rebuilds node's own children list with the collapsed
            // replacements.
            List<CategoryNode<F>> children = new ArrayList<>(node.getChildren());
            node.getChildren().clear();
            for (CategoryNode<F> child : children) {
                CategoryNode<F> newNode = collapse(child);
                node.getChildren().add(newNode);
            }
            return node;
        }
    }

    public List<CategoryNode<F>> getRoots() {
        return roots;
    }

    public List<F> getLeaves() {
        return leaves;
    }
}
