/*
 * Node predicate that accepts a non-null node of type code 87 whose text contains the stored
 * string anywhere as a substring; apply delegates to matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class NameContainsFilter
        implements NodePredicate {

    final String _name;

    NameContainsFilter(String name) {
        _name = name;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }

    public boolean matches(@Nullable AstNode node) {

        return node != null &&
                node.getType() == 87 &&
                node.getText().contains(_name);
    }
}
