/*
 * Node predicate that accepts a non-null node of type code 88 whose text starts with the stored
 * string; apply delegates to matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class TextPrefixFilter
        implements NodePredicate {

    final String _text;

    TextPrefixFilter(String text) {
        _text = text;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }

    public boolean matches(@Nullable AstNode node) {

        return node != null &&
                node.getType() == 88 &&
                node.getText().startsWith(_text);
    }
}
