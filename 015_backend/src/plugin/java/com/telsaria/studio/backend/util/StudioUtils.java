/*
 * General helpers for the plugin backend. They turn identifiers and screen ids into readable
 * captions, build HTML fragments and documentation paths, parse and validate locale codes, and
 * compare or pick values with null handling. They also run work on the UI thread or inside a write
 * command, and produce REST client credentials. All methods are static and keep no state of their
 * own; they read project settings, the project SDK and application properties.
 * makeScreenNaturalCaption builds on makeNaturalMessage and pluralForm.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.ui.configuration.ProjectSettingsService;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.IllformedLocaleException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.atteo.evo.inflector.English;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioUtils {

    public static final String MANUAL = "manual";
    public static final String FTS = "fts";
    public static final String CHARTS = "charts";

    /**
     * Accepts only a Boolean holding true; null, the string "true" and other types all give false.
     */
    public static boolean isTrue(Object o) {
        return (o instanceof Boolean) && ((Boolean) o);
    }

    /**
     * Returns the innermost cause in the chain, or the throwable itself when it has no cause.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable rootCause = ExceptionUtils.getRootCause(throwable);
        return rootCause != null ? rootCause : throwable;
    }

    /**
     * Keeps at most the given number of non-empty stack trace lines. Each line is HTML-escaped and
     * ended by a br tag or a newline, and " ..." is appended when lines were cut. Example: a limit
     * of 3 on a ten-line trace gives three lines plus " ...". A limit of zero or less still keeps
     * the first line.
     */
    public static String truncateStackTrace(Throwable throwable, int lines, boolean html) {
        StringBuilder sb = new StringBuilder();
        Splitter splitter = Splitter.on('\n').omitEmptyStrings();
        Iterable<String> split = splitter.split(Throwables.getStackTraceAsString(throwable));
        int lineNumber = 1;
        Iterator<String> iterator = split.iterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            sb.append(StringEscapeUtils.escapeHtml(line)).append(html ? "<br/>" : "\n");
            if (lineNumber >= lines) {
                break;
            }
            lineNumber++;
        }
        if (iterator.hasNext()) {
            sb.append(" ...");
        }

        return sb.toString();
    }

    public static String makeNaturalMessage(String name) {
        return makeNaturalMessage(name, false);
    }

    /**
     * Builds a caption from the last dot-separated segment. The first character is upper-cased, a
     * space goes before an upper-case letter that follows a lower-case one, and each underscore or
     * hyphen becomes a space. Example: "com.app.firstName" gives "First Name", or "First name"
     * when allWordsLowerCase is set. "HTTPServer" stays unsplit because its capitals follow
     * capitals.
     */
    public static String makeNaturalMessage(String name, boolean allWordsLowerCase) {
        Objects.requireNonNull(name);
        name = Iterables.getLast(Splitter.on('.').omitEmptyStrings().split(name));
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (i == 0) {
                buf.append(Character.toUpperCase(ch));
            } else if (Character.isUpperCase(ch)) {
                // The check reads the text already built, so after an underscore has become a
                // space, as in "first_Name", no second space is added.
                char prevChar = buf.charAt(buf.length() - 1);
                if (!Objects.equals(' ', prevChar) && Character.isLowerCase(prevChar))
                    buf.append(" ");

                buf.append(allWordsLowerCase ? Character.toLowerCase(ch) : ch);
            } else if (ch == '_' || ch == '-') {
                buf.append(" ");
            } else {
                buf.append(ch);
            }
        }

        return buf.toString();
    }

    /**
     * Without a project the word is always pluralized; with one, the project's pluralForms setting
     * decides between the English plural and the word unchanged.
     */
    public static String pluralForm(String string, @Nullable Project project) {
        if (project == null) {
            return English.plural(string);
        }
        ProjectState projectConfig = PluginProjectConfig.getInstance(project).getState();
        return projectConfig.pluralForms ? English.plural(string) : string;
    }

    /**
     * The id part starts after the first '$', or after the first '_' when there is no '$', or at
     * the very start when neither is present; it is then split on dots. Example:
     * "app$Customer.browse" gives "Customers" when plural forms are on, and "app_Order.edit" gives
     * "Order". A single part is made natural, an id part that is empty or only dots returns
     * windowId, and an unknown last part returns the id part unchanged.
     */
    public static String makeScreenNaturalCaption(String windowId, @Nullable Project project) {
        Objects.requireNonNull(windowId);
        int index = windowId.indexOf('$');
        if (index < 0)
            index = windowId.indexOf('_');
        String id = windowId.substring(index + 1);
        Iterable<String> parts = Splitter.on('.').omitEmptyStrings().split(id);
        int count = Iterables.size(parts);

        if (count == 1) {
            return makeNaturalMessage(Iterables.getLast(parts));
        } else if (count == 0) {
            return windowId;
        }
        String lastPart = Iterables.getLast(parts).toLowerCase();
        switch (lastPart) {
            case "browse":
            case "lookup":
                String element = Iterables.get(parts, count - 2);
                return pluralForm(makeNaturalMessage(element), project);
            case "edit":
                return makeNaturalMessage(Iterables.get(parts, count - 2));
        }

        return id;
    }

    /**
     * Trims only when both values are strings, so " a" equals "a ", but a string never equals a
     * non-string. The comparison is null-safe.
     */
    public static boolean equalsTrimmed(Object obj1, Object obj2) {
        if (obj1 instanceof String && obj2 instanceof String) {
            obj1 = obj1.toString().trim();
            obj2 = obj2.toString().trim();
        }
        return ObjectUtils.equals(obj1, obj2);
    }

    /**
     * Expects entries separated by ';', each written as key|language or key|language-COUNTRY. The
     * map keeps entry order, and a later duplicate key replaces the earlier locale. Example:
     * "a|en;b|ru-RU" maps a to en and b to ru_RU.
     */
    public static Map<String, Locale> parseLocales(String localesStr) {
        String[] localeStrings = localesStr.split(";");
        Map<String, Locale> locales = new LinkedHashMap<>(localeStrings.length);
        for (String locale : localeStrings) {
            String[] splittedLocale = locale.split("\\|");
            String[] mapping = splittedLocale[1].split("-");
            Locale curLocale;
            if (mapping.length == 1) {
                curLocale = new Locale(splittedLocale[1]);
            } else {
                curLocale = new Locale(mapping[0], mapping[1]);
            }
            locales.put(splittedLocale[0], curLocale);
        }
        return locales;
    }

    public static final Pattern VERSION_DELIM = Pattern.compile("[\\.-]");
    /**
     * The path joins the page name, the major.minor platform version and a "-ru" suffix that is
     * added only for Russian-language locales. When the version splits into fewer than two parts,
     * "latest" is used instead. Example: page "manual", version 7.2-SNAPSHOT and locale ru give
     * "manual-7.2-ru".
     */
    public static String getDocumentationUrl(Project project, String url, Locale locale) {
        String baseVersion = null;
        String version = PlatformVersion.getVersion(project);
        String[] split =  VERSION_DELIM.split(version);
        if (split.length < 2) {
            baseVersion = "latest";
        } else {
            baseVersion = split[0] + "." + split[1];
        }
        String lang = locale.getLanguage().equals("ru") ? "-ru" : "";
        return "https://doc.cuba-platform.com/"
                + url + "-" + baseVersion + lang + "/";
    }

    /**
     * Wraps each converted element in its own li tag, so an empty collection gives only the list
     * tags. The string overloads below join items instead, and with no items they yield one empty
     * li.
     */
    public static String convertToHtmlList(Collection<?> collection, Function<Object, String> conversion, boolean ordered) {
        StringBuilder builder = new StringBuilder();
        builder.append(ordered ? "<ol>" : "<ul>");
        for (Object o : collection) {
            builder.append("<li>").append(conversion.apply(o)).append("</li>");
        }
        builder.append(ordered ? "</ol>" : "</ul>");
        return builder.toString();
    }

    @NotNull
    public static String convertToHtmlList(boolean ordered, @NotNull String... items) {
        return convertToHtmlList(ordered, StreamEx.of(items));
    }

    @NotNull
    public static String convertToHtmlList(boolean ordered, @NotNull Collection<String> items) {
        return convertToHtmlList(ordered, StreamEx.of(items));
    }

    @NotNull
    private static String convertToHtmlList(boolean ordered, @NotNull StreamEx<String> stream) {
        return stream.joining("</li><li>", ordered ? "<ol><li>" : "<ul><li>", ordered ? "</li></ol>" : "</li></ul>");
    }

    @NotNull
    public static String convertToStringWithLineBreakers(@NotNull Collection<String> items) {
        return StreamEx.of(items).joining("\n");
    }

    @NotNull
    public static String decapitalize(@Nullable String name) {
        return StringUtil.isEmpty(name) ? "" : StringUtil.decapitalize(name);
    }

    /**
     * The pattern \n matches each line feed, which becomes a br tag inside the html wrapper.
     */
    public static String convertToHtmlText(String text) {
        return "<html>" + text.replaceAll("\\n", "<br>") + "</html>";
    }

    public static String convertToHtmlLink(String url) {
        return convertToHtmlLink(url, url);
    }

    public static String convertToHtmlLink(String url, String linkText) {
        return String.format("<div class = \"definition\"><a href=\"%s\">%s</a></div>", url, linkText);
    }

    public static String convertToHtmlBlock(String text) {
        return "<div class = \"definition\">" + text.replaceAll("\\n", "<br>") + "</div>";
    }

    /**
     * Strips a leading '+' and trims what follows, so "+ a b" gives "a b". Values without the '+'
     * come back untrimmed, and null stays null.
     */
    @Nullable
    public static String fromAdditiveProperty(@Nullable String str) {
        if (str == null) {
            return null;
        }
        if (str.startsWith("+")) {
            return str.substring(1).trim();
        } else {
            return str;
        }
    }

    public static boolean isAdditiveProperty(@Nullable String str) {
        return StringUtils.startsWith(str, "+");
    }

    /**
     * Scans entries in the map's iteration order and returns the key of the first value equal to
     * the searched one, which may itself be null. A null result means either no match or a match
     * whose key is null.
     */
    @Nullable
    public static String getKeyFromValue(Map<String, String> map, String searchedValue) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            String value = e.getValue();
            if (Objects.equals(searchedValue, value)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The source is read through its own path's file system provider, so it may be an entry inside
     * a zip file system. An existing destination is overwritten.
     */
    public static void copyFileFromZip(Path src, Path dest) throws IOException {
        try (InputStream inputStream = Files.newInputStream(src)) {
            Files.copy(inputStream, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Identical references, including two nulls, compare as equal. A single null sorts after the
     * other value when nullsLast is set and before it otherwise; two non-null values use their
     * natural order.
     */
    public static int compare(Comparable o1, Comparable o2, boolean nullsLast) {
        if (o1 == o2)
            return 0;
        if (o1 == null)
            return nullsLast ? 1 : -1;
        if (o2 == null)
            return nullsLast ? -1 : 1;
        return o1.compareTo(o2);
    }

    public static <T> T runWriteCommandAction(Project project, String command, @NotNull Computable<T> computable) {
        WriteCommandAction.Builder commandAction = WriteCommandAction
                .writeCommandAction(project)
                .withName(command);
        return commandAction.compute(computable::compute);
    }

    public static boolean checkSdk(@NotNull Project project) {
        Sdk sdk = ProjectRootManager.getInstance(project).getProjectSdk();
        return sdk != null;
    }

    /**
     * When the project has no SDK, this opens the SDK chooser on the UI thread and blocks until it
     * closes. The result is true only if an SDK was already set or the user picked one.
     */
    public static boolean checkAndSuggestToChooseSdk(@NotNull Project project) {
        if (checkSdk(project)) {
            return true;
        }
        AtomicReference<Sdk> openedSdk = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            Sdk newSdk = ProjectSettingsService.getInstance(project).chooseAndSetSdk();
            openedSdk.set(newSdk);
        }, ModalityState.defaultModalityState());
        return openedSdk.get() != null;
    }

    public static <T> T firstNonNull(@Nullable T first, @Nullable T second) {
        // If both values are null, the precondition check throws a NullPointerException instead of
        // returning null.
        return first != null ? first : Preconditions.checkNotNull(second);
    }

    /**
     * @return true for 191 and above
     */
    public static boolean is191Plus() {
        // Only the first dot-separated part of the build number is parsed, so "193.5233" counts as
        // 193.
        String[] components = ((ApplicationInfoImpl) ApplicationInfoImpl.getShadowInstance()).getBuild().asStringWithoutProductCode().split("\\.");
        return components.length != 0 && Integer.parseInt(components[0]) >= 191;
    }

    public static String toString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Separators are tried in the given order, and the first one present wins; the text after its
     * last occurrence is returned. Example: "a.b/c" with "/" then "." gives "c", but with "."
     * first it gives "b/c". Null input or no separator found gives null.
     */
    @Nullable
    public static String substringAfterLast(String str, @NotNull String... separators) {
        for (String sep : separators) {
            String res = str != null && str.contains(sep) ? StringUtils.substringAfterLast(str, sep) : null;
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    public static boolean isValidUUID(@NotNull String rawId) {
        try {
            UUID.fromString(rawId);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @param cubaVersion the version of CUBA, Null means below 7.2
     */
    @NotNull
    public static LocaleCodeValidationResult validateLocaleCode(@Nullable String code, @Nullable("Null means below 7.2") String cubaVersion) {
        // Blank or null codes are EMPTY. For platform version 7.2 and later, a code holding a
        // hyphen is checked as a language tag such as "en-US". Every other code goes to
        // LocaleUtils.toLocale, whose IllegalArgumentException marks it INVALID. The inner catch
        // is needed because IllformedLocaleException is not an IllegalArgumentException.
        try {
            if (StringUtil.isEmptyOrSpaces(code)) {
                return LocaleCodeValidationResult.EMPTY;
            }

            if (cubaVersion != null && PlatformVersion.platform_7_2_plus(cubaVersion)) {
                if (code.contains("-")) {
                    try {
                        new Locale.Builder().setLanguageTag(code).build();
                        return LocaleCodeValidationResult.VALID;
                    } catch (IllformedLocaleException e) {
                        return LocaleCodeValidationResult.INVALID;
                    }
                }
            }

            LocaleUtils.toLocale(code);
            return LocaleCodeValidationResult.VALID;
        } catch (IllegalArgumentException e) {
            return LocaleCodeValidationResult.INVALID;
        }
    }

    /**
     * Runs the supplier on the UI thread, blocks the caller until it finishes, and returns its
     * value through the atomic reference.
     */
    public static <T> T invokeAndGet(Supplier<T> supplier) {
        AtomicReference<T> result = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            T value = supplier.get();
            result.set(value);
        }, ModalityState.defaultModalityState());
        return result.get();
    }

    /**
     * The client id is the project namespace, a hyphen and eight random letters or digits. The
     * secret is 32 SecureRandom bytes written as 64 hex characters after a "{noop}" prefix.
     */
    public static Pair<String, String> generateRestClientIdAndSecret(StudioProject project) {
        String clientId = project.getNamespace() + "-" + RandomStringUtils.randomAlphanumeric(8);
        SecureRandom secureRandom = new SecureRandom();
        byte[] secretBytes = new byte[32];
        secureRandom.nextBytes(secretBytes);
        String clientSecret = "{noop}" + Hex.encodeHexString(secretBytes);
        return new Pair<>(clientId, clientSecret);
    }

    /**
     * Reuses the id and secret from the web module's application properties only when both are
     * set. If either one is missing, a completely new pair is generated, and this method does not
     * store it.
     */
    public static Pair<String, String> getOrCreateRestClientCredentials(StudioProject project) {
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project.getProject());
        String clientId = appPropertiesFacade.getProperty(CubaModule.WEB,"cuba.rest.client.id");
        String clientSecret = appPropertiesFacade.getProperty(CubaModule.WEB,"cuba.rest.client.secret");

        if (clientId == null || clientSecret == null) {
            return generateRestClientIdAndSecret(project);
        } else {
            return new Pair<>(clientId, clientSecret);
        }
    }

    /**
     * Outcome of validateLocaleCode: a usable code, a code no locale can be made of, or no code
     * at all.
     */
    public enum LocaleCodeValidationResult {
        VALID,
        INVALID,
        EMPTY
    }
}
