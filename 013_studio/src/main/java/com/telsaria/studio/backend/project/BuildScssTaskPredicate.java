/*
 * Matches a syntax-tree node of type 87 whose text is "task" and whose next sibling contains a
 * "buildScssThemes" literal, so a build script search can tell whether the theme-build task is
 * already declared.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.pm.ThemeManager;

import javax.annotation.Nullable;

public class BuildScssTaskPredicate implements NodePredicate {

        final ThemeManager themeUpdater;

        public BuildScssTaskPredicate(ThemeManager themeUpdater) {
            this.themeUpdater = themeUpdater;
        }

        public boolean matchesBuildScssTask(@Nullable AstNode taskCallNode) {
            // A null node, or a node of any other type, returns false without looking at siblings.
            if (taskCallNode != null && taskCallNode.getType() == 87) {
                if ("task".equals(taskCallNode.getText())) {
                    // The task's argument is taken as the next sibling; the literal search starts
                    // there, and NOT_FOUND means no match.
                    AstNode argument = taskCallNode.getNextSibling();
                    AstNode scssTaskCall = argument.find(NodePredicates.hasLiteral("buildScssThemes"));
                    return scssTaskCall != AstNode.NOT_FOUND;
                }
            }
            return false;
        }

        @Override
        public boolean apply(@Nullable AstNode input) {
            return matchesBuildScssTask(input);
        }
    }
