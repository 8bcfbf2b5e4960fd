/*
 * Maps the place strings that the IDE reports for an action event to constants, so callers can
 * branch on where an action was invoked. fromString turns a raw place string into one of these
 * constants.
 */
package com.telsaria.studio.intellij.action;

import com.intellij.openapi.util.text.StringUtil;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ActionPlace {
    MAIN_MENU("MainMenu"),
    PROJECT_TREE("ProjectViewPopup"),
    CUBA_TREE("CubaTree"),
    EDITOR_POPUP("EditorPopup"),
    EDITOR_TAB_POPUP("EditorTabPopup"),
    ACTION_SEARCH("GoToAction"),
    CUBA_VIEW_CONFIG_EDITOR("CubaViewConfigEditor"),
    INTERACTIVE_DB_CHECKER("InteractiveDbChecker"),
    CUBA_WELCOME_SCREEN("cubaWelcomeScreen"),
    WEIGHING_POPUP("popup@WeighingNewGroup"),
    CUBA_WEIGHING_POPUP("CubaWeighingNewGroup"),
    UNKNOWN("");

    private String place;

    ActionPlace(String place) {
        this.place = place;
    }

    public String getPlace() {
        return place;
    }

    /**
     * Matching ignores case, so "mainmenu" yields MAIN_MENU. Null, empty or unmatched input yields
     * UNKNOWN rather than null.
     */
    @NotNull
    public static ActionPlace fromString(@Nullable String value) {
        if (StringUtil.isEmpty(value)) {
            return UNKNOWN;
        }
        return StreamEx.of(values())
                .findFirst(place -> place.getPlace().equalsIgnoreCase(value))
                .orElse(UNKNOWN);
    }
}
