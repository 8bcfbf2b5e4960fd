/*
 * Registers a page element under the first iron-lazy-pages tag of a shell component. The path
 * string serves as the new element's tag name and as its data-route, so it must be a valid custom
 * element name.
 */
package com.telsaria.studio.backend.polymer.modification;

import com.telsaria.studio.backend.model.front.PolymerComponent;
import com.intellij.psi.xml.XmlTag;

public class PolymerShellModifier extends PolymerComponentModifier<PolymerShellModifier> {

    public PolymerShellModifier(PolymerComponent component) {
        super(component);
    }

    public PolymerShellModifier addPage(String path, Integer studioApiVersion) {
        findTagByNamesRecursive(doc, "iron-lazy-pages")
                .ifPresent(tag -> {
                    XmlTag newTag;
                    // For a version of 2 or higher, a bare element such as <my-page route=...
                    // data-route="my-page"> is added. For null or a lower version, the element is
                    // wrapped in a template with is="iron-lazy-page", and the data-route sits on
                    // the template.
                    if (studioApiVersion != null && studioApiVersion >= 2) {
                        newTag = elementFactory.createHTMLTagFromText("<"+path+" route=\"[[routeTail]]\" data-route=\"" + path + "\"></"+path+">\n");
                    } else {
                        newTag = elementFactory.createHTMLTagFromText(
                                "            <template is=\"iron-lazy-page\" data-route=\"" + path + "\">\n" +
                                "              <" + path + " route=\"[[routeTail]]\"></" + path + ">\n" +
                                "            </template>"
                        );
                    }

                    // The page is added after the existing children. If there is no
                    // iron-lazy-pages tag, the document is left unchanged.
                    tag.addSubTag(newTag, false);
                });

        return this;
    }
}
