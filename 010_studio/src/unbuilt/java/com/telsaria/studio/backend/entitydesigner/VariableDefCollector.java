/*
 * AST visitor that records variable definitions as a map from variable name to extracted
 * expression text, filled as visitVariableDef sees each definition. Callers set
 * includeInitializers before walking a tree and read getDefinitions afterwards. The same map
 * instance keeps growing across walks, and a later definition with the same name replaces the
 * earlier one.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstMatchers;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.Visitor.VisitType;
import com.telsaria.studio.backend.ast.util.AstTextExtractor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VariableDefCollector extends AstVisitor {

    private Map<String, String> definitions = new HashMap<>();
    
    private boolean includeInitializers = false;

    public boolean getIncludeInitializers() {
        return includeInitializers;
    }

    public void setIncludeInitializers(boolean includeInitializers) {
        this.includeInitializers = includeInitializers;
    }

    @Override
    public void visitVariableDef(AstNode node, VisitType visitingKind) {
        // Closing and other visit kinds are ignored.
        if (visitingKind != VisitType.OPENING_VISIT)
            return;

        // Because && binds tighter than ||, an object definition (first grandchild of type 15) is
        // collected with no further checks. A primitive one (type 14) also needs the final
        // modifier and, unless includeInitializers is true, no initializer.
        if (isObjectDef(node) || isPrimitiveDef(node) && hasFinalModifier(node) && (includeInitializers || !hasInitializer(node))) {
            String expression = AstTextExtractor.extractExpression(node);
            String name = getVariableName(node);
            // Definitions with a null or empty name or expression are skipped.
            if (!Strings.isNullOrEmpty(name) && !Strings.isNullOrEmpty(expression))
                definitions.put(name, expression);
        }
    }
    
    private boolean isPrimitiveDef(AstNode node) {
        return node.getFirstChild().getFirstChild().getType() == 14;
    }

    private boolean isObjectDef(AstNode node) {
        return node.getFirstChild().getFirstChild().getType() == 15;
    }
    
    public Map<String, String> getDefinitions() {
        return definitions;
    }

    private String getVariableName(AstNode node) {
        // Only one identifier of kind 58 is allowed: more than one throws, and none makes get(0)
        // throw IndexOutOfBoundsException.
        List<AstNode> idList = node.findChildren(AstMatchers.forId(58));
        if (idList.size() > 1) {
            throw new RuntimeException("Multiply variables definition is not supported");
        }
        return idList.get(0).getText();
    }
    
    private boolean hasFinalModifier(AstNode node) {
        return hasChildToken(node, 64);
    }

    private boolean hasInitializer(AstNode node) {
        return hasChildToken(node, 61);
    }
    
    /**
     * Looks for the given kind among the children of the first child of kind 5. Absence is
     * signalled by AstNode.NULL_NODE rather than null and is compared by identity.
     */
    private boolean hasChildToken(AstNode node, int kind) {
        AstNode modifiers = node.findChild(AstMatchers.forId(5));
        AstNode modifier = modifiers.findChild(AstMatchers.forId(kind));
        
        return modifier != AstNode.NULL_NODE;
    }
}
