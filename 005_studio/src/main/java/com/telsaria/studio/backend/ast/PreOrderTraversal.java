/*
 * Records which AST nodes a walk may visit, then visits them in pre-order. setUp collects nodes
 * into an insertion-ordered set, and accept handles only collected nodes: it pushes each one,
 * gives it an opening visit, handles its children, gives it a closing visit and then pops it.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.common.model.SourceType;

import java.util.LinkedHashSet;

public class PreOrderTraversal extends TraversalHelper {

    public PreOrderTraversal(Visitor visitor) {
        super(visitor);
    }

    public PreOrderTraversal(Visitor visitor, SourceType sourceType) {
        super(visitor, sourceType);
    }

    @Override
    public void setUp(AstNode t) {
        super.setUp(t);
        unvisitedNodes = new LinkedHashSet<>();
        traverse(t);
    }

    /**
     * Follows first child, then next sibling, so starting from the root it also collects the
     * root's own siblings.
     */
    private void traverse(AstNode t) {
        if (t == AstNode.NOT_FOUND) {
            return;
        }

        if (unvisitedNodes != null) {
            unvisitedNodes.add(t);
        }

        AstNode child = t.getFirstChild();
        if (child != AstNode.NOT_FOUND) {
            traverse(child);
        }

        AstNode sibling = t.getNextSibling();
        if (sibling != AstNode.NOT_FOUND) {
            traverse(sibling);
        }
    }

    @Override
    protected void accept(AstNode currentNode) {
        if (currentNode != AstNode.NOT_FOUND && unvisitedNodes != null && unvisitedNodes.size() > 0) {
            // A node missing from the set is skipped together with its whole subtree, since
            // acceptChildren is never reached for it.
            if (!unvisitedNodes.contains(currentNode)) {
                return;
            }

            push(currentNode);

            openingVisit(currentNode);
            acceptChildren(currentNode);
            closingVisit(currentNode);

            pop();
        }
    }
}
