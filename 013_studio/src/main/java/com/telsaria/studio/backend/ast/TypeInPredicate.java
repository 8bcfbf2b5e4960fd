/*
 * Matches any node whose type code appears in the stored array, found by a linear scan; an empty
 * array matches nothing and a null input is rejected.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class TypeInPredicate implements NodePredicate {
    /**
     * The caller's array itself, not a copy.
     */
    final int[] types;

    TypeInPredicate(int[] types) {
        this.types = types;
    }

    public boolean matches(@Nullable AstNode input) {
        if (input == null)
            return false;
        int type = input.getType();
        for (int candidate : types) {
            if (type == candidate)
                return true;
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
