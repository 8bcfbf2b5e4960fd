/*
 * Matches a type-87 ScriptNode whose text equals the name and whose ancestor three getParent steps
 * up is headed by "configure"; apply casts its Object input to ScriptNode before delegating to
 * matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

class ConfigureTaskPredicate implements NodePredicate {

    final String name;

    final ProjectXmlReader builder;

    ConfigureTaskPredicate(ProjectXmlReader builder, String name) {
        this.builder = builder;
        this.name = name;
    }

    public boolean matches(@Nullable ScriptNode node) {
        return node != null
                && node.getType() == 87
                && node.getText().equals(name)
                && node.getParent().getParent().getParent().getFirstChild().getText().equals("configure");
    }

    @Override
    public boolean apply(@Nullable Object input) {
        // An input that is not a ScriptNode makes the cast throw ClassCastException, while null
        // passes the cast and matches returns false.
        return matches((ScriptNode) input);
    }
}
