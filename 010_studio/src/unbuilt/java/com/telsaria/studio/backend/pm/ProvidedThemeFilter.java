/*
 * Matches build-script AST nodes that declare a provided cuba-web-themes dependency, for
 * ThemeManager. A node passes only when it is non-null, has type 87, has the value "provided" and
 * its getSiblings() sequence contains a node valued "cuba-web-themes".
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstMatcher;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;

import javax.annotation.Nullable;

class ProvidedThemeFilter implements AstMatcher {
    final ThemeManager owner;

    ProvidedThemeFilter(ThemeManager owner) {
        this.owner = owner;
    }

    public boolean isProvidedThemeDependency(@Nullable AstNode ast) {
        if (ast == null) {
            return false;
        } else if (ast.getType() != 87) {
            return false;
        } else if (!"provided".equals(ast.getValue())) {
            return false;
        } else if (!ast.getSiblings().anyMatch(AstTokenType.ofValue("cuba-web-themes"))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The argument is cast to AstNode, so any other non-null type throws ClassCastException.
     */
    @Override
    public boolean apply(@Nullable Object ast) {
        return isProvidedThemeDependency((AstNode) ast);
    }
}
