/*
 * When a root is set, records every node reachable from it, meaning children and following
 * siblings taken depth-first in insertion order. When visitNode is later called on a recorded
 * node, it runs the base class's remove, collapse, insert and relink steps on it and then
 * refreshes; nodes that were not recorded are ignored.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.common.model.SourceLanguage;

import java.util.LinkedHashSet;

public class NodeSetCollector
        extends TreeEditorBase {
    public NodeSetCollector(NodeVisitor2 visitor) {
        super(visitor);
    }

    public NodeSetCollector(NodeVisitor2 visitor, SourceLanguage language) {
        super(visitor, language);
    }

    @Override
    public void setRoot(Node2 root) {
        super.setRoot(root);

        // A fresh set for each root, so nodes recorded from an earlier tree no longer match.
        nodes = new LinkedHashSet<>();
        collectNodes(root);
    }

    private void collectNodes(Node2 node) {

        if (node == Node2.NULL_NODE) {
            return;
        }

        if (nodes != null) {
            nodes.add(node);
        }

        Node2 child = node.getFirstChild();
        if (child != Node2.NULL_NODE) {
            collectNodes(child);
        }

        // Following siblings recursively means recursion depth grows with the number of siblings
        // as well as with tree depth.
        Node2 sibling = node.getNextSibling();
        if (sibling != Node2.NULL_NODE) {
            collectNodes(sibling);
        }
    }

    @Override
    protected void visitNode(Node2 node) {

        if (node == Node2.NULL_NODE) {
            return;
        }

        if (nodes == null || nodes.size() <= 0) {
            return;
        }

        if (!nodes.contains(node)) {
            return;
        }

        removeNode(node);
        collapseNode(node);
        insertNode(node);
        relinkNode(node);
        refresh();
    }
}
