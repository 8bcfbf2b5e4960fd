/*
 * Holds an HTML fragment parsed by jsoup, lets subclasses edit it in place, and gives it back
 * through toString as the body's inner HTML.
 */
package com.telsaria.studio.backend.polymer.element;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

// Self-typed so that subclass builder methods can be chained after addImport
public class DomBuilder<T extends DomBuilder<T>> {

    protected Document document;

    public DomBuilder(String html) {
        this.document = Jsoup.parseBodyFragment(html);
    }

    public T addImport(String fileName) {
        Elements domModule = document.body().select("dom-module");
        // jsoup inserts the link before every matched dom-module, so a fragment with none gets no
        // import at all.
        domModule.before(String.format(
                "<link rel=\"import\" href=\"%s\">",
                fileName
        ));
        return (T) this;
    }

    @Override
    public String toString() {
        return document.body().html();
    }
}
