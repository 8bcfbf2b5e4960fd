package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

@VaadinComponent(com.vaadin.ui.TextArea.class)
@DisplayName("resizableTextArea")
public class ResizableTextArea extends AbstractTextArea {

    public ResizableTextArea() {
        super();
        // A resizable text area starts resizable in both directions, the default its
        // resizableDirection property declares.
        resizableDirection = ResizableDirection.BOTH;
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.ResizableTextArea";
    }
}
