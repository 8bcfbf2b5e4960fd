/*
 * Matches nodes with one exact type code; since notFound reports type 0, a predicate built for 0
 * also matches that sentinel.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class TypePredicate implements NodePredicate {
    final int type;

    TypePredicate(int type) {
        this.type = type;
    }

    public boolean matches(@Nullable AstNode input) {
        return input != null && input.getType() == type;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
