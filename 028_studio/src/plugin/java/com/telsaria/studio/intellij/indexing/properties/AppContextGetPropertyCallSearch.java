/*
 * Extracts property names read through AppContext.getProperty calls in Java source. Literal string
 * arguments are collected first. Then each identifier argument is resolved by finding, in the same
 * text, an assignment of a string literal to that name. Both passes share one list that stays null
 * until the first match, and the public method turns null into an empty list.
 */
package com.telsaria.studio.intellij.indexing.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppContextGetPropertyCallSearch implements AppPropertyUsageIndex.PropertyUsageSearcher {

    /**
     * Group 1 is the text between the quotes of a single literal argument, e.g.
     * AppContext.getProperty("db.url") yields db.url.
     */
    private static final Pattern LITERAL = Pattern.compile("AppContext\\s*\\.\\s*getProperty\\s*\\(\\s*\"\\s*([^\"]+)\\s*\"\\s*\\)");
    private static final Pattern CONSTANT_USAGE = Pattern.compile("AppContext\\s*\\.\\s*getProperty\\s*\\(\\s*([\\w\\d_]+)\\s*\\)");
    /**
     * Formatted with a name such as DB_URL, this matches DB_URL = "db.url" anywhere in the file
     * and captures db.url.
     */
    public static final String CONSTANT_DECLARATION_TEMPLATE = "\\b%s\\s*=\\s*\"([^\"]+)\"";

    @NotNull
    @Override
    public List<String> findPropertyUsages(String fileContent) {
        // Text that lacks this package string is skipped before any regex runs.
        if (!fileContent.contains("com.telsaria.cuba.core.sys")) {
            return Collections.emptyList();
        }
        List<String> result = searchSimpleCase(fileContent);
        result = searchConstantCase(result, fileContent);
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }

    @Nullable
    private List<String> searchSimpleCase(String content) {
        List<String> result = null;
        Matcher matcher = LITERAL.matcher(content);
        while (matcher.find()) {
            String propName = matcher.group(1);
            if (result == null) {
                result = new ArrayList<>(10);
            }
            result.add(propName);
        }
        return result;
    }

    @Nullable
    private List<String> searchConstantCase(@Nullable List<String> result, String content) {
        Matcher matcher = CONSTANT_USAGE.matcher(content);
        // A declaration pattern is compiled for each usage, and every matching assignment is
        // added, so a constant used twice adds its value twice; the index map later collapses the
        // repeats.
        while (matcher.find()) {
            String constantName = matcher.group(1);
            Pattern declarationPattern = Pattern.compile(
                    String.format(CONSTANT_DECLARATION_TEMPLATE, constantName)
            );
            Matcher declMatcher = declarationPattern.matcher(content);
            while (declMatcher.find()) {
                String constantValue = declMatcher.group(1);
                if (result == null) {
                    result = new ArrayList<>(5);
                }
                result.add(constantValue);
            }
        }
        return result;
    }
}
