/*
 * Answers each node-kind query of the SourceTokens interface with the matching JavaTokenTypes
 * constant, so code written against SourceTokens can get Java grammar node types without naming
 * JavaTokenTypes. Every method returns a single constant and the class holds no fields, so one
 * instance can serve any number of callers.
 */
package com.telsaria.studio.backend.ast.java;

import com.telsaria.studio.backend.ast.SourceTokens;

/**
 * JavaParserHelper writes node types as bare integers, so its numbers depend on the same
 * JavaTokenTypes values these methods return.
 */
public class JavaSourceTokens implements SourceTokens {

    @Override
    public int packageDef() {
        return JavaTokenTypes.PACKAGE_DEF;
    }

    @Override
    public int importType() {
        return JavaTokenTypes.IMPORT;
    }

    @Override
    public int ident() {
        return JavaTokenTypes.IDENT;
    }

    @Override
    public int classDef() {
        return JavaTokenTypes.CLASS_DEF;
    }

    @Override
    public int extendsClause() {
        return JavaTokenTypes.EXTENDS_CLAUSE;
    }

    @Override
    public int objblock() {
        return JavaTokenTypes.OBJBLOCK;
    }

    @Override
    public int rcurly() {
        return JavaTokenTypes.RCURLY;
    }

    @Override
    public int lcurly() {
        return JavaTokenTypes.LCURLY;
    }

    @Override
    public int methodDef() {
        return JavaTokenTypes.METHOD_DEF;
    }

    @Override
    public int parameters() {
        return JavaTokenTypes.PARAMETERS;
    }

    @Override
    public int parameterDef() {
        return JavaTokenTypes.PARAMETER_DEF;
    }

    /**
     * Despite its get prefix, this answers the same kind of lookup as the other methods, returning
     * JavaTokenTypes.TYPE rather than anything about this object.
     */
    @Override
    public int getType() {
        return JavaTokenTypes.TYPE;
    }

    @Override
    public int interfaceDef() {
        return JavaTokenTypes.INTERFACE_DEF;
    }

    @Override
    public int modifiers() {
        return JavaTokenTypes.MODIFIERS;
    }

    @Override
    public int expr() {
        return JavaTokenTypes.EXPR;
    }

    @Override
    public int variableDef() {
        return JavaTokenTypes.VARIABLE_DEF;
    }

    @Override
    public int stringLiteral() {
        return JavaTokenTypes.STRING_LITERAL;
    }

    @Override
    public int implementsClause() {
        return JavaTokenTypes.IMPLEMENTS_CLAUSE;
    }

    @Override
    public int typeArguments() {
        return JavaTokenTypes.TYPE_ARGUMENTS;
    }

    @Override
    public int typeArgument() {
        return JavaTokenTypes.TYPE_ARGUMENT;
    }

    @Override
    public int comma() {
        return JavaTokenTypes.COMMA;
    }

    @Override
    public int annotation() {
        return JavaTokenTypes.ANNOTATION;
    }

    @Override
    public int dot() {
        return JavaTokenTypes.DOT;
    }

    @Override
    public int slist() {
        return JavaTokenTypes.SLIST;
    }
}
