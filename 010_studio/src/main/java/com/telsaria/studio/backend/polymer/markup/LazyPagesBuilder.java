/*
 * Appends a routed page entry to every iron-lazy-pages element in the parsed template, choosing
 * the markup form by version. It returns itself so calls chain with the inherited TemplateBuilder
 * methods. If no such element exists, nothing is added.
 */
package com.telsaria.studio.backend.polymer.markup;

import org.jsoup.select.Elements;

public class LazyPagesBuilder extends TemplateBuilder<LazyPagesBuilder> {

    public LazyPagesBuilder(String template) {
        super(template);
    }

    public LazyPagesBuilder addLazyPage(String name, Integer version) {
        Elements iron_lazy_page = document.body()
                .select("iron-lazy-pages");

        // A null version or anything below 2 takes the older form: version 1 wraps the element in
        // an iron-lazy-page template, while version 2 or higher adds the element directly with
        // data-route on it.
        if (version != null && version >= 2) {
            iron_lazy_page
                    .append(
                            "<" + name + " route=\"[[routeTail]]\" data-route=\"" + name + "\">" +
                                    "</" + name + ">\n");
        } else {
            iron_lazy_page
                    .append(
                            "            <template is=\"iron-lazy-page\" data-route=\"" + name + "\">\n" +
                                    "              <" + name + " route=\"[[routeTail]]\"></" + name + ">\n" +
                                    "            </template>");
        }


        return this;
    }
}
