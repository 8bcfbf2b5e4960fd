/*
 * Text area model whose constructor turns off resizing once the parent constructor has run, and
 * which reports a fixed class name string.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

@VaadinComponent(com.vaadin.ui.TextArea.class)
@DisplayName("textArea")
public class TextArea extends AbstractTextArea {

    public TextArea() {
        super();
        // Set after super() so it overrides whatever AbstractTextArea assigned.
        resizableDirection = ResizableDirection.NONE;
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.TextArea";
    }
}
