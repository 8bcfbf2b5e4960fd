/*
 * Appends one text fragment per AST node it is applied to onto a StringBuilder owned by the
 * caller, so a traversal over a name subtree builds the name. It fills the same role as
 * NodeTextAppender but uses different type numbers, and it also emits '<' for type 172 and '>' for
 * type 173.
 */
package com.telsaria.studio.backend.ast2;

import com.google.common.base.Function;
import com.telsaria.studio.backend.ast.AstNode;

public class NameTextBuilder implements Function<AstNode, Void> {

    private StringBuilder builder;

    public NameTextBuilder(StringBuilder builder) {
        this.builder = builder;
    }

    /**
     * Type 58 adds the node's text and eight types add primitive type keywords. The others add
     * '.', '<', '>', '[', ']' or '*', with 17 and 47 both giving '['. Any type not listed adds
     * nothing.
     */
    public Void appendNodeText(AstNode node) {
        switch (node.getType()) {
            case 58:
                builder.append(node.getText());
                break;
            case 50:
                builder.append("boolean");
                break;
            case 52:
                builder.append("char");
                break;
            case 51:
                builder.append("byte");
                break;
            case 53:
                builder.append("short");
                break;
            case 54:
                builder.append("int");
                break;
            case 56:
                builder.append("long");
                break;
            case 55:
                builder.append("float");
                break;
            case 57:
                builder.append("double");
                break;
            case 59:
                builder.append('.');
                break;
            case 172:
                builder.append('<');
                break;
            case 173:
                builder.append('>');
                break;
            case 17:
            case 47:
                builder.append('[');
                break;
            case 48:
                builder.append(']');
                break;
            case 60:
                builder.append('*');
                break;
        }
        return null;
    }

    /**
     * Returns all text in the builder. Because the StringBuilder belongs to the caller, this can
     * include text appended before this object existed.
     */
    @Override
    public String toString() {
        return builder.toString();
    }

    @Override
    public Void apply(AstNode input) {
        return appendNodeText(input);
    }

}
