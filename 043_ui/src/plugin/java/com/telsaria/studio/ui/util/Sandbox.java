/*
 * Lists the sandbox tokens a browser frame can set, each constant holding the HTML token that
 * getValue returns through the Model interface.
 */
package com.telsaria.studio.ui.util;

/**
 * The restrictions a browser frame's sandbox lifts, keyed by their HTML token.
 */
public enum Sandbox implements Model {
    ALLOW_FORMS("allow-forms"),
    ALLOW_MODALS("allow-modals"),
    ALLOW_ORIENTATION_LOCK("allow-orientation-lock"),
    ALLOW_POINTER_LOCK("allow-pointer-lock"),
    ALLOW_POPUPS("allow-popups"),
    ALLOW_POPUPS_TO_ESCAPE_SANDBOX("allow-popups-to-escape-sandbox"),
    ALLOW_PRESENTATION("allow-presentation"),
    ALLOW_SAME_ORIGIN("allow-same-origin"),
    ALLOW_SCRIPTS("allow-scripts"),
    ALLOW_TOP_NAVIGATION("allow-top-navigation"),
    ALLOW_TOP_NAVIGATION_BY_USER_ACTIVATION("allow-top-navigation-by-user-activation");

    /**
     * The exact hyphenated token text, such as "allow-forms", fixed when the constant is built.
     */
    private final String value;

    Sandbox(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Every constant answers true here, whatever its token.
     */
    @Override
    public boolean isDefaultValue() {
        return true;
    }
}
