package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

import static com.telsaria.studio.backend.ast.NodePredicates.nameEquals;
import static com.telsaria.studio.backend.ast.NodePredicates.ofType;

/**
 * Matches a type-27 node with a direct child named project whose first type-88 node ends with
 * "global". Null and other types never match; non-AstNode input fails the cast.
 */
final class GlobalSettingsPredicate implements NodePredicate {

    public boolean isGlobalSettingsBlock(@Nullable AstNode node) {
        if (node != null && node.getType() == 27) {
            AstNode projectNode = node.findChild(nameEquals("project"));
            if (projectNode == AstNode.NOT_FOUND)
                return false;
            AstNode globalName = node.find(ofType(88));
            return globalName.getText().endsWith("global");
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return isGlobalSettingsBlock(input);
    }
}
