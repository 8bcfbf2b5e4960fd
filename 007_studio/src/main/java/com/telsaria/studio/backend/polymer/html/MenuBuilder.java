/*
 * Adds navigation items to a Polymer menu fragment.
 */
package com.telsaria.studio.backend.polymer.html;

import org.jsoup.select.Elements;

public class MenuBuilder extends HtmlBuilder<MenuBuilder> {
    public MenuBuilder(String html) {
        super(html);
    }

    public MenuBuilder addMenuItem(String path, String key) {
        Elements menuElements = document.body().select("paper-menu");
        // Every paper-menu element gets the item, with path as data-path and key passed to msg for
        // the label; if there is no paper-menu, nothing changes.
        menuElements.append("" +
                "      <paper-icon-item data-path=\"" + path + "\" on-tap=\"navigate\">\n" +
                "        <iron-icon icon=\"info-outline\" item-icon></iron-icon> [[msg('" + key + "')]]\n" +
                "      </paper-icon-item>");

        return this;
    }
}
