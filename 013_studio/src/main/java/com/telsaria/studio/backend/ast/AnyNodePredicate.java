/*
 * Predicate that accepts every input, including null and the notFound sentinel.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class AnyNodePredicate implements NodePredicate {
    public boolean matches(@Nullable AstNode input) {
        return true;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
