/*
 * Registers an empty component model bound to PopupContent under the XML name popup, adding no
 * behaviour of its own.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.PopupContent;

@ForComponent(classes = {PopupContent.class},
    name = "popup"
)
public class PopupContentModel extends ComponentModel {
}
