package com.telsaria.studio.backend.polymer.modification;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Base component modifier that handles inner document
 *
 */
public class ComponentModifier<T extends ComponentModifier<T>> {

    protected Document doc;

    public ComponentModifier(String source) {
        // The fragment is wrapped in html and body elements, so body() holds the parsed source.
        // toString prints only the body's inner HTML, so the wrapper never reaches the output.
        doc = Jsoup.parseBodyFragment(source);
    }

    /**
     * Add import to the component, for ex:
     *
     * <pre>
     * {@code
     * <dom-module id="shell">
     *      <template>
     * ...
     * }
     * </pre>
     *
     * Will be translated to:
     * <pre>
     * {@code
     * <link rel="import" href="${reference}">
     * <dom-module id="shell">
     *      <template>
     * ...
     * }
     * </pre>
     *
     * @param reference import reference
     * @return instance of component modifier
     */
    @SuppressWarnings("unchecked")
    public T addImport(String reference) {
        // The link is inserted before every dom-module element. If there is none, the document is
        // left unchanged.
        doc.body().select("dom-module").before(
                String.format("<link rel=\"import\" href=\"%s\">", reference)
        );
        // The cast returns the subclass type, so chained calls keep the subclass methods.
        return (T) this;
    }

    @Override
    public String toString() {
        Document.OutputSettings outputSettings = new Document.OutputSettings()
                .indentAmount(2).prettyPrint(true);

        return doc.outputSettings(outputSettings).body().html();
    }
}
