/*
 * Matches a type-87 ScriptNode under a type-9 parent where the first child of the node's
 * getSibling() has the given name; apply casts its Object input to ScriptNode and delegates to
 * matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

class ExtensionNamePredicate implements NodePredicate {

    final String name;

    final ProjectXmlReader builder;

    ExtensionNamePredicate(ProjectXmlReader builder, String name) {
        this.builder = builder;
        this.name = name;
    }

    public boolean matches(@Nullable ScriptNode node) {
        // The name is read beside the node through getSibling, not through its parent chain.
        return node != null
                && node.getType() == 87
                && node.getParent().getType() == 9
                && name.equals(node.getSibling().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
