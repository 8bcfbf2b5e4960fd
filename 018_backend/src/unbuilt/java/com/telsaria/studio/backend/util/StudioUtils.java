/*
 * Static helpers used with IntelliJ Project objects: turning identifiers into readable captions,
 * shortening stack traces, building small HTML snippets, parsing locale lists, comparing values
 * and running write commands. makeScreenNaturalCaption relies on makeNaturalMessage, and for
 * browse or lookup screens also on pluralForm, which reads the project's PluginProjectConfig state
 * to decide whether to pluralize. The caption methods accept a null project, and then the plural
 * form is always used.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.atteo.evo.inflector.English;
import org.jetbrains.annotations.NotNull;

public class StudioUtils {

    public static boolean isTrue(Object value) {
        return value instanceof Boolean && (Boolean) value;
    }

    public static Throwable getRootCause(Throwable throwable) {
        Throwable rootCause = ExceptionUtils.getRootCause(throwable);
        // ExceptionUtils gives null when there is no nested cause, so the exception itself is
        // returned.
        return rootCause != null ? rootCause : throwable;
    }
    public static String truncateStackTrace(Throwable throwable, int lines, boolean useHtml) {
        StringBuilder sb = new StringBuilder();
        int line = 1;
        Iterable<String> split = Splitter.on('\n')
                .omitEmptyStrings()
                .split(Throwables.getStackTraceAsString(throwable));
        Iterator<String> iter = split.iterator();
        while (iter.hasNext()) {
            String data = iter.next();
            // Each line is HTML-escaped even when useHtml is false, and only the line separator
            // depends on the flag.
            sb.append(StringEscapeUtils.escapeHtml(data)).append(useHtml ? "<br/>" : "\n");
            // The counter is tested after each append, so lines=2 keeps two lines, and a value of
            // zero or less still keeps one.
            if (line++ >= lines) break;
        }
        // The marker is added only when lines remain beyond the limit, and blank lines are never
        // counted.
        if (iter.hasNext()) {
            sb.append(" ...");
        }
        return sb.toString();
    }

    public static String makeNaturalMessage(String value) {
        return makeNaturalMessage(value, false);
    }

    public static String makeNaturalMessage(String value, boolean firstLower) {
        Objects.requireNonNull(value);

        // Only the last dot-separated segment is used, so "com.app.UserRole" gives "User Role",
        // and a value of only dots has no segment, which makes getLast throw.
        String lastPart = Iterables.getLast(Splitter.on('.').omitEmptyStrings().split(value));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lastPart.length(); i++) {
            char ch = lastPart.charAt(i);
            if (i == 0) {
                sb.append(Character.toUpperCase(ch));
            } else {
                if (Character.isUpperCase(ch)) {
                    // With firstLower the letters that start later words are lowercased, so
                    // "UserRole" becomes "User role", and "_" or "-" become plain spaces.
                    sb.append(" ").append(firstLower ? Character.toLowerCase(ch) : ch);
                } else if (ch == '_' || ch == '-') {
                    sb.append(" ");
                } else {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    public static String pluralForm(String singleForm, @Nullable Project project) {
        if (project == null) {
            return English.plural(singleForm);
        }

        PluginProjectConfig projectConfig = PluginProjectConfig.getInstance(project);

        // The plural is used only when the project's pluralForms setting is on, and otherwise the
        // single form is returned unchanged.
        return projectConfig.getState().pluralForms ? English.plural(singleForm) : singleForm;
    }

    public static String makeScreenNaturalCaption(String screenId, @Nullable Project project) {
        Objects.requireNonNull(screenId);
        int idx = screenId.indexOf('$');
        // The prefix ends at the first "$", or at the first "_" if there is no "$", and with
        // neither the whole id is used because idx stays -1.
        if (idx < 0)
            idx = screenId.indexOf('_');

        String simpleName = screenId.substring(idx + 1);
        Iterable<String> parts = Splitter.on('.')
                .omitEmptyStrings()
                .split(simpleName);
        int partsCount = Iterables.size(parts);
        // "app_UserProfile" has one part and gives "User Profile", and an id left with no parts is
        // returned as it is.
        if (partsCount == 1) {
            return makeNaturalMessage(Iterables.getLast(parts));
        } else if (partsCount == 0) {
            return screenId;
        }
        switch (Iterables.getLast(parts).toLowerCase()) {
            case "browse":
            case "lookup":
                // The segment before the suffix names the subject, so "app_User.browse" gives
                // "Users" when plurals are on.
                return pluralForm(makeNaturalMessage(Iterables.get(parts, partsCount - 2)), project);
            case "edit":
                return makeNaturalMessage(Iterables.get(parts, partsCount - 2));
            default:
                // Any other suffix keeps the dotted name after the prefix, for example
                // "User.view".
                return simpleName;
        }
    }

    public static boolean equalsTrimmed(Object o1, Object o2) {
        // Trimming applies only when both values are strings, so " a" equals "a", but the string
        // "1" never equals the number 1.
        if (o1 instanceof String && o2 instanceof String) {
            o1 = o1.toString().trim();
            o2 = o2.toString().trim();
        }

        return ObjectUtils.equals(o1, o2);
    }

    public static Map<String, Locale> parseLocales(String localesStr) {
        // Expects "key|lang" or "key|lang-COUNTRY" pairs separated by semicolons, so
        // "en|en;pt|pt-BR" gives en to Locale("en") and pt to Locale("pt", "BR"). A pair without
        // "|" throws ArrayIndexOutOfBoundsException.
        String[] split = localesStr.split(";");

        // The LinkedHashMap keeps the input order, and a repeated key takes the later locale but
        // stays at its first position.
        Map<String, Locale> locales = new LinkedHashMap<>(split.length);
        for (String localePair : split) {
            String[] locale = localePair.split("\\|");
            String[] localeVal = locale[1].split("-");

            if (localeVal.length == 1) {
                locales.put(locale[0], new Locale(locale[1]));
            } else {
                locales.put(locale[0], new Locale(localeVal[0], localeVal[1]));
            }
        }
        return locales;
    }

    public static String getDocumentationUrl(Project project, String documentation, String version, Locale locale) {
        if (PlatformVersion.platform_6_0_plus(project)) {
            // Only Russian adds a language suffix in the newer form, and the older form always
            // puts the language code in the path and ends with "#".
            String langSuffix = locale.getLanguage().equals("ru") ? "-ru" : "";
            return "https://doc.cuba-platform.com/" + documentation + "-" + version + langSuffix + "/";
        } else {
            return "https://docs.cuba-platform.com/cuba/" + version + "/" + documentation + "/" + locale.getLanguage() + "/html-single/" + documentation + ".html#";
        }
    }

    public static String convertToHtmlList(Collection<?> listRows, Function<Object, String> transform, boolean ordered) {
        StringBuilder html = new StringBuilder();
        html.append(ordered ? "<ol>" : "<ul>");
        // Rows appear in the collection's iteration order, and the transform's text is inserted as
        // it is.
        for (Object row : listRows) {
            html.append("<li>").append(transform.apply(row)).append("</li>");
        }
        html.append(ordered ? "</ol>" : "</ul>");
        return html.toString();
    }

    public static String convertToHtmlText(String text) {
        // The regex "\\n" matches each newline character, so "a\nb" becomes "<html>a<br>b</html>".
        return "<html>" + text.replaceAll("\\n", "<br>") + "</html>";
    }

    /**
     * Returns the original value of a property if the given value is an additive one. Namely, "+value" ==> "value".
     * Otherwise, returns the given value as is (null for null).
     */
    @Nullable
    public static String fromAdditiveProperty(@Nullable String value) {
        if (value == null) {
            return null;
        }
        if (value.startsWith("+")) {
            // Whitespace is trimmed only from prefixed values, so "+ x " gives "x" while " x "
            // stays unchanged.
            return value.substring(1).trim();
        } else {
            return value;
        }
    }

    public static boolean isAdditiveProperty(@Nullable String value) {
        // A null value gives false.
        return StringUtils.startsWith(value, "+");
    }

    @Nullable
    public static String getKeyFromValue(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry: map.entrySet()) {
            // The first key in the map's iteration order wins, and a null value matches entries
            // whose value is null.
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static int compare(Comparable c1, Comparable c2, boolean nullsLast) {
        if (c1 == c2) { // we'll also catch here case when both are nulls
            return 0;
        } else if (c1 == null) {
            // With nullsLast a null sorts after any non-null value, and without it before.
            return nullsLast ? 1 : -1;
        } else if (c2 == null) {
            return nullsLast ? -1 : 1;
        }

        return c1.compareTo(c2);
    }

    public static <T> T runWriteCommandAction(Project project, String name, @NotNull Computable<T> computable) {
        // The computable runs inside a named write command built on the project, and its result is
        // handed back to the caller.
        return ((WriteCommandAction.Builder)WriteCommandAction.writeCommandAction(project).withName(name)).compute(computable::compute);
    }
}
