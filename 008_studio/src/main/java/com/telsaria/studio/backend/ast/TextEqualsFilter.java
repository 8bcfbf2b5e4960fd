/*
 * Node predicate that accepts a non-null node of type code 88 whose text equals the stored string
 * exactly; apply delegates to matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class TextEqualsFilter
        implements NodePredicate {

    final String _text;

    TextEqualsFilter(String text) {
        _text = text;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }

    public boolean matches(@Nullable AstNode node) {

        return node != null &&
                node.getType() == 88 &&
                node.getText().equals(_text);
    }
}
