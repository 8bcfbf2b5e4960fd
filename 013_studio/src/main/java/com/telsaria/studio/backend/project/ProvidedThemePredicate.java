/*
 * Matches a syntax-tree node of type 87 whose text is "provided" and whose next sibling holds a
 * node whose name contains "cuba-web-themes", so a dependency search can tell whether that
 * provided entry is already declared.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.pm.ThemeManager;

import javax.annotation.Nullable;

public class ProvidedThemePredicate implements NodePredicate {

        final ThemeManager themeUpdater;

        public ProvidedThemePredicate(ThemeManager themeUpdater) {
            this.themeUpdater = themeUpdater;
        }

        public boolean matchesProvidedThemes(@Nullable AstNode entryNode) {
            // Null input or any other node type returns false without reading the sibling.
            if (entryNode != null && entryNode.getType() == 87) {
                if ("provided".equals(entryNode.getText())) {
                    AstNode argument = entryNode.getNextSibling();
                    NodePredicate providedLabel = NodePredicates.nameContains("cuba-web-themes");
                    return argument.exist(providedLabel);
                }
            }
            return false;
        }

        @Override
        public boolean apply(@Nullable AstNode input) {
            return matchesProvidedThemes(input);
        }
    }
