/*
 * Matches a parsed Gradle script node of type 87 whose text is "task" and that has a descendant
 * named "buildScssThemes", so callers can tell whether that task is already declared.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.groovy.GroovyNodes;
import com.telsaria.studio.backend.groovy.NodePredicate;
import com.telsaria.studio.backend.groovy.ScriptNode;

import javax.annotation.Nullable;

class BuildScssTaskPredicate implements NodePredicate {
    final ThemeManager themeManager;

    BuildScssTaskPredicate(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    public boolean matches(@Nullable ScriptNode input) {
        return input != null
                && input.getType() == 87
                && "task".equals(input.getText())
                && input.descendants()
                .first(GroovyNodes.named("buildScssThemes")) != ScriptNode.NONE;
    }

    /**
     * A null input reaches matches and yields false; any other non-ScriptNode object fails the
     * cast.
     */
    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
