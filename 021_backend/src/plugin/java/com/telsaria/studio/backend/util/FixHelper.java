/*
 * Helpers for an IntelliJ plugin: showing a file or element in the IDE, building a single
 * properties-file entry as a PSI element, and turning code identifiers into readable phrases. The
 * two IDE methods ask for the focused data context and act asynchronously once it is ready.
 * createProperty writes one line of properties text with getPropertyText and escape, then parses
 * it back into a property. makeNaturalMessage uses appendSpace to decide where word breaks fall.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.CaseFormat;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeView;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesElementFactory;
import com.intellij.lang.properties.psi.codeStyle.PropertiesCodeStyleSettings;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.PsiNavigateUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FixHelper {

    public static void openFileInIde(PsiFile psi) {
        // The callback runs only after the focus data context resolves, so the selection may
        // happen after this method returns.
        DataManager.getInstance().getDataContextFromFocus().doWhenDone((dataContext) -> {
            IdeView ide = DataKeys.IDE_VIEW.getData(dataContext);
            // With no IDE view in the focused context, the call silently does nothing.
            if (ide == null) {
                return;
            }

            ide.selectElement(psi);
        });
    }

    public static void viewElementInIde(PsiFile psi, PsiElement element) {
        DataManager.getInstance().getDataContextFromFocus().doWhenDone((dataContext) -> {
            IdeView ide = DataKeys.IDE_VIEW.getData(dataContext);
            if (ide == null) {
                return;
            }
            // The file is selected in the project view first, then the editor moves to the element
            // inside it.
            ide.selectElement(psi);
            PsiNavigateUtil.navigate(element);
        });
    }

    public static IProperty createProperty(Project project, String key, String value) {
        // The text is parsed as a throwaway properties file, and its single parsed line is taken
        // as the first property.
        return PropertiesElementFactory.createPropertiesFile(project, getPropertyText(key, value, null, project, true)).
                getProperties().get(0);
    }

    private static final char DEFAULT_KEY_VALUE_DELIMITER;

    static {
        DEFAULT_KEY_VALUE_DELIMITER = '=';
    }

    @NotNull
    private static String getPropertyText(@NotNull String key, @NotNull String value, @Nullable Character delimiter, @Nullable Project project, boolean escaping) {
        if (delimiter == null) {
            // With a project, the project's properties code style delimiter is used; otherwise
            // '='.
            delimiter = project == null ? DEFAULT_KEY_VALUE_DELIMITER : PropertiesCodeStyleSettings.getInstance(project).getDelimiter();
        }

        String spacesAroundKeySeparator = new String(new char[]{delimiter.charValue()});
        // Only '=' gets spaces around it, so key "a" and value "x" give "a = x", while a ':'
        // delimiter gives "a:x".
        if (DEFAULT_KEY_VALUE_DELIMITER == delimiter.charValue()) {
            spacesAroundKeySeparator = " " + spacesAroundKeySeparator + " ";
        }

        String propertyText = (escaping ? escape(key) : key) + spacesAroundKeySeparator + (escaping ? PropertiesElementFactory.escapeValue(value, delimiter.charValue()) : value);

        return propertyText;
    }

    @NotNull
    private static String escape(@NotNull String s) {
        String out = s;
        // A leading '#' or '!' would make the line a comment, so one backslash goes in front.
        if (StringUtil.startsWithChar(s, '#') || StringUtil.startsWithChar(s, '!')) {
            out = "\\" + s;
        }

        // Unescaped, any of these characters would end the key early. (kotlin-compiler's StringUtil
        // has no escapeChars: each of them gets its backslash here.)
        String escaped = out.replaceAll("([=: \t])", "\\\\$1");

        return escaped;
    }

    /**
     * Turns an identifier (UPPER_UNDERSCORE, camelCase, dashed) into a capitalized, space-separated phrase.
     */
    @NotNull
    public static String makeNaturalMessage(String s) {
        // Underscores are ignored in the check, so "MAX_SIZE" counts as all upper case, while
        // "maxSize" or an empty string does not.
        if (StringUtils.isAllUpperCase(s.replace("_", ""))) {
            // Underscores become spaces first, so Guava sees one word and capitalises only its
            // first letter: "MAX_SIZE" becomes "MAX SIZE" and then "Max size".
            String converted = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, s.replace('_', ' '));

            return converted;
        } else {
            StringBuilder out = new StringBuilder();
            char[] chars = s.toCharArray();
            int length = s.length();

            for (int i = 0; i < length; ++i) {
                char c = chars[i];
                if (i == 0) {
                    out.append(Character.toUpperCase(c));
                } else if (Character.isUpperCase(c)) {
                    appendSpace(out, false);
                    // A capital that starts a new word is lowered unless the next char is also
                    // upper case, so "fooBar" gives "Foo bar" but "parseHTML" gives "Parse HTML".
                    if (out.charAt(out.length() - 1) == ' ' && (i == length - 1 || Character.isLowerCase(chars[i + 1]))) {
                        out.append(Character.toLowerCase(c));
                    } else {
                        out.append(c);
                    }
                } else if (c != '_' && c != '-') {
                    out.append(c);
                } else {
                    // '_' and '-' are always replaced by a space, so "foo-bar" gives "Foo bar".
                    appendSpace(out, true);
                }
            }

            String result = out.toString();

            return result;
        }
    }

    private static void appendSpace(StringBuilder sb, boolean forceAppend) {
        int len = sb.length();
        if (len == 0) {
            sb.append(' ');
        } else {
            char lastChar = sb.charAt(len - 1);
            // No space is added after an existing space, so runs of separators such as "a__b"
            // collapse to "A b". Unforced calls add one only after a lowercase char, which keeps
            // acronyms together.
            if (lastChar != ' ' && (forceAppend || Character.isLowerCase(lastChar))) {
                sb.append(' ');
            }

        }
    }
}
