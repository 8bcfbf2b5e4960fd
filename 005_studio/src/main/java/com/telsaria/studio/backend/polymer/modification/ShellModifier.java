package com.telsaria.studio.backend.polymer.modification;

import org.jsoup.select.Elements;

/**
 * Abstraction to modify shell component
 *
 */
public class ShellModifier extends ComponentModifier<ShellModifier> {

    public ShellModifier(String source) {
        super(source);
    }

    /**
     * Add new page
     *
     * @param name page element name, for example about-view
     * @param pagesComponentMajorVersion major version of the iron-lazy-pages component (if null or less than 2 then it's version 1)
     * @return an instance of shell modifier
     */
    public ShellModifier addPage(String name, Integer pagesComponentMajorVersion) {
        Elements pagesElement = doc.body().select("iron-lazy-pages");
        // Null or a value below 2 means version 1: the page is wrapped in an iron-lazy-page
        // template. Version 2 and above place the element directly, with data-route on it. In both
        // cases the name is used as the tag name and as the route.
        if (pagesComponentMajorVersion == null || pagesComponentMajorVersion < 2) {
            pagesElement.append("            <template is=\"iron-lazy-page\" data-route=\"" + name + "\">\n" +
                    "              <" + name + " route=\"[[routeTail]]\"></" + name + ">\n" +
                    "            </template>");
        } else {
            pagesElement.append("<" + name + " route=\"[[routeTail]]\" data-route=\"" + name + "\"></" + name + ">\n");
        }
        return this;
    }

}
