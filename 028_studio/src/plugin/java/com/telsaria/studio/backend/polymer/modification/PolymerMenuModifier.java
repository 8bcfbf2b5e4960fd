/*
 * Adds a navigation entry to a component menu. It finds the first paper-menu or paper-listbox tag
 * and appends a paper-icon-item that carries path as data-path and shows the msgKey message
 * through a msg binding.
 */
package com.telsaria.studio.backend.polymer.modification;

import com.telsaria.studio.backend.model.front.PolymerComponent;
import com.intellij.psi.xml.XmlTag;

public class PolymerMenuModifier extends PolymerComponentModifier<PolymerMenuModifier> {

    public PolymerMenuModifier(PolymerComponent component) {
        super(component);
    }

    public PolymerMenuModifier addItem(String path, String msgKey) {
        findTagByNamesRecursive(doc, "paper-menu", "paper-listbox")
                .ifPresent(menuTag -> {
                    XmlTag newTag = elementFactory.createHTMLTagFromText(
                            "      <paper-icon-item data-path=\"" + path + "\" on-tap=\"navigate\">\n" +
                            "        <iron-icon icon=\"info-outline\" slot=\"item-icon\" item-icon></iron-icon> [[msg('"+ msgKey + "')]]\n" +
                            "      </paper-icon-item>"
                        );

                    // The item goes after the existing children of the menu tag. If no menu tag
                    // exists, nothing is added and this is still returned.
                    menuTag.addSubTag(newTag, false);
                });

        return this;
    }

}
