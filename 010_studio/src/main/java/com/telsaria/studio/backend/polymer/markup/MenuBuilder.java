/*
 * Adds a navigation item to each paper-menu or paper-listbox in the template; the item's data-path
 * holds the route and its label is the given text passed through the template's msg lookup,
 * returning itself for chaining.
 */
package com.telsaria.studio.backend.polymer.markup;

public class MenuBuilder extends TemplateBuilder<MenuBuilder> {

    public MenuBuilder(String template) {
        super(template);
    }

    public MenuBuilder addMenuItem(String route, String text) {
        document.body()
                .select("paper-menu,paper-listbox")
                .append("      <paper-icon-item data-path=\"" + route + "\" on-tap=\"navigate\">\n" +
                        "        <iron-icon icon=\"info-outline\" slot=\"item-icon\" item-icon></iron-icon> [[msg('" + text + "')]]\n" +
                        "      </paper-icon-item>");

        return this;
    }
}
