/*
 * Tree predicate used by findMethod: it accepts a method declaration whose identifier child equals
 * methodName and whose parameters fit one of the alternative signatures. Each parameter's type is
 * read through the editor, qualified against the scope node's imports and package with
 * qualifyName, and compared with the expected fully qualified name.
 */
package com.telsaria.studio.backend.ast;

import java.util.List;

import javax.annotation.Nullable;

class MethodMatcher implements AstMatcher {

    final String methodName;
    final List paramTypes;
    final AstNode scope;
    final AbstractSourceEditor editor;


    MethodMatcher(AbstractSourceEditor editor, String methodName, List paramTypes, AstNode scope) {
        this.editor = editor;
        this.methodName = methodName;
        this.paramTypes = paramTypes;
        this.scope = scope;
    }

    public boolean matchesMethodName(@Nullable AstNode input) {
        if (input == null || input.getType() != editor.grammar.methodDeclaration())
            return false;

        for (AstNode astNode : input.getChildren()) {
            // The first identifier child with the wanted name decides; wrong parameters then
            // return false at once.
            if (astNode.getType() == editor.grammar.identifier() && astNode.getText().equals(methodName)) {
                return matchesParameters(input);
            }
        }
        return false;
    }

    private boolean matchesParameters(AstNode input) {
        AstNode params = input.findChild(AstTokenType.ofType(editor.grammar.formalParameters()));
        paramsLoop:
        for (Object t : paramTypes) {
            String[] paramTypes = (String[]) t;
            // An empty signature matches only an existing formal parameter list with no children;
            // other alternatives are still tried.
            if (paramTypes.length == 0) {
                if (params != AstNode.EMPTY && params.getChildren().isEmpty())
                    return true;
                continue;
            }
            List<AstNode> methodParams = params.findDescendants(AstTokenType.ofType(editor.grammar.formalParameter()));
            if (paramTypes.length != methodParams.size())
                continue;
            for (int i = 0; i < methodParams.size(); i++) {
                AstNode methodParam = methodParams.get(i);
                String typeName = editor.getTypeName(
                        methodParam.findChild(AstTokenType.ofType(editor.grammar.parameterType())).getFirstChild());
                typeName = editor.qualifyName(typeName, scope);
                // Expected "java.lang.String" also matches when qualification leaves just
                // "String"; any mismatch moves on to the next signature.
                if (!paramTypes[i].equals(typeName) && !paramTypes[i].equals("java.lang." + typeName))
                    continue paramsLoop;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matchesMethodName((AstNode) input);
    }
}
