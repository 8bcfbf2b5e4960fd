/*
 * Reads individual studio settings from a Project as strings and turns them into typed values,
 * each with its own default. It also narrows a settings multimap down to one scope.
 */
package com.telsaria.studio.backend.settings;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.common.model.Project;

import java.util.Map;

public class SettingsUtils {

    public static final int DEFAULT_MAX_XML_LINE_LENGTH = 120;
    public static final int DEFAULT_INDENT_SIZE = 30;
    public static final String DEFAULT_ENUM_COLUMN_LENGTH = "50";

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so an absent setting means true
     * and other text, such as "yes", means false.
     */
    public static boolean isAskBeforeClosing(Project project) {
        String askBeforeClosing = project.getSettingsValue("askBeforeClosing");
        return askBeforeClosing == null || Boolean.valueOf(askBeforeClosing);
    }

    public static boolean isShowHelpPanel(Project project) {
        String showHelpPanel = project.getSettingsValue("showHelpPanel");
        return showHelpPanel == null || Boolean.valueOf(showHelpPanel);
    }

    public static void setShowHelpPanel(Project project, boolean show) {
        // Showing stores null rather than "true"; isShowHelpPanel reads null as shown.
        project.setSettingsValue("showHelpPanel", show ? null : "false", SettingsType.USER);
    }

    /**
     * Unlike the other flags, an absent value here means false.
     */
    public static boolean isRememberLocalChanges(Project project) {
        String rememberLocalChanges = project.getSettingsValue("rememberLocalChanges");
        return rememberLocalChanges != null && Boolean.valueOf(rememberLocalChanges);
    }

    public static boolean isDisplayXmlAttributesOnSeparateLines(Project project) {
        String displayAttributesOnSeparateLines =
                project.getSettingsValue("displayXmlAttributesOnSeparateLines");
        return displayAttributesOnSeparateLines == null || Boolean.valueOf(displayAttributesOnSeparateLines);
    }

    /**
     * An absent setting yields defaultLineLength, which is unboxed into an int and so must not be
     * null then. Unparsable text falls back to 120, not to the caller's default: "100" gives 100,
     * "wide" gives 120.
     */
    public static Integer getMaxXmlLineLength(Project project, Integer defaultLineLength) {
        String maxLineLength = project.getSettingsValue("maxXmlLineLength");
        int result;
        try {
            result = maxLineLength == null ? defaultLineLength : Integer.parseInt(maxLineLength);
        } catch (NumberFormatException e) {
            result = DEFAULT_MAX_XML_LINE_LENGTH;
        }
        return result;
    }

    /**
     * Builds a new multimap holding the same SettingValue objects whose scope matches, in the
     * source's entry order; the input is left unchanged.
     */
    public static ListMultimap<String, SettingValue> filterByScope(ListMultimap<String, SettingValue> settings,
                                                                   SettingsScope scope) {
        ListMultimap<String, SettingValue> result = ArrayListMultimap.create();
        for (Map.Entry<String, SettingValue> entry : settings.entries()) {
            if (entry.getValue().getScope() == scope) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static String getColumnLengthOfEnums(Project project) {
        return project.getSettingsValue("columnLengthOfEnums", DEFAULT_ENUM_COLUMN_LENGTH);
    }
}
