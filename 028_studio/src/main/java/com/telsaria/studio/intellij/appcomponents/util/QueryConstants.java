/*
 * String constants for building and reading component search queries: sort keys, license kinds,
 * component categories and three query prefixes.
 */
package com.telsaria.studio.intellij.appcomponents.util;

public class QueryConstants {
    public static final String FEATURED = "featured";
    public static final String NAME = "name";
    public static final String UPDATED = "updated";
    public static final String FREE = "free";
    public static final String COMMERCIAL = "commercial";
    public static final String ADDON = "Add-on";
    public static final String APPLICATION = "Application";
    public static final String TRANSLATION = "Translation";

    /**
     * These three prefixes end with a colon, unlike the plain values above.
     */
    public static final String CATEGORY = "category:";
    public static final String SORT_BY = "sortBy:";
    public static final String TAG = "tag:";
}
