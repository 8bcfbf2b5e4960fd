/*
 * Finds the property names that configuration interfaces declare in Java source, but only when the
 * text mentions the config package. Explicit @Property("name") values are collected first. Then,
 * if any @Prefix values exist, each no-argument method declaration starting with get or is yields
 * one name per prefix: the prefix plus NamingUtil.decapitalFirst of the rest of the method name.
 * One nullable list is passed through every helper.
 */
package com.telsaria.studio.intellij.indexing.properties;

import com.telsaria.studio.backend.util.NamingUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaPropertyUsageSearch implements AppPropertyUsageIndex.PropertyUsageSearcher {

    private static final Pattern PROPERTY_PATTERN = Pattern.compile("@Property\\s*\\(\\s*\"\\s*([^\"]+)\\s*\"\\s*\\)");
    private static final Pattern PREFIX_PATTERN = Pattern.compile("@Prefix\\s*\\(\\s*\"\\s*([^\"]+)\\s*\"\\s*\\)");
    /**
     * Matches an identifier preceded by whitespace and followed by empty parentheses and a
     * semicolon, as in String getUrl(); which captures getUrl.
     */
    private static final Pattern SIGNATURE_PATTERN = Pattern.compile("\\s+([\\w\\d\\$]+)\\s*\\(\\s*\\)\\s*;");


    @NotNull
    @Override
    public List<String> findPropertyUsages(String fileContent) {
        if (!hasConfigPackage(fileContent)) {
            return Collections.emptyList();
        }
        List<String> result = searchPropertyPatterns(fileContent);
        result = searchPrefixPatterns(result, fileContent);
        return result == null ? Collections.emptyList() : result;
    }

    @Nullable
    private List<String> searchPropertyPatterns(String content) {
        List<String> result = null;
        Matcher matcher = PROPERTY_PATTERN.matcher(content);
        while (matcher.find()) {
            result = addToResult(result, matcher.group(1));
        }
        return result;
    }

    @Nullable
    private List<String> searchPrefixPatterns(@Nullable List<String> result, String content) {
        List<String> prefixes = null;
        Matcher matcher = PREFIX_PATTERN.matcher(content);
        while (matcher.find()) {
            prefixes = addToResult(prefixes, matcher.group(1));
        }
        // With no prefix in the file, getter signatures are not scanned at all.
        if (prefixes == null) {
            return result;
        }

        Matcher signatureMatcher = SIGNATURE_PATTERN.matcher(content);
        while (signatureMatcher.find()) {
            String methodName = signatureMatcher.group(1);
            // The get test runs before the is test, and names matching neither, such as url(), add
            // nothing. Every getter is paired with every prefix in the file, so two prefixes and
            // three getters add six names.
            if (methodName.startsWith("get")) {
                result = addCombinationsToResult(result, prefixes, NamingUtil.decapitalFirst(methodName.substring(3)));
            } else if (methodName.startsWith("is")) {
                result = addCombinationsToResult(result, prefixes, NamingUtil.decapitalFirst(methodName.substring(2)));
            }
        }
        return result;
    }

    @Nullable
    private List<String> addCombinationsToResult(@Nullable List<String> result, List<String> prefixes, String name) {
        for (String prefix : prefixes) {
            result = addToResult(result, prefix + name);
        }
        return result;
    }

    /**
     * Creates the list on first use and returns it, so callers must keep the returned reference.
     */
    private List<String> addToResult(@Nullable List<String> result, String newVal) {
        if (result == null) {
            result = new ArrayList<>(10);
        }
        result.add(newVal);
        return result;
    }

    private boolean hasConfigPackage(String fileContent) {
        return fileContent.contains("com.telsaria.cuba.core.config");
    }
}
