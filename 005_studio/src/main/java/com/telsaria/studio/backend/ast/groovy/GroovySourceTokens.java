/*
 * Supplies fixed node type ids for the Groovy grammar to SourceParser, which receives them in the
 * GroovyParser constructor. GroovyParser also uses many of these ids as literals, such as 13, 87
 * and 90, so a change here must match those uses.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.telsaria.studio.backend.ast.SourceTokens;

/**
 * Token type ids of the Groovy ANTLR grammar.
 */
public class GroovySourceTokens implements SourceTokens {
    @Override
    public int packageDef() {
        return 16;
    }

    @Override
    public int importType() {
        return 29;
    }

    /**
     * 87 is also the type NameBuilder copies as name text.
     */
    @Override
    public int ident() {
        return 87;
    }

    @Override
    public int classDef() {
        return 13;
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
        return 127;
    }

    @Override
    public int lcurly() {
        return 126;
    }

    @Override
    public int methodDef() {
        return 8;
    }

    @Override
    public int parameters() {
        return 20;
    }

    @Override
    public int parameterDef() {
        return 21;
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public int interfaceDef() {
        return 14;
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
        return 9;
    }

    @Override
    public int stringLiteral() {
        return 88;
    }

    @Override
    public int implementsClause() {
        return 19;
    }

    @Override
    public int typeArguments() {
        return 70;
    }

    @Override
    public int typeArgument() {
        return 71;
    }

    @Override
    public int comma() {
        return 101;
    }

    @Override
    public int annotation() {
        return 66;
    }

    /**
     * 90 is the type NameBuilder writes as '.' and the one GroovyParser reads import names from.
     */
    @Override
    public int dot() {
        return 90;
    }

    @Override
    public int slist() {
        return 7;
    }
}
