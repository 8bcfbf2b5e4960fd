/*
 * Recognises one dependency entry: a type-27 node three levels below a given block whose closure
 * argument holds a single type-28 operation. That operation must wrap either a type-88 value or a
 * type-27 call that mentions files or fileTree. The checks run as early returns, from type and
 * position first down to the nested shape, and apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import java.util.List;

import javax.annotation.Nullable;

final class FileTreeDependencyPredicate implements NodePredicate {

    /**
     * Block node compared by identity with getNthParent(3), so only entries directly under this
     * exact node instance can match.
     */
    final AstNode parent;

    FileTreeDependencyPredicate(AstNode parent) {
        this.parent = parent;
    }

    public boolean matches(@Nullable AstNode node) {
        if (node == null || node.getType() != 27
                || node.getNthParent(3) != parent) {
            return false;
        }

        List<AstNode> args = node.getChildren();
        // Only two or three children are accepted; a node with one child or four returns false
        // before any closure lookup.
        if (args.size() != 2 && args.size() != 3) {
            return false;
        }

        AstNode closure = node.findChild(NodePredicates.ofType(33));
        AstNode call = node.getFirstChild();
        if (call.getType() != 87
                || closure.getType() != 33
                || closure.getChildren().size() != 1) {
            return false;
        }

        AstNode includeOp = closure.getFirstChild();
        AstNode assignment = includeOp.getFirstChild();
        if (includeOp.getType() != 28
                || includeOp.getChildren().size() != 1) {
            return false;
        }

        if (assignment.getType() == 88) {
            return true;
        } else if (assignment.getType() == 27
                && (// files(...) or fileTree(...), also nested one level deeper
                assignment.findChild(child -> "files".equals(child.getText())) != AstNode.NOT_FOUND
                || assignment.findChild(child -> "fileTree".equals(child.getText())) != AstNode.NOT_FOUND
                || assignment.getFirstChild().getFirstChild().findChild(child -> "fileTree".equals(child.getText())) != AstNode.NOT_FOUND
        )) {
            return true;
        }

        return false;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
