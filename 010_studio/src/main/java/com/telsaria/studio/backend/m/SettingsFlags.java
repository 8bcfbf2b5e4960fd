/*
 * Turns a project's string settings into typed flags by key, each with its own default when the
 * key has no value. Values are parsed with Boolean.valueOf, so any text other than a
 * case-insensitive "true" reads as false. Most flags default to true when unset;
 * rememberLocalChanges and useNvarcharForMssql default to false. Also filters a settings multimap
 * to one scope, which StudioSettingsStore uses before saving.
 */
package com.telsaria.studio.backend.m;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.common.model.Project;

import java.util.Map;

public class SettingsFlags {
    /**
     * Fallback returned by getMaxXmlLineLength when the stored value is not a valid integer.
     */
    public static final int DEFAULT_MAX_XML_LINE_LENGTH = 120;

    public static final int DEFAULT_INDENT_WIDTH = 30;

    /**
     * Kept as text because it is passed straight to getSettingsValue as the default value.
     */
    public static final String DEFAULT_ENUM_COLUMN_LENGTH = "50";

    /**
     * Unset means true; for example "TRUE" gives true and "no" gives false.
     */
    public static boolean isAskBeforeClosing(Project project) {
        String isAskBeforeClosing = project.getSettingsValue("askBeforeClosing");
        return isAskBeforeClosing == null || Boolean.valueOf(isAskBeforeClosing);
    }

    public static boolean isAskToSetInstanceName(Project project) {
        String isAskToSetInstanceName = project.getSettingsValue("askToSetInstanceName");
        return isAskToSetInstanceName == null || Boolean.valueOf(isAskToSetInstanceName);
    }

    public static boolean isAskExecuteRemoveScripts(Project project) {
        String isAskExecuteRemoveScripts = project.getSettingsValue("askExecuteRemoveScripts");
        return isAskExecuteRemoveScripts == null || Boolean.valueOf(isAskExecuteRemoveScripts);
    }


    public static boolean isShowHelpPanel(Project project) {
        String isShowHelpPanel = project.getSettingsValue("showHelpPanel");
        return isShowHelpPanel == null || Boolean.valueOf(isShowHelpPanel);
    }

    public static void setShowHelpPanel(Project project, boolean isShowHelpPanel) {
        // Writes null when showing the panel, relying on isShowHelpPanel reading null as true, and
        // "false" otherwise. The value is saved with USER type.
        project.setSettingsValue("showHelpPanel", isShowHelpPanel ? null : "false", SettingsType.USER);
    }

    public static boolean isRememberLocalChanges(Project project) {
        String isRememberLocalChanges = project.getSettingsValue("rememberLocalChanges");
        // Opposite default from most flags: unset reads false, and only "true" in any case enables
        // it.
        return isRememberLocalChanges != null && Boolean.valueOf(isRememberLocalChanges);
    }

    public static boolean isDisplayXmlAttributesOnSeparateLines(Project project) {
        String isDisplayXmlAttributesOnSeparateLines = project.getSettingsValue("displayXmlAttributesOnSeparateLines");
        return isDisplayXmlAttributesOnSeparateLines == null || Boolean.valueOf(isDisplayXmlAttributesOnSeparateLines);
    }

    public static String getColumnLengthOfEnums(Project project) {
        // Returned as raw text, not parsed, so a non-numeric stored value reaches the caller
        // unchanged.
        return project.getSettingsValue("columnLengthOfEnums", DEFAULT_ENUM_COLUMN_LENGTH);
    }

    public static boolean isShowPortInUse(Project project) {
        String isShowPortInUse = project.getSettingsValue("showPortInUse");
        return isShowPortInUse == null || Boolean.valueOf(isShowPortInUse);
    }

    public static boolean isSeparatelyDropScript(Project project) {
        String value = project.getSettingsValue("separatelyDropScript");
        return value == null || Boolean.valueOf(value);
    }

    public static boolean isUseNvarcharForMssql(Project project) {
        String value = project.getSettingsValue("useNvarcharForMssql");
        // Unset reads false, so this must be explicitly stored as "true" to take effect.
        return value != null && Boolean.valueOf(value);
    }

    /**
     * A missing value returns the caller's defaultValue, but an unparseable one returns
     * DEFAULT_MAX_XML_LINE_LENGTH instead. For example, "abc" or " 100" with its leading space
     * both give 120 even when defaultValue is 80.
     */
    public static Integer getMaxXmlLineLength(Project project, Integer defaultValue) {
        String maxXmlLineLength = project.getSettingsValue("maxXmlLineLength");
        try {
            return maxXmlLineLength == null ? defaultValue : Integer.parseInt(maxXmlLineLength);
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_XML_LINE_LENGTH;
        }
    }

    /**
     * Builds a new multimap holding every entry whose scope matches, keeping several values under
     * one key. The input multimap is not modified.
     */
    public static ListMultimap<String, SettingEntry> filterByScope(ListMultimap<String, SettingEntry> settings, SettingScope scope) {
        ListMultimap<String, SettingEntry> result = ArrayListMultimap.create();
        for (Map.Entry<String, SettingEntry> entry : settings.entries()) {
            if (entry.getValue().getScope() == scope) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }
}
