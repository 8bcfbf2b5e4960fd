package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;

import javax.annotation.Nullable;

/**
 * Matches the name of the servletApi variable of build.gradle ("def servletApi = '...'"): the
 * identifier (87) under a variable definition (9).
 */
class ServletApiFinder implements AstNodePredicate {

    final Migration52 migration;

    ServletApiFinder(Migration52 migration) {
        this.migration = migration;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        return AstNodePredicates.groovyIdentifierName("servletApi").apply(node)
                && node.getParent().getType() == 9;
    }
}
