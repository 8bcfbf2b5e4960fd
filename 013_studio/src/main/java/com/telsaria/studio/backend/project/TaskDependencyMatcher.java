/*
 * Matches a type-27 node with exactly two children that sits three levels below the target node,
 * has a type-87 first child and a single-argument last child. The checks run from cheapest to
 * deepest and return false at the first mismatch.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.NodePredicates;

import javax.annotation.Nullable;

final class TaskDependencyMatcher implements NodePredicate {
    final AstNode target;

    TaskDependencyMatcher(AstNode target) {
        this.target = target;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        if (!(node.getType() == 27) || node.getChildren().size() != 2) {
            return false;
        }

        // This is an identity comparison, so the third ancestor must be the very target instance
        // passed in.
        if (node.getNthParent(3) != target) {
            return false;
        }

        // the call must have exactly one argument expression
        if (!(node.getFirstChild().getType() == 87) ||
                !(node.getLastChild().getType() == 33 && node.getLastChild().getChildren().size() == 1)) {
            return false;
        }

        AstNode arguments = node.getLastChild().getFirstChild();
        AstNode mayBeLabel = arguments.getFirstChild();

        // The single argument passes if its sole element is type 88, or if it is a type-27 node
        // with a "files" or "fileTree" child or with a "fileTree" child under its first
        // grandchild; findChild reports a miss as NOT_FOUND.
        return arguments.getType() == 28 &&
                arguments.getChildren().size() == 1 &&
                (mayBeLabel.getType() == 88 ||
                        (mayBeLabel.getType() == 27 &&
                                (mayBeLabel.findChild(NodePredicates.hasLiteral("files")) != AstNode.NOT_FOUND ||
                                        mayBeLabel.findChild(NodePredicates.hasLiteral("fileTree")) != AstNode.NOT_FOUND ||
                                        mayBeLabel.getFirstChild().getFirstChild().findChild(NodePredicates.hasLiteral("fileTree")) != AstNode.NOT_FOUND)));
    }
}
