/*
 * AST visitor that maps variable names to the text of their values. It takes definitions that are
 * arrays, or simple variables with an initializer. Simple variables carrying a modifier are
 * skipped unless collectAll is set, while array variables are kept either way. Results build up
 * across visits in one map read through getVariables.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.TokenType;
import com.telsaria.studio.backend.ast.VisitOrder;
import com.telsaria.studio.backend.ast.util.AstNodeNames;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VariableDefCollector extends AstVisitor {

    private Map<String, String> variables = new HashMap<>();
    private boolean collectAll = false;

    public boolean isCollectAll() {
        return collectAll;
    }

    /**
     * False to ignore variables with modifier
     */
    public void setCollectAll(boolean collectAll) {
        this.collectAll = collectAll;
    }


    @Override
    public void visitVariableDef(AstNode variableDef, VisitOrder phase) {
        if (phase != VisitOrder.OPENING_VISIT)
            return;

        // The kind of definition is decided by the type of the first grandchild: 14 for simple and
        // 15 for array, as the two helpers below check.
        if (isArrayVariable(variableDef) || (isSimpleVariable(variableDef) && hasInitializer(variableDef))) {

            if (!isArrayVariable(variableDef) && !collectAll && hasModifierToken(variableDef)) {
                return;
            }

            String expr = AstNodeNames.getValueText(variableDef);
            String name = getVariableName(variableDef);

            // Entries with no name or no value text are dropped, and a later definition of the
            // same name replaces the earlier value.
            if (!Strings.isNullOrEmpty(name) && !Strings.isNullOrEmpty(expr)) {
                variables.put(name, expr);
            }
        }
    }

    private boolean isSimpleVariable(AstNode variableDef) {
        return variableDef.getFirstChild().getFirstChild().getType() == 14;
    }

    private boolean isArrayVariable(AstNode variableDef) {
        return variableDef.getFirstChild().getFirstChild().getType() == 15;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    private String getVariableName(AstNode variableDef) {
        // Exactly one type-58 token is expected: more than one throws, and none makes get(0) throw
        // IndexOutOfBoundsException.
        List<AstNode> vars = variableDef.findChildren(TokenType.of(58));
        if (vars.size() > 1) {
            throw new RuntimeException("Multiply variables definition is not supported");
        }
        return vars.get(0).getText();
    }

    private boolean hasInitializer(AstNode variableDef) {
        return hasChildToken(variableDef, 64);
    }

    private boolean hasModifierToken(AstNode variableDef) {
        return hasChildToken(variableDef, 61);
    }

    private boolean hasChildToken(AstNode variableDef, int tokenCode) {
        // Looks in the type-5 child for a child of the given type; AstNode.EMPTY stands for not
        // found.
        return variableDef.findChild(TokenType.of(5)).findChild(TokenType.of(tokenCode)) != AstNode.EMPTY;
    }


}
