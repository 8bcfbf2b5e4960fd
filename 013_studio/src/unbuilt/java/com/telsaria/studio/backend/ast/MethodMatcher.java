/*
 * Tests AST nodes for a method declaration with a given name whose parameter types match one of
 * several candidate signatures, using the editor's node types and its name resolution.
 */
package com.telsaria.studio.backend.ast;

import java.util.List;

import javax.annotation.Nullable;

class MethodMatcher implements NodePredicate {

    final String methodName;
    /**
     * Raw list whose elements are cast to String[]; each array is one acceptable signature of
     * fully qualified parameter types, and an empty array stands for no parameters.
     */
    final List parameterTypes;
    final AstNode classNode;
    final SourceEditor editor;

    MethodMatcher(SourceEditor editor, String methodName,
                  List parameterTypes, AstNode classNode) {
        this.editor = editor;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.classNode = classNode;
    }

    public boolean matchesMethod(@Nullable AstNode node) {
        // The name is taken from the first direct identifier child whose text equals methodName;
        // only that node's parameters are then checked, so no later identifier is tried.
        if (node != null
                && node.getType() == editor.types.methodDeclaration())
            for (AstNode modANode : node.getChildren()) {
                if (modANode.getType() == editor.types.identifier()
                        && modANode.getText().equals(methodName)) {
                    return matchesParameters(node);
                }
            }

        return false;
    }

    private boolean matchesParameters(AstNode node) {
        // method
        //     params
        //          param(s)
        //              type
        //                  first child (name)

        AstNode parametersNode = node.findChild(NodePredicates.ofType(editor.types.parameterList()));
        for (Object obj : parameterTypes) {
            String[] argTypes = (String[]) obj;
            if (argTypes.length == 0) {
                if (parametersNode != AstNode.NOT_FOUND
                        && parametersNode.getChildren().isEmpty()) {
                    return true;
                }
                continue;
            }
            // A signature matches only when the parameter counts are equal and each parameter's
            // type, qualified by the editor and resolved against the imports under classNode,
            // equals the array entry at the same index; any mismatch moves on to the next
            // signature.
            List<AstNode> params = parametersNode.findChildren(NodePredicates.ofType(editor.types.parameter()));
            if (argTypes.length != params.size()) {
                continue;
            }
            for (int j = 0; j < params.size(); j++) {
                AstNode paramNode = params.get(j);
                AstNode typeNode = paramNode.findChild(NodePredicates.ofType(editor.types.parameterType()));
                AstNode nameNode = typeNode.getFirstChild();
                String fqn = editor.qualifyName(nameNode);
                String paramTypeFull = editor.findImportedName(fqn, classNode);

                if (!argTypes[j].equals(paramTypeFull)) {
                    break;
                }
                if (j == params.size() - 1)
                    return true; // All parameters ok
            }
        }

        return false;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matchesMethod(input);
    }
}
