package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.GroovyNodes;
import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import java.util.List;

import javax.annotation.Nullable;

final class FileTreeDependencyPredicate implements NodePredicate {

    final ScriptNode parent;

    FileTreeDependencyPredicate(ScriptNode parent) {
        this.parent = parent;
    }

    public boolean matches(@Nullable ScriptNode node) {
        // The block comparison uses identity, so the constructor's parent must be the same node
        // object from the same parsed tree.
        if (node == null || node.getType() != 27
                || node.getAncestor(3) != parent) {
            return false;
        }

        List<ScriptNode> args = node.getChildren();
        // Only entries with two or three children are considered. Other counts are rejected before
        // the closure is inspected.
        if (args.size() != 2 && args.size() != 3) {
            return false;
        }

        // The closure must be type 33 with exactly one child. That child must be type 28 with
        // exactly one child.
        ScriptNode closure = node.findChild(GroovyNodes.ofType(33));
        ScriptNode call = node.getFirstChild();
        if (call.getType() != 87
                || closure.getType() != 33
                || closure.getChildren().size() != 1) {
            return false;
        }

        ScriptNode includeOp = closure.getFirstChild();
        ScriptNode assignment = includeOp.getFirstChild();
        if (includeOp.getType() != 28
                || includeOp.getChildren().size() != 1) {
            return false;
        }

        // A type-88 child is accepted directly. A type-27 child is accepted only when files or
        // fileTree appears as its child, or fileTree appears two levels down through its first
        // child.
        if (assignment.getType() == 88) {
            return true;
        } else if (assignment.getType() == 27
                && (// files(...) or fileTree(...), also nested one level deeper
                assignment.findChild(GroovyNodes.withText("files")) != ScriptNode.NONE
                || assignment.findChild(GroovyNodes.withText("fileTree")) != ScriptNode.NONE
                || assignment.getFirstChild().getFirstChild().findChild(GroovyNodes.withText("fileTree")) != ScriptNode.NONE
        )) {
            return true;
        }

        return false;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
