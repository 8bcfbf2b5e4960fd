/*
 * Limits NodeWalker's processing to the nodes gathered just before each walk, kept in the
 * inherited nodeSet; processNode ignores any node outside that set, and every walk replaces it.
 */
package com.telsaria.studio.backend.ast;

import java.util.LinkedHashSet;

public class NodeSetWalker extends NodeWalker {

    public NodeSetWalker(NodeVisitor visitor) {
        super(visitor);
    }

    @Override
    public void walk(AstNode node) {
        // The set is rebuilt before super.walk runs, so processNode filters by this node's set.
        // LinkedHashSet keeps discovery order.
        nodeSet = new LinkedHashSet<AstNode>();

        collectNodes(node);
        super.walk(node);
    }

    /**
     * Next-sibling links are followed from the start node itself, so its later siblings and their
     * subtrees go into the set as well; notFound ends each branch.
     */
    private void collectNodes(AstNode node) {
        if (node == AstNode.notFound) {
            return;
        }
        if (nodeSet != null) {
            nodeSet.add(node);
        }

        AstNode firstChild = node.getFirstChild();
        if (firstChild != AstNode.notFound) {
            collectNodes(firstChild);
        }

        AstNode nextSibling = node.getNextSibling();
        if (nextSibling != AstNode.notFound) {
            collectNodes(nextSibling);
        }
    }

    // Only nodes collected during walk() are processed
    @Override
    protected void processNode(AstNode node) {
        if (node == AstNode.notFound || nodeSet == null || nodeSet.size() <= 0) {
            return;
        }
        if (!nodeSet.contains(node)) {
            return;
        }
        preVisit(node);
        visit(node);
        postVisit(node);
        leave(node);
        completeVisit();
    }
}
