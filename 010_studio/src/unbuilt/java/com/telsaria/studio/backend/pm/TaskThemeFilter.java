/*
 * Matches build-script AST nodes that declare the buildScssThemes task, so ThemeManager adds the
 * task only once. A node passes only when it is non-null, has type 87, has the value "task" and
 * findChild on its getSiblings() returns something other than AstNode.NONE.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstMatcher;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;

import javax.annotation.Nullable;

class TaskThemeFilter implements AstMatcher {
    final ThemeManager owner;

    TaskThemeFilter(ThemeManager owner) {
        this.owner = owner;
    }

    public boolean isBuildScssTask(@Nullable AstNode ast) {
        if (ast == null) {
            return false;
        } else if (ast.getType() != 87) {
            return false;
        } else if (!"task".equals(ast.getValue())) {
            return false;
        } else if (ast.getSiblings().findChild(AstTokenType.of("buildScssThemes")) == AstNode.NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The argument is cast to AstNode, so other non-null types throw ClassCastException.
     */
    @Override
    public boolean apply(@Nullable Object ast) {
        return isBuildScssTask((AstNode) ast);
    }
}
