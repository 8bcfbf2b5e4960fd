/*
 * Reads single project settings by key and turns their string values into booleans, a number or a
 * default, and filters a settings multimap by scope.
 */
package com.telsaria.studio.backend.settings;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.common.model.Project;

import java.util.Map;

public class SettingsFlags {

    public static final int DEFAULT_MAX_XML_LINE_LENGTH = 120;
    public static final int DEFAULT_SHORT_LENGTH = 30;
    public static final String DEFAULT_ENUM_COLUMN_LENGTH = "50";

    public static boolean isAskBeforeClosing(Project project) {
        String settings = project.getSettingsValue("askBeforeClosing");
        // A missing key counts as true; otherwise Boolean.valueOf gives true only for "true" in
        // any letter case, so "yes" or "1" read as false.
        return settings == null || Boolean.valueOf(settings);
    }

    public static boolean isAskToSetInstanceName(Project project) {
        String settings = project.getSettingsValue("askToSetInstanceName");
        return settings == null || Boolean.valueOf(settings);
    }

    public static boolean isShowHelpPanel(Project project) {
        String settings = project.getSettingsValue("showHelpPanel");
        return settings == null || Boolean.valueOf(settings);
    }

    public static void setShowHelpPanel(Project project, boolean settings) {
        // Turning the panel on stores null rather than "true", which isShowHelpPanel reads as its
        // default of true; turning it off stores "false" at user scope.
        project.setSettingsValue("showHelpPanel", settings ? null : "false", SettingsType.USER);
    }

    public static boolean isRememberLocalChanges(Project project) {
        String settings = project.getSettingsValue("rememberLocalChanges");
        // Unlike the other flags, a missing key here means false.
        return (settings != null) ? Boolean.valueOf(settings) : false;
    }

    public static boolean isDisplayXmlAttributesOnSeparateLines(Project project) {
        String settings = project.getSettingsValue("displayXmlAttributesOnSeparateLines");
        return settings == null || Boolean.valueOf(settings);
    }

    public static Integer getMaxXmlLineLength(Project project, Integer i) {
        String settings = project.getSettingsValue("maxXmlLineLength");
        try {
            // A missing key returns the caller's fallback i, which may itself be null; a value
            // that does not parse, such as "wide", returns 120 instead of i.
            return settings == null ? i : Integer.parseInt(settings);
        } catch (NumberFormatException e1) {
            return DEFAULT_MAX_XML_LINE_LENGTH;
        }
    }

    public static ListMultimap<String, SettingsValue> filterByScope(ListMultimap<String, SettingsValue> data, SettingsType scope) {
        ListMultimap<String, SettingsValue> result = ArrayListMultimap.create();

        for (Map.Entry<String, SettingsValue> entry : data.entries()) {
            if (entry.getValue().getType() == scope) {
                // Only values whose type is exactly the given scope are copied, and repeated keys
                // stay repeated; an empty input gives an empty multimap.
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static String getEnumColumnLength(Project project) {
        return project.getSettingsValue("columnLengthOfEnums", DEFAULT_ENUM_COLUMN_LENGTH);
    }
}
