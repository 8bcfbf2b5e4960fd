/*
 * Defines font icons drawn from the IcoMoon font family, with each constant carrying its own
 * codepoint. getHtml renders an icon through GenericFontIcon using that family and codepoint. Font
 * icons have no MIME type, so asking for one throws UnsupportedOperationException.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.server.FontIcon;
import com.vaadin.server.GenericFontIcon;

public enum StudioMoon implements FontIcon {

    ADD(58880),
    ASSEMBLE(58881),
    CLEAR(58882),
    DEPLOY(58883),
    DIFF(58884),
    EDIT(58885),
    ENTITY(58886),
    ENUM(58887),
    LISTENER(58888),
    LOCAL(58889),
    MSG(58890),
    REMOVE(58891),
    SERVICE(58892),
    SEARCH(58893),
    STAT(58894),
    UPDATE_DB(58895),
    VIEW(58896),
    XML(58897),

    POLYMER_BOLD(59663),
    CLOUD(59665),
    DESKTOP(59666),
    POLYMER(59667),
    PORTAL(59668),
    WEB(59669),
    PORTAL_BOLD(59670),
    WEB_BOLD(59671),
    CLOUD_FILL(59672),
    BOOKMARK(59673),
    PLAY(59674),
    RADIO_BUTTON(59675),
    STOP(59676),
    REPEAT(59677),
    UNDO(59751),
    REDO(59752),
    ENLARGE2(59787),
    SHRINK2(59788);

    /**
     * Set once per constant, and used both by getCodepoint and when rendering HTML.
     */
    private int codepoint;

    static public final String FONT_FAMILY = "IcoMoon";

    StudioMoon(int codepoint) {
        this.codepoint = codepoint;
    }

    @Override
    public String getMIMEType() {
        // Any caller that needs a MIME type, for example to serve the icon as a resource, fails
        // here instead.
        throw new UnsupportedOperationException(FontIcon.class.getSimpleName()
                + " should not be used where a MIME type is needed.");
    }

    @Override
    public String getFontFamily() {
        return FONT_FAMILY;
    }

    @Override
    public int getCodepoint() {
        return codepoint;
    }

    @Override
    public String getHtml() {
        return GenericFontIcon.getHtml(FONT_FAMILY, codepoint);
    }
}
