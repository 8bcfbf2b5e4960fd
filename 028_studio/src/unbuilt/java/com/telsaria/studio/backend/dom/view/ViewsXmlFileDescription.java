/*
 * Registers Views as the DOM root for XML files whose root tag is "views".
 */
package com.telsaria.studio.backend.dom.view;

import com.intellij.util.xml.DomFileDescription;

public class ViewsXmlFileDescription extends DomFileDescription<Views> {
    public ViewsXmlFileDescription() {
        super(Views.class, "views");
    }
}
