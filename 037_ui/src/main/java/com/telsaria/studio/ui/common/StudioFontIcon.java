/*
 * Lists the glyphs of the IcoMoon icon font, each constant holding its codepoint in the Unicode
 * private-use range. Vaadin components draw these icons through getHtml, which combines the family
 * and the codepoint. Codepoints do not follow declaration order, and no MIME type is offered.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.server.FontIcon;
import com.vaadin.server.GenericFontIcon;

@SuppressWarnings("unused")
public enum StudioFontIcon implements FontIcon {

    /**
     * Each codepoint must match the glyph at that position in the font; changing a value makes a
     * different glyph appear.
     */
    ADD(0xE600),
    ASSEMBLE(0xE601),
    CLEAR(0xE602),
    DEPLOY(0xE603),
    DIFF(0xE604),
    EDIT(0xE605),
    ENTITY(0xE606),
    ENUM(0xE607),
    LISTENER(0xE608),
    LOCAL(0xE609),
    MSG(0xE60A),
    REMOVE(0xE60B),
    SERVICE(0xE60C),
    SEARCH(0xE60D),
    STAT(0xE60E),
    UPDATE_DB(0xE60F),
    VIEW(0xE610),
    XML(0xE611),

    POLYMER_BOLD(0xE90F),
    CLOUD(0xE911),
    DESKTOP(0xE912),
    POLYMER(0xE913),
    PORTAL(0xE914),
    WEB(0xE915),
    PORTAL_BOLD(0xE916),
    WEB_BOLD(0xE917),
    CLOUD_FILL(0xE918),
    BOOKMARK(0xE919),
    PLAY(0xE91A),
    RADIO_BUTTON(0xE91B),
    STOP(0xE91C),
    REPEAT(0xE91D),

    TEMPLATE_EDITOR(0xE900),
    TEMPLATE_SINGLE_SCREEN(0xE901),
    TEMPLATE_BROWSE(0xE902),
    TEMPLATE_MAIN_WINDOW(0xE903),
    /**
     * TEMPLATE_SIDE_MENU is out of sequence at 0xE910, between 0xE903 and 0xE904, so a new
     * constant must use a codepoint that no constant has taken yet, not simply the next one in
     * line.
     */
    TEMPLATE_SIDE_MENU(0xE910),
    TEMPLATE_LOGIN_WINDOW(0xE904),
    TEMPLATE_EXTENDS(0xE905),
    TEMPLATE_CUSTOM(0xE906),
    TEMPLATE_BLANK(0xE907),

    POLYMER_TEMPLATE_BLANK(0xE908),
    POLYMER_TEMPLATE_ENTITY_CARDS(0xE909),
    POLYMER_TEMPLATE_ENTITY_CARDS_ACTIONS(0xE90A),
    POLYMER_TEMPLATE_ENTITY_LIST(0xE90B),
    POLYMER_TEMPLATE_ENTITY_LIST_ACTIONS(0xE90C),
    POLYMER_TEMPLATE_ENTITY_LIST_FILTERED(0xE90D),
    POLYMER_TEMPLATE_FORM(0xE90E);


    public static final String FONT_FAMILY = "IcoMoon";
    /**
     * The glyph's position in the font, fixed per constant by the enum constructor.
     */
    private int codepoint;

    StudioFontIcon(int codepoint) {
        this.codepoint = codepoint;
    }

    public String getFontFamily() {
        return FONT_FAMILY;
    }

    public int getCodepoint() {
        return this.codepoint;
    }

    public String getHtml() {
        // Builds the HTML markup for this family and codepoint; the theme must load a font with
        // this family name for the glyph to show.
        return GenericFontIcon.getHtml(FONT_FAMILY, codepoint);
    }

    public String getMIMEType() {
        // A font icon has no resource MIME type, so a caller that asks for one fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(
                FontIcon.class.getSimpleName() + " should not be used where a MIME type is needed.");
    }
}
