/*
 * Converts between naming styles used for generated code and metadata: camel case to spaced,
 * joined or upper-case database names, enum constants to labels, paths to packages, accessor names
 * to property names and free text to Java identifiers. The camel-case conversions run through
 * replaceWords, which inserts a joiner before capitals it finds; the other methods are independent
 * string helpers.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiNameHelper;
import com.intellij.util.ArrayUtilRt;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NamingUtil {

    /**
     * \W matches any character other than ASCII letters, digits and underscore, so
     * convertToJavaIdentifier splits on spaces, dashes, dots and the like.
     */
    public static final Pattern NON_WORD_CHAR_PATTERN = Pattern.compile("\\W");
    public static final Pattern SPACE_PATTERN = Pattern.compile("\\s+");

    public static String divideWordsBySpaces(String s) {
        return replaceWords(s, false, false, " ");
    }

    public static String divideWordsBy(String s, String joiner) {
        return replaceWords(s, true, false, joiner);
    }

    public static String createPropertyDescription(String s) {
        return replaceWords(s, false, true, " ");
    }

    public static String decapitalFirst(String s) {
        if (s.isEmpty())
            return s;

        // Only the first character changes: Name becomes name, URL becomes uRL.
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    public static String replaceWords(String s, boolean lower, boolean capitalizeFirst, String joiner) {
        StringBuilder sbuf = new StringBuilder(s);
        int i = 0;
        // The scan starts at index 1, so the first character is never split off: orderLine becomes
        // order Line with joiner " ". After an insertion, i += 2 steps over a one-character
        // joiner, as passed by the calls in this class, and the capital it precedes.
        do {
            do {
                i++;
            } while (i < sbuf.length() && !Character.isUpperCase(sbuf.charAt(i)));

            if (i < sbuf.length()) {
                sbuf.replace(i, i + 1, joiner + sbuf.charAt(i));
                i += 2;
            }
        } while (i < sbuf.length());

        String res = sbuf.toString();

        // Lowering happens after joining, so divideWordsBy("orderLine", "_") gives order_line.
        if (lower)
            res = res.toLowerCase();

        if (capitalizeFirst) {
            // The first letter is read from sbuf, whose first character the joiner never moves; an
            // empty s makes charAt(0) throw StringIndexOutOfBoundsException.
            res = Character.toUpperCase(sbuf.charAt(0)) + res.substring(1);
        }

        return res;
    }

    public static String convertEnumLabel(String label) {
        // IN_PROGRESS becomes in progress, then WordUtils capitalizes each space-separated word,
        // giving In Progress.
        label = label.toLowerCase().replace('_', ' ');
        return WordUtils.capitalize(label);
    }

    public static String entityNameToTableName(String entityName) {

        // $ and _ are removed first, so only capitals mark word breaks: sales$OrderLine becomes
        // salesOrderLine, then SALES_ORDER_LINE.
        String tableName = entityName
                .replace("$", "")
                .replace("_", "");

        tableName = divideWordsBy(tableName, "_").toUpperCase();

        return tableName;
    }

    public static String propertyToColumnName(String propertyName) {
        // createTs becomes create_ts, then CREATE_TS.
        return divideWordsBy(propertyName, "_").toUpperCase();
    }

    public static String normalizePath(String path) {
        // Adds a leading slash only when missing; an empty path becomes /.
        return path.startsWith("/") ? path : "/" + path;
    }

    public static String convertToPackageName(String relativePath) {
        // /org/demo becomes org.demo; only one leading dot is dropped.
        String packageName = relativePath.replace('/', '.');
        if (packageName.startsWith("."))
            packageName = packageName.substring(1);
        return packageName;
    }

    public static String getShortClassName(String fullName) {
        // With no dot, lastIndexOf gives -1 and the whole name is returned.
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    @Nullable
    public static String methodNameToPropertyName(String methodName) {
        // getName gives name and isActive gives active; a bare get or is, or any other name, gives
        // null.
        if (methodName.startsWith("get") && methodName.length() > 3)
            return methodName.substring(3, 4).toLowerCase() + methodName.substring(4);

        if (methodName.startsWith("is") && methodName.length() > 2)
            return methodName.substring(2, 3).toLowerCase() + methodName.substring(3);

        return null;
    }

    @NotNull
    public static String[] splitListOfFiles(@Nullable String value) {
        // Blank or null input gives an empty array; otherwise runs of whitespace separate entries,
        // and trimming first avoids an empty leading entry.
        return StringUtils.isBlank(value) ?
                ArrayUtilRt.EMPTY_STRING_ARRAY : SPACE_PATTERN.split(value.trim());
    }

    public static String convertToJavaIdentifier(@NotNull String base, PsiNameHelper nameHelper) {
        String[] words = NON_WORD_CHAR_PATTERN.split(base);
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (!word.isEmpty()) {
                // The first word keeps its case, and later words get an upper-case first letter. A
                // later word that starts with '_' is dropped whole, so my-app name gives
                // myAppName.
                if (i == 0) {
                    result.append(word);
                } else {
                    char first = word.charAt(0);
                    if (first != '_') result.append(Character.toUpperCase(first)).append(word.substring(1));
                }
            }
        }
        String name = result.toString();
        // If the joined text is not a valid identifier, for example 2Go from 2 go, an underscore
        // is prefixed, giving _2Go.
        return nameHelper.isIdentifier(name) ? name : '_' + name;
    }

    @Contract("null -> null")
    @Nullable
    public static String fromAdditiveProperty(@Nullable String s) {
        if (s == null) {
            return null;
        } else if (s.startsWith("+")) {
            // + extra gives extra; text without a leading plus is returned untrimmed.
            return s.substring(1).trim();
        } else {
            return s;
        }
    }

    public static String concatPackageNames(String parentPackageName, String childPackageName) {
        // A null or empty parent returns the child alone, so no leading dot appears.
        if (StringUtils.isEmpty(parentPackageName))
            return childPackageName;
        else
            return parentPackageName + '.' + childPackageName;
    }

    /**
     * Concatenates a package name with a class name and returns a fully-qualified
     * class name
     */
    public static String concatPackageWithClass(@Nullable String packageName, String className) {
        return concatPackageNames(packageName, className);
    }

    public static String getPackageName(String className) {
        // a.b.C gives a.b; a name with no dot gives an empty string.
        int lastDotIndex = className.lastIndexOf('.');
        if (lastDotIndex == -1) {
            return "";
        }
        return className.substring(0, lastDotIndex);
    }
}
