/*
 * Models the layout root element: it reports that it cannot have an index, and it strips any id
 * from the element the superclass serializes.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = {Layout.class}, name = "layout")
public class RootLayoutModel extends ComponentModel {

    // Returns false so the layout root reports that it cannot carry an index.
    @Override
    protected boolean canHasIndex() {
        return false;
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentElement) {
        XmlTag thisElement = super._toXml(parentElement);
        // Removes the id after the superclass writes the element, so the layout tag never keeps an
        // id even when componentId is set.
        XmlAttribute id = thisElement.getAttribute("id");
        if (id != null) {
            id.delete();
        }
        return thisElement;
    }
}
