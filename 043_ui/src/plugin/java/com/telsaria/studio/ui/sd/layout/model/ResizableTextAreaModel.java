/*
 * Registers a component model for ResizableTextArea under the name resizableTextArea, adding no
 * behaviour of its own.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.ResizableTextArea;

@ForComponent(classes = {ResizableTextArea.class},
    name = "resizableTextArea"
)
public class ResizableTextAreaModel extends ComponentModel {
}
