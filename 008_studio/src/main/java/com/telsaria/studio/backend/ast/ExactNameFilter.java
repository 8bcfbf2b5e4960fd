/*
 * Node predicate that accepts a non-null node whose type code is 87 and whose text equals the
 * stored name exactly; apply delegates to matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class ExactNameFilter
        implements NodePredicate {

    final String _name;

    ExactNameFilter(String name) {
        _name = name;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }

    public boolean matches(@Nullable AstNode node) {

        return node != null &&
                node.getType() == 87 &&
                _name.equals(node.getText());
    }
}
