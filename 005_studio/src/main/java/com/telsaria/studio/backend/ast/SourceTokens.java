/*
 * Maps syntactic roles to the integer token types of one grammar, so helpers such as
 * SourceParserHelper can match nodes by type without depending on any one parser's numbering.
 */
package com.telsaria.studio.backend.ast;

public interface SourceTokens {
    int packageDef();

    int importType();

    int ident();

    int classDef();

    int extendsClause();

    int objblock();

    int rcurly();

    int lcurly();

    int methodDef();

    int parameters();

    int parameterDef();

    int getType();

    int interfaceDef();

    int modifiers();

    int expr();

    int variableDef();

    int stringLiteral();

    int implementsClause();

    int typeArguments();

    int typeArgument();

    int comma();

    int annotation();

    int dot();

    int slist();
}
