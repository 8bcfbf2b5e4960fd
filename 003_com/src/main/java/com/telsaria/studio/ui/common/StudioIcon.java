/*
 * Icon set drawn from one icon font: each constant holds a code point, and getHtml builds the
 * markup through Vaadin's GenericFontIcon from the shared family name and that code point.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.server.FontIcon;
import com.vaadin.server.GenericFontIcon;

public enum StudioIcon implements FontIcon {
    ADD(0xe600),
    ASSEMBLE(0xe601),
    CLEAR(0xe602),
    DEPLOY(0xe603),
    DIFF(0xe604),
    EDIT(0xe605),
    ENTITY(0xe606),
    ENUM(0xe607),
    LISTENER(0xe608),
    LOCAL(0xe609),
    MSG(0xe60a),
    REMOVE(0xe60b),
    SERVICE(0xe60c),
    SEARCH(0xe60d),
    STAT(0xe60e),
    UPDATE_DB(0xe60f),
    VIEW(0xe610),
    XML(0xe611),
    POLYMER_BOLD(0xe90f),
    CLOUD(0xe911),
    DESKTOP(0xe912),
    POLYMER(0xe913),
    PORTAL(0xe914),
    WEB(0xe915),
    PORTAL_BOLD(0xe916),
    WEB_BOLD(0xe917),
    CLOUD_FILL(0xe918),
    BOOKMARK(0xe919),
    PLAY(0xe91a),
    RADIO_BUTTON(0xe91b),
    STOP(0xe91c),
    REPEAT(0xe91d),
    UNDO(0xe967),
    REDO(0xe968),
    ENLARGE2(0xe98b),
    SHRINK2(0xe98c);

    /**
     * Shared by every constant; both getFontFamily and getHtml read it.
     */
    public static final String FONT_FAMILY = "IcoMoon";
    /**
     * Set once by the constructor and not changed afterwards.
     */
    private int codepoint;

    StudioIcon(int codepoint) {
        this.codepoint = codepoint;
    }

    public String getFontFamily() {
        return FONT_FAMILY;
    }

    public int getCodepoint() {
        return codepoint;
    }

    /**
     * Each constant's markup differs only by its code point, because the family is fixed.
     */
    public String getHtml() {
        return GenericFontIcon.getHtml(FONT_FAMILY, codepoint);
    }

    /**
     * A font icon has no MIME type, so any caller that asks for one gets an
     * UnsupportedOperationException instead of a value.
     */
    public String getMIMEType() {
        throw new UnsupportedOperationException(FontIcon.class.getSimpleName() + " should not be used where a MIME type is needed.");
    }
}
