/*
 * Parses an HTML fragment with jsoup so that subclasses can insert markup into it and then print
 * the body back with two-space indentation.
 */
package com.telsaria.studio.backend.polymer.html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import static com.telsaria.studio.backend.polymer.PolymerResources.DOM_MODULE_TAG;
import static java.lang.String.format;

/**
 * The self-type T lets chained calls on a subclass return that subclass.
 */
public class HtmlBuilder<T extends HtmlBuilder<T>> {

    protected Document document;

    public HtmlBuilder(String html) {
        document = Jsoup.parseBodyFragment(html);
    }

    public T addImport(String href) {
        Elements domModules = document.body().select(DOM_MODULE_TAG);
        // The link goes before every dom-module element in the body; if there is none, nothing is
        // inserted.
        domModules.before(format("<link rel=\"import\" href=\"%s\">", href));
        return (T) this;
    }

    @Override
    public String toString() {
        Document.OutputSettings settings = new Document.OutputSettings()
                .indentAmount(2)
                .prettyPrint(true);
        return document.outputSettings(settings).body().html();
    }
}
