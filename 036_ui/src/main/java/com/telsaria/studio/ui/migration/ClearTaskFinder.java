package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;

import javax.annotation.Nullable;

/**
 * Matches the declaration "task clearMessagesCache(...) {...}" of build.gradle, so that a rerun
 * adds none: the command call (27) whose first child is "task" and whose argument (33) is the
 * call named clearMessagesCache.
 */
class ClearTaskFinder implements AstNodePredicate {

    final Migration51 migration;

    ClearTaskFinder(Migration51 migration) {
        this.migration = migration;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        return node != null
                && node.getType() == 27
                && "task".equals(node.getFirstChild().getText())
                && "clearMessagesCache".equals(node.getFirstChild().getNextSibling().getFirstChild().getFirstChild().getText());
    }
}
