/*
 * Turns source files into a forest of TreeNode packages by splitting each file's reference on '/'.
 * It can drop the last segment, and it can merge chains of item-less single-child nodes into
 * dotted names. The constructor runs build immediately, and getRoots returns the result, a list
 * that compacting replaces. Each placed item ends up in the items list of the node for its last
 * kept segment.
 */
package com.telsaria.studio.ui.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.telsaria.studio.common.model.SourceFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class TreeBuilder<F extends SourceFile> {
    private List<TreeNode<F>> roots = new ArrayList<>();

    public TreeBuilder(Collection<F> items, boolean dropLastCrumb, boolean compact) {
        build(items, dropLastCrumb, compact);
    }

    public void build(Collection<F> items, boolean dropLastCrumb, boolean compact) {
        for (SourceFile item : items) {
            String ref = item.getReference();
            // Empty segments are skipped and the rest trimmed, so "/a//b/" yields [a, b].
            List<String> crumbs = Lists.newArrayList(Splitter.on('/').omitEmptyStrings().trimResults().split(ref));
            if (dropLastCrumb) {
                // With dropLastCrumb, "a/b/c" becomes [a, b]; a single-segment reference leaves no
                // directory at all.
                if (crumbs.size() > 1) {
                    crumbs = crumbs.subList(0, crumbs.size() - 1);
                } else {
                    // items without a path are put into a detached node and do not appear among the roots
                    TreeNode node = new TreeNode<F>("", null);
                    node.getItems().add((F) item);
                    continue;
                }
            }
            // A reference with no non-empty segment reaches here only when dropLastCrumb is false;
            // like items without a path, it does not appear among the roots.
            if (crumbs.isEmpty()) {
                continue;
            }
            insertPath(roots, crumbs, null, (F) item);
        }

        if (compact) {
            List<TreeNode<F>> mappedRoots = new ArrayList<>();
            for (TreeNode<F> root : roots) {
                TreeNode<F> mappedRoot = compact(root);
                mappedRoots.add(mappedRoot);
            }
            this.roots = mappedRoots;
        }
    }

    /**
     * Walks one segment per call, reusing a sibling node of the same name or creating and
     * attaching a new one. The item is stored at the node for the last segment.
     */
    private void insertPath(List<TreeNode<F>> list, List<String> crumbs, @Nullable TreeNode<F> parent, F item) {
        String nextCrumb = crumbs.get(0);

        TreeNode<F> child = null;
        for (TreeNode<F> node : list) {
            if (node.getName().equals(nextCrumb)) {
                child = node;
                break;
            }
        }

        if (child == null) {
            child = new TreeNode<F>(nextCrumb, parent);
            // In recursive calls the list is parent.getChildren(), so only root nodes are added to
            // the list directly.
            if (parent != null) {
                parent.getChildren().add(child);
            } else {
                list.add(child);
            }
        }

        if (crumbs.size() > 1) {
            insertPath(child.getChildren(), crumbs.subList(1, crumbs.size()), child, item);
        } else {
            child.getItems().add(item);
        }
    }

    /**
     * Merges a node that has no items and exactly one child into a new node named "parent.child",
     * then repeats. For example, a→b→c with the item in c becomes the single root "a.b.c".
     */
    private TreeNode<F> compact(TreeNode<F> node) {

        if (node.getChildren().isEmpty()) {
            return node;
        }
        if (node.getItems().isEmpty() && node.getChildren().size() == 1) {
            TreeNode<F> child = node.getChildren().get(0);
            // The merged node takes the original node's parent, and the grandchildren are
            // reparented to it so getFullName stays consistent.
            TreeNode<F> newNode = new TreeNode<F>(node.getName() + "." + child.getName(), node.getParent());
            for (TreeNode<F> fTreeNode : child.getChildren()) {
                fTreeNode.setParent(newNode);
            }
            newNode.getChildren().addAll(child.getChildren());
            newNode.getItems().addAll(child.getItems());

            return compact(newNode);
        }

        // Otherwise each child is replaced by its compacted form, keeping the original child
        // order.
        List<TreeNode<F>> children = new ArrayList<>(node.getChildren());
        node.getChildren().clear();
        for (TreeNode<F> child : children) {
            TreeNode<F> compactChild = compact(child);
            node.getChildren().add(compactChild);
        }

        return node;
    }

    public List<TreeNode<F>> getRoots() {
        return roots;
    }
}
