/*
 * Matches a parsed Gradle script node of type 87 with the text "provided" that has any descendant
 * containing "cuba-web-themes", so callers can tell whether that provided dependency exists.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.groovy.GroovyNodes;
import com.telsaria.studio.backend.groovy.NodePredicate;
import com.telsaria.studio.backend.groovy.ScriptNode;

import javax.annotation.Nullable;

class ProvidedThemesPredicate implements NodePredicate {
    final ThemeManager themeManager;

    ProvidedThemesPredicate(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    /**
     * Each of the three nested checks must pass to reach the true return; null or any failed check
     * falls through to false.
     */
    public boolean matches(@Nullable ScriptNode input) {
        if (input != null)
            if (input.getType() == 87 &&
                    "provided".equals(input.getText()))
                if (input.descendants()
                        .anyMatch(GroovyNodes.containsText("cuba-web-themes"))) {
                    return true;
                }

        return false;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
