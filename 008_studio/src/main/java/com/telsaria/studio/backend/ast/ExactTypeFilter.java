/*
 * Node predicate that accepts a non-null node whose type code is 58 and whose text equals the
 * stored string exactly; apply delegates to matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class ExactTypeFilter
        implements NodePredicate {

    final String _text;

    ExactTypeFilter(String text) {
        _text = text;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }

    public boolean matches(@Nullable AstNode node) {

        return node != null &&
                node.getType() == 58 &&
                _text.equals(node.getText());
    }
}
