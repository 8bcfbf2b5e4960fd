/*
 * Reads string settings from a Project by key, turns them into typed values, and writes one flag
 * back. Most boolean readers treat a missing value as true. The readers for rememberLocalChanges
 * and useNvarcharForMssql treat it as false. The length reader falls back to a caller default or a
 * fixed constant, and a separate filter copies the entries of one SettingsType into a new
 * multimap.
 */
package com.telsaria.studio.backend.settings;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.common.model.Project;

import java.util.Map;

public class SettingsHelper {
    public static final int DEFAULT_MAX_LENGTH_OF_STRING = 120;
    public static final int MIN_LENGTH_OF_STRING = 30;
    public static final String DEFAULT_COLUMN_LENGTH_OF_ENUMS = "50";

    /**
     * A missing key counts as enabled. Otherwise Boolean.valueOf gives true only for "true" in any
     * letter case, so null gives true, "TRUE" gives true and "yes" or "" give false. The other
     * true-by-default readers below follow this same rule.
     */
    public static boolean isAskBeforeClosing(Project project) {
        String askBeforeClosingValue = project.getSettingsValue("askBeforeClosing");
        return askBeforeClosingValue == null || Boolean.valueOf(askBeforeClosingValue);
    }

    public static boolean isAskToSetInstanceName(Project project) {
        String isAskToSetInstanceNameValue = project.getSettingsValue("askToSetInstanceName");
        return isAskToSetInstanceNameValue == null || Boolean.valueOf(isAskToSetInstanceNameValue);
    }

    public static boolean isAskExecuteRemoveScripts(Project project) {
        String askExecuteRemoveScripts = project.getSettingsValue("askExecuteRemoveScripts");
        return askExecuteRemoveScripts == null || Boolean.valueOf(askExecuteRemoveScripts);
    }

    public static boolean isShowHelpPanel(Project project) {
        String showHelpValue = project.getSettingsValue("showHelpPanel");
        return showHelpValue == null || Boolean.valueOf(showHelpValue);
    }

    /**
     * True is written as null and false as the string "false", and isShowHelpPanel reads a null
     * value as true.
     */
    public static void setShowHelpPanel(Project project, boolean value) {
        project.setSettingsValue("showHelpPanel", value ? null : "false", SettingsType.USER);
    }

    /**
     * Unlike most readers here, a missing key means disabled, so only an explicit "true" enables
     * it.
     */
    public static boolean isRememberLocalChanges(Project project) {
        String rememberLocalChanges = project.getSettingsValue("rememberLocalChanges");
        return (rememberLocalChanges != null && Boolean.valueOf(rememberLocalChanges));
    }

    public static boolean isDisplayAttributesOnSeparateLine(Project project) {
        String displayAttributesOnSeparateLineValue = project.getSettingsValue("displayXmlAttributesOnSeparateLines");
        return displayAttributesOnSeparateLineValue == null || Boolean.valueOf(displayAttributesOnSeparateLineValue);
    }

    /**
     * A missing key returns the caller's defaultValue, but unparsable text returns the fixed 120
     * instead. For example, "80" gives 80, "abc" gives 120, and a missing key with default 100
     * gives 100.
     */
    public static Integer getMaxLengthOfString(Project project, Integer defaultValue) {
        String maxLengthOfStringValue = project.getSettingsValue("maxXmlLineLength");
        try {
            return maxLengthOfStringValue == null ? defaultValue
                    : Integer.parseInt(maxLengthOfStringValue);
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_LENGTH_OF_STRING;
        }
    }

    /**
     * Builds a new multimap and leaves the input unchanged. Matching entries keep their keys and
     * their order, duplicate keys included, and an empty input gives an empty result.
     */
    public static ListMultimap<String, SettingsValue> filterSettingsByType(ListMultimap<String, SettingsValue> settings,
                                                                           SettingsType type) {
        ListMultimap<String, SettingsValue> result = ArrayListMultimap.create();
        for (Map.Entry<String, SettingsValue> entry : settings.entries()) {
            if (entry.getValue().getType() == type) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * Passes the "50" constant to Project as the fallback value for this key.
     */
    public static String getDefaultColumnLengthOfEnums(Project project) {
        return project.getSettingsValue("columnLengthOfEnums", DEFAULT_COLUMN_LENGTH_OF_ENUMS);
    }

    public static boolean isShowPortInUseNotification(Project project) {
        String showPortInUseNotification = project.getSettingsValue("showPortInUse");
        return showPortInUseNotification == null || Boolean.valueOf(showPortInUseNotification);
    }

    public static boolean isGenerateSeparatelyDropScript(Project project) {
        String value = project.getSettingsValue("separatelyDropScript");
        return value == null || Boolean.valueOf(value);
    }

    /**
     * Defaults to false when the key is missing, like rememberLocalChanges.
     */
    public static boolean isUseNvarcharForMssql(Project project) {
        String value = project.getSettingsValue("useNvarcharForMssql");
        return value != null && Boolean.valueOf(value);
    }
}
