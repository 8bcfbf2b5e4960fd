// Stand-in for IntelliJ's com.intellij.diff.comparison.ComparisonUtil (IDE platform, not in
// kotlin-compiler): isEquals, which the callers use to tell whether a regenerated text differs from
// the current one; under IGNORE_WHITESPACES the texts are compared with all whitespace left out.
package com.intellij.diff.comparison;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComparisonUtil {

    public static boolean isEquals(@Nullable CharSequence text1, @Nullable CharSequence text2,
                                   @NotNull ComparisonPolicy policy) {
        if (text1 == null || text2 == null) {
            return text1 == text2;
        }
        if (policy == ComparisonPolicy.IGNORE_WHITESPACES) {
            return withoutWhitespace(text1).equals(withoutWhitespace(text2));
        }
        return text1.toString().contentEquals(text2);
    }

    private static String withoutWhitespace(CharSequence text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
