/*
 * Maps each syntax role that EditorSettings asks for to a fixed Groovy node type number, with no
 * state and no computation.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.telsaria.studio.backend.ast.EditorSettings;

/**
 * GroovyEditor also uses several of these numbers directly, such as 87, 13, 29, 16, 6, 8, 5, 70
 * and 90, so changing a value here without changing it there would make the two look for different
 * nodes.
 */
public class GroovyTokenTypes implements EditorSettings {
    @Override
    public int packageDefinition() {
        return 16;
    }

    @Override
    public int importDefinition() {
        return 29;
    }

    @Override
    public int identifier() {
        return 87;
    }

    @Override
    public int classDefinition() {
        return 13;
    }

    @Override
    public int modifiers() {
        return 18;
    }

    @Override
    public int classBody() {
        return 6;
    }

    @Override
    public int endOfInput() {
        return 127;
    }

    @Override
    public int lastToken() {
        return 126;
    }

    @Override
    public int parameters() {
        return 8;
    }

    @Override
    public int methodDefinition() {
        return 20;
    }

    @Override
    public int typeParameters() {
        return 21;
    }

    @Override
    public int enumDefinition() {
        return 12;
    }

    @Override
    public int interfaceDefinition() {
        return 14;
    }

    @Override
    public int extendsClause() {
        // This 5 is also the node type that findServiceNode searches for the Service identifier.
        return 5;
    }

    @Override
    public int variableDefinition() {
        return 28;
    }

    @Override
    public int parameter() {
        return 9;
    }

    @Override
    public int qualifiedName() {
        // qualifiedName (88) and dotName (90) are different numbers, and GroovyEditor reads import
        // and service names through 90.
        return 88;
    }

    @Override
    public int implementsClause() {
        return 19;
    }

    @Override
    public int comma() {
        return 70;
    }

    @Override
    public int semicolon() {
        return 71;
    }

    @Override
    public int stringLiteral() {
        return 101;
    }

    @Override
    public int label() {
        return 66;
    }

    @Override
    public int dotName() {
        return 90;
    }

    @Override
    public int typeName() {
        return 7;
    }

}
