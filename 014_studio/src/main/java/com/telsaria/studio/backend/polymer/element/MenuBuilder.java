/*
 * Adds icon menu entries to the paper-menu elements of a parsed fragment, one call per entry.
 */
package com.telsaria.studio.backend.polymer.element;

import org.jsoup.select.Elements;

public class MenuBuilder extends DomBuilder<MenuBuilder> {
    public MenuBuilder(String template) {
        super(template);
    }

    public MenuBuilder addMenuItem(String path, String label) {
        Elements paperMenu = document.body().select("paper-menu");
        // Appended to every paper-menu found; the label becomes a msg() lookup key, so "orders"
        // renders [[msg('orders')]] next to the info-outline icon.
        paperMenu.append(
                "      <paper-icon-item data-path=\"" + path + "\">\n" +
                "        <iron-icon icon=\"info-outline\" item-icon></iron-icon> [[msg('" + label + "')]]\n" +
                "      </paper-icon-item>"
        );
        return this;
    }
}
