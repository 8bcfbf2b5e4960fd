package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;

import javax.annotation.Nullable;

/**
 * Matches the declaration "task deployConf(...) {...}" of build.gradle, after which the
 * clearMessagesCache task goes: the command call (27) whose first child is "task" and whose
 * argument (33) is the call named deployConf.
 */
class DeployConfFinder implements AstNodePredicate {

    final Migration51 migration;

    DeployConfFinder(Migration51 migration) {
        this.migration = migration;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        return node != null
                && node.getType() == 27
                && "task".equals(node.getFirstChild().getText())
                && "deployConf".equals(node.getFirstChild().getNextSibling().getFirstChild().getFirstChild().getText());
    }
}
