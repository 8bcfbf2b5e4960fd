/*
 * Stateless helpers for the studio UI. They turn identifiers and entity screen ids into display
 * captions, format stack traces and lists as HTML, parse a locale list, build documentation
 * addresses and handle version strings with a leading "+". The caption helpers chain together:
 * getEntityCaption picks a name segment, toCaption splits camel case and separators into words,
 * and pluralize consults the project's makePluralForm property.
 */
package com.telsaria.studio.common;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.pm.PlatformUtils;
import com.telsaria.studio.common.model.ProjectDirectory;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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

public class StudioUtils {

    public static boolean isTrue(Object value) {
        // Only a Boolean true passes; null or the string "true" return false.
        return value instanceof Boolean && (Boolean) value;
    }

    public static Throwable getRootCause(Throwable exception) {
        Throwable root = ExceptionUtils.getRootCause(exception);
        // commons-lang returns null when there is no cause, so the exception itself then counts as
        // the root.
        return root == null ? exception : root;
    }

    public static String getStackTraceHtml(Throwable e, int maxLines, boolean useBreaks) {
        final StringBuilder text = new StringBuilder();
        // omitEmptyStrings drops blank lines, so they do not count towards maxLines.
        final Splitter lines = Splitter.on('\n').omitEmptyStrings();
        final String stackTrace = Throwables.getStackTraceAsString(e);
        int lineNum = 1;
        final Iterator<String> iter = lines.split(stackTrace).iterator();
        while (iter.hasNext()) {
            final String line = iter.next();
            text.append(StringEscapeUtils.escapeHtml(line))
                    .append(useBreaks ? "<br/>" : "\n");
            if (lineNum >= maxLines) {
                break;
            }
            lineNum++;
        }
        if (iter.hasNext()) {
            text.append(" ...");
        }
        return text.toString();
    }

    public static String toCaption(String value) {
        return toCaptionWords(value, false);
    }

    public static String toCaptionWords(String value, boolean lowerCase) {
        Objects.requireNonNull(value);
        final Splitter splitter = Splitter.on('.').omitEmptyStrings();
        // Only the text after the last dot is used; an empty or all-dot value has no segment, so
        // getLast throws NoSuchElementException.
        String strVal = Iterables.getLast(splitter.split(value));
        StringBuilder buf = new StringBuilder();
        // Example: "com.app.myField_name" gives "My Field name", or "My field name" when lowerCase
        // is true.
        for (int i = 0; i < strVal.length(); ++i) {
            char ch = strVal.charAt(i);
            if (i == 0) {
                buf.append(Character.toUpperCase(ch));
            } else if (Character.isUpperCase(ch)) {
                buf.append(" ").append(lowerCase ? Character.toLowerCase(ch) : ch);
            } else if (ch == '_' || ch == '-') {
                buf.append(" ");
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    public static String pluralize(String value, @Nullable Project baseProject) {
        if (baseProject == null) {
            return English.plural(value);
        } else {
            // Boolean.valueOf is true only for "true" in any letter case; any other value keeps
            // the word singular.
            Boolean makePluralForm = Boolean.valueOf(baseProject.getProperty("makePluralForm", "true"));
            if (makePluralForm) {
                return English.plural(value);
            } else {
                return value;
            }
        }
    }

    public static String getEntityCaption(String entity, @Nullable Project baseProject) {
        Objects.requireNonNull(entity);
        // Without a '$', indexOf gives -1 and the whole id is used.
        String name = entity.substring(entity.indexOf('$') + 1);
        Iterable<String> entityName = Splitter.on('.').omitEmptyStrings().split(name);
        int len = Iterables.size(entityName);

        // Example: "app$Customer.browse" splits into Customer and browse, so the browse case
        // returns pluralize("Customer"); "app$Customer" alone gives "Customer".
        if (len == 1) {
            return toCaption(Iterables.getLast(entityName));
        } else if (len == 0) {
            return entity;
        } else {
            String suffix = Iterables.getLast(entityName);
            switch (suffix.toLowerCase()) {
                case "browse":
                case "lookup":
                    String prev = Iterables.get(entityName, len - 2);
                    return pluralize(toCaption(prev), baseProject);
                case "edit":
                    prev = Iterables.get(entityName, len - 2);
                    return toCaption(prev);
                // An unknown suffix returns the part after '$' unchanged, dots included, without
                // captioning.
                default:
                    return name;
            }
        }
    }

    public static boolean equalsTrimmed(Object obj1, Object obj2) {
        if (obj1 instanceof String && obj2 instanceof String) {
            // Trimming applies only when both values are strings; other values compare with
            // null-safe equals.
            obj1 = obj1.toString().trim();
            obj2 = obj2.toString().trim();
        }

        return ObjectUtils.equals(obj1, obj2);
    }

    /**
     * Input like "English|en;Deutsch|de-AT" maps each display name to a locale, keeping input
     * order.
     */
    public static Map<String, Locale> parseLocales(String locales) {
        final String[] split = locales.split(";");
        final Map<String, Locale> result = new LinkedHashMap<>(split.length);
        for (String localeStr : split) {
            // Each entry needs a '|', or locName[1] throws; a language code with more than one '-'
            // keeps only its first two parts.
            final String[] locName = localeStr.split("\\|");
            final String[] lang = locName[1].split("-");
            final Locale locale = lang.length == 1 ? new Locale(locName[1]) : new Locale(lang[0], lang[1]);
            // A repeated name replaces the earlier locale but keeps the position it was first
            // inserted at.
            result.put(locName[0], locale);
        }
        return result;
    }

    public static String getDocsUrl(Project project, String docName, String baseVersion, Locale locale) {
        // The newer site puts the doc name, version and a "-ru" marker in one path segment; the
        // older one nests version, doc name and language, and ends with '#'.
        if (PlatformUtils.usesNewDocsSite(project.getBaseProjectsGroup())) {
            String ruPostfix = locale.getLanguage().equals("ru") ? "-ru" : "";
            return "https://doc.cuba-platform.com/" +
                    docName + "-" + baseVersion + ruPostfix + "/";
        } else {
            return "https://docs.cuba-platform.com/cuba/" + baseVersion +
                    "/" + docName + "/" + locale.getLanguage() + "/html-single/" +
                    docName + ".html#";
        }
    }

    public static String toHtmlList(Collection<?> elements, Function<Object, String> converter, boolean ordered) {
        StringBuilder table = new StringBuilder();
        table.append(ordered ? "<ol>" : "<ul>");
        for (Object path : elements) {
            table.append("<li>").append(converter.apply(path)).append("</li>");
        }
        table.append(ordered ? "</ol>" : "</ul>");
        return table.toString();
    }

    @Nullable
    public static String stripPlusPrefix(@Nullable String version) {
        // The rest is trimmed only when a '+' was stripped, so "+ 7.2" gives "7.2" while " 7.2"
        // stays as it is.
        return (version == null) ? null :
                (version.startsWith("+") ? version.substring(1).trim() : version);
    }

    public static boolean hasPlusPrefix(@Nullable String version) {
        // Null-safe: a null version gives false.
        return StringUtils.startsWith(version, "+");
    }

    @Nullable
    public static String findKeyByValue(Map<String, String> map, String value) {
        // Map iteration order decides which key is returned when several keys share the value.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    public static String findLastExistingFile(List<String> fileNames, ProjectDirectory rootDir) {
        // Searches from the end, so later names take precedence.
        for (int i = fileNames.size() - 1; i >= 0; i--) {
            String fileName = fileNames.get(i);
            if (Files.exists(rootDir.resolve(fileName))) {
                return fileName;
            }
        }

        // When no file exists, the last name is still returned, or "" for an empty list.
        return fileNames.isEmpty() ? "" : fileNames.get(fileNames.size() - 1);
    }
}
