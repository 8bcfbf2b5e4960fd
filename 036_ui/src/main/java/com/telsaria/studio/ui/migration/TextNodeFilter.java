package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;

import javax.annotation.Nullable;

/**
 * Matches a node holding a string literal that contains the text, e.g. a dependency statement of a
 * build.gradle block by its artifact "group:name:".
 */
class TextNodeFilter implements AstNodePredicate {

    private final String text;

    TextNodeFilter(String text) {
        this.text = text;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        return node != null && node.exist(AstNodePredicates.groovyStringLiteralContains(text));
    }
}
