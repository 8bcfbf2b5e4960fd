package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;

import javax.annotation.Nullable;

/**
 * Matches the dependencies call (27) of the configure(webModule) block of build.gradle, three levels
 * below the configure call (its closure and statement between).
 */
class DependenciesBlockFilter implements AstNodePredicate {

    final Migration50 migration;

    DependenciesBlockFilter(Migration50 migration) {
        this.migration = migration;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null || node.getType() != 27 || !"dependencies".equals(node.getFirstChild().getText())) {
            return false;
        }
        AstNode configureNode = node.getNthParent(3);
        return "configure".equals(configureNode.getFirstChild().getText())
                && configureNode.getFirstChild().getNextSibling()
                .exist(AstNodePredicates.groovyIdentifierName("webModule"));
    }
}
