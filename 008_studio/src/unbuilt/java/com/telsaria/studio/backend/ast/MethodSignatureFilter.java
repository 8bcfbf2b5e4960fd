/*
 * Node filter that matches a method by name and parameter types: a node passes when it is a method
 * node, has a direct name child whose text equals the wanted name, and its parameters match at
 * least one candidate type array. Each written parameter type is resolved through the owning
 * editor against baseNode's imports and package before it is compared.
 */
package com.telsaria.studio.backend.ast;

import java.util.List;

import javax.annotation.Nullable;

class MethodSignatureFilter implements NodeFilter {

    final String name;

    /**
     * Raw list whose elements are cast to String[] of fully qualified parameter types; an empty
     * array stands for a method without parameters.
     */
    final List parameterTypeSets;

    final Node2 baseNode;

    final AbstractSourceEditor owner;

    MethodSignatureFilter(AbstractSourceEditor owner, String name, List parameterTypes, Node2 baseNode) {
        this.owner = owner;
        this.name = name;
        this.parameterTypeSets = parameterTypes;
        this.baseNode = baseNode;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((Node2)input);
    }

    public boolean matches(@Nullable Node2 node) {

        if(node == null || node.getType() != owner.options.methodType()) {
            return false;
        }

        for (Node2 child : node.getChildren()) {

            if (!(child.getType() == owner.options.nameType()
                    && child.getText().equals(name))) {
                continue;
            }

            // The first name child with the wanted text decides the result; later children are not
            // looked at.
            return matchesMethodSignature(node);
        }

        return false;
    }

    private boolean matchesMethodSignature(Node2 node) {

        Node2 parameterList = node.findDescendant(NodeFilters.ofType(owner.options.parameterListType()));

        nextSignature:
        for (Object o : parameterTypeSets) {
            String[] parameterTypeSet = (String[]) o;

            // An empty set matches only when a parameter-list node exists and has no children.
            if (parameterTypeSet.length == 0) {

                if (parameterList != Node2.NULL_NODE && parameterList.getChildren().isEmpty()) {
                    return true;
                }
                continue;
            }

            List<Node2> parameters = parameterList.findAll(NodeFilters.ofType(owner.options.parameterType()));

            // A set whose length differs from the declared parameter count is skipped before any
            // type is compared.
            if (parameterTypeSet.length != parameters.size()) {
                continue;
            }

            for (int i = 0; i < parameters.size(); i++) {
                Node2 param = parameters.get(i);

                Node2 paramTypeNode = param.findDescendant(NodeFilters.ofType(owner.options.parameterTypeNameType()));
                Node2 paramTypeNodeName = paramTypeNode.getFirstChild();

                String paramTypeNameText = owner.getNodeText(paramTypeNodeName);

                String resolvedClassName = owner.resolveSimpleName(paramTypeNameText, baseNode);

                if (!parameterTypeSet[i].equals(resolvedClassName)) {
                    // E.g. a parameter written "String" that does not resolve to java.lang.String
                    // still matches a set entry of "java.lang.String".
                    if (!parameterTypeSet[i].equals("java.lang." + paramTypeNameText)) {
                        continue nextSignature;
                    }
                }
            }

            return true;
        }

        return false;
    }
}
