/*
 * Parses a template fragment with jsoup into a body document that subclasses edit in place. The
 * self-typed parameter T lets each method return the concrete builder so calls chain, and toString
 * renders the edited markup.
 */
package com.telsaria.studio.backend.polymer.markup;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class TemplateBuilder<T extends TemplateBuilder<T>> {

    protected Document document;

    public TemplateBuilder(String template) {
        document = Jsoup.parseBodyFragment(template);
    }

    /**
     * Inserts the import link before every dom-module element; with no dom-module present nothing
     * is added.
     */
    public T addImport(String path) {
        document.body()
                .select("dom-module")
                .before(String.format("<link rel=\"import\" href=\"%s\">", path));

        return (T) this;
    }

    @Override
    public String toString() {
        Document.OutputSettings outputSettings = new Document.OutputSettings()
                .indentAmount(2)
                .prettyPrint(true);

        Document document = this.document.outputSettings(outputSettings);

        return document.body().html();
    }
}
