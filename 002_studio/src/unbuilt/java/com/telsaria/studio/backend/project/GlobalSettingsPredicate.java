package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

import static com.telsaria.studio.backend.script.GroovyNodes.named;
import static com.telsaria.studio.backend.script.GroovyNodes.ofType;

/**
 * Matches a type-27 node with a direct child named project whose first type-88 node ends with
 * "global". Null and other types never match; non-ScriptNode input fails the cast.
 */
final class GlobalSettingsPredicate implements NodePredicate {

    public boolean isGlobalSettingsBlock(@Nullable ScriptNode node) {
        if (node != null && node.type() == 27) {
            ScriptNode projectNode = node.child(named("project"));
            if (projectNode == ScriptNode.EMPTY)
                return false;
            ScriptNode globalName = node.find(ofType(88));
            return globalName.text().endsWith("global");
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return isGlobalSettingsBlock((ScriptNode) input);
    }
}
