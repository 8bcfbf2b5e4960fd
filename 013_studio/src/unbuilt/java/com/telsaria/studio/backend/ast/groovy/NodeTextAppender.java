/*
 * Appends one text fragment per AST node it is applied to onto a StringBuilder owned by the
 * caller, so a traversal over a name subtree builds the name as a string. GroovyTypeResolver
 * creates one appender per name and reads the builder once the traversal is done.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.google.common.base.Function;
import com.telsaria.studio.backend.ast.AstNode;

public class NodeTextAppender implements Function<AstNode, Void> {

    private StringBuilder builder;

    public NodeTextAppender(StringBuilder builder) {
        this.builder = builder;
    }

    /**
     * Type 87 adds the node's own text. Eight types add a primitive type keyword, and four more
     * add '.', '[', ']' or '*', with 17 and 85 both giving '['. Any other type adds nothing. The
     * method always returns null, as a Void function must.
     */
    public Void appendNode(AstNode node) {
        switch (node.getType()) {
            case 87:
                builder.append(node.getText());
                break;
            case 105:
                builder.append("boolean");
                break;
            case 107:
                builder.append("char");
                break;
            case 106:
                builder.append("byte");
                break;
            case 108:
                builder.append("short");
                break;
            case 109:
                builder.append("int");
                break;
            case 111:
                builder.append("long");
                break;
            case 110:
                builder.append("float");
                break;
            case 112:
                builder.append("double");
                break;
            case 90:
                builder.append('.');
                break;
            case 17:
            case 85:
                builder.append('[');
                break;
            case 86:
                builder.append(']');
                break;
            case 113:
                builder.append('*');
                break;
        }
        return null;
    }

    @Override
    public Void apply(AstNode input) {
        return appendNode(input);
    }

}
