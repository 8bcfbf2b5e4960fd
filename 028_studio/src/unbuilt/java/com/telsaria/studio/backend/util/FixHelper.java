/*
 * Helpers for IDE fixes: revealing a file through focus-based callbacks, building one properties
 * entry in memory, and turning an identifier into readable text. createProperty relies on
 * getPropertyText and escape for properties syntax. The text methods share reportNullArgument,
 * which maps an index to the matching exception.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.CaseFormat;
import com.intellij.ide.DataManager;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesElementFactory;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.codeStyle.PropertiesCodeStyleSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FixHelper {

    /**
     * Used when no project is given. Whenever the chosen delimiter equals this one,
     * getPropertyText surrounds it with spaces.
     */
    private static final char DEFAULT_KEY_VALUE_DELIMITER = '=';

    public static void openFileInIde(PsiFile file) {
        // The data context is obtained asynchronously, so the file is selected only after the
        // focus lookup completes, possibly after this method returns.
        DataManager.getInstance().getDataContextFromFocus().doWhenDone(new FixHelper$1(file));
    }

    public static void viewElementInIde(PsiFile file, PsiElement elementNavigateTo){
        DataManager.getInstance().getDataContextFromFocus().doWhenDone(new FixHelper$2(file, elementNavigateTo));
    }


    /**
     * Builds the text with the project's delimiter and escaping, parses it as a one-entry
     * properties file, and returns that entry.
     */
    public static IProperty createProperty(Project project, String key, String value) {
        final String text = getPropertyText(key, value, null, project, true);
        final PropertiesFile file = PropertiesElementFactory.createPropertiesFile(project, text);
        return file.getProperties().get(0);
    }

    private static
    @NotNull
    String getPropertyText(@NotNull String key, @NotNull String value, @Nullable Character keyValueDelimiter, @Nullable Project project, boolean escape) {
        if (key == null) {
            reportNullArgument(0);
        }
        if (value == null) {
            reportNullArgument(1);
        }
        if (keyValueDelimiter == null) {
            // An explicit delimiter wins. Otherwise the delimiter is '=' when there is no project,
            // or else the delimiter from the project's properties code style.
            keyValueDelimiter = project == null ? DEFAULT_KEY_VALUE_DELIMITER : PropertiesCodeStyleSettings.getInstance(project).getDelimiter();
        }
        // With '=' the text reads key = value; with ':' it reads key:value, with no spaces.
        final String delimiterWithWhitespace = DEFAULT_KEY_VALUE_DELIMITER == keyValueDelimiter ? " " + keyValueDelimiter + " " : String.valueOf(keyValueDelimiter);
        String text = (escape ? escape(key) : key) + delimiterWithWhitespace + (escape ? PropertiesElementFactory.escapeValue(value, keyValueDelimiter) : value);
        if (text == null) {
            reportNullArgument(2);
        }
        return text;
    }

    private static
    @NotNull
    String escape(@NotNull String s) {
        if (s == null) {
            reportNullArgument(3);
        }
        // A leading # or ! would start a comment line in properties syntax, so it gets a
        // backslash.
        if (StringUtil.startsWithChar(s, '#') || StringUtil.startsWithChar(s, '!')) {
            s = "\\" + s;
        }
        // Equals, colon, space and tab would end the key, so each is escaped; for example, a b
        // becomes a\ b.
        String result = StringUtil.escapeChars(s, '=', ':', ' ', '\t');
        if (result == null) {
            reportNullArgument(4);
        }
        return result;
    }

    @NotNull
    public static String makeNaturalMessage(String id) {
        // all letters upper case, ignoring underscores
        if (StringUtils.isAllUpperCase(id.replace("_", ""))) {
            // An all-uppercase id such as FOO_BAR has its underscores turned into spaces first, so
            // the conversion sees a single word and yields Foo bar. An empty id is not
            // all-uppercase for StringUtils, so it falls through to the loop and returns an empty
            // string.
            final String result = CaseFormat.UPPER_UNDERSCORE
                    .to(CaseFormat.UPPER_CAMEL, id.replace('_', ' '));
            if (result == null) {
                reportNullArgument(5);
            }
            return result;
        }

        final StringBuilder sb = new StringBuilder();
        char[] chars = id.toCharArray();
        final int end = id.length();
        // The first char is uppercased, a capital gets a space before it when the previous char is
        // lowercase, and each _ or - becomes a space. For example, firstName gives First name,
        // userID gives User ID, and my_value gives My value.
        for (int i = 0; i < end; i++) {
            char ch = chars[i];
            if (i == 0) {
                sb.append(Character.toUpperCase(ch));
                continue;
            }
            if (Character.isUpperCase(ch)) {
                appendSpace(sb, false);
                // A capital right after a space is lowered unless it is followed by another
                // capital, so acronyms keep their case: in a-B the B is last and becomes b, giving
                // A b.
                if (sb.charAt(sb.length() - 1) == ' ' &&
                        (i == end - 1 || Character.isLowerCase(chars[i + 1]))) {
                    sb.append(Character.toLowerCase(ch));
                } else {
                    sb.append(ch);
                }
            } else if (ch == '_' || ch == '-') {
                appendSpace(sb, true);
            } else {
                sb.append(ch);
            }
        }

        final String result = sb.toString();
        if (result == null) {
            reportNullArgument(6);
        }
        return result;

    }

    /**
     * Adds a space unless the builder already ends in one. Without force, the last char must also
     * be lowercase, so runs of capitals stay joined. An empty builder always gets a space.
     */
    private static void appendSpace(StringBuilder sb, boolean force) {
        int len = sb.length();
        if (len == 0) {
            sb.append(' ');
            return;
        }
        final char lastChar = sb.charAt(len - 1);
        if (lastChar != ' ' && (force || Character.isLowerCase(lastChar))) {
            sb.append(' ');
        }
    }


    @SuppressWarnings("ALL")
    private static void reportNullArgument(int i) {
        String format;
        final Object[] args;
        switch (i) {
            default: {
                format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                args = new Object[]{ "name", "com/telsaria/studio/backend/util/FixHelper", "getPropertyText"};
                break;
            }
            case 1: {
                args = new Object[]{ "value", "com/telsaria/studio/backend/util/FixHelper", "getPropertyText"};
                break;
            }
            case 0:  {
                args = new Object[]{ "name", "com/telsaria/studio/backend/util/FixHelper", "getPropertyText"};
                break;
            }
            case 2: {
                args = new Object[]{ "com/telsaria/studio/backend/util/FixHelper", "getPropertyText"};
                break;
            }
            case 5:
            case 6:
                args = new Object[]{"com/telsaria/studio/backend/util/FixHelper", "makeNaturalMessage"};
                break;

            case 3:
                args = new Object[]{"name", "com/telsaria/studio/backend/util/FixHelper", "escape"};
                break;
            case 4:
                args = new Object[]{"com/telsaria/studio/backend/util/FixHelper", "escape"};
                break;
        }
        switch (i) {
            default: {
                format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
            }
            case 2:
                format = "@NotNull method %s.%s must not return null";
                break;
            case 5:
            case 6:
                format = "@NotNull method %s.%s must not return null";
                break;
            case 4:
                format = "@NotNull method %s.%s must not return null";
                break;

        }
        switch (i) {
            default:
                throw new IllegalArgumentException(String.format(format, args));
            case 2:
            case 4:
            case 5:
            case 6:
                throw new IllegalStateException(String.format(format, args));
        }
    }


}
