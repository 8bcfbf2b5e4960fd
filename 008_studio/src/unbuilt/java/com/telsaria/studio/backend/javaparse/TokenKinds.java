/*
 * Supplies fixed numeric node kinds through EditorSettings getters, so shared editor code can
 * match nodes of this parser's trees by kind. Every getter returns a constant, and there is no
 * state. NodeUtils and ClassNameResolver write several of these numbers as literals instead of
 * calling the getters, so changing a value here does not change those lookups.
 */
package com.telsaria.studio.backend.javaparse;

import com.telsaria.studio.backend.ast.EditorSettings;

public class TokenKinds implements EditorSettings {

    @Override
    public int getPackageKind() {
        return 16;
    }

    @Override
    public int getTypeBodyKind() {
        return 30;
    }

    @Override
    public int getIdentifierKind() {
        // 58 also appears as a literal in ClassNameResolver and NodeUtils, where a change here is
        // not seen.
        return 58;
    }

    @Override
    public int getAnnotationKind() {
        return 14;
    }

    @Override
    public int getModifierKind() {
        return 18;
    }

    @Override
    public int getStringKind() {
        return 6;
    }

    @Override
    public int getLambdaKind() {
        return 73;
    }

    @Override
    public int getMethodRefKind() {
        return 72;
    }

    @Override
    public int getBlockKind() {
        return 9;
    }

    @Override
    public int getStatementKind() {
        return 20;
    }

    @Override
    public int getReturnKind() {
        return 21;
    }

    @Override
    public int getLiteralKind() {
        return 13;
    }

    @Override
    public int getParamKind() {
        return 15;
    }

    @Override
    public int getArrayKind() {
        return 5;
    }

    @Override
    public int getImportKind() {
        // NodeUtils uses 28 directly, both for import lookups and for annotation values,
        // independent of this getter.
        return 28;
    }

    @Override
    public int getClassBodyKind() {
        return 10;
    }

    @Override
    public int getArgumentsKind() {
        return 139;
    }

    @Override
    public int getEnumKind() {
        return 19;
    }

    @Override
    public int getTypeArgKind() {
        return 163;
    }

    @Override
    public int getTypeParamKind() {
        return 164;
    }

    @Override
    public int getCommentKind() {
        return 74;
    }

    @Override
    public int getTypeListKind() {
        return 159;
    }

    @Override
    public int getAssignKind() {
        return 59;
    }

    @Override
    public int getNameKind() {
        return 7;
    }
}
