// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals.GrLiteralImpl (not in
// kotlin-compiler): the PSI class of a literal: a string (single-quoted, or double-quoted without
// injections), a number, true, false or null, with its value and type.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrExpressionImpl;
import org.jetbrains.plugins.groovy.lang.psi.util.GrStringUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

public class GrLiteralImpl extends GrExpressionImpl implements GrLiteral {

    public GrLiteralImpl(@NotNull ASTNode node) {
        super(node);
    }

    /** The token of the literal. */
    protected IElementType getLiteralType() {
        return getNode().getFirstChildNode().getElementType();
    }

    /** A string's text without quotes and escapes; a number as Integer, Long, BigInteger or BigDecimal. */
    @Nullable
    @Override
    public Object getValue() {
        IElementType type = getLiteralType();
        String text = getText();
        if (GroovyTokenTypes.STRINGS.contains(type)) {
            return GrStringUtil.unescapeString(GrStringUtil.removeQuotes(text));
        }
        if (type == GroovyTokenTypes.KW_TRUE || type == GroovyTokenTypes.KW_FALSE) {
            return type == GroovyTokenTypes.KW_TRUE;
        }
        if (type == GroovyTokenTypes.NUMBER) {
            return number(text.replace("_", "").toLowerCase());
        }
        return null;
    }

    /** A number's value: as Groovy types it by its suffix (l, g, i, d, f), else by its size and fraction. */
    private static Object number(String text) {
        boolean hex = text.startsWith("0x");
        char suffix = text.charAt(text.length() - 1);
        String digits = text;
        if (hex ? suffix == 'l' || suffix == 'g' || suffix == 'i' : Character.isLetter(suffix)) {
            digits = text.substring(0, text.length() - 1);
        } else {
            suffix = 0;
        }
        if (!hex && (digits.contains(".") || digits.contains("e") || suffix == 'd' || suffix == 'f')) {
            return suffix == 'd' ? (Object) Double.valueOf(digits) : suffix == 'f' ? (Object) Float.valueOf(digits) : new BigDecimal(digits);
        }
        BigInteger value = hex ? new BigInteger(digits.substring(2), 16) : new BigInteger(digits);
        if (suffix == 'l') {
            return value.longValue();
        }
        if (suffix == 'g') {
            return value;
        }
        return value.bitLength() < 32 ? (Object) value.intValue() : value.bitLength() < 64 ? (Object) value.longValue() : value;
    }

    /** java.lang.String for a string, the value's class for others; null for null. */
    @Nullable
    @Override
    public PsiType getType() {
        Object value = getValue();
        if (value == null) {
            return null;
        }
        return PsiType.getTypeByName(value.getClass().getName(), getProject(), GlobalSearchScope.allScope(getProject()));
    }
}
