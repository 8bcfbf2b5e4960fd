/*
 * An AST visitor that builds a map from field name to literal initial value, on opening visits
 * only. It takes fields whose grandparent node is of type 15, or of type 14 with a type-64
 * modifier. While the collector is disabled, type-14 fields that also carry a type-61 modifier are
 * skipped; enabling it admits them.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.Context;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NullVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VariableCollector extends NullVisitor {

    private Map<String, String> values = new HashMap<>();

    /**
     * Starts false; it must be set before the visit to affect which fields are collected.
     */
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void visitFieldDeclaration(AstNode node, Context context) {
        if (context != Context.OPENING_VISIT) {
            return;
        }
        if (!isEmbeddedType(node) &&
                (!isEntityType(node) || !hasNotNull(node)
                        || (!enabled && hasRequired(node)))) {
            return;
        }
        String value = getVariableValue(node);
        String name = getVariableName(node);
        // Fields without a name or a literal value are left out. A later field with the same name
        // overwrites the earlier entry.
        if (!Strings.isNullOrEmpty(name) && !Strings.isNullOrEmpty(value)) {
            values.put(name, value);
        }
    }

    private boolean isEntityType(AstNode node) {
        return node.getParent().getParent().getType() == 14;
    }

    private boolean isEmbeddedType(AstNode node) {
        return node.getParent().getParent().getType() == 15;
    }

    public Map<String, String> getValues() {
        return values;
    }

    private String getVariableName(AstNode node) {
        List<AstNode> names = node.findChildren(NodePredicates.ofType(58));
        // A declaration with one name returns its text; a declaration with several names throws
        // RuntimeException.
        if (names.size() <= 1) {
            return names.get(0).getText();
        }
        throw new RuntimeException("Multiply variables definition is not supported");
    }

    private String getVariableValue(AstNode node) {
        AstNode assignmentChain = node.findChild(NodePredicates.ofType(80));
        if (assignmentChain == AstNode.NOT_FOUND) {
            return null;
        }
        // Only the first grandchild of the type-80 node is read. Types 137, 140, 141 and 142
        // return their text as is, and any other type gives null.
        AstNode leaf = assignmentChain.getFirstChild().getFirstChild();
        switch (leaf.getType()) {
            case 137:
            case 140:
            case 141:
            case 142:
                return leaf.getText();

            case 139:
                return unquote(leaf.getText());

            default:
                return null;
        }
    }

    private boolean hasNotNull(AstNode node) {
        return hasChildOfType(node, 64);
    }

    private boolean hasRequired(AstNode node) {
        return hasChildOfType(node, 61);
    }

    private boolean hasChildOfType(AstNode node, int type) {
        // Modifiers are looked up inside the node's type-5 child.
        AstNode modifiers = node.findChild(NodePredicates.ofType(5));
        return modifiers.findChild(NodePredicates.ofType(type)) != AstNode.NOT_FOUND;
    }

    private String unquote(String src) {
        // Removes one leading and one trailing double quote. For example, the text "abc" with its
        // surrounding quotes becomes abc, while inner quotes stay.
        return src.replaceAll("^\"|\"$", "");
    }
}
