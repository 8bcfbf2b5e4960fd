/*
 * Adds a routed lazy-page template to a Polymer page fragment.
 */
package com.telsaria.studio.backend.polymer.html;

import org.jsoup.select.Elements;

public class LazyPageBuilder extends HtmlBuilder<LazyPageBuilder> {
    public LazyPageBuilder(String html) {
        super(html);
    }

    public LazyPageBuilder addLazyPage(String name) {
        Elements lazyPages = document.body().select("iron-lazy-pages");
        // The name is both the route and the tag, so my-page yields a template holding <my-page
        // route="[[routeTail]]">; each iron-lazy-pages element gets one copy.
        lazyPages.append("" +
                "            <template is=\"iron-lazy-page\" data-route=\"" + name + "\">\n" +
                "              <" + name + " route=\"[[routeTail]]\"></" + name + ">\n" +
                "            </template>");
        return this;
    }
}
