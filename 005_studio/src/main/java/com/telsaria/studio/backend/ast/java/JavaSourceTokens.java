package com.telsaria.studio.backend.ast.java;

import com.telsaria.studio.backend.ast.SourceTokens;

/**
 * Each value is a node type compared against the parser's tree. JavaParserHelper uses the same
 * numbers as literals, for example ident 58, dot 59, annotation 159 and string literal 139. A
 * change here must be mirrored there.
 */
public class JavaSourceTokens implements SourceTokens {

    @Override
    public int packageDef() {
        return 16;
    }

    @Override
    public int importType() {
        return 30;
    }

    @Override
    public int ident() {
        return 58;
    }

    @Override
    public int classDef() {
        return 14;
    }

    @Override
    public int extendsClause() {
        return 18;
    }

    @Override
    public int objblock() {
        return 6;
    }

    @Override
    public int rcurly() {
        return 73;
    }

    @Override
    public int lcurly() {
        return 72;
    }

    @Override
    public int methodDef() {
        return 9;
    }

    @Override
    public int parameters() {
        return 20;
    }

    @Override
    public int parameterDef() {
        return 21;
    }

    /**
     * Like the other members, this returns a token type constant (13), not a property of this
     * object.
     */
    @Override
    public int getType() {
        return 13;
    }

    @Override
    public int interfaceDef() {
        return 15;
    }

    @Override
    public int modifiers() {
        return 5;
    }

    @Override
    public int expr() {
        return 28;
    }

    @Override
    public int variableDef() {
        return 10;
    }

    @Override
    public int stringLiteral() {
        return 139;
    }

    @Override
    public int implementsClause() {
        return 19;
    }

    @Override
    public int typeArguments() {
        return 163;
    }

    @Override
    public int typeArgument() {
        return 164;
    }

    @Override
    public int comma() {
        return 74;
    }

    @Override
    public int annotation() {
        return 159;
    }

    @Override
    public int dot() {
        return 59;
    }

    @Override
    public int slist() {
        return 7;
    }
}
