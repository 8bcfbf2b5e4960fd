// Stand-in for IntelliJ's com.intellij.psi.PsiTypes (newer IntelliJ API, not in kotlin-compiler): the
// primitive types, as the core's PsiType constants.
package com.intellij.psi;

public final class PsiTypes {

    private PsiTypes() {
    }

    public static PsiPrimitiveType byteType() {
        return PsiType.BYTE;
    }

    public static PsiPrimitiveType charType() {
        return PsiType.CHAR;
    }

    public static PsiPrimitiveType doubleType() {
        return PsiType.DOUBLE;
    }

    public static PsiPrimitiveType floatType() {
        return PsiType.FLOAT;
    }

    public static PsiPrimitiveType intType() {
        return PsiType.INT;
    }

    public static PsiPrimitiveType longType() {
        return PsiType.LONG;
    }

    public static PsiPrimitiveType shortType() {
        return PsiType.SHORT;
    }

    public static PsiPrimitiveType booleanType() {
        return PsiType.BOOLEAN;
    }

    public static PsiPrimitiveType voidType() {
        return PsiType.VOID;
    }
}
