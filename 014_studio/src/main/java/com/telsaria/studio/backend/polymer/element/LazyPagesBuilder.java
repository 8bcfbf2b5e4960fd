/*
 * Adds lazily loaded route templates to the iron-lazy-pages elements of a parsed fragment, one
 * call per route.
 */
package com.telsaria.studio.backend.polymer.element;

import org.jsoup.select.Elements;

public class LazyPagesBuilder extends DomBuilder<LazyPagesBuilder> {
    public LazyPagesBuilder(String template) {
        super(template);
    }

    public LazyPagesBuilder addLazyRoute(String path) {
        Elements paperMenu = document.body().select("iron-lazy-pages");
        // The path is used verbatim as both the route and the element tag, so "x-orders" yields
        // <x-orders></x-orders> inside the template.
        paperMenu.append(
                "            <template is=\"iron-lazy-page\" data-route=\"" + path + "\">\n" +
                "              <" + path + "></" + path + ">\n" +
                "            </template>"
        );
        return this;
    }
}
