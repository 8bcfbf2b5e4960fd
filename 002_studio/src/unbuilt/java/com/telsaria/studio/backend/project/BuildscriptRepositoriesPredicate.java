/*
 * Matches a type-27 node whose first type-87 node reads repositories and whose at(3) node is also
 * type 27, with a first type-87 node reading buildscript. Null input never matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

import static com.telsaria.studio.backend.script.GroovyNodes.ofType;

final class BuildscriptRepositoriesPredicate implements NodePredicate {

    public boolean isRepositoriesBlock(@Nullable ScriptNode node) {
        if (node != null && node.type() == 27) {
            if ("repositories".equals(node.find(ofType(87)).text())) {
                ScriptNode next = node.at(3);
                return next.type() == 27 && "buildscript".equals(next.find(ofType(87)).text());
            }
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        // Input that is not a ScriptNode fails this cast with ClassCastException.
        return isRepositoriesBlock((ScriptNode) input);
    }
}
