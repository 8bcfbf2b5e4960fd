/*
 * Supplies a fixed integer code for each node kind the NodeTypes interface asks for. Every method
 * returns a constant and the class holds no state, so any instance can stand in for another.
 * GroovyTypeResolver passes a new instance to its SourceEditor superclass constructor.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.telsaria.studio.backend.ast.NodeTypes;

/**
 * Several of these codes also appear as bare literals in GroovyTypeResolver: 87 as in identToken,
 * 13 as in classDefToken, 16 as in packageDefToken, 29 as in importToken, 6 as in slistToken, 8 as
 * in exprToken and 5 as in modifiersToken. Changing a code here without changing those literals
 * puts the two out of step.
 */
public class DefaultTokenTypes implements NodeTypes {
    @Override
    public int packageDefToken() {
        return 16;
    }

    @Override
    public int importToken() {
        return 29;
    }

    @Override
    public int identToken() {
        return 87;
    }

    @Override
    public int classDefToken() {
        return 13;
    }

    @Override
    public int methodDefToken() {
        return 18;
    }

    @Override
    public int slistToken() {
        return 6;
    }

    @Override
    public int eofToken() {
        return 127;
    }

    @Override
    public int endOfFileToken() {
        return 126;
    }

    @Override
    public int exprToken() {
        return 8;
    }

    @Override
    public int literalToken() {
        return 20;
    }

    @Override
    public int argsToken() {
        return 21;
    }

    @Override
    public int lparenToken() {
        return 12;
    }

    @Override
    public int lbrackToken() {
        return 14;
    }

    @Override
    public int modifiersToken() {
        return 5;
    }

    @Override
    public int typeToken() {
        return 28;
    }

    @Override
    public int rparenToken() {
        return 9;
    }

    @Override
    public int dotToken() {
        return 88;
    }

    @Override
    public int parametersToken() {
        return 19;
    }

    @Override
    public int annotationToken() {
        return 70;
    }

    @Override
    public int objBlockToken() {
        return 101;
    }
}
